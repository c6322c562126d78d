// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.factories;

public interface Factory<T> {

	T create();
}
