/*
 * Reads one named sheet of a binary .xls workbook into a ResultSetWrapper. One row supplies the
 * column names, and the rows below it supply the data. parse opens the file's POIFS container and
 * streams every record of its Workbook document through POI's event model to a private listener.
 * The listener first collects sheet names from the workbook's bound-sheet records. It then handles
 * cells only while records belong to the worksheet whose position matches the requested name. Rows
 * above the header row are ignored, and each data row is sized from its row record before its
 * cells fill it.
 */
package de.raldavia.excel.reader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.eventusermodel.FormatTrackingHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.eventusermodel.MissingRecordAwareHSSFListener;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.colllib.datastruct.Pair;
import org.colllib.datastruct.ResultSetWrapper;
import org.colllib.util.CompareUtil;
import org.colllib.util.StringUtil;

public class HSSFExcelSheetParser {

  /**
   * Both the file stream and the POIFS container are closed by try-with-resources, and any
   * IOException is rethrown unchecked. headerRow is zero-based, like the row numbers in the
   * records. If no sheet has the requested name, the result stays empty.
   */
  public static ResultSetWrapper parse(String fileName, String sheetName, int headerRow) {
    ResultSetWrapper rs = new ResultSetWrapper();
    try (FileInputStream in = new FileInputStream(fileName);
         POIFSFileSystem pfs = new POIFSFileSystem(in)) {
      HSSFEventListener evtLnr = new HSSFEventListener(rs, sheetName, headerRow);
      evtLnr.processFile(pfs.getRoot());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return rs;
  }

  private static class HSSFEventListener implements HSSFListener {
    private ResultSetWrapper rs;
    private String sheetName;
    private int headerRow;

    private FormatTrackingHSSFListener fmtListener;
    /**
     * Position in sheetNames of the worksheet being read. The workbook BOF sets it to -1 and each
     * worksheet BOF raises it by one.
     */
    private int currentSheetIdx;
    private List<String> sheetNames;
    /**
     * Maps a sheet row number to the list already added to rs.dataRows, so a cell can be written
     * by its row number.
     */
    private Map<Integer, List<Object>> dataRowByNumber = new HashMap<>(); // empty rows have no RowRecord
    private boolean processSheet;
    private SSTRecord sstrec;
    /**
     * Formula whose string result is still to come in a following StringRecord. It is cleared
     * after any StringRecord.
     */
    private FormulaRecord cachedFormrec;

    public HSSFEventListener(ResultSetWrapper rs, String sheetName, int headerRow) {
      this.rs = rs;
      this.sheetName = sheetName;
      this.headerRow = headerRow;
      // Records reach fmtListener first, which tracks cell formats before passing them on through
      // the missing-record wrapper to processRecord.
      this.fmtListener = new FormatTrackingHSSFListener(new MissingRecordAwareHSSFListener(this));
    }

    public void processFile(DirectoryNode root) throws IOException {
      HSSFRequest req = new HSSFRequest();
      req.addListenerForAllRecords(fmtListener);
      InputStream din = root.createDocumentInputStream("Workbook");
      HSSFEventFactory factory = new HSSFEventFactory();
      // processEvents pushes every record of the Workbook stream, in file order, to fmtListener
      // before it returns.
      factory.processEvents(req, din);
      din.close();
    }

    public void processRecord(org.apache.poi.hssf.record.Record record) {
      switch (record.getSid()) {
        case BOFRecord.sid:
          BOFRecord bofrec = (BOFRecord) record;
          // BoundSheetRecords sit in the workbook globals before any worksheet BOF, so sheetNames
          // is complete, in sheet order, when the worksheet BOFs start counting.
          if (bofrec.getType() == BOFRecord.TYPE_WORKBOOK) {
            currentSheetIdx = -1;
            sheetNames = new ArrayList<>();
          } else if (bofrec.getType() == BOFRecord.TYPE_WORKSHEET) {
            currentSheetIdx++;
            // Cells are handled only for the sheet at this position whose name equals sheetName. A
            // later worksheet BOF recomputes this flag.
            processSheet = CompareUtil.nullSafeEquals(sheetName, sheetNames.get(currentSheetIdx));
          }
          break;
        case BoundSheetRecord.sid:
          BoundSheetRecord bsrec = (BoundSheetRecord) record;
          sheetNames.add(bsrec.getSheetname());
          break;
        case SSTRecord.sid:
          sstrec = (SSTRecord) record;
          break;
        default:
          break;
      }

      if (processSheet) {
        switch (record.getSid()) {
          case NumberRecord.sid:
            NumberRecord numrec = (NumberRecord) record;
            // Numbers go through StringUtil.safeToString, not through the cell's number format as
            // numeric formula results do.
            String nVal = StringUtil.safeToString(numrec.getValue());
            setValue(numrec.getRow(), numrec.getColumn(), nVal);
            break;
          case LabelSSTRecord.sid:
            LabelSSTRecord lsstrec = (LabelSSTRecord) record;
            // The label holds only an index into the shared string table of the workbook's
            // SSTRecord, which precedes the sheets.
            String sstVal = StringUtil.safeToString(sstrec.getString(lsstrec.getSSTIndex()));
            setValue(lsstrec.getRow(), lsstrec.getColumn(), sstVal);
            break;
          case FormulaRecord.sid:
            FormulaRecord formrec = (FormulaRecord) record;
            // A string result is not stored in the formula record itself but follows in a
            // StringRecord, so the formula is held until then.
            if (formrec.hasCachedResultString()) {
              cachedFormrec = formrec;
            } else {
              // Other cached results are rendered by the format tracker using the cell's format.
              setValue(formrec.getRow(), formrec.getColumn(), fmtListener.formatNumberDateCell(formrec));
            }
            break;
          case StringRecord.sid:
            if (cachedFormrec != null) { // an Array or SharedFormula record may stand between
              StringRecord strrec = (StringRecord) record;
              setValue(cachedFormrec.getRow(), cachedFormrec.getColumn(), strrec.getString());
            }
            break;
          case RowRecord.sid:
            RowRecord rowrec = (RowRecord) record;
            // Within a block, row records come before their cell records, so the header slots and
            // data lists exist before setValue writes into them.
            if (rowrec.getRowNumber() == headerRow) {
              // this is the header row, initialize columnNamesTypes
              for (int i = 0, j = rowrec.getLastCol(); i < j; i++) {
                // Adds one unnamed String column per position up to the row's last-column value.
                // setValue later replaces the pair at a cell's column.
                rs.columnNamesTypes.add(new Pair<String, Class<?>>(null, String.class));
              }
            } else if (rowrec.getRowNumber() > headerRow) {
              // this row contains data, initialize dataRows list for the row
              ArrayList<Object> l = new ArrayList<>();
              for (int i = 0, j = rowrec.getLastCol(); i < j; i++) {
                l.add(null);
              }
              // Data rows join rs in row-record order, so rows without a row record are absent
              // rather than empty.
              rs.dataRows.add(l); // add empty data row
              dataRowByNumber.put(rowrec.getRowNumber(), l);
            }
            break;
        }
      }

      if (record.getSid() == StringRecord.sid) { // the formula's string result is set
        // This runs outside the sheet check, so a held formula never carries past a StringRecord.
        cachedFormrec = null;
      }
    }

    /**
     * Example with headerRow 0: a value in row 0, column 2 becomes the name of column 2. A value
     * in row 3, column 2 goes to index 2 of row 3's list, and rows above the header are dropped.
     */
    private void setValue(int row, int col, String val) {
      if (row == headerRow) {
        // the value is in the header row, so it is a column name
        rs.columnNamesTypes.set(col, new Pair<String, Class<?>>(val, String.class));
      } else if (row > headerRow) {
        // the value is in a data row
        dataRowByNumber.get(row).set(col, val);
      }
    }

  }

}
