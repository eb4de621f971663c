/*
 * Wraps a HashSet of boxed Integers as a set of int values; add returns false when the value is
 * already present.
 */
package util.set;

import java.util.HashSet;

/**
 * A set of <code>int</code> values.
 */
public class IntHashSet {

	private final HashSet<Integer> values = new HashSet<>();

	public boolean add(int value) {
		return values.add(value);
	}

	public boolean contains(int value) {
		return values.contains(value);
	}
}
