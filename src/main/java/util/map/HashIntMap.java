package util.map;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * An open-addressing map from <code>int</code> keys to <code>int</code> values. Keys and values are
 * stored interleaved in a single array.
 */
public class HashIntMap implements IntMap {

	/**
	 * The default initial capacity - MUST be a power of two.
	 */
	static final int DEFAULT_INITIAL_CAPACITY = 16;

	/**
	 * The maximum capacity, used if a higher value is implicitly specified by
	 * either of the constructors with arguments. MUST be a power of two <= 1<<30.
	 */
	static final int MAXIMUM_CAPACITY = 1 << 30;

	/**
	 * The load factor used when none specified in constructor.
	 */
	static final float DEFAULT_LOAD_FACTOR = 0.75f;

	/**
	 * The hash table data.
	 */
	int[] table;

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
	 * Key 0 marks an empty slot, so a real key 0 is kept outside the table in freeValue and
	 * hasFreeKey.
	 */
	static final int KEY_FREE = 0;

	/**
	 * Returned for absent keys; a key mapped to this value looks absent to containsKey.
	 */
	public static final int NO_VALUE = Integer.MIN_VALUE;
	int freeValue = NO_VALUE;
	boolean hasFreeKey;

	/**
	 * The entries set.
	 */
	private Set<Entry> entrySet;

	/**
	 * Instantiates a new hash int map.
	 * 
	 * @param initialCapacity the initial capacity
	 * @param loadFactor the load factor
	 */
	public HashIntMap(int initialCapacity, float loadFactor) {

		// initial capacity
		if (initialCapacity < 0) throw new IllegalArgumentException("Illegal initial capacity: "
				+ initialCapacity);
		if (initialCapacity > MAXIMUM_CAPACITY) initialCapacity = MAXIMUM_CAPACITY;

		// load factor
		if (loadFactor <= 0 || loadFactor >= 1) throw new IllegalArgumentException("Illegal load factor: "
				+ loadFactor);

		// calculate capacity
		int capacity = 1;
		// Rounds up to a power of two so masking can replace modulo; 0 yields one slot.
		while (capacity < initialCapacity)
			capacity <<= 1;

		// set mask
		this.mask = (capacity << 1) - 1;

		//set values
		this.loadFactor = loadFactor;
		this.threshold = (int) (capacity * loadFactor);
		// Two ints per slot: key at an even index, value right after. Example: initialCapacity 10
		// gives 16 slots, a 32-int table, mask 31 and threshold 12.
		this.table = new int[capacity << 1];

		// fill table
		Arrays.fill(table, 0);
	}

	/**
	 * Instantiates a new hash int map with a default load factor.
	 * 
	 * @param initialCapacity The initial capacity
	 */
	public HashIntMap(int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Instantiates a new hash int map with default initial capacity and a default load factor.
	 */
	public HashIntMap() {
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
	 * Returns the number of key-value mappings in this list.
	 * 
	 * @return the number of key-value mappings in this list
	 */
	@Override
	public int size() {
		return size;
	}

	/**
	 * Returns true if there are no key-value mappings in this map.
	 * 
	 * @return true, if there are no key-value mappings in this list.
	 */
	@Override
	public boolean isEmpty() {
		return size == 0 ? true : false;
	}

	/**
	 * Returns true if there are mappings for the specified key.
	 * 
	 * @param key the key to look for
	 * @return <code>true</code> if there are mappings for the specified key, <code>false</code> otherwise.
	 */
	@Override
	public boolean containsKey(int key) {
		return get(key) == NO_VALUE ? false : true;
	}

	/**
	 * Returns true if the specified value is somewhere in the list, false otherwise.
	 * 
	 * @param value the value to check for
	 * @return <code>true</code> if the value was found, <code>false</code> otherwise.
	 */
	@Override
	public boolean containsValue(int value) {
		if (hasFreeKey && value == freeValue)
			return true;
		for (int i = 0; i < table.length; i += 2) {
			if (table[i] != KEY_FREE && table[i | 1] == value) return true;
		}
		return false;
	}

	/**
	 * Gets the value of the given key.
	 * 
	 * @param key the key
	 * @return the value, or if this key doesn't exist {@link #NO_VALUE} is returned.
	 */
	@Override
	public int get(int key) {
		if (key == KEY_FREE) return (hasFreeKey) ? freeValue : NO_VALUE;
		//find the position we need to read
		int index = (hash(key) << 1) & mask;
		// Linear probing one slot (two ints) at a time, wrapping via the mask; the first free slot
		// ends the search.
		while (true) {
			final int t = table[index];
			if (t == KEY_FREE) return NO_VALUE;
			if (t == key) return table[index | 1];
			index = (index + 2) & mask;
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
	public int put(int key, int value) {
		if (key == KEY_FREE) return putFreeKey(value);
		//find the position in which we need write
		int index = (hash(key) << 1) & mask;
		while (true) {
			final int t = table[index];
			if (t == KEY_FREE) break;
			if (t == key) {
				final int old = table[index | 1];
				table[index | 1] = value;
				return old;
			}
			index = (index + 2) & mask;
		}
		addEntry(key, value, index);
		return NO_VALUE;
	}

	/**
	 * Adds the entry.
	 * 
	 * @param key the key
	 * @param value the value
	 * @param bucketIndex the bucket index
	 */
	private final void addEntry(int key, int value, int bucketIndex) {
		table[bucketIndex] = key;
		table[bucketIndex | 1] = value;
		// Post-increment compares the count before this entry. Example: with threshold 12 the 13th
		// entry doubles the table to 64 ints.
		if (size++ >= threshold) {
			resize(table.length << 1);
		}
	}

	/**
	 * Put free key.
	 * 
	 * @param value The value to add under the free key
	 * @return The old value
	 */
	private final int putFreeKey(int value) {
		int old = this.freeValue;
		if (!hasFreeKey) ++size;
		hasFreeKey = true;
		this.freeValue = value;
		return old;
	}

	/**
	 * Resizes the table.
	 * 
	 * @param newCapacity the new capacity
	 */

	private final void resize(int newCapacity) {
		if (table.length == MAXIMUM_CAPACITY) return;

		int[] oldTable = table;

		table = new int[newCapacity];

		// newCapacity counts ints, two per slot, so the threshold uses half of it: 64 ints give 32
		// slots and threshold 24.
		threshold = (int) ((newCapacity >> 1) * loadFactor);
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
		for (int i = 0; i < oldTable.length; i += 2) {
			int key = oldTable[i];
			if (key != KEY_FREE) put(key, oldTable[i | 1]);
		}
	}

	/**
	 * Removes the given key and its value from the map.
	 * 
	 * @param key the key to remove
	 * @return the value which was mapped to this key.
	 */
	@Override
	public int remove(int key) {
		if (key == KEY_FREE) return removeFreeKey();
		int i = (hash(key) << 1) & mask;
		while (true) {
			final int t = table[i];
			if (t == KEY_FREE) return NO_VALUE; // not found
			if (t == key) { // found, remove it
				final int oldValue = table[i | 1];
				// Backward-shift deletion: later entries of the same run move into the hole so
				// that get, which stops at a free slot, still finds them.
				int j = i;
				while (true) {
					j = (j + 2) & mask;
					final int tj = table[j];
					if (tj == KEY_FREE) break;
					//rehash
					final int k = (hash(tj) << 1) & mask;
					// Move only an entry not at its home whose home lies behind the hole, that is,
					// its wrapped distance from home is at least its distance from the hole.
					if (j != k && ((j - k) & mask) >= ((j - i) & mask)) {
						table[i] = tj;
						table[i | 1] = table[j | 1];
						i = j;
					}
				}
				// Only the key is cleared; the stale value is ignored because occupancy is read
				// from keys.
				table[i] = KEY_FREE;
				--size;
				return oldValue;
			}
			i = (i + 2) & mask;
		}
	}

	/**
	 * Remove free key.
	 * 
	 * @return the value which was removed
	 */
	private final int removeFreeKey() {
		// freeValue is left as is; only hasFreeKey marks presence.
		if (!hasFreeKey) return NO_VALUE;
		hasFreeKey = false;
		--size;
		return freeValue;
	}

	/**
	 * Removes all key/value mappings.
	 */
	@Override
	public void clear() {
		// Values, including freeValue, are left in place; free keys alone mark slots empty.
		Arrays.fill(table, KEY_FREE);
		hasFreeKey = false;
		size = 0;
	}

	/**
	 * Gets the entry set of the map.
	 * 
	 * @return the entry set
	 */
	@Override
	public Set<Entry> entrySet() {
		if (entrySet == null) entrySet = new EntrySet();
		return entrySet;
	}

	/**
	 * Entry set.
	 */
	final class EntrySet extends AbstractSet<Entry> {
		@Override
		public Iterator<Entry> iterator() {
			return new EntryIterator();
		}

		@Override
		public int size() {
			return size;
		}

		@Override
		public void clear() {
			HashIntMap.this.clear();
		}
	}

	/**
	 * An Iterator which iterates over the entries.
	 */
	final class EntryIterator implements Iterator<Entry> {
		/**
		 * knownSize is a snapshot; only a change in size is detected, so replacing a value during
		 * iteration is not.
		 */
		private int knownSize, cursor, counter;

		/**
		 * The table being walked; replaced by a copy on the first remove, because removal shifts
		 * entries within the live table.
		 */
		private int[] tab = table;

		/** The key last returned by next, and whether it may still be removed. */
		private int lastKey;
		private boolean canRemove;

		EntryIterator() {
			this.knownSize = size;
		}

		@Override
		public boolean hasNext() {
			return counter < size ? true : false;
		}

		@Override
		public Entry next() {
			if (size != knownSize) throw new ConcurrentModificationException();
			if (!hasNext()) throw new NoSuchElementException();
			// The free key, if present, is always returned first.
			if (hasFreeKey && counter == 0) {
				counter++;
				lastKey = KEY_FREE;
				canRemove = true;
				return new IntHashMapEntry(KEY_FREE, freeValue);
			}
			// Skips empty slots two ints at a time, relying on counter below size to reach an
			// occupied slot before the end.
			while (tab[cursor] == KEY_FREE)
				cursor += 2;
			counter++;
			lastKey = tab[cursor];
			canRemove = true;
			Entry entry = new IntHashMapEntry(tab[cursor], tab[cursor | 1]);
			cursor += 2;
			return entry;
		}

		@Override
		public void remove() {
			if (size != knownSize) throw new ConcurrentModificationException();
			if (!canRemove) throw new IllegalStateException();
			canRemove = false;
			if (tab == table) tab = table.clone();
			HashIntMap.this.remove(lastKey);
			counter--;
			knownSize = size;
		}
	}

	/**
	 * A look-up entry, saving a key and a value.
	 */
	public static class IntHashMapEntry implements Entry {

		/** The key. */
		private final int key;

		/** The value. */
		private final int value;

		/**
		 * Instantiates a new int hash map entry.
		 * 
		 * @param key the key
		 * @param value the value
		 */
		public IntHashMapEntry(int key, int value) {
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
		public int getValue() {
			return value;
		}

		/**
		 * To string.
		 * 
		 * @return the string
		 */
		@Override
		public String toString() {
			return Integer.toHexString(key) + "=" + Integer.toHexString(value);
		}

	}

	/**
	 * Returns the map's string representation
	 */
	@Override
	public String toString() {
		return entrySet().toString();
	}

}
