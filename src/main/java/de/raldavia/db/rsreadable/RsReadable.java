/*
 * Copies column values into the public fields of plain objects, and field values back into row
 * lists. Rows can come from a ResultSetWrapper (create, fromRsWrapper) or from a JDBC ResultSet,
 * either as a complete list (fromRs) or as a lazy stream (stream). For a ResultSet, two lookups
 * are built once and reused for every row. One maps lowercased column labels to their 1-based
 * index. The other maps lowercased field names to fields. Both fromRs and stream close the
 * ResultSet once the rows run out.
 */
package de.raldavia.db.rsreadable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.colllib.datastruct.Pair;
import org.colllib.datastruct.ResultSetWrapper;
import org.colllib.transformer.TransformerCollection;
import org.colllib.util.CollectionUtil;
import org.colllib.util.TypeUtil;

public class RsReadable {

	/**
	 * Stores each value as found in the row, with no conversion, so a field whose type cannot hold
	 * that object makes Field.set throw. Header and field names match ignoring case.
	 */
	public static <T> T create(Class<T> tClass, ResultSetWrapper rs, List<Object> dataRow) {
		try {
			T res = tClass.getDeclaredConstructor().newInstance();
			Map<String, Object> mr = rs.getMappedRow(dataRow);
			Map<String, Field> fieldByName = CollectionUtil.generateLookupMap(Arrays.asList(tClass.getFields()),
					TransformerCollection.beanValue("name"));
			for (String header : mr.keySet()) {
				for (String fname : fieldByName.keySet()) {
					if (header.equalsIgnoreCase(fname)) {
						fieldByName.get(fname).set(res, dataRow.get(rs.getColumnIndex(header)));
					}
				}
			}

			return res;
		} catch (InstantiationException | IllegalAccessException | SecurityException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rebuilds the field lookup inside create for each row, because the call goes through create
	 * once per data row.
	 */
	public static <T> ArrayList<T> fromRsWrapper(Class<T> tClass, ResultSetWrapper rs) {
		// calls create(tClass, rs, row) for every data row; the row fills argument 2
		return CollectionUtil.transform(rs.dataRows, TransformerCollection.constMethodCall(RsReadable.class, null,
				"create", new Class[] { Class.class, ResultSetWrapper.class, List.class }, 2, new Object[] { tClass,
						rs, null }));
	}

	@SafeVarargs
	public static <T> List<Object> createResLine(T obj, ResultSetWrapper rs, Pair<String, Object>... override) {
		try {
			Map<String, Field> fieldByName = CollectionUtil.generateLookupMap(Arrays.asList(obj.getClass().getFields()),
					TransformerCollection.beanValue("name"));
			ArrayList<Object> res = new ArrayList<>();
			for (Pair<String, Class<?>> p : rs.columnNamesTypes) {
				if (fieldByName.containsKey(p.x)) {
					res.add(fieldByName.get(p.x).get(obj));
				} else {
					res.add(null);
				}
			}
			// Overrides run after the field values are copied, so they replace them. For repeated
			// names, the last override wins.
			for (Pair<String, Object> p : override) {
				res.set(rs.getColumnIndex(p.x), p.y);
			}

			return res;
		} catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> ArrayList<T> fromRs(Class<T> tClass, ResultSet rs) {
		try {
			HashMap<String, Integer> rsColNameToIdx = createRsColNameToIdxLookup(rs);
			Map<String, Field> fieldByName = createFieldByNameLookup(tClass);

			ArrayList<T> res = new ArrayList<>();
			while (rs.next()) {
				T t = createSingleObjectFromRs(tClass, rs, rsColNameToIdx, fieldByName);
				res.add(t);
			}
			// The ResultSet is closed after the last row, so the caller must not read from it
			// again.
			rs.close();
			return res;
		} catch (SQLException | IllegalArgumentException | IllegalAccessException | InstantiationException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new RuntimeException(e);
		}
	}

	private static HashMap<String, Integer> createRsColNameToIdxLookup(ResultSet rs) throws SQLException {
		ResultSetMetaData rsMd = rs.getMetaData();
		HashMap<String, Integer> rsColNameToIdx = new HashMap<>();
		int n = rsMd.getColumnCount();
		for (int i = 1; i <= n; i++) {
			// Uses labels, so SQL aliases count. Labels that differ only in case collapse to one
			// key, and the later column index wins.
			rsColNameToIdx.put(rsMd.getColumnLabel(i).toLowerCase(), i);
		}
		return rsColNameToIdx;
	}

	private static <T> Map<String, Field> createFieldByNameLookup(Class<T> tClass) {
		// Lowercasing here matches the lowercased labels, so field "userId" and label "USERID"
		// meet at "userid".
		return CollectionUtil.generateLookupMap(Arrays.asList(tClass.getFields()),
				TransformerCollection.chainLink(TransformerCollection.beanValue("name"),
						TransformerCollection.methodCall("toLowerCase")));
	}

	/**
	 * Fills one object from the row the ResultSet is on now, without moving the cursor. Exact
	 * class checks decide the read. A primitive double or a java.util.Date field is not Double or
	 * java.sql.Date, so it falls into the TypeUtil.convert branch.
	 */
	public static <T> T createSingleObjectFromRs(Class<T> tClass, ResultSet rs,
			HashMap<String, Integer> rsColNameToIdx, Map<String, Field> fieldByName)
			throws InstantiationException, IllegalAccessException, SQLException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException, SecurityException {
		T t = tClass.getDeclaredConstructor().newInstance();
		for (String rsColName : rsColNameToIdx.keySet()) {
			if (fieldByName.containsKey(rsColName)) {
				Field f = fieldByName.get(rsColName);
				if (f.getType().equals(String.class)) {
					f.set(t, rs.getString(rsColNameToIdx.get(rsColName)));
				} else if (f.getType().equals(Double.class)) {
					f.set(t, getDouble(rs, rsColNameToIdx.get(rsColName)));
				} else if (f.getType().equals(Long.class)) {
					f.set(t, getLong(rs, rsColNameToIdx.get(rsColName)));
				} else if (f.getType().equals(Date.class)) {
					f.set(t, rs.getDate(rsColNameToIdx.get(rsColName)));
				} else {
					f.set(t, TypeUtil.convert(rs.getObject(rsColNameToIdx.get(rsColName)), f.getType()));
				}
			}
		}
		return t;
	}

	private static Double getDouble(ResultSet rs, int idx) throws SQLException {
		// JDBC returns 0 for SQL NULL, and wasNull must be checked right after this read. That
		// check lets a NULL column become null instead of 0.0.
		double d = rs.getDouble(idx);
		if (rs.wasNull()) {
			return null;
		}
		return d;
	}

	private static Long getLong(ResultSet rs, int idx) throws SQLException {
		// Uses the same wasNull check as getDouble, so a NULL column gives null rather than 0.
		long l = rs.getLong(idx);
		if (rs.wasNull()) {
			return null;
		}
		return l;
	}

	/**
	 * Builds the lookups right away, but reads rows only as the stream pulls them. The ResultSet
	 * is closed only when tryAdvance finds no further row, so a stream that is not consumed to the
	 * end leaves it open.
	 */
	public static <T> Stream<T> stream(Class<T> tClass, ResultSet rs) {
		try {
			HashMap<String, Integer> rsColNameToIdx = createRsColNameToIdxLookup(rs);
			Map<String, Field> fieldByName = createFieldByNameLookup(tClass);

			Spliterator<T> si = new Spliterator<T>() {

				@Override
				public boolean tryAdvance(Consumer<? super T> action) {
					try {
						// Each call moves forward one row and maps it the same way
						// createSingleObjectFromRs does.
						if (rs.next()) {
							T t = tClass.getDeclaredConstructor().newInstance();
							for (String rsColName : rsColNameToIdx.keySet()) {
								if (fieldByName.containsKey(rsColName)) {
									Field f = fieldByName.get(rsColName);
									if (f.getType().equals(String.class)) {
										f.set(t, rs.getString(rsColNameToIdx.get(rsColName)));
									} else if (f.getType().equals(Double.class)) {
										f.set(t, getDouble(rs, rsColNameToIdx.get(rsColName)));
									} else if (f.getType().equals(Long.class)) {
										f.set(t, getLong(rs, rsColNameToIdx.get(rsColName)));
									} else if (f.getType().equals(Date.class)) {
										f.set(t, rs.getDate(rsColNameToIdx.get(rsColName)));
									} else {
										f.set(t, TypeUtil.convert(rs.getObject(rsColNameToIdx.get(rsColName)),
												f.getType()));
									}
								}
							}
							action.accept(t);
							return true;
						} else {
							rs.close();
							return false;
						}
					} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | SQLException
							| InvocationTargetException | NoSuchMethodException | SecurityException e) {
						throw new RuntimeException(e);
					}
				}

				@Override
				public Spliterator<T> trySplit() {
					// Returning null refuses every split, so the rows are always handed out one at
					// a time in cursor order.
					return null;
				}

				@Override
				public long estimateSize() {
					// The row count is not known in advance, so a large fixed number is reported.
					return Integer.MAX_VALUE;
				}

				@Override
				public int characteristics() {
					return Spliterator.IMMUTABLE | Spliterator.ORDERED;
				}

			};

			// The false argument makes the stream sequential, which fits a cursor that can only be
			// read forward.
			return StreamSupport.stream(si, false);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

}
