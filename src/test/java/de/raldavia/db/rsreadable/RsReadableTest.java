/*
 * Checks that RsReadable fills objects whose public fields match result columns by name, both from
 * a JDBC result set and from a hand-built ResultSetWrapper. It also checks that createResLine
 * turns an object back into a row laid out by the wrapper's columns.
 */
package de.raldavia.db.rsreadable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.colllib.datastruct.Pair;
import org.colllib.datastruct.ResultSetWrapper;
import org.junit.jupiter.api.Test;

class RsReadableTest {

	public static class Item {
		public String name;
		public Integer qty;
		public String note;
	}

	public static class Row {
		public String name;
		public Long qty;
		public Double price;
		public Date since;
		public Integer code;

		/**
		 * Joining every field into one string lets each test compare all rows with a single
		 * assertion.
		 */
		@Override
		public String toString() {
			return name + " " + qty + " " + price + " " + since + " " + code;
		}
	}

	@Test
	void mapsJdbcColumnsToFieldsByName() throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:h2:mem:rs;MODE=Oracle");
				Statement st = db.createStatement()) {
			st.execute("create table item (name varchar2(10), qty number(10), price number(8,2), since date, code number(5))");
			// The second row has nulls in qty, price and since, so those wrapper-typed fields are
			// expected to stay null rather than zero.
			st.execute("insert into item values ('a', 3, 1.5, date '2026-01-02', 7), ('b', null, null, null, 8)");
			// The extra column 'x' as unmapped matches no field of Row and is expected to be
			// passed over without error.
			String query = "select name, qty, price, since, code, 'x' as unmapped from item order by name";

			List<Row> rows = RsReadable.fromRs(Row.class, st.executeQuery(query));
			assertEquals("[a 3 1.5 2026-01-02 7, b null null null 8]", rows.toString());
			// A second query gives stream a result set of its own, and its objects must print
			// exactly like those from fromRs.
			assertEquals(rows.toString(), RsReadable.stream(Row.class, st.executeQuery(query)).collect(Collectors.toList()).toString());
		}
	}

	@Test
	void mapsWrapperRowsToObjectsAndBack() {
		ResultSetWrapper rs = new ResultSetWrapper();
		// The column "NAME" is upper case while the field is name, and "other" has no field at
		// all, so the note field stays null.
		rs.columnNamesTypes.add(new Pair<>("NAME", String.class));
		rs.columnNamesTypes.add(new Pair<>("qty", Integer.class));
		rs.columnNamesTypes.add(new Pair<>("other", String.class));
		rs.dataRows.add(Arrays.asList("apple", 3, "x"));
		rs.dataRows.add(Arrays.asList("pear", 4, "y"));

		List<Item> items = RsReadable.fromRsWrapper(Item.class, rs);
		assertEquals(2, items.size());
		assertEquals("apple", items.get(0).name);
		assertEquals(4, items.get(1).qty);
		assertNull(items.get(0).note);

		// The expected line has null under "NAME" although the object's name is apple, 3 under
		// "qty" from the object, and "changed" under "other" from the given pair.
		assertEquals(Arrays.asList(null, 3, "changed"), RsReadable.createResLine(items.get(0), rs, new Pair<>("other", "changed")));
	}
}
