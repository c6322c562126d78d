/*
 * Declares a marker, readable by reflection at run time on fields or methods, that carries an
 * output name, a key flag and a compare flag.
 */
package de.raldavia.excel.diff;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD,ElementType.METHOD})
public @interface DiffAttribute {
	public String outputName() default "";
	public boolean key() default false;
	public boolean compare() default true;
}
