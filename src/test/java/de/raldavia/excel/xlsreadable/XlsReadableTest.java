package de.raldavia.excel.xlsreadable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.raldavia.excel.reader.XSSFExcelSheetParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XlsReadableTest {

	public static class Item {
		@XlsField(name = "Name")
		public String name;
		@XlsField(name = "Qty")
		public Long qty;
	}

	/**
	 * Sheet "Data" after a sheet "Other": an empty row, the header with an empty
	 * cell between its labels, apple (3, named by a formula), a hidden pear (4), an
	 * empty row, and a row whose first cell is empty.
	 */
	private static String write(Workbook wb, Path file) throws Exception {
		wb.createSheet("Other");
		Sheet sheet = wb.createSheet("Data");
		Row row = sheet.createRow(1);
		row.createCell(0).setCellValue("name");
		row.createCell(2).setCellValue("qty");
		row = sheet.createRow(2);
		if (wb instanceof SXSSFWorkbook) { // writes its strings inline and has no array formulas
			row.createCell(0).setCellValue("apple");
		} else { // in an .xls, an ArrayRecord stands between the formula and its string result
			sheet.setArrayFormula("\"app\"&\"le\"", CellRangeAddress.valueOf("A3"));
		}
		row.createCell(2).setCellValue(3);
		row = sheet.createRow(3);
		row.createCell(0).setCellValue("pear");
		row.createCell(2).setCellValue(4);
		row.setZeroHeight(true);
		sheet.createRow(5).createCell(2).setCellValue(5);
		// Stores the formula's result in the cell, so a reader that does not evaluate formulas
		// still sees apple.
		wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
		try (FileOutputStream out = new FileOutputStream(file.toFile())) {
			wb.write(out);
		}
		return file.toString();
	}

	@Test
	void readsXlsxAndXlsAlike(@TempDir Path dir) throws Exception {
		for (String file : Arrays.asList(write(new XSSFWorkbook(), dir.resolve("stock.xlsx")),
				write(new HSSFWorkbook(), dir.resolve("stock.xls")), write(new SXSSFWorkbook(), dir.resolve("streamed.xlsx")))) {
			// The header sits at row index 1, the second row.
			List<Item> items = XlsReadable.fromFile(Item.class, file, "Data", 1);
			// The hidden pear is read and the empty row skipped; the last row has no name but a
			// quantity, and the numeric cells come back as Long.
			assertEquals(3, items.size(), file);
			assertEquals("apple", items.get(0).name, file);
			assertEquals(3L, items.get(0).qty);
			assertEquals("pear", items.get(1).name);
			assertNull(items.get(2).name);
			assertEquals(5L, items.get(2).qty);
		}
	}

	@Test
	void xlsxSheetNamesAndVisibleRowsOnly(@TempDir Path dir) throws Exception {
		String file = write(new XSSFWorkbook(), dir.resolve("stock.xlsx"));
		// A zero modification time shows whether reading saves the file.
		new File(file).setLastModified(0);
		// Counts this process's open file descriptors; /proc/self/fd exists on Linux only.
		int open = new File("/proc/self/fd").list().length;
		assertEquals(Arrays.asList("Other", "Data"), XSSFExcelSheetParser.getSheetNames(file));
		assertEquals(open, new File("/proc/self/fd").list().length); // the file is closed again
		// With true the hidden pear row is dropped; values come back as text, as "3.0", and the
		// empty header column gives null.
		List<List<Object>> rows = XSSFExcelSheetParser.parse(file, "Data", 1, true).dataRows;
		assertEquals(Arrays.asList(Arrays.asList("apple", null, "3.0"), Arrays.asList(null, null, "5.0")), rows);
		assertEquals(0, new File(file).lastModified()); // read, not saved
	}
}
