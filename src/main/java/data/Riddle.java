/*
 * Edits a riddle stored as consecutive ROM bytes, which are read fresh on every call. Pieces are
 * written back only when at least one byte differs, and each such write registers with the
 * transaction manager under id 0.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.LinkedList;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * This class is used to help modify a riddle in the game.
 */
public class Riddle implements Changable {
	private final int address;
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	public Riddle(int address) {
		this.address = address;
	}

	/** The ten piece values of this riddle. */
	public int[] getPieces() {
		// Always reads exactly ten bytes, whatever length setPieces last wrote.
		return RomManager.StaticAccess.readBytes(new int[10], address);
	}

	public void setPieces(int[] pieces) {
		boolean changed = false;
		// Stops at the first differing byte and compares as many bytes as the array holds, so an
		// empty array counts as unchanged and writes nothing.
		for (int j = 0; j < pieces.length && !changed; j++) {
			if (RomManager.StaticAccess.readByte(address + j) != pieces[j])
				changed = true;
		}
		if (changed) {
			// Recorded before writing, while the old pieces are still in ROM.
			TransactionManager.getInstance().addTransactionObject(this, 0);
			RomManager.StaticAccess.writeBytes(pieces, address);
		}
	}

	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeRiddle");
	}

	@Override
	public final void fireChangeOccurred(Change change) {
		for (ChangeListener listener : listeners) {
			listener.changeOccurred(change);
		}
	}

	@Override
	public final void addChangeListener(ChangeListener listener) {
		if (!listeners.contains(listener))
			listeners.addFirst(listener);
	}

	@Override
	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
}
