/*
 * Picks a sheet reader by file-name ending and returns its result.
 */
package de.raldavia.excel.reader;

import org.colllib.datastruct.ResultSetWrapper;

public class ExcelSheetParser {

  public static ResultSetWrapper parse(String fileName, String sheetName, int headerRow) {
    // Needs one character after ".xls", so "a.xlsx" takes this branch and "a.xls" the other.
    if (fileName.matches(".+\\.xls.$")) {
      return XSSFExcelSheetParser.parse(fileName, sheetName, headerRow);
    } else {
      return HSSFExcelSheetParser.parse(fileName, sheetName, headerRow);
    }
  }

}
