// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.util;

import java.lang.invoke.MethodType;
import java.math.BigDecimal;

public class TypeUtil {

	/**
	 * Converts a value, such as the string of a CSV or Excel cell ("3", "3.0")
	 * or a JDBC value, into the given type: String, Boolean, BigDecimal, the
	 * number types and their primitives. Null stays null, and so does an empty
	 * string for any type but String.
	 */
	public static Object convert(Object value, Class<?> type) {
		Class<?> target = MethodType.methodType(type).wrap().returnType();
		if (value == null || target.isInstance(value)) {
			return value;
		}
		String s = value.toString().trim();
		if (target == String.class) {
			return value.toString();
		} else if (s.isEmpty()) {
			return null;
		} else if (target == Boolean.class) {
			return Boolean.valueOf(s);
		}
		BigDecimal d = new BigDecimal(s);
		if (target == BigDecimal.class) {
			return d;
		} else if (target == Integer.class) {
			return d.intValue();
		} else if (target == Long.class) {
			return d.longValue();
		} else if (target == Double.class) {
			return d.doubleValue();
		} else if (target == Float.class) {
			return d.floatValue();
		} else if (target == Short.class) {
			return d.shortValue();
		} else if (target == Byte.class) {
			return d.byteValue();
		}
		throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getName());
	}
}
