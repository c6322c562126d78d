// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.proxies;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public class DecoratorProxy {

	/**
	 * A proxy implementing both interfaces: a call of a method that the real
	 * object's interface has (Object's methods too) goes to the real object, any
	 * other call to the decorator.
	 */
	public static Object create(Object real, Class<?> realInterface, Object decorator, Class<?> decoratorInterface) {
		return Proxy.newProxyInstance(realInterface.getClassLoader(), new Class[] { realInterface, decoratorInterface },
				(proxy, method, args) -> {
					Class<?> declaring = method.getDeclaringClass();
					Object target = declaring.isAssignableFrom(realInterface) ? real : decorator;
					try {
						return method.invoke(target, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}
}
