// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.introspect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reads and writes one property of a class, through its getter and setter
 * where it has them, else through its public field.
 */
public class PropertyAccessor {

	private final String name;
	private Method readMethod;
	private Method writeMethod;
	private Field publicField;

	public PropertyAccessor(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Method getReadMethod() {
		return readMethod;
	}

	public void setReadMethod(Method readMethod) {
		this.readMethod = readMethod;
	}

	public Method getWriteMethod() {
		return writeMethod;
	}

	public void setWriteMethod(Method writeMethod) {
		this.writeMethod = writeMethod;
	}

	public Field getPublicField() {
		return publicField;
	}

	public void setPublicField(Field publicField) {
		this.publicField = publicField;
	}

	public boolean isWritable() {
		return writeMethod != null || (publicField != null && !Modifier.isFinal(publicField.getModifiers()));
	}

	public Class<?> getPropertyType() {
		return readMethod != null ? readMethod.getReturnType() : publicField.getType();
	}

	public Object getPropertyValue(Object invokee) {
		try {
			return readMethod != null ? readMethod.invoke(invokee) : publicField.get(invokee);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public void setPropertyValue(Object invokee, Object value) {
		try {
			if (writeMethod != null) {
				writeMethod.invoke(invokee, value);
			} else {
				publicField.set(invokee, value);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
