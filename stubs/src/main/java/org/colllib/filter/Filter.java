// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.filter;

public interface Filter<T> {

	boolean accept(T t);
}
