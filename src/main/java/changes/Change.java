/*
 * A Change records one undoable edit. It holds the transaction objects involved, the ROM bytes as
 * they were before the edit as address/value pairs, and a fallback data value. The address-based
 * constructor snapshots the current ROM bytes so the record can later be written back. getData
 * finds the value that belongs to a given Changable.
 */
package changes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rom.RomManager;

import transactions.TransactionObject;

/**
 * Hält alle Daten einer bestimmten Änderung.
 * 
 * @see Changable
 * @see ChangeWatcher
 * @see ChangeListener
 */
public class Change {
	
	/**
	 * Each row is a pair {address, byte value}; getOldData hands out this array itself, not a
	 * copy.
	 */
	private final int[][] oldData;
	private final List<TransactionObject> transactionObjects;
	/**
	 * Read only when there are no transaction objects; the list-based constructors pass -1.
	 */
	private final int data;
	
	/**
	 * A null list becomes an empty list and null old data a zero-length array, so iteration never
	 * meets null; the unmodifiable wrapper still shows later changes to the passed list.
	 */
	private Change(List<TransactionObject> transactionObjects, int[][] oldData, int data) {
		this.transactionObjects = transactionObjects == null ? Collections.<TransactionObject>emptyList() : Collections.unmodifiableList(transactionObjects);
		this.oldData = oldData == null ? new int[0][0] : oldData;
		this.data = data;
	}
	
	public Change(List<TransactionObject> transactionObjects, int[][] oldData) {
		this(transactionObjects, oldData, -1);
	}
	
	public Change(List<TransactionObject> transactionObjects, int[] addresses) {
		this(transactionObjects, oldDataFromAddresses(addresses), -1);
	}
	
	/**
	 * Reads the ROM byte now at each address, so call it before the edit is written; e.g.
	 * addresses {0x100} holding 0x3c give {{0x100, 0x3c}}.
	 */
	private static int[][] oldDataFromAddresses(int[] addresses) {
		int[][] oldData = new int[addresses.length][2];
		for (int i = 0; i < addresses.length; i++) {
			oldData[i][0] = addresses[i];
			oldData[i][1] = RomManager.StaticAccess.readByte(addresses[i]);
		}
		return oldData;
	}
	
	public Change(Changable changableObject, int data, int[][] oldData) {
		this(Arrays.asList(new TransactionObject(changableObject, data)), oldData, data);
	}
	
	public Change(int data) {
		this(null, null, data);
	}
	
	public int[][] getOldData() {
		return oldData;
	}
	
	public Changable getChangableObject() {
		// Only the first transaction object counts here; with none the result is null.
		return getTransactionObjects().isEmpty() ? null : getTransactionObjects().get(0).getObject();
	}
	
	public List<TransactionObject> getTransactionObjects() {
		return transactionObjects;
	}
	
	/**
	 * Matching is by identity; if nothing matches, the first entry's data is returned, e.g. A(3),
	 * B(7) asked for C gives 3, and the fallback data only when the list is empty.
	 */
	public int getData(Changable changableObject) {
		for (TransactionObject transactionObject : getTransactionObjects()) {
			if (transactionObject.getObject() == changableObject) {
				return transactionObject.getData();
			}
		}
		return getTransactionObjects().isEmpty() ? data : getTransactionObjects().get(0).getData();
	}
	
}
