// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

import org.colllib.filter.Filter;
import org.colllib.transformer.Transformer;

public class CollectionUtil {

	public static <S, T> ArrayList<T> transform(Iterable<S> source, Transformer<? super S, ? extends T> t) {
		ArrayList<T> res = new ArrayList<>();
		for (S s : source) {
			res.add(t.transform(s));
		}
		return res;
	}

	/** Map of each element keyed by the transformer's result; a later element wins over an earlier one. */
	public static <K, V> HashMap<K, V> generateLookupMap(Iterable<V> source, Transformer<? super V, K> keyTransformer) {
		HashMap<K, V> res = new HashMap<>();
		for (V v : source) {
			res.put(keyTransformer.transform(v), v);
		}
		return res;
	}

	public static <T> ArrayList<T> applyFilter(Iterable<T> source, Filter<? super T> filter) {
		ArrayList<T> res = new ArrayList<>();
		for (T t : source) {
			if (filter.accept(t)) {
				res.add(t);
			}
		}
		return res;
	}

	public static <T> ArrayList<T> sort(Iterable<T> source, Comparator<? super T> comparator) {
		ArrayList<T> res = addAll(new ArrayList<>(), source);
		res.sort(comparator);
		return res;
	}

	@SafeVarargs
	public static <T> ArrayList<T> concatenate(Collection<? extends T>... collections) {
		ArrayList<T> res = new ArrayList<>();
		for (Collection<? extends T> c : collections) {
			res.addAll(c);
		}
		return res;
	}

	/** The first element that the filter accepts, or null. */
	public static <T> T firstElement(Iterable<T> source, Filter<? super T> filter) {
		for (T t : source) {
			if (filter.accept(t)) {
				return t;
			}
		}
		return null;
	}

	public static <T, C extends Collection<T>> C addAll(C collection, Iterable<? extends T> source) {
		for (T t : source) {
			collection.add(t);
		}
		return collection;
	}

	public static <T> Iterable<T> iterableArray(T[] array) {
		return Arrays.asList(array);
	}
}
