// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.util;

import java.util.Objects;

public class CompareUtil {

	/** compareTo that puts null before any value. */
	public static <T extends Comparable<? super T>> int nullSafeCompareTo(T a, T b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		return a.compareTo(b);
	}

	public static boolean nullSafeEquals(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
