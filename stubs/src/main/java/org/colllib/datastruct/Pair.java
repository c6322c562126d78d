// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.datastruct;

public class Pair<X, Y> {

	public X x;
	public Y y;

	public Pair(X x, Y y) {
		this.x = x;
		this.y = y;
	}
}
