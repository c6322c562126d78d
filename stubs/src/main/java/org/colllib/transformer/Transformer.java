// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.transformer;

public interface Transformer<S, T> {

	T transform(S s);
}
