// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.datastruct;

import java.util.HashMap;

import org.colllib.factories.Factory;
import org.colllib.transformer.Transformer;

/**
 * A map whose get of a missing key creates, stores and returns a new value.
 */
public class AutoInitMap<K, V> extends HashMap<K, V> {

	private final Transformer<K, V> init;

	public AutoInitMap(Factory<V> factory) {
		this.init = k -> factory.create();
	}

	public AutoInitMap(Transformer<K, V> transformer) {
		this.init = transformer;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V get(Object key) {
		if (!containsKey(key)) {
			put((K) key, init.transform((K) key));
		}
		return super.get(key);
	}
}
