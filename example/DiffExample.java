/*
 * Reads an old and a new price list from semicolon-separated CSV files into Article objects,
 * passes both lists to ExcelDiffGenerator to write their differences into target/prices.xlsx on a
 * sheet named Prices, then prints that file's absolute path.
 */
import de.raldavia.csv.csvreadable.CsvField;
import de.raldavia.csv.csvreadable.CsvReadable;
import de.raldavia.excel.diff.DiffAttribute;
import de.raldavia.excel.diff.ExcelDiffGenerator;

import java.io.File;
import java.util.List;

/** Reads two price lists from CSV and writes their differences to an Excel file. */
public class DiffExample {

	/**
	 * Row type: CsvField names the CSV column that fills each field, and DiffAttribute marks sku
	 * as the key and sets compare to false for name.
	 */
	public static class Article {
		@CsvField(name = "sku")
		@DiffAttribute(key = true, outputName = "Article")
		public String sku;
		@CsvField(name = "name")
		@DiffAttribute(compare = false)
		public String name;
		@CsvField(name = "price")
		@DiffAttribute(outputName = "Price")
		public Double price;
	}

	public static void main(String[] args) {
		List<Article> before = CsvReadable.fromFile(Article.class, "example/old.csv", 1, ';', '"');
		List<Article> after = CsvReadable.fromFile(Article.class, "example/new.csv", 1, ';', '"');
		File out = new ExcelDiffGenerator<Article>().diff(Article.class, before, after, new File("target/prices.xlsx"), "Prices");
		System.out.println(out.getAbsolutePath());
	}
}
