/*
 * Builds an .xlsx workbook from an XML report definition loaded from the classpath, optionally
 * filling tables from SQL queries over a JDBC connection. generate parses the definition, then
 * builds fonts, styles, shared column lists and the connection in that order, because styles look
 * fonts up by name and sheet elements look up styles and column lists. Each child of a sheet
 * element is dispatched by tag name to a SheetElement constant, which writes rows from a given
 * index and returns the next free row. Query results can be cached by name for later tables in the
 * same call, and columns marked for autosize are gathered per sheet and sized once every sheet is
 * filled.
 */
package de.raldavia.excel.writer;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.colllib.datastruct.AutoInitMap;
import org.colllib.datastruct.ResultSetWrapper;
import org.colllib.factories.FactoryCollection;
import org.colllib.filter.FilterCollection;
import org.colllib.transformer.TransformerCollection;
import org.colllib.util.CollectionUtil;
import org.colllib.util.ELAccessor;
import org.colllib.util.StringUtil;
import org.colllib.xml.XMLUtil;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ExcelGenerator {

	/**
	 * Constant names match upper-cased sheet child tags; generate gets the row to start at and
	 * returns the first row after what it wrote, so the caller can chain elements down the sheet.
	 */
	private enum SheetElement {
		/**
		 * Writes exactly one row of literal values or formulas taken from the column elements.
		 */
		LINE {
			@Override
			public int generate(Element el, XSSFSheet sheet, int startRow, Connection dbConnection, Map<String, XSSFCellStyle> styleMap, Map<String, HashSet<Integer>> autoSizeMap, Map<String, List<Element>> globalColumnMap, Map<String, ResultSetWrapper> resultCache) {
				String sheetName = sheet.getSheetName();
				XSSFRow row = sheet.createRow(startRow);
				int colIdx = 0;
				List<Element> columns = CollectionUtil.transform(XMLUtil.childElementIterator(el, "column"), TransformerCollection.<Element>id());
				String colDefAttr = el.getAttribute("coldef");
				// Shared columns from the named coldef come first, then the element's own, so a
				// coldef of two columns plus one local column fills cells 0, 1 and 2 in that
				// order.
				if (StringUtil.nullIfEmpty(colDefAttr) != null)
					columns = CollectionUtil.concatenate(new Collection[]{globalColumnMap.get(colDefAttr), columns});
				for (Element columnEl : columns) {
					XSSFCell col = row.createCell(colIdx);
					boolean autosize = Boolean.parseBoolean(StringUtil.defaultIfNullOrEmpty(columnEl.getAttribute("autosize"), "false"));
					// autoSizeMap is an AutoInitMap seeded with a cloned empty set, which is why
					// get is used here without a null check.
					if (autosize)
						autoSizeMap.get(sheetName).add(colIdx);
					String styleAttr = columnEl.getAttribute("style");
					if (StringUtil.nullIfEmpty(styleAttr) != null)
						col.setCellStyle(styleMap.get(styleAttr));
					String value = columnEl.getAttribute("value");
					// A value starting with "=" becomes a formula without the sign, so
					// "=SUM(A1:A3)" is stored as SUM(A1:A3); anything else, including an empty
					// value, is written as text.
					if (value.startsWith("="))
						col.setCellFormula(value.substring(1));
					else
						col.setCellValue(value);
					colIdx++;
				}
				return startRow + 1;
			}
		},
		/**
		 * Gets a result from SQL or the cache, passes it through optional static methods, then
		 * writes one row per data row and finally adds drop-down lists.
		 */
		TABLE {
			@Override
			public int generate(Element el, XSSFSheet sheet, int startRow, Connection dbConnection, Map<String, XSSFCellStyle> styleMap, Map<String, HashSet<Integer>> autoSizeMap, Map<String, List<Element>> globalColumnMap, Map<String, ResultSetWrapper> resultCache) {
				int rowIdx = startRow;
				int colIdx = 0;
				String sheetName = sheet.getSheetName();
				String cacheName = el.getAttribute("name");
				// Rows fetched per round trip; a non-numeric fetchsize attribute throws
				// NumberFormatException.
				int fetchSize = 20000;
				String fetchSizeAttr = el.getAttribute("fetchsize");
				if (StringUtil.nullIfEmpty(fetchSizeAttr) != null)
					fetchSize = Integer.parseInt(fetchSizeAttr);
				List<Element> columns = CollectionUtil.transform(XMLUtil.childElementIterator(el, "column"), TransformerCollection.<Element>id());
				String colDefAttr = el.getAttribute("coldef");
				if (StringUtil.nullIfEmpty(colDefAttr) != null)
					columns = CollectionUtil.concatenate(new Collection[]{globalColumnMap.get(colDefAttr), columns});
				String sqlString = null;
				String sqlFileAttr = el.getAttribute("sqlFile");
				if (StringUtil.nullIfEmpty(sqlFileAttr) != null) {
					try {
						sqlString = new String(Files.readAllBytes(Paths.get(sqlFileAttr)));
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
				// Inline CDATA wins over sqlFile: when both are given, the file is still read but
				// its text is replaced by the first CDATA child.
				CDATASection sqlData = (CDATASection) CollectionUtil.firstElement(XMLUtil.nodeList(el.getChildNodes()), FilterCollection.isAssignableFromFilter(CDATASection.class));
				if (sqlData != null)
					sqlString = sqlData.getData();
				ResultSetWrapper rs = null;
				if (sqlString != null) {
					try {
						long start = System.currentTimeMillis();
						// Removes every semicolon wherever it appears, so "select 1 from dual;"
						// runs as "select 1 from dual".
						sqlString = sqlString.replace(";", "");
						ResultSet resultSet = dbConnection.createStatement().executeQuery(sqlString);
						resultSet.setFetchSize(fetchSize);
						rs = new ResultSetWrapper(resultSet);
						// A named result can be picked up by a later table through its reuse
						// attribute; the cache lives only for one generate call.
						if (StringUtil.nullIfEmpty(cacheName) != null)
							resultCache.put(cacheName, rs);
						// The elapsed time covers both running the query and building the wrapper.
						System.out.println("SQL >>> " + rs.size() + " rows in " + (System.currentTimeMillis() - start) + " ms");
					} catch (SQLException e) {
						// On failure the message goes into the first cell of the current row,
						// which is then skipped, and a wrapper built with no arguments is used in
						// place of a result.
						rs = new ResultSetWrapper();
						XSSFRow row = sheet.createRow(rowIdx);
						XSSFCell col = row.createCell(colIdx);
						col.setCellValue("SQLException: " + e.getMessage());
						rowIdx++;
					}
				}
				String reuseSqlName = el.getAttribute("reuse");
				// A reuse attribute replaces any result this element's own query produced.
				if (StringUtil.nullIfEmpty(reuseSqlName) != null)
					rs = resultCache.get(reuseSqlName);
				// Each method element names a static method taking and returning a
				// ResultSetWrapper; they run in document order, each receiving the previous
				// output, so methods A then B yield B(A(rs)).
				for (Element method : XMLUtil.childElementIterator(el, "method")) {
					String className = method.getAttribute("class");
					String methodName = method.getAttribute("name");
					// invoke method using reflection
					Exception ex = null;
					try {
						Class<?> cl = getClass().getClassLoader().loadClass(className);
						Method callable = cl.getDeclaredMethod(methodName, ResultSetWrapper.class);
						rs = (ResultSetWrapper) callable.invoke(null, rs);
					} catch (SecurityException e) {
						ex = e;
					} catch (IllegalArgumentException e) {
						ex = e;
					} catch (NoSuchMethodException e) {
						ex = e;
					} catch (IllegalAccessException e) {
						ex = e;
					} catch (InvocationTargetException e) {
						ex = e;
					} catch (ClassNotFoundException e) {
						ex = e;
					}
					// Any reflection failure, including an exception thrown inside the called
					// method, aborts the whole report.
					if (ex != null) {
						throw new RuntimeException("Internal error accessing " + className + "." + methodName, ex);
					}
				}
				// Keyed by column index; each data row puts the same combo text again, so each
				// column ends up with one entry.
				Map<Integer, String> comboByCol = new LinkedHashMap<>();
				for (List<Object> dataRow : rs.dataRows) {
					XSSFRow row = sheet.createRow(rowIdx);
					// create row for current data row
					Map<String, Object> mappedRow = rs.getMappedRow(dataRow);
					colIdx = 0;
					for (Element columnEl : columns) {
						XSSFCell col = row.createCell(colIdx);
						// set column autosize flag
						boolean autosize = Boolean.parseBoolean(StringUtil.defaultIfNullOrEmpty(columnEl.getAttribute("autosize"), "false"));
						if (autosize)
							autoSizeMap.get(sheetName).add(colIdx);
						String styleAttr = columnEl.getAttribute("style");
						// evaluate EL expression
						String style = getStyleName(mappedRow, rowIdx, colIdx, styleAttr);
						if (style != null)
							col.setCellStyle(styleMap.get(style));
						String value = columnEl.getAttribute("value");
						if (StringUtil.nullIfEmpty(value) != null) {
							// The value attribute names a result column, looked up by name; null
							// leaves the cell blank and any other value is written as text via
							// toString.
							Object v = dataRow.get(rs.getColumnIndex(value));
							if (v != null)
								col.setCellValue(v.toString());
						}
						String combo = StringUtil.nullIfEmpty(columnEl.getAttribute("combo"));
						if (combo != null)
							comboByCol.put(colIdx, combo);
						colIdx++;
					}
					rowIdx++;
				}
				// add comboboxes to cells
				for (int ci : comboByCol.keySet()) {
					// Pipe-separated choices, so "Yes|No|Maybe" gives a list of three.
					String[] comboVals = comboByCol.get(ci).split("\\|");
					DataValidationHelper dvHelper = sheet.getDataValidationHelper();
					DataValidationConstraint dvConstraint = dvHelper.createExplicitListConstraint(comboVals);
					// Covers every row this table wrote, from startRow to the last one, in that
					// single column.
					CellRangeAddressList addressList = new CellRangeAddressList(startRow, rowIdx - 1, ci, ci);
					DataValidation validation = dvHelper.createValidation(dvConstraint, addressList);
					validation.setSuppressDropDownArrow(true);
					// Entries outside the list are rejected with an error box.
					validation.setShowErrorBox(true);
					sheet.addValidationData(validation);
				}
				return rowIdx;
			}

			// Empty means no style, a plain name is used as is, and a string wrapped whole in
			// ${...} is evaluated as an expression with mappedRow, rowIdx, colIdx and StringUtil's
			// methods in scope.
			private String getStyleName(Map<String, Object> mappedRow, int rowIdx, int colIdx, String styleAttr) {
				if (StringUtil.nullIfEmpty(styleAttr) == null)
					return null;
				// Only a string that starts with "${" and ends with "}" counts as an expression;
				// "a${x}" is returned unchanged as a style name.
				if (!styleAttr.matches("^\\$\\{.*\\}$"))
					return styleAttr;
				ELAccessor elAccessor = new ELAccessor(new Class[]{StringUtil.class});
				elAccessor.setVariable("mappedRow", mappedRow);
				elAccessor.setVariable("rowIdx", rowIdx);
				elAccessor.setVariable("colIdx", colIdx);
				return (String) elAccessor.evaluateExpression(styleAttr, String.class);
			}
		};

		public abstract int generate(Element el, XSSFSheet sheet, int startRow, Connection dbConnection, Map<String, XSSFCellStyle> styleMap, Map<String, HashSet<Integer>> autoSizeMap, Map<String, List<Element>> globalColumnMap, Map<String, ResultSetWrapper> resultCache);
	}

	private Connection dbConnection;
	private Map<String, XSSFFont> fontMap = new HashMap<>();
	/**
	 * Style name to cell style; LINE and TABLE resolve cell styles from here.
	 */
	private Map<String, XSSFCellStyle> styleMap = new HashMap<>();
	/**
	 * Sheet name to the column indices to autosize after all sheets are filled.
	 */
	private Map<String, HashSet<Integer>> autoSizeMap = new AutoInitMap<String, HashSet<Integer>>(FactoryCollection.cloneFactory(new HashSet<Integer>()));
	/**
	 * Coldef name to its column elements, prepended by LINE and TABLE.
	 */
	private Map<String, List<Element>> globalColumnMap = new HashMap<>();

	public String generate(String reportName, String outputPath) {
		return generate(reportName, outputPath, false);
	}

	/**
	 * Returns the absolute path of the written file, named after the report plus today's date,
	 * such as sales-yyyyMMdd.xlsx.
	 */
	public String generate(String reportName, String outputPath, boolean overwrite) {
		InputStream reportDef = null;
		FileOutputStream fos = null;
		try {
			// The definition is read from the classpath root with ".xml" appended to the report
			// name.
			reportDef = getClass().getClassLoader().getResourceAsStream(reportName + ".xml");
			if (reportDef == null)
				throw new RuntimeException("Report definition " + reportName + " not found");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(reportDef);
			String filename = reportName + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date());
			String suffix = ".xlsx";
			int cnt = 1;
			File outFile = new File(outputPath, filename + suffix);
			// With overwrite, only the undated-suffix base file is deleted; otherwise "-1", "-2"
			// and so on are tried until a free name is found.
			if (outFile.exists() && overwrite)
				outFile.delete();
			while (outFile.exists())
				outFile = new File(outputPath, filename + "-" + cnt++ + suffix);
			XSSFWorkbook wb = new XSSFWorkbook();
			autoSizeMap.clear(); // names the sheets of this workbook only
			fos = new FileOutputStream(outFile);
			// Fonts must exist before styles, which look them up by name.
			createFonts(doc, wb);
			createStyles(doc, wb);
			createGlobalColumns(doc);
			createDbConnection(doc);
			// Only the first sheets element is used; further ones are ignored.
			ArrayList<Element> sheets = CollectionUtil.addAll(new ArrayList<Element>(), XMLUtil.childElementIterator(doc.getDocumentElement(), "sheets"));
			if (!sheets.isEmpty()) {
				Map<String, ResultSetWrapper> resultCache = new HashMap<>();
				for (Element sheetEl : XMLUtil.childElementIterator(sheets.get(0), "sheet")) {
					int rowCnt = 0;
					XSSFSheet sheet = wb.createSheet(sheetEl.getAttribute("name"));
					for (Element childEl : XMLUtil.childElementIterator(sheetEl)) {
						// Upper-casing maps "line" to LINE and "table" to TABLE; any other tag
						// makes valueOf throw IllegalArgumentException.
						rowCnt = SheetElement.valueOf(childEl.getTagName().toUpperCase()).generate(childEl, sheet, rowCnt, dbConnection, styleMap, autoSizeMap, globalColumnMap, resultCache);
					}
					// Splits at freezeCol columns and freezeRow rows, both defaulting to zero.
					sheet.createFreezePane((int) XMLUtil.getLongAttributeDefault(sheetEl, "freezeCol", 0L), (int) XMLUtil.getLongAttributeDefault(sheetEl, "freezeRow", 0L));
					if (XMLUtil.getBooleanAttributeDefault(sheetEl, "autoFilter", false)) {
						XSSFRow row = sheet.getRow(0);
						if (row != null)
							sheet.setAutoFilter(new CellRangeAddress(sheet.getFirstRowNum(), sheet.getLastRowNum(), row.getFirstCellNum(), row.getLastCellNum() - 1));
					}
				}
			}
			// Runs after every sheet is filled so widths reflect all rows.
			for (String sheetName : autoSizeMap.keySet()) {
				XSSFSheet sheet = wb.getSheet(sheetName);
				for (int colIdx : autoSizeMap.get(sheetName))
					sheet.autoSizeColumn(colIdx);
			}
			wb.write(fos);
			return outFile.getAbsolutePath();
		} catch (SAXException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} finally {
			// Closes the connection and both streams; close failures are printed rather than
			// thrown.
			try {
				if (dbConnection != null)
					dbConnection.close();
				if (reportDef != null)
					reportDef.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registers one font per font element under its name attribute, using only the first fonts
	 * element.
	 */
	private void createFonts(Document doc, XSSFWorkbook wb) {
		ArrayList<Element> fonts = CollectionUtil.addAll(new ArrayList<Element>(), XMLUtil.childElementIterator(doc.getDocumentElement(), "fonts"));
		if (!fonts.isEmpty()) {
			for (Element fontEl : XMLUtil.childElementIterator(fonts.get(0), "font")) {
				XSSFFont f = wb.createFont();
				f.setFontName(fontEl.getAttribute("fontname"));
				// Size defaults to 9 points.
				f.setFontHeightInPoints(Short.parseShort(StringUtil.defaultIfNullOrEmpty(fontEl.getAttribute("size"), "9")));
				f.setBold(Boolean.parseBoolean(StringUtil.defaultIfNullOrEmpty(fontEl.getAttribute("bold"), "false")));
				f.setItalic(Boolean.parseBoolean(StringUtil.defaultIfNullOrEmpty(fontEl.getAttribute("italic"), "false")));
				// Color is hex RGB defaulting to FFFFFF, so "FF0000" gives red.
				f.setColor(new XSSFColor(new Color(Integer.parseInt(StringUtil.defaultIfNullOrEmpty(fontEl.getAttribute("color"), "FFFFFF"), 16)), new DefaultIndexedColorMap()));
				fontMap.put(fontEl.getAttribute("name"), f);
			}
		}
	}

	/**
	 * Registers one cell style per style element under its name, linking the font named by its
	 * font attribute.
	 */
	private void createStyles(Document doc, XSSFWorkbook wb) {
		ArrayList<Element> styles = CollectionUtil.addAll(new ArrayList<Element>(), XMLUtil.childElementIterator(doc.getDocumentElement(), "styles"));
		if (!styles.isEmpty()) {
			for (Element styleEl : XMLUtil.childElementIterator(styles.get(0), "style")) {
				XSSFCellStyle s = wb.createCellStyle();
				s.setFont(fontMap.get(styleEl.getAttribute("font")));
				s.setAlignment(HorizontalAlignment.valueOf(StringUtil.defaultIfNullOrEmpty(styleEl.getAttribute("align"), "LEFT")));
				s.setRotation(Short.parseShort(StringUtil.defaultIfNullOrEmpty(styleEl.getAttribute("rotation"), "0")));
				s.setWrapText(Boolean.parseBoolean(StringUtil.defaultIfNullOrEmpty(styleEl.getAttribute("wraptext"), "false")));
				// Four BorderStyle names in top, right, bottom, left order, separated by a comma
				// and optional spaces, such as "THIN, NONE,THIN,NONE".
				String[] borderStyles = StringUtil.defaultIfNullOrEmpty(styleEl.getAttribute("borders"), "NONE,NONE,NONE,NONE").split(", *");
				s.setBorderTop(BorderStyle.valueOf(borderStyles[0]));
				s.setBorderRight(BorderStyle.valueOf(borderStyles[1]));
				s.setBorderBottom(BorderStyle.valueOf(borderStyles[2]));
				s.setBorderLeft(BorderStyle.valueOf(borderStyles[3]));
				Color color = new Color(Integer.parseInt(StringUtil.defaultIfNullOrEmpty(styleEl.getAttribute("color"), "000000"), 16));
				// Black, the default, means no fill, so a fill of pure black cannot be requested.
				if (color.equals(Color.BLACK))
					s.setFillPattern(FillPatternType.NO_FILL);
				else
					s.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				s.setFillForegroundColor(new XSSFColor(color, new DefaultIndexedColorMap()));
				styleMap.put(styleEl.getAttribute("name"), s);
			}
		}
	}

	/**
	 * Reads the first element tagged globalcolumms and stores each coldef's column elements under
	 * its name.
	 */
	private void createGlobalColumns(Document doc) {
		ArrayList<Element> colDefs = CollectionUtil.addAll(new ArrayList<Element>(), XMLUtil.childElementIterator(doc.getDocumentElement(), "globalcolumms"));
		if (!colDefs.isEmpty()) {
			for (Element colDefEl : XMLUtil.childElementIterator(colDefs.get(0), "coldef")) {
				List<Element> l = new ArrayList<>();
				for (Element colEl : XMLUtil.childElementIterator(colDefEl, "column")) {
					l.add(colEl);
				}
				globalColumnMap.put(colDefEl.getAttribute("name"), l);
			}
		}
	}

	/**
	 * Without a dbConnection element no connection is opened, so only tables that reuse cached
	 * results or run no SQL can be written.
	 */
	private void createDbConnection(Document doc) {
		Element dbConnEl = XMLUtil.firstChildElement(doc.getDocumentElement(), "dbConnection");
		if (dbConnEl != null) {
			try {
				Class.forName("oracle.jdbc.driver.OracleDriver");
				String url = dbConnEl.getAttribute("url");
				String username = dbConnEl.getAttribute("username");
				String password = dbConnEl.getAttribute("password");
				// Credentials are passed only when both are non-empty; otherwise the URL alone is
				// used.
				if (StringUtil.nullIfEmpty(username) != null && StringUtil.nullIfEmpty(password) != null)
					dbConnection = DriverManager.getConnection(url, username, password);
				else
					dbConnection = DriverManager.getConnection(url);
			} catch (ClassNotFoundException | SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
