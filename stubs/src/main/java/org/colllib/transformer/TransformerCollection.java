// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.transformer;

import java.lang.reflect.InvocationTargetException;

public class TransformerCollection {

	public static <T> Transformer<T, T> id() {
		return s -> s;
	}

	public static <A, B, C> Transformer<A, C> chainLink(Transformer<A, B> first, Transformer<B, C> second) {
		return s -> second.transform(first.transform(s));
	}

	public static <S, T> Transformer<S, T> methodCall(String name) {
		return methodCall(name, new Class[0], new Object[0]);
	}

	/** Calls the named public method on the object; a null object gives null. */
	public static <S, T> Transformer<S, T> methodCall(String name, Class<?>[] types, Object[] args) {
		return s -> s == null ? null : invoke(s.getClass(), s, name, types, args);
	}

	/** Calls the property's getter (getX or isX). */
	public static <S, T> Transformer<S, T> beanValue(String property) {
		String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		return s -> {
			String getter = "get" + suffix;
			try {
				s.getClass().getMethod(getter);
			} catch (NoSuchMethodException e) {
				getter = "is" + suffix;
			}
			return invoke(s.getClass(), s, getter, new Class[0], new Object[0]);
		};
	}

	/**
	 * Calls the method of the given class on a fixed invokee (null for a static
	 * method), with the transformed object put into the arguments at argIdx.
	 */
	public static <S, T> Transformer<S, T> constMethodCall(Class<?> cl, Object invokee, String name, Class<?>[] types,
			int argIdx, Object[] args) {
		return s -> {
			Object[] a = args.clone();
			a[argIdx] = s;
			return invoke(cl, invokee, name, types, a);
		};
	}

	@SuppressWarnings("unchecked")
	private static <T> T invoke(Class<?> cl, Object invokee, String name, Class<?>[] types, Object[] args) {
		try {
			return (T) cl.getMethod(name, types).invoke(invokee, args);
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
	}
}
