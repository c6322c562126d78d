/*
 * Reads .xlsx workbooks through POI's streaming reader. getSheetNames lists the sheet names in
 * workbook order, and parse fills a ResultSetWrapper from one named sheet. parse walks the sheet
 * streams and hands only the one whose name matches to a SAX parser driving SheetHandler. The
 * handler keeps row and cell state across SAX callbacks. The header row's cells become column
 * names, later rows become data lists padded to the header width, and rows above the header are
 * skipped. Rows marked hidden can optionally be dropped.
 */
package de.raldavia.excel.reader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.colllib.datastruct.Pair;
import org.colllib.datastruct.ResultSetWrapper;
import org.colllib.util.CompareUtil;
import org.colllib.util.StringUtil;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XSSFExcelSheetParser {

  /**
   * The iterator gives a sheet's name only after next() returns its stream, so each stream is
   * opened and closed just to read the name.
   */
  public static List<String> getSheetNames(String fileName) {
    List<String> r = new ArrayList<>();

    try {
      // The package is opened read-only, and failures are rethrown unchecked.
      OPCPackage pkg = OPCPackage.open(fileName, PackageAccess.READ);
      XSSFReader reader = new XSSFReader(pkg);
      XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) reader.getSheetsData();
      while (iter.hasNext()) {
        InputStream sheetInputStream = iter.next();
        r.add(iter.getSheetName());
        sheetInputStream.close();
      }
      pkg.close();
      return r;
    } catch (IOException | OpenXML4JException ex) {
      throw new RuntimeException(ex);
    }
  }

  public static ResultSetWrapper parse(String fileName, String sheetName, int headerRow) {
    return parse(fileName, sheetName, headerRow, false);
  }

  /**
   * headerRow is zero-based, because it is compared with each row's r attribute minus one. If no
   * sheet matches sheetName, the result stays empty.
   */
  public static ResultSetWrapper parse(String fileName, String sheetName, int headerRow,
                                       boolean visibleRowsOnly) {
    ResultSetWrapper rs = new ResultSetWrapper();
    try {
      OPCPackage pkg = OPCPackage.open(fileName, PackageAccess.READ);
      // Shared strings are loaded once for the package and looked up by index for cells of type s.
      ReadOnlySharedStringsTable sst = new ReadOnlySharedStringsTable(pkg);
      XSSFReader reader = new XSSFReader(pkg);
      XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) reader.getSheetsData();
      while (iter.hasNext()) {
        InputStream sheetInputStream = iter.next();
        if (CompareUtil.nullSafeEquals(sheetName, iter.getSheetName())) {
          InputSource sheetSource = new InputSource(sheetInputStream);
          ContentHandler handler = new SheetHandler(sst, rs, headerRow, visibleRowsOnly);

          SAXParserFactory saxFactory = SAXParserFactory.newInstance();
          // sheet XML never needs a DOCTYPE; refusing it blocks external entities
          saxFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
          SAXParser saxParser = saxFactory.newSAXParser();
          XMLReader sheetParser = saxParser.getXMLReader();

          sheetParser.setContentHandler(handler);
          sheetParser.parse(sheetSource);
        }
        // Every sheet stream, matched or not, is closed before the next one is taken.
        sheetInputStream.close();
      }
      pkg.close();
    } catch (ParserConfigurationException | IOException | SAXException | OpenXML4JException e) {
      throw new RuntimeException(e);
    }
    return rs;
  }

  private static enum DataType {
    BOOL, ERROR, FORMULA, INLINESTR, SSTINDEX, NUMBER;

    /**
     * Maps a cell's t attribute to a type. A missing or unrecognised value counts as a number, so
     * "s" gives SSTINDEX while "n" or no attribute gives NUMBER.
     */
    public static DataType fromCellType(String cellType) {
      if (cellType == null) {
        return NUMBER;
      }
      switch (cellType) {
        case "b":
          return BOOL;
        case "e":
          return ERROR;
        case "inlineStr":
          return INLINESTR;
        case "str":
          return FORMULA;
        case "s":
          return SSTINDEX;
        default:
          return NUMBER;
      }
    }
  }

  private static class SheetHandler extends DefaultHandler {

    private ReadOnlySharedStringsTable sst;
    private ResultSetWrapper res;
    private int headerRow;
    private boolean visibleRowsOnly;
    /**
     * Zero-based index of the row being read, taken from each row element.
     */
    private int rowIdx = 0;
    /**
     * Zero-based column of the last cell seen in the current row, or -1 before its first cell,
     * used to detect skipped columns.
     */
    private int lastCol = -1;
    private boolean hidden;
    private DataType type;
    /**
     * Value of the current cell, reset for each cell, so a cell with no v or is element is added
     * as null.
     */
    private Object value;
    /**
     * Holds the text collected since the start of the latest v or is element.
     */
    private StringBuffer rawValue = new StringBuffer();
    private List<Object> row = new ArrayList<>();

    public SheetHandler(ReadOnlySharedStringsTable sst, ResultSetWrapper res, int headerRow,
                        boolean visibleRowsOnly) {
      this.sst = sst;
      this.res = res;
      this.headerRow = headerRow;
      this.visibleRowsOnly = visibleRowsOnly;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      if ("row".equals(qName)) {
        rowIdx = Integer.parseInt(attributes.getValue("r")) - 1; // empty rows are left out of the XML
        lastCol = -1;
        // String.valueOf turns a missing attribute into "null", which matches neither 1 nor true,
        // so such rows count as visible.
        hidden = visibleRowsOnly && String.valueOf(attributes.getValue("hidden")).matches("1|true");
      } else if ("c".equals(qName)) {
        CellReference cr = new CellReference(attributes.getValue("r"));
        // Example: after a cell in column A (lastCol 0) comes one in C (column 2), so the loop
        // runs only for i = 0 and adds one null for B. At row start lastCol is -1, so a first cell
        // in B adds one null for A.
        for (int i = lastCol, n = cr.getCol() - 1; i < n; i++) {
          row.add(null); // add missing columns to row
          if (rowIdx == headerRow) {
            res.columnNamesTypes.add(new Pair<String, Class<?>>(null, String.class)); // and to the header
          }
        }
        lastCol = cr.getCol();
        type = DataType.fromCellType(attributes.getValue("t"));
        value = null;
      } else if ("v".equals(qName) || "is".equals(qName)) {
        rawValue.setLength(0);
        // Text is in a text node, so we can't do much now
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if ("v".equals(qName) || "is".equals(qName)) {
        switch (type) {
          case BOOL:
            char first = rawValue.charAt(0);
            value = first == '0' ? "FALSE" : "TRUE";
            break;
          case ERROR:
            value = "\"ERROR:" + rawValue.toString() + "\"";
            break;
          case FORMULA:
            // A formula could result in a string value,
            // which is taken as it is, as from an .xls file.
            value = rawValue.toString();
            break;
          case INLINESTR:
            // For an is element, rawValue holds all the text nested inside it, which is then
            // passed through XSSFRichTextString.
            XSSFRichTextString rtsi = new XSSFRichTextString(rawValue.toString());
            value = rtsi.toString();
            break;
          case SSTINDEX:
            String sstIndex = rawValue.toString();
            try {
              // If the index is not a number, a message goes to standard error and value stays
              // null, so the cell is added as empty.
              int idx = Integer.parseInt(sstIndex);
              RichTextString rtss = sst.getItemAt(idx);
              value = rtss.toString();
            } catch (NumberFormatException ex) {
              System.err.println("Failed to parse SST index '" + sstIndex + "'");
            }
            break;
          case NUMBER:
            // The raw text is kept as it is, without number formatting, so a date stored as a
            // number comes out as its serial value.
            value = rawValue.toString();
            break;
          default:
            value = "\"ERROR: Unexpected type: " + type + "\"";
            break;
        }
      } else if ("c".equals(qName)) {
        // Header names line up with their columns only because startElement padded any skipped
        // header cells with unnamed columns.
        if (rowIdx == headerRow) {
          // this is the header row, add values to columnNamesTypes
          res.columnNamesTypes.add(new Pair<String, Class<?>>(StringUtil.safeToString(value),
                                                              String.class));
        } else if (rowIdx > headerRow) {
          // this is a data row, add value to row
          row.add(value);
        }
      } else if ("row".equals(qName)) {
        // hidden can only be true when visibleRowsOnly was requested. Padding makes each kept data
        // row at least as wide as the header, and a wider row keeps its extra cells.
        if (rowIdx > headerRow && !hidden) {
          // this is a data row, add row to res
          while (row.size() < res.columnNamesTypes.size()) {
            row.add(null); // add missing columns to row
          }
          res.dataRows.add(row);
        }
        // A fresh list is needed because a kept row now belongs to res.dataRows. The header row's
        // list, which holds only padding, is dropped here.
        row = new ArrayList<>();
        rowIdx++;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // SAX may split one text node over several calls, so text is appended here and read only
      // when the element ends.
      rawValue.append(ch, start, length);
    }

  }

}
