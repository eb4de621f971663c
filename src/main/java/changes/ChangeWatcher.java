package changes;

import java.util.LinkedList;

import rom.RomManager;

import transactions.TransactionObject;

/**
 * Ein Beobachter bestimmter Änderungsobjekte, deren Vorgänge in der Änderungsliste angelegt,
 * aber ebenso wieder entfernt oder zurückgestellt werden können.
 * 
 * @see Change
 * @see ChangeListener
 */
public class ChangeWatcher {
	
	/**
	 * Both stacks push and pop at the head, so the head is the most recent change; removeLast
	 * drops the oldest.
	 */
	private final LinkedList<Change> undoStack = new LinkedList<>();
	private final LinkedList<Change> redoStack = new LinkedList<>();
	private final int size;
	/**
	 * Undo stack size at the last save. The value -1 matches no stack size, so undo or redo can no
	 * longer clear the flag.
	 */
	private int savedStackSize;
	private boolean hasChanges;
	private final LinkedList<ChangeStateListener> listeners = new LinkedList<>();
	
	/**
	 * Erzeugt einen neuen Beobachter für Änderungen.
	 * 
	 * @param size
	 *        die maximale Speicherung alter Änderungen
	 */
	public ChangeWatcher(int size) {
		this.size = size;
	}
	
	/**
	 * Wenn eine Änderung vorliegt, werden die geänderten Daten durch die alten Daten
	 * überschrieben. Die Daten der Änderung werden in die Liste der rückgängig gemachten
	 * Änderungen übernommen.
	 * 
	 * @param changableObject
	 *        zugehöriges Änderungsobjekt
	 */
	public void undo(Changable changableObject) {
		if (canUndo(changableObject)) {
			undo();
		}
	}
	
	/**
	 * Wenn eine Änderung vorliegt, werden die geänderten Daten durch die alten Daten
	 * überschrieben. Die Daten der Änderung werden in die Liste der rückgängig gemachten
	 * Änderungen übernommen.
	 */
	public void undo() {
		if (canUndo()) {
			undoOrRedo(undoStack, redoStack);
		}
	}
	
	/**
	 * Wenn eine rückgängig gemachte Änderung vorliegt, werden die aktuellen Daten durch die
	 * gesicherten Daten überschrieben. Die Daten der Änderung werden wieder in die Liste der
	 * Änderungen übernommen.
	 * 
	 * @param changableObject
	 *        zugehöriges Änderungsobjekt
	 */
	public void redo(Changable changableObject) {
		if (canRedo(changableObject)) {
			redo();
		}
	}
	
	/**
	 * Wenn eine rückgängig gemachte Änderung vorliegt, werden die aktuellen Daten durch die
	 * gesicherten Daten überschrieben. Die Daten der Änderung werden wieder in die Liste der
	 * Änderungen übernommen.
	 */
	public void redo() {
		if (canRedo()) {
			undoOrRedo(redoStack, undoStack);
		}
	}
	
	/**
	 * Moves the top change from one stack to the other and writes its old bytes back into the ROM.
	 */
	private void undoOrRedo(LinkedList<Change> fromStack, LinkedList<Change> toStack) {
		Change change = fromStack.pop();
		int[][] oldData = change.getOldData();
		int[] addresses = new int[oldData.length];
		for (int i = 0; i < oldData.length; i++) {
			addresses[i] = oldData[i][0];
		}
		// The counterpart is built before the bytes are written, so it captures the current bytes
		// and the opposite operation restores them.
		toStack.push(new Change(change.getTransactionObjects(), addresses));
		for (int[] addressData : oldData) {
			RomManager.StaticAccess.writeByte(addressData[0], addressData[1]);
		}
		for (TransactionObject transactionObject : change.getTransactionObjects()) {
			// Listeners receive the popped change, not the counterpart.
			transactionObject.getObject().fireChangeOccurred(change);
		}
		// Back at the saved size the flag clears, and at any other size the flag sets.
		int undoStackSize = undoStack.size();
		if (undoStackSize == savedStackSize) {
			setHasChanges(false);
		} else {
			setHasChanges(true);
		}
	}
	
	/**
	 * Gibt zurück, ob mit dem angegebenen zugehörigen Änderungsobjekt eine Änderung rückgängig
	 * gemacht werden kann.
	 * 
	 * @param changableObject
	 *        zugehöriges Änderungsobjekt
	 * @return true oder false
	 */
	public boolean canUndo(Changable changableObject) {
		// Only the class of the top change's first object is compared, so any instance of the same
		// class qualifies.
		if (canUndo()) {
			return undoStack.peek().getChangableObject().getClass().equals(changableObject.getClass());
		}
		return false;
	}
	
	/**
	 * Gibt zurück, ob mit dem angegebenen zugehörigen Änderungsobjekt eine Änderung
	 * wiederhergestellt werden kann.
	 * 
	 * @param changableObject
	 *        zugehöriges Änderungsobjekt
	 * @return true oder false
	 */
	public boolean canRedo(Changable changableObject) {
		if (canRedo()) {
			return redoStack.peek().getChangableObject().getClass().equals(changableObject.getClass());
		}
		return false;
	}
	
	/**
	 * Gibt zurück, ob irgendwelche Änderungen rückgängig gemacht werden können.
	 * 
	 * @return true oder false
	 */
	public boolean canUndo() {
		return !undoStack.isEmpty();
	}
	
	/**
	 * Gibt zurück, ob irgendwelche rückgängig gemachten Änderungen wiederhergestellt werden
	 * können.
	 * 
	 * @return true oder false
	 */
	public boolean canRedo() {
		return !redoStack.isEmpty();
	}
	
	/**
	 * Gibt zurück, ob irgendwelche Änderungen stattfindeten seit der letzten Sicherung.
	 * 
	 * @return true oder false
	 */
	public boolean hasChanges() {
		return hasChanges;
	}
	
	/**
	 * Gibt den Namen der rückgängig zu machenden Änderung zurück.
	 * 
	 * @return Name der Änderung
	 */
	public String getUndoChangeName() {
		// Call only when canUndo() is true; peek returns null on an empty list.
		return undoStack.peek().getChangableObject().getChangeName();
	}
	
	/**
	 * Gibt den Namen der wiederherzustellenden Änderung zurück.
	 * 
	 * @return Name der Änderung
	 */
	public String getRedoChangeName() {
		// Call only when canRedo() is true.
		return redoStack.peek().getChangableObject().getChangeName();
	}
	
	/**
	 * Setzt die gesammelten Änderungen zurück.
	 * 
	 * @see #clearChangesFlag()
	 */
	public void reset() {
		undoStack.clear();
		redoStack.clear();
		// With a saved size of 0, undoing everything again counts as unchanged.
		savedStackSize = 0;
		setHasChanges(false);
	}
	
	/**
	 * Setzt den Änderungsflag zurück.
	 * 
	 * @see #reset()
	 */
	public void clearChangesFlag() {
		setHasChanges(false);
		// Marks the current undo depth as the saved state, so undo or redo back to this depth
		// clears the flag.
		savedStackSize = undoStack.size();
	}
	
	/**
	 * Verwirft alle gesammelten Änderungen und markiert den Zustand als geändert.
	 */
	public void hideChanges() {
		undoStack.clear();
		redoStack.clear();
		// No undo depth equals -1, so the flag stays set until reset or clearChangesFlag.
		savedStackSize = -1;
		setHasChanges(true);
	}
	
	/**
	 * Nimmt eine Änderung in die Liste der Änderungen auf und leert die Liste der rückgängig
	 * gemachten Änderungen.
	 * 
	 * @param change
	 *        die Änderung
	 */
	public void addChange(Change change) {
		// After undoing past the save point, a new change makes the saved state unreachable
		// because the redo stack is cleared. For example, saved at 3, undone to 2, then a new
		// change reaches 3 with different content.
		if (undoStack.size() < savedStackSize) {
			savedStackSize = -1;
		}
		undoStack.push(change);
		redoStack.clear();
		// Beyond the limit the oldest change is dropped. Depths then shift, so the save mark is
		// invalidated.
		if (undoStack.size() > size) {
			undoStack.removeLast();
			savedStackSize = -1;
		}
		setHasChanges(true);
	}
	
	private void setHasChanges(boolean hasChanges) {
		this.hasChanges = hasChanges;
		fireChangeStateChanged();
	}
	
	public final void fireChangeStateChanged() {
		// Iterates over a copy so listeners may add or remove themselves while being notified.
		for (ChangeStateListener listener : new LinkedList<>(listeners)) {
			listener.changeStateChanged();
		}
	}
	
	/**
	 * Neuen Listener zu den benachrichtigten Beobachtern hinzufügen.
	 * 
	 * @param listener
	 *            der gewünschte Beobachter
	 */
	public final void addChangeStateListener(ChangeStateListener listener) {
		if (!listeners.contains(listener)) {
			// Duplicates by equals are ignored. The newest listener is notified first.
			listeners.addFirst(listener);
		}
	}
	
	/**
	 * Listener aus benachrichtigter Liste entfernen.
	 * 
	 * @param listener
	 *            der gewünschte Beobachter
	 */
	public final void removeChangeStateListener(ChangeStateListener listener) {
		listeners.remove(listener);
	}
	
}
