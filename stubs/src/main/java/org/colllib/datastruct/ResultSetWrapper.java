// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.datastruct;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Column names and types plus all data rows of a query, with a row cursor.
 */
public class ResultSetWrapper {

	public List<Pair<String, Class<?>>> columnNamesTypes = new ArrayList<>();
	public List<List<Object>> dataRows = new ArrayList<>();
	private int cursor = -1;

	public ResultSetWrapper() {
	}

	public ResultSetWrapper(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			Class<?> type;
			try {
				type = Class.forName(md.getColumnClassName(i));
			} catch (ClassNotFoundException e) {
				type = Object.class;
			}
			columnNamesTypes.add(new Pair<>(md.getColumnLabel(i), type));
		}
		while (rs.next()) {
			List<Object> row = new ArrayList<>();
			for (int i = 1; i <= columnNamesTypes.size(); i++) {
				row.add(rs.getObject(i));
			}
			dataRows.add(row);
		}
		rs.close();
	}

	public boolean next() {
		return ++cursor < dataRows.size();
	}

	public Object get(int col) {
		return dataRows.get(cursor).get(col);
	}

	public Map<String, Object> getMappedRow() {
		return getMappedRow(dataRows.get(cursor));
	}

	/** Column name to value; columns beyond the row's end map to null. */
	public Map<String, Object> getMappedRow(List<Object> row) {
		Map<String, Object> res = new LinkedHashMap<>();
		for (int i = 0; i < columnNamesTypes.size(); i++) {
			res.put(columnNamesTypes.get(i).x, i < row.size() ? row.get(i) : null);
		}
		return res;
	}

	/** Index of the named column, -1 if there is none. */
	public int getColumnIndex(String name) {
		for (int i = 0; i < columnNamesTypes.size(); i++) {
			if (name.equals(columnNamesTypes.get(i).x)) {
				return i;
			}
		}
		return -1;
	}

	public int size() {
		return dataRows.size();
	}
}
