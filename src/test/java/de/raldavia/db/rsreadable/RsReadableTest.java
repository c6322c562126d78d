package de.raldavia.db.rsreadable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.colllib.datastruct.Pair;
import org.colllib.datastruct.ResultSetWrapper;
import org.junit.jupiter.api.Test;

class RsReadableTest {

	public static class Item {
		public String name;
		public Integer qty;
		public String note;
	}

	@Test
	void mapsWrapperRowsToObjectsAndBack() {
		ResultSetWrapper rs = new ResultSetWrapper();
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

		assertEquals(Arrays.asList(null, 3, "changed"), RsReadable.createResLine(items.get(0), rs, new Pair<>("other", "changed")));
	}
}
