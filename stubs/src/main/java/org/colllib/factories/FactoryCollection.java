// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.factories;

public class FactoryCollection {

	/** A factory handing out clones of the prototype, made by its public clone(). */
	@SuppressWarnings("unchecked")
	public static <T extends Cloneable> Factory<T> cloneFactory(T prototype) {
		return () -> {
			try {
				return (T) prototype.getClass().getMethod("clone").invoke(prototype);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		};
	}
}
