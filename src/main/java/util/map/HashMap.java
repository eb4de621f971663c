package util.map;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * An open-addressing map from <code>int</code> keys to objects.
 * 
 * @param <T> the type stored in the map
 */
public class HashMap<T> implements Map<T> {

	/**
	 * The default initial capacity - MUST be a power of two.
	 */
	private static final int DEFAULT_INITIAL_CAPACITY = 16;

	/**
	 * The maximum capacity, used if a higher value is implicitly specified by
	 * either of the constructors with arguments. MUST be a power of two <= 1<<30.
	 */
	private static final int MAXIMUM_CAPACITY = 1 << 30;

	/**
	 * The load factor used when none specified in constructor.
	 */
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	/**
	 * The hash table data.
	 */
	int[] keys;
	/**
	 * Parallel to keys: values[i] belongs to keys[i]; a slot is occupied only if its key is not
	 * KEY_FREE.
	 */
	T[] values;

	/**
	 * The number of key-value mappings contained in this map.
	 */
	int size;

	/**
	 * The next size value at which to resize.
	 */
	private int threshold;

	/** The mask. */
	private int mask;

	/**
	 * The load factor for the hash table.
	 */
	private final float loadFactor;

	/**
	 * Key 0 marks an empty slot, so a real key 0 is stored in freeValue and hasFreeKey.
	 */
	private static final int KEY_FREE = 0;

	/**
	 * Returned by get for absent keys; containsKey compares against it by identity, so a key
	 * mapped to this very object looks absent.
	 */
	private final T nullValue;
	T freeValue;
	boolean hasFreeKey;

	private Set<Entry<T>> entrySet;

	private Collection<T> valuesCollection;

	/**
	 * Instantiates a new hash map.
	 * 
	 * @param initialCapacity the initial capacity
	 * @param loadFactor the load factor
	 * @param nullValue the null value
	 */
	public HashMap(int initialCapacity, float loadFactor, T nullValue) {

		// initial capacity
		if (initialCapacity < 0) throw new IllegalArgumentException("Illegal initial capacity: "
				+ initialCapacity);
		if (initialCapacity > MAXIMUM_CAPACITY) initialCapacity = MAXIMUM_CAPACITY;

		// load factor
		if (loadFactor <= 0 || loadFactor >= 1) throw new IllegalArgumentException("Illegal load factor: "
				+ loadFactor);

		// calculate capacity
		int capacity = 1;
		// Rounds up to a power of two so mask = capacity - 1 can replace modulo; 0 yields one
		// slot.
		while (capacity < initialCapacity)
			capacity <<= 1;

		// set mask
		this.mask = capacity - 1;

		//set values
		this.loadFactor = loadFactor;
		this.nullValue = nullValue;
		this.threshold = (int) (capacity * loadFactor);
		// One slot per index. Example: initialCapacity 10 gives 16 slots, mask 15 and threshold
		// 12.
		this.keys = new int[capacity];
		this.values = (T[]) new Object[capacity];

		// fill table
		clear();
	}

	/**
	 * Instantiates a new hash map with <code>null</code> as null value.
	 * 
	 * @param initialCapacity the initial capacity
	 * @param loadFactor the load factor
	 */
	public HashMap(int initialCapacity, float loadFactor) {
		this(initialCapacity, loadFactor, null);
	}

	/**
	 * Instantiates a new hash map with a default load factor and <code>null</code> as null value.
	 * 
	 * @param initialCapacity The initial capacity
	 */
	public HashMap(int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Constructs a new {@code Map} with the same mappings as the specified {@code Map} and
	 * <code>null</code> as null value.
	 * 
	 * @param map the Map
	 */
	public HashMap(Map<T> map) {
		// Sized so the copied entries stay below the threshold. Example: 30 entries give 41,
		// rounded up to 64 slots with threshold 48.
		this(Math.max((int) (map.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY),
				DEFAULT_LOAD_FACTOR);
		for (Entry<T> entry : map.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	/**
	 * Instantiates a new hash map with a default initial capacity and a default load factor.
	 * 
	 * @param nullValue The null value
	 * @see #DEFAULT_INITIAL_CAPACITY
	 * @see #DEFAULT_LOAD_FACTOR
	 */
	public HashMap(T nullValue) {
		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, nullValue);
	}

	/**
	 * Instantiates a new hash map with a default initial capacity and a default load factor and
	 * <code>null</code> as null value.
	 * 
	 * @see #DEFAULT_INITIAL_CAPACITY
	 * @see #DEFAULT_LOAD_FACTOR
	 */
	public HashMap() {
		this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Spreads the bits of the key; the caller masks the result.
	 * 
	 * @param k the key
	 * @return the hash of the key
	 */
	private static final int hash(int k) {
		// The multiply spreads low key bits upward; the xor folds the high half back, since only
		// low bits survive the mask.
		int h = k * 0x9E3779B9;
		return (h ^ (h >> 16));
	}

	/**
	 * Returns the number of key-value mappings in this map.
	 * 
	 * @return the number of key-value mappings in this list
	 */
	@Override
	public int size() {
		return size;
	}

	/**
	 * Returns <code>true</code> if there are no key-value mappings in this map.
	 * 
	 * @return true, if there are no key-value mappings in this list.
	 */
	@Override
	public boolean isEmpty() {
		return size == 0 ? true : false;
	}

	/**
	 * Returns <code>true</code> if there are mappings for the specified key.
	 * 
	 * @param key the key to look for
	 * @return the boolean
	 */
	@Override
	public boolean containsKey(int key) {
		return get(key) == nullValue ? false : true;
	}

	/**
	 * Returns <code>true</code> if the specified value is somewhere in the list, <code>false</code>
	 * otherwise.
	 * 
	 * @param value the value to check for
	 * @return <code>true</code> if the value was found, <code>false</code> otherwise.
	 */
	@Override
	public boolean containsValue(Object value) {
		if (hasFreeKey && (value == null ? freeValue == null : value.equals(freeValue))) return true;
		if (value == null) {
			// Slots are tested through keys because remove and clear leave stale values behind.
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] != KEY_FREE && values[i] == null) return true;
			}
		}
		else {
			for (int i = 0; i < values.length; i++) {
				if (keys[i] != KEY_FREE && value.equals(values[i])) return true;
			}
		}
		return false;
	}

	/**
	 * Gets the value of the given key.
	 * 
	 * @param key the key
	 * @return the value, or if this key isn't mapped to anything, the null value is returned.
	 */
	@Override
	public T get(int key) {
		if (key == KEY_FREE) return (hasFreeKey) ? freeValue : nullValue;
		//find the position we need to read
		int index = hash(key) & mask;
		// Linear probing one slot at a time, wrapping via the mask; a free slot ends the search.
		while (true) {
			final int t = keys[index];
			if (t == KEY_FREE) return nullValue;
			if (t == key) return values[index];
			index = (index + 1) & mask;
		}
	}

	/**
	 * Maps the given value to a given key.
	 * 
	 * @param key the key
	 * @param value the value to map
	 * @return the previous value which has been replaced
	 */
	@Override
	public T put(int key, T value) {
		if (key == KEY_FREE) return putFreeKey(value);
		//find the position in which we need write
		int index = hash(key) & mask;
		while (true) {
			final int t = keys[index];
			if (t == KEY_FREE) break;
			if (t == key) {
				final T old = values[index];
				values[index] = value;
				return old;
			}
			index = (index + 1) & mask;
		}
		addEntry(key, value, index);
		return null;
	}

	/**
	 * Adds the entry.
	 * 
	 * @param key the key
	 * @param value the value
	 * @param bucketIndex the bucket index
	 */
	private final void addEntry(int key, T value, int bucketIndex) {
		keys[bucketIndex] = key;
		values[bucketIndex] = value;
		// Post-increment compares the count before this entry; with threshold 12 the 13th entry
		// doubles the table to 32 slots.
		if (size++ >= threshold) {
			resize(keys.length << 1);
		}
	}

	/**
	 * Puts a value under the free key.
	 * 
	 * @param newValue The value to add under the free key
	 * @return The old value
	 */
	private final T putFreeKey(T newValue) {
		T old = this.freeValue;
		if (!hasFreeKey) ++size;
		hasFreeKey = true;
		this.freeValue = newValue;
		return old;
	}

	/**
	 * Resizes the table.
	 * 
	 * @param newCapacity the new capacity
	 */
	private final synchronized void resize(int newCapacity) {
		if (keys.length == MAXIMUM_CAPACITY) return;

		int[] oldKeys = keys;
		T[] oldValues = values;

		keys = new int[newCapacity];
		values = (T[]) new Object[newCapacity];

		// One slot per index here: 32 slots at load factor 0.75 give threshold 24.
		threshold = (int) (newCapacity * loadFactor);
		mask = newCapacity - 1;

		// size is rebuilt by the put calls below; the free key lives outside the table and is
		// counted up front.
		if (hasFreeKey) {
			size = 1;
		}
		else {
			size = 0;
		}

		// repopulate
		for (int i = 0; i < oldKeys.length; i++) {
			int key = oldKeys[i];
			if (key != KEY_FREE) put(key, oldValues[i]);
		}
	}

	/**
	 * Removes the given key and its value from the map.
	 * 
	 * @param key the key to remove
	 * @return the value which was mapped to this key.
	 */
	@Override
	public T remove(int key) {
		if (key == KEY_FREE) return removeFreeKey();
		int i = hash(key) & mask;
		while (true) {
			final int t = keys[i];
			if (t == KEY_FREE) return null; // not found
			if (t == key) { // found, remove it
				final T oldValue = values[i];
				// Backward-shift deletion: later entries of the same run move into the hole so
				// that get, which stops at a free slot, still finds them.
				int j = i;
				while (true) {
					j = (j + 1) & mask;
					final int tj = keys[j];
					if (tj == KEY_FREE) break;
					//rehash
					final int k = hash(tj) & mask;
					// Move only an entry not at its home whose home lies behind the hole, that is,
					// its wrapped distance from home is at least its distance from the hole.
					if (j != k && ((j - k) & mask) >= ((j - i) & mask)) {
						keys[i] = tj;
						values[i] = values[j];
						i = j;
					}
				}
				// Only the key is cleared; values[i] keeps its reference until the slot is reused.
				keys[i] = KEY_FREE;
				--size;
				return oldValue;
			}
			i = (i + 1) & mask;
		}
	}

	/**
	 * Remove the free key.
	 * 
	 * @return the previously mapped value, or <code>null</code> if the free key isn't mapped to
	 *         anything.
	 */
	private final T removeFreeKey() {
		// freeValue is not cleared, so the old reference stays until the next put on key 0.
		if (!hasFreeKey) return null;
		hasFreeKey = false;
		--size;
		return freeValue;
	}

	/**
	 * Removes all key/value mappings.
	 */
	@Override
	public void clear() {
		// Only keys are reset; values and freeValue keep their references.
		Arrays.fill(keys, KEY_FREE);
		hasFreeKey = false;
		size = 0;
	}

	@Override
	public int[] keySet() {
		// Snapshot array of exactly size keys, with key 0 first when present.
		int[] ret = new int[size];
		int c = 0;
		if (hasFreeKey) ret[c++] = KEY_FREE;
		for (int key : keys) {
			if (key != KEY_FREE) ret[c++] = key;
		}
		return ret;
	}

	/**
	 * Gets the values of the map.
	 * 
	 * @return the values
	 */
	@Override
	public Collection<T> values() {
		// Created once and reused; it reads the live map, not a copy.
		if (valuesCollection == null)
			valuesCollection = new Values();
		return valuesCollection;
	}

	/**
	 * Gets the entry set of the map.
	 * 
	 * @return the entry set
	 */
	@Override
	public Set<Entry<T>> entrySet() {
		if (entrySet == null) entrySet = new EntrySet();
		return entrySet;
	}

	/**
	 * Entry set.
	 */
	final class EntrySet extends AbstractSet<Entry<T>> {
		@Override
		public Iterator<Entry<T>> iterator() {
			return new EntryIterator();
		}

		@Override
		public int size() {
			return size;
		}

		@Override
		public void clear() {
			HashMap.this.clear();
		}
	}

	/**
	 * An Iterator which iterates over the entries.
	 */
	final class EntryIterator implements Iterator<Entry<T>> {
		/**
		 * knownSize is a snapshot; only a change in size is detected, so replacing a value during
		 * iteration is not.
		 */
		private int knownSize, cursor, counter;
		private boolean canRemove;

		/** The slots being walked; copied on the first remove, which shifts entries in the live table. */
		private int[] walkedKeys = keys;
		private T[] walkedValues = values;

		EntryIterator() {
			this.knownSize = size;
		}

		@Override
		public boolean hasNext() {
			return counter < size ? true : false;
		}

		@Override
		public Entry<T> next() {
			if (size != knownSize) throw new ConcurrentModificationException();
			if (!hasNext()) throw new NoSuchElementException();
			canRemove = true;
			// The free key, if present, is always returned first.
			if (hasFreeKey && counter == 0) {
				counter++;
				return new HashMapEntry<T>(KEY_FREE, freeValue);
			}
			// Skips empty slots, relying on counter below size to reach an occupied slot before
			// the end.
			while (walkedKeys[cursor] == KEY_FREE)
				cursor++;
			counter++;
			Entry<T> entry = new HashMapEntry<T>(walkedKeys[cursor], walkedValues[cursor]);
			cursor++;
			return entry;
		}

		@Override
		public void remove() {
			if (size != knownSize) throw new ConcurrentModificationException();
			if (!canRemove) throw new IllegalStateException();
			canRemove = false;
			if (walkedKeys == keys) {
				walkedKeys = keys.clone();
				walkedValues = values.clone();
			}
			if (cursor == 0) HashMap.this.remove(KEY_FREE);
			else HashMap.this.remove(walkedKeys[cursor - 1]);
			counter--;
			knownSize = size;
		}
	}

	/**
	 * A look-up entry, saving a <code>int</code>-<code>T</code> relationship.
	 * 
	 * @param <T> the type the value can take
	 */
	public static class HashMapEntry<T> implements Entry<T> {

		/** The key. */
		private final int key;

		/** The value. */
		private final T value;

		/**
		 * Instantiates a new entry.
		 * 
		 * @param key the key
		 * @param value the value
		 */
		public HashMapEntry(int key, T value) {
			this.key = key;
			this.value = value;
		}

		/**
		 * Gets the key.
		 * 
		 * @return the key
		 */
		@Override
		public int getKey() {
			return key;
		}

		/**
		 * Gets the value.
		 * 
		 * @return the value
		 */
		@Override
		public T getValue() {
			return value;
		}

		/**
		 * Returns the entry's string representation.
		 * 
		 * @return the string
		 */
		@Override
		public String toString() {
			return key + "=" + value;
		}

	}

	/**
	 * Values collection.
	 */
	final class Values extends AbstractCollection<T> {
		@Override
		public Iterator<T> iterator() {
			// The values in the entry iterator's order; its remove serves here too.
			return new Iterator<T>() {
				private final EntryIterator entries = new EntryIterator();

				@Override
				public boolean hasNext() {
					return entries.hasNext();
				}

				@Override
				public T next() {
					return entries.next().getValue();
				}

				@Override
				public void remove() {
					entries.remove();
				}
			};
		}

		@Override
		public int size() {
			return size;
		}

		@Override
		public boolean contains(Object o) {
			return containsValue(o);
		}

		@Override
		public void clear() {
			HashMap.this.clear();
		}
	}

	/**
	 * Returns the string representation of this map.
	 * 
	 * @return the string
	 */
	@Override
	public String toString() {
		return entrySet().toString();
	}

}
