package de.raldavia.csv.reader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.colllib.datastruct.Pair;
import org.colllib.datastruct.ResultSetWrapper;
import org.colllib.transformer.Transformer;
import org.colllib.util.CollectionUtil;
import org.colllib.util.StringUtil;

/**
 * Parses a CSV file into a {@link ResultSetWrapper}.
 */
public class CsvParser {

	/**
	 * Reads the provided CSV file (ISO-8859-1) into a result set wrapper. The
	 * line with the given line number becomes the header with all columns typed
	 * as String; every later line becomes a data row.
	 *
	 * @param fileName
	 *            Name of the file to load.
	 * @param headerRow
	 *            Line number (starting at 1) of the header row.
	 * @param split
	 *            The unquoted character used as delimiter between successive
	 *            values within one line of input.
	 * @param quote
	 *            The quote character.
	 * @return The header and data rows of the loaded CSV file.
	 */
	public static ResultSetWrapper parse(String fileName, int headerRow, char split, char quote) {
		ResultSetWrapper rs = new ResultSetWrapper();

		String line = "";
		try (LineNumberReader br = new LineNumberReader(
				new InputStreamReader(new FileInputStream(fileName), StandardCharsets.ISO_8859_1))) {
			while ((line = br.readLine()) != null) {
				List<String> csv = StringUtil.splitCsv(line, split, quote);
				if (br.getLineNumber() == headerRow) {
					rs.columnNamesTypes = CollectionUtil.transform(csv,
							new Transformer<String, Pair<String, Class<?>>>() {

								@Override
								public Pair<String, Class<?>> transform(String s) {
									return new Pair<>(StringUtil.safeToString(s), String.class);
								}
							});
					continue;
				}
				if (br.getLineNumber() > headerRow) {
					rs.dataRows.add(new ArrayList<>(csv));
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return rs;
	}

}
