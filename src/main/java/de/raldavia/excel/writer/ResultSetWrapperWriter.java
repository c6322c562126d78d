/*
 * Writes every row of a ResultSetWrapper as text cells into a new xlsx sheet under a header row of
 * column names.
 */
package de.raldavia.excel.writer;

import de.raldavia.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.colllib.datastruct.Pair;
import org.colllib.datastruct.ResultSetWrapper;
import org.colllib.util.StringUtil;

public class ResultSetWrapperWriter {

	public static void write(ResultSetWrapper rs, File file, String sheetName) {
		FileOutputStream fos = null;
		XSSFWorkbook wb = null;
		try {
			// The path written is produced by FileUtil from file and the current date.
			File outFile = FileUtil.getUniqueFile(FileUtil.addDate(file, new Date()));
			fos = new FileOutputStream(outFile);
			wb = new XSSFWorkbook();
			XSSFSheet sheet = wb.createSheet(sheetName);
			int rowIdx = 0;
			int colIdx = 0;
			// write header
			XSSFRow row = sheet.createRow(rowIdx++);
			// Only each pair's name (x) is used, so row 0 holds names and data starts at row 1.
			for (Pair<String, Class<?>> column : rs.columnNamesTypes) {
				XSSFCell col = row.createCell(colIdx++);
				col.setCellValue(StringUtil.safeToString(column.x));
			}
			// write data
			while(rs.next()) {
				// Resetting keeps each data row's cells aligned under the header.
				colIdx = 0;
				row = sheet.createRow(rowIdx++);
				// The cell count follows the header's column count, and every value is stored as
				// text.
				for (int i = 0, n = rs.columnNamesTypes.size(); i < n; i++) {
					XSSFCell col = row.createCell(colIdx++);
					col.setCellValue(StringUtil.safeToString(rs.get(i)));
				}
			}
			// An IOException anywhere is rethrown unchecked.
			wb.write(fos);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// A close failure is only printed, and one from wb skips closing fos.
			try {
				if (wb != null)
					wb.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
