package transactions;

import changes.Changable;
import changes.Change;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;

import rom.RomManager;

/**
 * Lazily created singleton that saves the prior byte of each address written during a transaction,
 * so rollBack can write it back through RomManager.
 */
public class TransactionManager {

	private static TransactionManager instance = null;
	private final LinkedList<TransactionListener> listeners = new LinkedList<>();
	// array of arrays with address, value
	private Deque<int[]> transaction;
	private ArrayList<TransactionObject> transactionObjects;

	private TransactionManager() {

	}

	public static TransactionManager getInstance() {
		if (instance == null) instance = new TransactionManager();
		return instance;
	}

	public void reset() {
		transaction = null;
		transactionObjects = null;
	}

	/**
	 * A transaction that has started but recorded no byte yet reports false.
	 */
	public boolean isTransactionRunning() {
		return transaction != null && !transaction.isEmpty();
	}

	public void startTransaction() {
		transaction = new ArrayDeque<>();
		transactionObjects = new ArrayList<>();
		fireTransactionStarted();
	}

	public void runTransaction(Runnable r) {
		startTransaction();
		try {
			r.run();
			commit();
		}
		catch (Exception ex) {
			rollBack(ex);
		}
	}

	public void addTransactionObject(Changable changable, int data) {
		if (transactionObjects != null) {
			TransactionObject transactionObject = new TransactionObject(changable, data);
			// Duplicates are skipped; equality means the same Changable instance and the same
			// data.
			if (!transactionObjects.contains(transactionObject))
				transactionObjects.add(transactionObject);
		}
	}

	/**
	 * Saves the old content of the modified address for rollback reasons
	 * 
	 * @param address the modified address
	 */
	public void addToTransaction(int address) {
		// addFirst keeps the newest saved byte at the head; rollBack iterates from the head, so an
		// address saved twice ends with its oldest value.
		if (transaction != null) transaction.addFirst(new int[] { address, RomManager.getInstance().readByte(address) });
	}

	/**
	 * Saves the old content of the modified address for rollback reasons. You can only write
	 * inside one bank.
	 * 
	 * @param address The target address
	 * @param length The number of bytes. Must not be negative
	 * @throws IllegalArgumentException if the <code>length</code> is negative or if you are writing outside
	 *           the banks boundaries.
	 */
	public void addToTransaction(int address, int length) {
		if (length < 0) throw new IllegalArgumentException("length must not be negative: " + length);
		// Banks are 0x4000 bytes. Example: address 0x3FFE with length 4 ends at 0x4001, bank 0
		// against bank 1, so it throws.
		if (address / 0x4000 != (address + length - 1) / 0x4000) throw new IllegalArgumentException(
				"Transactions must be within bank boundaries: " + Integer.toHexString(address) + "-"
						+ Integer.toHexString(address + length));
		if (transaction != null) {
			while (length-- > 0) {
				transaction.addFirst(new int[] { address, RomManager.getInstance().readByte(address++) });
			}
		}
	}

	private void fireTransactionStarted() {
		for (TransactionListener l : listeners)
			l.transactionStarted();
	}

	public void commit() {
		try {
			Change change = null;
			// Only a commit with recorded bytes and registered objects counts as a change.
			boolean transactionHasChanges = transaction != null && !transaction.isEmpty() && !transactionObjects.isEmpty();
			if (transactionHasChanges)
				change = new Change(transactionObjects, transaction.toArray(new int[transaction.size()][]));

			// notify all objects
			if (transactionObjects != null) {
				// Registered objects are notified even when nothing was recorded, with an empty
				// byte list.
				if (change == null) change = new Change(transactionObjects, new int[0][0]);
				for (TransactionObject o : transactionObjects)
					o.getObject().fireChangeOccurred(change);
			}

			Transaction changes = new ArrayDequeTransaction();
			changes.add(change);
			fireTransactionCommitted(changes, transactionHasChanges);

			// The recorded bytes are reset. The objects stay for the commit of an enclosing
			// transaction, as a nested runTransaction commits first.
			transaction = null;
		}
		catch (Exception e) {
			rollBack(e);
		}
	}

	public void rollBack(Exception e) {

		Deque<int[]> oldT = transaction;
		// While restoring, any addToTransaction call records into the no-op deque instead of
		// growing oldT during the loop.
		transaction = RollbackTransaction.INSTANCE;
		if (oldT != null) {
			// revert changes
			for (int[] change : oldT) {
				RomManager.getInstance().writeByte(change[0], change[1]);
			}
		}

		if (transactionObjects != null) {
			Change change = new Change(transactionObjects, new int[0][0]);
			for (TransactionObject o : transactionObjects) {
				o.getObject().fireChangeOccurred(change);
			}
		}
		// Afterwards no transaction is running, and addToTransaction records nothing until
		// startTransaction.
		transaction = null;
		transactionObjects = null;
		fireTransactionRolledBack(e);
	}

	private void fireTransactionCommitted(Transaction t, boolean changedSomething) {
		for (TransactionListener l : listeners)
			l.transactionCommitted(t, changedSomething);
	}

	private void fireTransactionRolledBack(Exception e) {
		for (TransactionListener l : listeners)
			l.transactionRolledBack(e);

	}

	public void addTransactionListener(TransactionListener l) {
		listeners.add(l);
	}

	public void removeTransactionListener(TransactionListener l) {
		listeners.remove(l);
	}

}
