/*
 * Forwards every adapter call unchanged to a wrapped colllib PropertyAccessor. Callers can then
 * depend on the adapter interface instead of on that library type.
 */
package de.raldavia.excel.diff;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.colllib.introspect.PropertyAccessor;

public class PropertyAccessorAdapterImpl implements PropertyAccessorAdapter {

	/**
	 * The field is fixed at construction. The constructor does no null check, so a null accessor
	 * shows up only as a NullPointerException on the first delegated call.
	 */
	private final PropertyAccessor real;

	public PropertyAccessorAdapterImpl(final PropertyAccessor real) {
		this.real = real;
	}

	@Override
	public String getName() {
		return this.real.getName();
	}

	@Override
	public Method getReadMethod() {
		return this.real.getReadMethod();
	}

	@Override
	public void setReadMethod(Method readMethod) {
		// This setter changes the shared wrapped accessor itself, so any other holder of that
		// accessor sees the new method too.
		this.real.setReadMethod(readMethod);
	}

	@Override
	public Method getWriteMethod() {
		return this.real.getWriteMethod();
	}

	@Override
	public void setWriteMethod(Method writeMethod) {
		this.real.setWriteMethod(writeMethod);
	}

	@Override
	public Field getPublicField() {
		return this.real.getPublicField();
	}

	@Override
	public void setPublicField(Field publicField) {
		this.real.setPublicField(publicField);
	}

	@Override
	public boolean isWritable() {
		return this.real.isWritable();
	}

	@Override
	public Class<?> getPropertyType() {
		return this.real.getPropertyType();
	}

	@Override
	public Object getPropertyValue(final Object invokee) {
		// The value and any exception come straight from the wrapped accessor; nothing is
		// converted or caught here.
		return this.real.getPropertyValue(invokee);
	}

	@Override
	public void setPropertyValue(final Object invokee, final Object value) {
		this.real.setPropertyValue(invokee, value);
	}

}
