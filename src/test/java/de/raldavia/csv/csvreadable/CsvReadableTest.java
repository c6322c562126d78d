/*
 * Writes a small semicolon-separated file with a line above its header, then reads it back through
 * CsvReadable into annotated fields, once plainly and once with a row filter.
 */
package de.raldavia.csv.csvreadable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvReadableTest {

	/**
	 * The annotations say "Name" and "QTY" while the file's header says "name" and "qty", so the
	 * labels are expected to match regardless of case; unmapped has no annotation and stays null.
	 */
	public static class Item {
		@CsvField(name = "Name")
		public String name;
		@CsvField(name = "QTY")
		public Integer qty;
		@CsvField(name = "price")
		public double price;
		public String unmapped;
	}

	@Test
	void readsRowsBelowTheHeaderIntoAnnotatedFields(@TempDir Path dir) throws Exception {
		Path csv = dir.resolve("items.csv");
		// The header sits on the second line, hence the 2 below; the first quoted value holds the
		// separator, and the doubled quotes in the second stand for one quote.
		Files.writeString(csv, "exported 2026\nname;qty;price\n\"Smith; J\";3;1.5\n\"say \"\"hi\"\"\";4;2\n",
				StandardCharsets.ISO_8859_1);

		List<Item> items = CsvReadable.fromFile(Item.class, csv.toString(), 2, ';', '"');
		assertEquals(2, items.size());
		assertEquals("Smith; J", items.get(0).name);
		assertEquals(3, items.get(0).qty);
		assertEquals(1.5, items.get(0).price);
		assertNull(items.get(0).unmapped);
		assertEquals("say \"hi\"", items.get(1).name);

		// The filter sees each row keyed by the file's header labels and drops a row by returning
		// null, so the row with qty 4 goes and one item is left.
		List<Item> filtered = CsvReadable.fromFile(Item.class, csv.toString(), 2, ';', '"',
				row -> "4".equals(row.get("qty")) ? null : row);
		assertEquals(1, filtered.size());
		assertEquals("Smith; J", filtered.get(0).name);
	}
}
