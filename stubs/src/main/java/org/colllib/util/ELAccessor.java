// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import jakarta.el.ELManager;

/**
 * Evaluates "${...}" expressions of the Jakarta Expression Language over named
 * variables. The public static methods of the given classes are EL functions
 * under their class's simple name, as in ${StringUtil:nullIfEmpty(x)}.
 */
public class ELAccessor {

	private final ELManager manager = new ELManager();

	public ELAccessor(Class<?>[] functionClasses) {
		for (Class<?> cl : functionClasses) {
			for (Method m : cl.getMethods()) {
				if (Modifier.isStatic(m.getModifiers())) {
					manager.mapFunction(cl.getSimpleName(), m.getName(), m);
				}
			}
		}
	}

	public void setVariable(String name, Object value) {
		manager.defineBean(name, value);
	}

	public Object evaluateExpression(String expression, Class<?> type) {
		return ELManager.getExpressionFactory().createValueExpression(manager.getELContext(), expression, type)
				.getValue(manager.getELContext());
	}
}
