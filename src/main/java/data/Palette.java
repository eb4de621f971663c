/*
 * Edits a palette whose colors live in ROM behind a pointer: the word stored at the palette's own
 * address, plus a color index, is resolved in its bank to locate each color byte. Nothing is
 * cached, so every read goes straight to the ROM and always follows the current pointer. Each
 * mutating method registers the palette with the transaction manager before writing. Listeners are
 * kept for change notifications.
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
 * A palette of colors stored in the ROM.
 */
public class Palette implements Changable {
	protected static final int SIZE_PALETTE = 32;
	private final int address, bank;
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	public Palette(int address, int bank) {
		this.address = address;
		this.bank = bank;
	}

	protected int getAddress() {
		return address;
	}

	protected int getBank() {
		return bank;
	}

	/**
	 * Reads the pointer word on every call, so the result follows any rewrite of that pointer.
	 * With a pointer of 0x8100, index 5 resolves 0x8105 in the palette's bank.
	 */
	protected int getColorAddress(int index) {
		return RomManager.RESOLVE_ADDRESS(
				RomManager.StaticAccess.readWord(getAddress()) + index, getBank());
	}

	/**
	 * Copies the current colors to offset, optionally fills the old block with 0xFF, then repoints
	 * the palette. The fill must run before the pointer write, because afterwards
	 * getColorAddress(0) would name the new block.
	 */
	public void moveTo(int offset, boolean fill) {
		TransactionManager.getInstance().addTransactionObject(this, -3);
		RomManager.StaticAccess.writeBytes(getColors(), offset);
		if (fill)
			RomManager.StaticAccess.fill(getColorAddress(0), getColorAddress(0) + getSize(), 0xFF);
		// Keeps the low 14 bits of offset and sets bit 15, so an offset of 0x14020 is stored as
		// 0x8020.
		RomManager.StaticAccess.writeWord(getAddress(), 0x8000 | (offset & 0x3FFF));
	}

	public void setColor(int index, int color) {
		// Skips unchanged colors, so no transaction is recorded for them.
		if (RomManager.StaticAccess.readByte(getColorAddress(index)) != color) {
			TransactionManager.getInstance().addTransactionObject(this, index);
			RomManager.StaticAccess.writeByte(getColorAddress(index), color);
		}
	}

	public void setColors(int group, Integer[] colors) {
		// Group n records transaction id -n-1. Groups 0, 1 and 2 start writing at colors 0, 16 and
		// 0 respectively.
		TransactionManager.getInstance().addTransactionObject(this, -group - 1);
		int start = group * 16;
		if (group == 2)
			start = 0;
		for (int j = 0; j < colors.length; j++) {
			RomManager.StaticAccess.writeByte(getColorAddress(start + j), colors[j]);
		}
	}

	/** The colors of this palette. */
	public int[] getColors() {
		// The length comes from getSize, so subclasses such as PaletteCycle can return fewer
		// colors, including none.
		int[] colors = new int[getSize()];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = RomManager.StaticAccess.readByte(getColorAddress(i));
		}
		return colors;
	}

	public int getSize() {
		return SIZE_PALETTE;
	}

	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangePalette");
	}

	@Override
	public final void fireChangeOccurred(Change change) {
		for (ChangeListener listener : listeners) {
			listener.changeOccurred(change);
		}
	}

	@Override
	public final void addChangeListener(ChangeListener listener) {
		// Duplicates are ignored, and new listeners go to the front, so the latest one registered
		// hears a change first.
		if (!listeners.contains(listener))
			listeners.addFirst(listener);
	}

	@Override
	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String toString() {
		return "Palette@" + Integer.toHexString(getColorAddress(0)).toUpperCase() + "-"
				+ Integer.toHexString(getColorAddress(getSize() - 1)).toUpperCase();
	}
}
