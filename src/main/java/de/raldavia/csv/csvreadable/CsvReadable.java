/*
 * Turns the rows of a CSV file into objects of a given class. CsvParser first loads the file into
 * a ResultSetWrapper. Each row is then read as a header-to-value map and passed through an
 * optional row function. Values go into the public fields whose CsvField name matches the header,
 * ignoring case, after TypeUtil converts them to each field's type.
 */
package de.raldavia.csv.csvreadable;

import de.raldavia.csv.reader.CsvParser;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.colllib.datastruct.ResultSetWrapper;
import org.colllib.transformer.TransformerCollection;
import org.colllib.util.CollectionUtil;
import org.colllib.util.TypeUtil;

public class CsvReadable {

	public static <T> List<T> fromFile(Class<T> tClass, String fileName, int headerRow, char split, char quote) {
		// The identity function passes every mapped row through unchanged, so every data row
		// yields one object.
		return fromFile(tClass, fileName, headerRow, split, quote, x -> x);
	}

	/**
	 * A func that returns null skips the row: no object is added for it. It may also rename, add
	 * or drop keys before the header matching.
	 */
	public static <T> List<T> fromFile(Class<T> tClass, String fileName, int headerRow, char split, char quote,
			Function<Map<String, Object>, Map<String, Object>> func) {
		try {
			List<T> res = new ArrayList<>();
			ResultSetWrapper rs = CsvParser.parse(fileName, headerRow, split, quote);

			// fields keyed by the name given in their CsvField annotation
			HashMap<String, Field> fieldByCsvField = CollectionUtil.generateLookupMap(Arrays.asList(tClass.getFields()),
					TransformerCollection.chainLink(TransformerCollection.methodCall("getAnnotation",
							new Class[] { Class.class }, new Object[] { CsvField.class }),
							TransformerCollection.methodCall("name")));
			while (rs.next()) {
				// The object is created before the null check, so the class needs a no-argument
				// constructor reachable here even for skipped rows.
				T t = tClass.getDeclaredConstructor().newInstance();
				Map<String, Object> mr = func.apply(rs.getMappedRow());
				if (mr != null) {
					for (String header : mr.keySet()) {
						for (String csvname : fieldByCsvField.keySet()) {
							// Matching ignores case, so a header "PRICE" fills a field annotated
							// with name "price". If two headers differ only in case, both set the
							// same field, and the later key in the map's order wins.
							if (header.equalsIgnoreCase(csvname)) {
								Field f = fieldByCsvField.get(csvname);
								f.set(t, TypeUtil.convert(mr.get(header), f.getType()));
							}
						}
					}

					res.add(t);
				}
			}
			return res;
		} catch (IllegalArgumentException | IllegalAccessException | InstantiationException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			// Reflection failures come back as an unchecked RuntimeException that wraps the
			// original exception.
			throw new RuntimeException(e);
		}
	}

}
