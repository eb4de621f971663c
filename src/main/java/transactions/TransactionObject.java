/*
 * Pairs a Changable with an int, so that a transaction notes each such pair once.
 */
package transactions;

import changes.Changable;

public class TransactionObject {

	private final Changable object;
	private final int data;

	public TransactionObject(Changable object, int data) {
		this.object = object;
		this.data = data;
	}

	public Changable getObject() {
		return object;
	}

	public int getData() {
		return data;
	}

	/**
	 * Two objects are equal only when the data matches and both refer to the same Changable
	 * instance; addTransactionObject's contains check relies on this to skip duplicates.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;

		TransactionObject other = (TransactionObject) obj;
		if (data != other.data) return false;
		if (object != other.object) return false;

		return true;
	}

	@Override
	public String toString() {
		return object.getClass().getSimpleName() + ": " + data;
	}

}
