/*
 * Fills an in-memory database table, has ExcelGenerator write the stock-report definition into a
 * temporary directory, and checks the file name, the Stock sheet's values, formula, styles and
 * list validation, and the cells of the Low sheet. It then generates a second report with the same
 * generator, and checks numbering when the dated file exists, overwriting on request and the error
 * for an unknown report name.
 */
package de.raldavia.excel.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.colllib.datastruct.ResultSetWrapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExcelGeneratorTest {

	/** The report's post-processing step: keeps the rows with a quantity below 5. */
	public static ResultSetWrapper lowStock(ResultSetWrapper rs) {
		// The result shares the input's column list and keeps only rows whose QTY is below 5: of
		// 3, 12 and 4, the rows with 3 and 4 stay.
		ResultSetWrapper res = new ResultSetWrapper();
		res.columnNamesTypes = rs.columnNamesTypes;
		for (List<Object> row : rs.dataRows) {
			// QTY is read through Number, so any numeric type the driver returns for the column
			// works.
			if (((Number) row.get(rs.getColumnIndex("QTY"))).intValue() < 5) {
				res.dataRows.add(row);
			}
		}
		return res;
	}

	private static String text(XSSFSheet sheet, int row, int col) {
		return sheet.getRow(row).getCell(col).getStringCellValue();
	}

	@Test
	void writesTheDefinedReportFromTheDatabase(@TempDir Path dir) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database and its table alive after this connection
		// closes, so the generator's own connection still finds the rows.
		try (Connection db = DriverManager.getConnection("jdbc:h2:mem:report;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "secret")) {
			db.createStatement().execute("create table article (sku varchar2(10), name varchar2(40), qty number(5), status varchar2(10))");
			db.createStatement().execute("insert into article values ('A1', 'Bolt', 3, 'open'), ('A2', 'Nut', 12, 'closed'), ('A3', 'Washer', 4, 'open')");
		}
		ExcelGenerator generator = new ExcelGenerator();
		String path = generator.generate("stock-report", dir.toString());
		// The expected path is the absolute report name, a dash, today's date as yyyyMMdd and
		// .xlsx.
		assertEquals(new File(dir.toFile(), "stock-report-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".xlsx").getAbsolutePath(), path);

		try (XSSFWorkbook wb = new XSSFWorkbook(new File(path))) {
			XSSFSheet stock = wb.getSheet("Stock");
			assertEquals("SKU", text(stock, 0, 0));
			// E1 holds a formula counting the three data rows A2:A4.
			assertEquals("ROWS(A2:A4)", stock.getRow(0).getCell(4).getCellFormula());
			List<String> rows = new ArrayList<>();
			for (int i = 1; i <= stock.getLastRowNum(); i++) {
				rows.add(text(stock, i, 0) + " " + text(stock, i, 1) + " " + text(stock, i, 2) + " " + text(stock, i, 3));
			}
			// Quantities are read as text, so they are expected to be written as strings.
			assertEquals(List.of("A1 Bolt 3 open", "A2 Nut 12 closed", "A3 Washer 4 open"), rows);
			// Bolt's quantity of 3 is expected with a red fill and a bold font, while Nut's 12
			// shares the plain style of its name cell.
			XSSFCellStyle low = stock.getRow(1).getCell(2).getCellStyle();
			assertEquals("FFFF0000", low.getFillForegroundColorColor().getARGBHex());
			assertTrue(low.getFont().getBold());
			assertEquals(stock.getRow(2).getCell(1).getCellStyle(), stock.getRow(2).getCell(2).getCellStyle()); // "plain"
			DataValidation combo = stock.getDataValidations().get(0);
			// A list validation offering open and closed is expected over the status column's data
			// rows, D2:D4.
			assertEquals(List.of("open", "closed"), List.of(combo.getValidationConstraint().getExplicitListValues()));
			assertEquals("D2:D4", combo.getRegions().getCellRangeAddress(0).formatAsString());

			XSSFSheet low2 = wb.getSheet("Low");
			assertEquals("Bolt", text(low2, 0, 0));
			assertEquals("Washer", text(low2, 1, 0));
			// The Low sheet's third cell, 19, is the sum of all quantities (3 + 12 + 4), below the
			// two names that lowStock keeps.
			assertEquals("19", text(low2, 2, 0));
			// A failing query is expected to write its SQLException text into its cell, and the
			// next cell shows that generation goes on after it.
			assertTrue(text(low2, 3, 0).startsWith("SQLException: Table \"NO_SUCH_TABLE\" not found"), text(low2, 3, 0));
			assertEquals("after the failing query", text(low2, 4, 0));
		}

		try (XSSFWorkbook wb = new XSSFWorkbook(new File(generator.generate("total-report", dir.toString())))) {
			assertEquals("total", text(wb.getSheet("Total"), 0, 0)); // no autosizing of the last report's sheets
		}
		// A fresh generator that finds the dated file already there appends -1; passing true
		// instead returns the same path as before.
		assertTrue(new ExcelGenerator().generate("stock-report", dir.toString()).endsWith("-1.xlsx"));
		assertEquals(path, new ExcelGenerator().generate("stock-report", dir.toString(), true));
		RuntimeException e = assertThrows(RuntimeException.class, () -> new ExcelGenerator().generate("no-such-report", dir.toString()));
		assertEquals("Report definition no-such-report not found", e.getMessage());
	}
}
