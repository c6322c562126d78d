package de.raldavia.excel.xlsreadable;

import de.raldavia.excel.reader.ExcelSheetParser;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.colllib.datastruct.ResultSetWrapper;
import org.colllib.transformer.TransformerCollection;
import org.colllib.util.CollectionUtil;
import org.colllib.util.TypeUtil;

/**
 * Parse excel sheet to list of class instances. All fields marked with {@link XlsField}
 * are mapped.
 * 
 */
public class XlsReadable {
  /**
   * Read all sheet data to list of instances of given class
   * @param tClass  class definition of mapper class
   * @param filename  excel filename
   * @param sheetName sheet name
   * @param headerRow index of header row in sheet
   * @param <T> mapper class of rows
   * @return list of class instances
   */
  public static <T> List<T> fromFile(Class<T> tClass, String filename, String sheetName,
      int headerRow) {
    // The identity function keeps every row unchanged, so no row is skipped.
    return fromFile(tClass, filename, sheetName, headerRow, x -> x);
  }
  
  /**
   * Read all sheet data to list of instances of given class
   * @param tClass  class definition of mapper class
   * @param filename  excel filename
   * @param sheetName sheet name
   * @param headerRow index of header row in sheet
   * @param func  method to post process mapped map for row; rows mapped to null are skipped
   * @param <T> mapper class of rows
   * @return list of class instances
   */
  public static <T>  List<T> fromFile(Class<T> tClass, String filename, String sheetName,
      int headerRow, Function<Map<String, Object>, Map<String, Object>> func) {
    try {
      List<T> res = new ArrayList<T>();
      ResultSetWrapper rs = ExcelSheetParser.parse(filename, sheetName, headerRow);

      // lookup of public fields by the name given in their XlsField annotation
      HashMap<String, Field> fieldByXlsField = CollectionUtil.generateLookupMap(
          Arrays.asList(tClass.getFields()), TransformerCollection.chainLink(TransformerCollection
              .methodCall("getAnnotation", new Class[] {Class.class}, new Object[] {XlsField.class}),
              TransformerCollection.methodCall("name")));
      while (rs.next()) {
        // Needs a no-arg constructor reachable from here. A fresh instance is made for every row,
        // even one that is later skipped.
        T t = tClass.getDeclaredConstructor().newInstance();

        Map<String, Object> mr = func.apply(rs.getMappedRow());
        if (mr != null) {
          // Headers match annotation names case-insensitively. A field with no matching header
          // keeps its default value. If two annotation names differ only in case, both fields get
          // the value.
          for (String header : mr.keySet()) {
            for (String xlsname : fieldByXlsField.keySet()) {
              if (xlsname.equalsIgnoreCase(header)) {
                Field f = fieldByXlsField.get(xlsname);
                // The cell value is converted to the field's declared type before it is assigned.
                f.set(t, TypeUtil.convert(mr.get(header), f.getType()));
              }
            }
          }
          res.add(t);
        }
      }
      return res;
    } catch (IllegalArgumentException | IllegalAccessException | InstantiationException
        | InvocationTargetException | NoSuchMethodException | SecurityException e) {
      // Reflection failures are rethrown unchecked, so callers need no checked handling.
      throw new RuntimeException(e);
    }
  }
}
