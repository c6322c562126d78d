/*
 * Builds a ResultSetWrapper by hand, writes it with ResultSetWrapperWriter and reads the sheet
 * back, formatting each cell as it would be displayed.
 */
package de.raldavia.excel.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.raldavia.file.FileUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.colllib.datastruct.Pair;
import org.colllib.datastruct.ResultSetWrapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResultSetWrapperWriterTest {

	@Test
	void writesHeaderThenOneRowPerDataRow(@TempDir Path dir) throws Exception {
		ResultSetWrapper rs = new ResultSetWrapper();
		rs.columnNamesTypes.add(new Pair<>("NAME", String.class));
		rs.columnNamesTypes.add(new Pair<>("QTY", Integer.class));
		rs.dataRows.add(Arrays.asList("apple", 3));
		rs.dataRows.add(Arrays.asList("pear", null));
		File file = new File(dir.toFile(), "dump.xlsx");
		// The writer is given a plain file name, but the file is opened under FileUtil.addDate's
		// name for today, so the writer is expected to add the date itself.
		ResultSetWrapperWriter.write(rs, file, "Dump");

		try (XSSFWorkbook wb = new XSSFWorkbook(FileUtil.addDate(file, new Date()))) {
			Sheet sheet = wb.getSheet("Dump");
			DataFormatter f = new DataFormatter();
			// getLastRowNum is zero-based, so 2 means three rows: the header plus the two data
			// rows.
			assertEquals(2, sheet.getLastRowNum());
			assertEquals("NAME|QTY", f.formatCellValue(sheet.getRow(0).getCell(0)) + "|" + f.formatCellValue(sheet.getRow(0).getCell(1)));
			assertEquals("apple|3", f.formatCellValue(sheet.getRow(1).getCell(0)) + "|" + f.formatCellValue(sheet.getRow(1).getCell(1)));
			// The null quantity is expected as an empty cell, which formats to an empty string.
			assertEquals("pear|", f.formatCellValue(sheet.getRow(2).getCell(0)) + "|" + f.formatCellValue(sheet.getRow(2).getCell(1)));
		}
	}
}
