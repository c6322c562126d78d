package de.raldavia.excel.xlsreadable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks class field as Excel-sheet field
 * 
 * @see XlsReadable
 * @see ExcelSheetParser
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XlsField {
	/**
	 * Get field name
	 * @return field name
	 */
	String name();
}
