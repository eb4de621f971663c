/*
 * Declares a map keyed by primitive int rather than boxed keys, with operations that mirror
 * java.util.Map. keySet returns a plain int array, and entries expose int keys through Entry.
 */
package util.map;

import java.util.Collection;
import java.util.Set;

/**
 * A map from <code>int</code> keys to values of type <code>T</code>.
 * 
 * @param <T> the type of the values
 */
public interface Map<T> {

	/**
	 * A key-value pair of the map.
	 * 
	 * @param <T> the type of the value
	 */
	interface Entry<T> {
		int getKey();

		T getValue();
	}

	int size();

	boolean isEmpty();

	boolean containsKey(int key);

	boolean containsValue(Object value);

	T get(int key);

	T put(int key, T value);

	T remove(int key);

	void clear();

	int[] keySet();

	Collection<T> values();

	Set<Entry<T>> entrySet();
}
