/*
 * Defines access to one named property of an object, reached through a read method, a write method
 * or a public field. It also offers typed reading and writing of that property's value on a given
 * object.
 */
package de.raldavia.excel.diff;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public interface PropertyAccessorAdapter {

	public String getName();

	public Method getReadMethod();

	public void setReadMethod(Method readMethod);

	public Method getWriteMethod();

	public void setWriteMethod(Method writeMethod);

	public Field getPublicField();

	public void setPublicField(Field publicField);

	public boolean isWritable();

	public Class<?> getPropertyType();

	/**
	 * The invokee is the object whose property value is read.
	 */
	public Object getPropertyValue(Object invokee);

	public void setPropertyValue(Object invokee, Object value);

}
