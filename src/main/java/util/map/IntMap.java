/*
 * Declares a map whose keys and values are both primitive ints, with its contents exposed as a set
 * of key-value entries; return values for absent keys are left to implementations.
 */
package util.map;

import java.util.Set;

/**
 * A map from <code>int</code> keys to <code>int</code> values.
 */
public interface IntMap {

	/**
	 * A key-value pair of the map.
	 */
	interface Entry {
		int getKey();

		int getValue();
	}

	int size();

	boolean isEmpty();

	boolean containsKey(int key);

	boolean containsValue(int value);

	int get(int key);

	int put(int key, int value);

	int remove(int key);

	void clear();

	Set<Entry> entrySet();
}
