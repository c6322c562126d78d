// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.filter;

public class FilterCollection {

	public static <T> Filter<T> not(Filter<T> f) {
		return t -> !f.accept(t);
	}

	/** Accepts null. */
	public static <T> Filter<T> nullFilter() {
		return t -> t == null;
	}

	/** Accepts objects whose class can be assigned to the given class. */
	public static <T> Filter<T> isAssignableFromFilter(Class<?> cl) {
		return t -> t != null && cl.isAssignableFrom(t.getClass());
	}
}
