/*
 * Compares two lists of the same type and writes the result as one Excel sheet. Properties
 * annotated with DiffAttribute on their getter or public field become columns; key properties
 * match records between the lists, and compare properties are checked as strings. diff builds one
 * row per distinct key, with a status column first, and takes cell styles from a map that builds
 * them with OutputStyle.createStyle, which uses OutputFont for its font.
 */
package de.raldavia.excel.diff;

import de.raldavia.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.colllib.datastruct.AutoInitMap;
import org.colllib.filter.FilterCollection;
import org.colllib.introspect.Introspector;
import org.colllib.introspect.PropertyAccessor;
import org.colllib.proxies.DecoratorProxy;
import org.colllib.transformer.Transformer;
import org.colllib.util.CollectionUtil;
import org.colllib.util.CompareUtil;
import org.colllib.util.StringUtil;

public class ExcelDiffGenerator<T> {

	/**
	 * Shown in NOT FOUND cells for the side that has no record with that key.
	 */
	private final static String NA = "n/a";
	
	/**
	 * Returns the file actually written; an IOException is rethrown unchecked, and the stream is
	 * closed in every case.
	 */
	public File diff(Class<T> tClass, List<T> l1, List<T> l2, File file, String sheetName) {
		final List<PropertyAccessorAdapter> props = getOutputProperties(tClass);
		final XSSFWorkbook wb = new XSSFWorkbook();
		FileOutputStream fos = null;
		int rowIdx = 0;
		int colIdx = 0;
		try {
			// Writes to a file derived from the given one and the current date, not to the given
			// file itself.
			File outFile = FileUtil.getUniqueFile(FileUtil.addDate(file, new Date()));
			fos = new FileOutputStream(outFile);
			XSSFSheet sheet = wb.createSheet(sheetName);

			final AutoInitMap<OutputStyle,CellStyle> styleMap = new AutoInitMap<>(

					new Transformer<OutputStyle,CellStyle>() {
						@Override
						public CellStyle transform(final OutputStyle s) {
							return s.createStyle(wb);
						}
					}
					
			);

			// ***** HEADER *****
			XSSFRow row = sheet.createRow(rowIdx++);
			// Column 0 holds the status; property columns start at 1, in the order
			// getOutputProperties returns.
			XSSFCell col = row.createCell(colIdx++);
			col.setCellValue("Status");
			col.setCellStyle(styleMap.get(OutputStyle.HEADER));
			for (PropertyAccessorAdapter pa : props) {
				// The cast holds because every adapter from getOutputProperties is a proxy that
				// also implements DiffAttributeDeco.
				DiffAttributeDeco dd = (DiffAttributeDeco) pa;
				col = row.createCell(colIdx++);
				col.setCellValue( dd.getOutputName() != null ? dd.getOutputName() : pa.getName() );
				col.setCellStyle(styleMap.get(OutputStyle.HEADER));
			}
			// **** DATA ****
			Transformer<T, List<Object>> trans = new Transformer<T, List<Object>>() {
				@Override
				public List<Object> transform(final T s) {
					List<Object> res = new ArrayList<>();
					for (PropertyAccessorAdapter pa : props) {
						if ( ((DiffAttributeDeco) pa).isKey() ) {
							res.add(pa.getPropertyValue(s));
						}
					}
					return res;
				}
			};

			HashMap<List<Object>, T> l1ByKey = CollectionUtil.generateLookupMap(l1, trans);
			HashMap<List<Object>, T> l2ByKey = CollectionUtil.generateLookupMap(l2, trans);

			// The union of keys gives one row per key found in either list; HashSet iteration
			// means rows come out in no particular order.
			Set<List<Object>> allKeys = new HashSet<>();
			allKeys.addAll(l1ByKey.keySet());
			allKeys.addAll(l2ByKey.keySet());

			for (List<Object> key : allKeys) {
				colIdx = 0;
				row = sheet.createRow(rowIdx++);

				// A record is either present on both sides for the whole row or missing on one, so
				// the state becomes either NOT EQUAL or NOT FOUND, never both; it stays OK when no
				// compared property differs.
				String state = "OK";
				// The status cell is created first but filled only after the loop, once every
				// property has been checked.
				XSSFCell stateCol = row.createCell(colIdx++);
				for (PropertyAccessorAdapter pa : props) {
					col = row.createCell(colIdx++);

					T t1 = l1ByKey.get(key);
					T t2 = l2ByKey.get(key);

					String v1 = StringUtil.safeToString( t1 != null ? pa.getPropertyValue(t1) : null);
					String v2 = StringUtil.safeToString( t2 != null ? pa.getPropertyValue(t2) : null);

					String val;
					CellStyle style;

					if ( ((DiffAttributeDeco) pa).isCompare() ) {
						if (t1 != null && t2 != null) {
							if (v1.equals(v2)) {
								val = v1;
								style = styleMap.get(OutputStyle.EQUAL);
							} else {
								state = "NOT EQUAL";
								// For example, values "3" and "4" give the cell "3 -> 4".
								val = v1 + " -> " + v2;
								style = styleMap.get(OutputStyle.NOT_EQUAL);
							}
						}
						else
						{
							state = "NOT FOUND";
							// For example, a record only in l2 with value "x" gives "n/a -> x".
							val = (t1 == null ? NA : v1 ) + " -> " + (t2 == null ? NA : v2);
							style = styleMap.get(OutputStyle.NOT_FOUND);
						}
					}
					else
					{
						// Properties not marked compare show both values, such as "a / b", and
						// never change the status.
						val = v1 + " / " + v2;
						style = styleMap.get(OutputStyle.NEUTRAL);
					}

					col.setCellValue(val);
					col.setCellStyle(style);

				}
				stateCol.setCellValue(state);
				stateCol.setCellStyle(styleMap.get(OutputStyle.NEUTRAL));
			}

			// Keeps the header row visible while scrolling.
			sheet.createFreezePane(0, 1);
			// status column plus one column per property
			for (int i = 0, j = props.size() + 1; i < j; i++) {
				sheet.autoSizeColumn(i);
			}

			wb.write(fos);

			return outFile;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// A failure to close is only printed, so it does not hide the returned file or an
			// earlier exception.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Annotation on the getter wins over one on the public field; properties with neither become
	 * null and are filtered out. Each kept property is wrapped in a proxy carrying its key,
	 * compare and output name settings, and the result is sorted.
	 */
	private ArrayList<PropertyAccessorAdapter> getOutputProperties(final Class<?> tClass) {
		
		Iterable<PropertyAccessorAdapter> adapters = CollectionUtil.transform(Introspector.introspect(tClass), new Transformer<PropertyAccessor, PropertyAccessorAdapter>() {
			private PropertyAccessorAdapter create(final PropertyAccessor pa, DiffAttribute da)
			{
				final PropertyAccessorAdapter realPa = new PropertyAccessorAdapterImpl(pa);
				final DiffAttributeDeco kc = (DiffAttributeDeco) DecoratorProxy.create(realPa, PropertyAccessorAdapter.class, new DiffAttributeDecoImpl(), DiffAttributeDeco.class);
				kc.setKey(da.key());
				kc.setCompare(da.compare());
				// An empty outputName becomes null, so the header falls back to the property name.
				kc.setOutputName( StringUtil.nullIfEmpty(da.outputName()) );
				return (PropertyAccessorAdapter) kc;
			}

			@Override
			public PropertyAccessorAdapter transform(final PropertyAccessor pa) {
				Method readMethod = pa.getReadMethod();
				if ( readMethod != null && readMethod.getAnnotation(DiffAttribute.class) != null) {
					return create(pa, readMethod.getAnnotation(DiffAttribute.class));
				}

				Field publicField = pa.getPublicField();
				if ( publicField != null && publicField.getAnnotation(DiffAttribute.class) != null) {
					return create(pa, publicField.getAnnotation(DiffAttribute.class));
				}

				return null;
				
			}
		});
		Iterable<PropertyAccessorAdapter> filtered = CollectionUtil.applyFilter(adapters, FilterCollection.<PropertyAccessorAdapter>not( FilterCollection.<PropertyAccessorAdapter>nullFilter() ));

		// key properties first, then by name
		return CollectionUtil.sort(filtered, new Comparator<PropertyAccessorAdapter>() {
				@Override
				public int compare(final PropertyAccessorAdapter o1, final PropertyAccessorAdapter o2) {
					// Arguments are swapped so that key properties (true) sort before non-key
					// ones.
					int i = CompareUtil.nullSafeCompareTo( ((DiffAttributeDeco) o2).isKey(), ((DiffAttributeDeco) o1).isKey() );
					if (i == 0) {
						i = CompareUtil.nullSafeCompareTo(o1.getName(), o2.getName());
					}
					return i;
				}
		});
		
	}

	
	
	public enum OutputFont {
		HEADER("Calibri", 11, true, false),
		DEFAULT("Calibri", 11, false, false);

		public final String name;
		public final short size;
		public final boolean bold;
		public final boolean italic;

		private OutputFont(final String name, final int size, final boolean bold, final boolean italic) {
			this.name = name;
			// The int from the constant is narrowed to short for setFontHeightInPoints.
			this.size = (short) size;
			this.bold = bold;
			this.italic = italic;
		}

		/**
		 * Each call adds a new font to the workbook.
		 */
		public XSSFFont createFont(final XSSFWorkbook wb) {
			XSSFFont font = wb.createFont();
			font.setFontName(this.name);
			font.setFontHeightInPoints(this.size);
			font.setBold(this.bold);
			font.setItalic(this.italic);
			return font;
		}
	}

	public enum OutputStyle {
		HEADER(OutputFont.HEADER,IndexedColors.GREY_25_PERCENT),
		NEUTRAL(OutputFont.DEFAULT,null),
		NOT_FOUND(OutputFont.DEFAULT,IndexedColors.LEMON_CHIFFON),
		NOT_EQUAL(OutputFont.DEFAULT,IndexedColors.LIGHT_ORANGE),
		EQUAL(OutputFont.DEFAULT,IndexedColors.LIGHT_GREEN);

		public final OutputFont font;
		public final IndexedColors fillColor;

		private OutputStyle(final OutputFont font, final IndexedColors fillColor) {
			this.font = font;
			this.fillColor = fillColor;
		}

		/**
		 * Each call adds a new style and font to the workbook; all styles get thin black borders
		 * on every side.
		 */
		public CellStyle createStyle(final XSSFWorkbook wb) {
			final CellStyle style = wb.createCellStyle();
			style.setFont(this.font.createFont(wb));
			// NEUTRAL has no fill colour, so its cells keep no fill pattern.
			if (this.fillColor != null) {
				style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				style.setFillForegroundColor(this.fillColor.getIndex());
			}
			style.setBorderBottom(BorderStyle.THIN);
			style.setBottomBorderColor(IndexedColors.BLACK.getIndex());
			style.setBorderLeft(BorderStyle.THIN);
			style.setLeftBorderColor(IndexedColors.BLACK.getIndex());
			style.setBorderRight(BorderStyle.THIN);
			style.setRightBorderColor(IndexedColors.BLACK.getIndex());
			style.setBorderTop(BorderStyle.THIN);
			style.setTopBorderColor(IndexedColors.BLACK.getIndex());
			return style;
		}
	}
	
	
}
