// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.introspect;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Introspector {

	/** One accessor for each bean property and each public field of the class; a field joins its property of the same name. */
	public static ArrayList<PropertyAccessor> introspect(Class<?> cl) {
		try {
			Map<String, PropertyAccessor> res = new LinkedHashMap<>();
			for (PropertyDescriptor pd : java.beans.Introspector.getBeanInfo(cl, Object.class).getPropertyDescriptors()) {
				PropertyAccessor pa = new PropertyAccessor(pd.getName());
				pa.setReadMethod(pd.getReadMethod());
				pa.setWriteMethod(pd.getWriteMethod());
				res.put(pd.getName(), pa);
			}
			for (Field f : cl.getFields()) {
				res.computeIfAbsent(f.getName(), PropertyAccessor::new).setPublicField(f);
			}
			return new ArrayList<>(res.values());
		} catch (IntrospectionException e) {
			throw new RuntimeException(e);
		}
	}
}
