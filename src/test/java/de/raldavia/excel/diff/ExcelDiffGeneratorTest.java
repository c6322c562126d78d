/*
 * Diffs two lists of Article by their key property into a sheet, reads the workbook back and
 * checks the header and the status and cells of each key's row.
 */
package de.raldavia.excel.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelDiffGeneratorTest {

	/**
	 * The key sku, the renamed price and the getter-only note carry DiffAttribute, and note is
	 * shown but not compared; unmarked has none and gets no column.
	 */
	public static class Article {
		@DiffAttribute(outputName = "Unit price")
		public Integer price;
		@DiffAttribute(key = true)
		public String sku;
		public String unmarked;
		private String note;

		Article(String sku, Integer price, String note) {
			this.sku = sku;
			this.price = price;
			this.note = note;
		}

		@DiffAttribute(compare = false)
		public String getNote() {
			return note;
		}
	}

	private static List<String> cells(Row row) {
		List<String> res = new ArrayList<>();
		for (Cell c : row) {
			res.add(c.getStringCellValue());
		}
		return res;
	}

	@Test
	void marksEqualChangedAndMissingRowsByKey(@TempDir Path dir) throws Exception {
		List<Article> before = Arrays.asList(new Article("A", 1, "old"), new Article("B", 2, "x"), new Article("C", 3, "y"));
		List<Article> after = Arrays.asList(new Article("A", 1, "new"), new Article("B", 5, "x"), new Article("D", 4, "z"));
		File out = new ExcelDiffGenerator<Article>().diff(Article.class, before, after, new File(dir.toFile(), "diff.xlsx"), "Diff");

		try (XSSFWorkbook wb = new XSSFWorkbook(out)) {
			Sheet sheet = wb.getSheet("Diff");
			// The expected header is Status, then the key, then note, then price under its output
			// name, which is not the order in which the fields are declared.
			assertEquals(Arrays.asList("Status", "sku", "note", "Unit price"), cells(sheet.getRow(0)));
			Map<String, List<String>> rowBySku = new HashMap<>();
			for (int i = 1; i <= sheet.getLastRowNum(); i++) {
				List<String> cells = cells(sheet.getRow(i));
				// Rows are looked up by their key cell, so the assertions do not depend on the
				// order in which rows are written.
				rowBySku.put(cells.get(1), cells);
			}
			assertEquals(4, rowBySku.size());
			// A's notes differ (old versus new), but as note is not compared the row is still OK;
			// its equal price shows once as "1".
			assertEquals(Arrays.asList("OK", "A", "old / new", "1"), rowBySku.get("A"));
			// B's price changing from 2 to 5 makes it NOT EQUAL, and a changed cell reads "old ->
			// new".
			assertEquals(Arrays.asList("NOT EQUAL", "B", "x / x", "2 -> 5"), rowBySku.get("B"));
			// C exists only before and D only after, so each is NOT FOUND; compared cells show
			// "n/a" on the missing side, while the uncompared note leaves that side empty.
			assertEquals(Arrays.asList("NOT FOUND", "C -> n/a", "y / ", "3 -> n/a"), rowBySku.get("C -> n/a"));
			assertEquals(Arrays.asList("NOT FOUND", "n/a -> D", " / z", "n/a -> 4"), rowBySku.get("n/a -> D"));
		}
	}
}
