package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.LinkedList;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * Reads and writes metatile data through RomManager. Every setter calls ensureModifiable before it
 * records a transaction or writes, and returns quietly when that refuses.
 */
public abstract class MetaTileset implements Changable {
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	public abstract int getMetaTileWidth();

	public abstract int getMetaTileHeight();

	public abstract int getNumberOfMetaTiles();

	public abstract int getSource();

	protected int getNumberOfTilesPerMetaTile() {
		// Evaluated left to right as (width / 8 * height) / 8, so 16x16 metatiles give 16/8 = 2,
		// 2*16 = 32, 32/8 = 4 subtiles.
		return getMetaTileWidth() / 8 * getMetaTileHeight() / 8;
	}

	protected int getSizeOfMetaTile() {
		// Two bytes per subtile, so 16x16 metatiles take 4 * 2 = 8 bytes.
		return getNumberOfTilesPerMetaTile() * 2;
	}

	/**
	 * Writes the given metatiles data to this metatileset. It assumes that the
	 * metatiles has been checked to use this instance of Metatileset.
	 * 
	 * @param metaTiles the tileassignments to assign to each metatile.
	 */
	public void setMetaTiles(int[][] metaTiles) {
		if (metaTiles.length != getNumberOfMetaTiles()) {
			return;
		}
		// Only the first row's length is checked; all rows are expected to have the same size.
		if (metaTiles[0].length != getSizeOfMetaTile()) {
			return;
		}
		if (!ensureModifiable()) {
			return;
		}
		// Registered with -1 for the whole set, before any byte is written.
		TransactionManager.getInstance().addTransactionObject(this, -1);
		for (int metaTile = 0; metaTile < metaTiles.length; metaTile++) {
			// Rows for metatiles that cannot be located are dropped without error.
			if (isValid(metaTile)) {
				RomManager.StaticAccess.writeBytes(metaTiles[metaTile], getMetaTileAddress(metaTile));
			}
		}
	}

	/**
	 * Returns the metatiles of this metatileset. The first index denotes which
	 * metatile to look into, while the second denotes which tile inside the
	 * metatile.
	 * 
	 * @return the metatiles of this metatileset.
	 */
	public int[][] getMetaTiles() {
		// Metatiles that fail isValid come back as all-zero rows.
		int[][] metaTiles = new int[getNumberOfMetaTiles()][getSizeOfMetaTile()];

		for (int metaTile = 0; metaTile < metaTiles.length; metaTile++) {
			if (isValid(metaTile)) {
				RomManager.StaticAccess.readBytes(metaTiles[metaTile], getMetaTileAddress(metaTile));
			}
		}

		return metaTiles;
	}

	/**
	 * Writes the given data to the metatile at the given index.
	 * 
	 * @param index the index of the metatile to write.
	 * @param metaTile the tileassignments of the metatile.
	 */
	public void setMetaTile(int index, int[] metaTile) {
		if (metaTile.length != getSizeOfMetaTile()) {
			return;
		}
		if (!ensureModifiable()) {
			return;
		}
		TransactionManager.getInstance().addTransactionObject(this, index);
		if (isValid(index)) {
			RomManager.StaticAccess.writeBytes(metaTile, getMetaTileAddress(index));
		}
	}

	/**
	 * Returns the metatile at the given index.
	 * 
	 * @param index the index of the metatile to read.
	 * @return the metatile at the given index.
	 */
	public int[] getMetaTile(int index) {
		// No isValid check here, unlike getMetaTiles.
		return RomManager.StaticAccess.readBytes(new int[getSizeOfMetaTile()], getMetaTileAddress(index));
	}

	protected abstract int getMetaTileAddress(int index);

	protected abstract int getMetaTileSubTileAddress(int metaTile, int subTile);

	protected abstract int getMetaTileSubTileFlagsAddress(int metaTile, int subTile);

	/**
	 * Checks whether the given metatile can be located.
	 * 
	 * @param metaTile the index of the tile.
	 * @return true if the metatile is pointing to the correct data, false if the
	 *         system doesn't know how to locate the metatile in question.
	 */
	public abstract boolean isValid(int metaTile);

	/**
	 * Checks if this metatileset is usable by the given tileset.
	 * 
	 * @param metaTile the metatile to check usability for.
	 * @param tileset the tileset to be potentially used by this metatileset.
	 * @return true if the metatileset is usable by the given tileset, false
	 *         otherwise.
	 */
	public abstract boolean isUsable(int metaTile, Tileset tileset);

	/**
	 * expectedValue must lie within flagMask. Any bit outside it makes every comparison differ, so
	 * the result is always true.
	 */
	private boolean isAnyFlagDifferent(int metaTile, int flagMask, int expectedValue) {
		for (int subTile = getNumberOfTilesPerMetaTile() - 1; subTile >= 0; subTile--) {
			if ((RomManager.StaticAccess.readByte(getMetaTileSubTileFlagsAddress(metaTile, subTile)) & flagMask) != expectedValue) {
				return true;
			}
		}
		return false;
	}

	private void setAllFlagValue(int metaTile, int flagMask, int flagValue) {
		for (int subTile = getNumberOfTilesPerMetaTile() - 1; subTile >= 0; subTile--) {
			int metaTileSubTileFlagsAddress = getMetaTileSubTileFlagsAddress(metaTile, subTile);
			// Bits outside flagMask are kept and flagValue is ORed in as given.
			RomManager.StaticAccess.writeByte(metaTileSubTileFlagsAddress, (RomManager.StaticAccess.readByte(metaTileSubTileFlagsAddress) & ~flagMask) | flagValue);
		}
	}

	public void setSubTile(int metaTile, int subTile, int value) {
		// Negative values are rejected; larger ones keep only their low byte.
		if (value < 0) {
			return;
		}
		// An unchanged value returns before ensureModifiable and before any transaction is
		// recorded.
		if (RomManager.StaticAccess.readByte(getMetaTileSubTileAddress(metaTile, subTile)) != (value & 0xFF)) {
			if (!ensureModifiable()) {
				return;
			}
			TransactionManager.getInstance().addTransactionObject(this, metaTile);
			RomManager.StaticAccess.writeByte(getMetaTileSubTileAddress(metaTile, subTile), value & 0xFF);
		}
	}

	public void setFlags(int metaTile, int subTile, int flags) {
		int flagValue = flags & 0xFF;

		// A negative subTile applies the change to every subtile of the metatile.
		if (subTile >= 0) {
			// Only bits 0xE0 of the stored byte are compared and cleared; bits of flags outside
			// 0xE0 are ORed in as given.
			if ((RomManager.StaticAccess.readByte(getMetaTileSubTileFlagsAddress(metaTile, subTile)) & 0xE0) != flagValue) {
				if (!ensureModifiable()) {
					return;
				}
				TransactionManager.getInstance().addTransactionObject(this, metaTile);
				RomManager.StaticAccess.writeByte(getMetaTileSubTileFlagsAddress(metaTile, subTile), (RomManager.StaticAccess.readByte(getMetaTileSubTileFlagsAddress(metaTile, subTile)) & ~0xE0) | flagValue);
			}
		} else {
			if (isAnyFlagDifferent(metaTile, 0xE0, flagValue)) {
				if (!ensureModifiable()) {
					return;
				}
				TransactionManager.getInstance().addTransactionObject(this, metaTile);
				setAllFlagValue(metaTile, 0xE0, flagValue);
			}
		}
	}

	public void setPalette(int metaTile, int subTile, int palette) {
		int paletteValue = palette & 0xff;

		if (subTile >= 0) {
			// palette 1 maps to bit 0x08 (1 * 8); only 0 and 1 stay within that bit.
			if ((RomManager.StaticAccess.readByte(getMetaTileSubTileFlagsAddress(metaTile, subTile)) & 0x08) != (paletteValue * 8)) {
				if (!ensureModifiable()) {
					return;
				}
				TransactionManager.getInstance().addTransactionObject(this, metaTile);
				RomManager.StaticAccess.writeByte(getMetaTileSubTileFlagsAddress(metaTile, subTile), (RomManager.StaticAccess.readByte(getMetaTileSubTileFlagsAddress(metaTile, subTile)) & ~0x08) | (paletteValue * 8));
			}
		} else {
			if (isAnyFlagDifferent(metaTile, 0x8, paletteValue * 8)) {
				if (!ensureModifiable()) {
					return;
				}
				TransactionManager.getInstance().addTransactionObject(this, metaTile);
				setAllFlagValue(metaTile, 0x8, paletteValue * 8);
			}
		}
	}

	public void setPriority(int metaTile, int subTile, boolean priority) {
		// Priority lives in bit 0x10 of each flags byte.
		int priorityValue = 0;
		if (priority) {
			priorityValue = 0x10;
		}

		if (subTile >= 0) {
			if ((RomManager.StaticAccess.readByte(getMetaTileSubTileFlagsAddress(metaTile, subTile)) & 0x10) != priorityValue) {
				if (!ensureModifiable()) {
					return;
				}
				TransactionManager.getInstance().addTransactionObject(this, metaTile);
				RomManager.StaticAccess.writeByte(getMetaTileSubTileFlagsAddress(metaTile, subTile), (RomManager.StaticAccess.readByte(getMetaTileSubTileFlagsAddress(metaTile, subTile)) & ~0x10) | priorityValue);
			}
		} else {
			if (isAnyFlagDifferent(metaTile, 0x10, priorityValue)) {
				if (!ensureModifiable()) {
					return;
				}
				TransactionManager.getInstance().addTransactionObject(this, metaTile);
				setAllFlagValue(metaTile, 0x10, priorityValue);
			}
		}
	}

	public void flipH(int metaTile, int subTile) {
		if (!ensureModifiable()) {
			return;
		}
		TransactionManager.getInstance().addTransactionObject(this, metaTile);
		// Mirrors the whole metatile. In each row the pattern and flag bytes of subtile x and its mirror
		// are swapped, and both get the flip bit toggled. With two subtiles per row only x = 0
		// runs, pairing subtiles 0 and 1 in the first row.
		if (subTile < 0) {
			int nPlanarMetaTileX = getMetaTileWidth() / 8;
			int nPlanarMetaTileY = getMetaTileHeight() / 8;
			for (int y = 0; y < nPlanarMetaTileY; y++) {
				for (int x = 0; x < nPlanarMetaTileX / 2; x++) {
					int leftSubTile = y * nPlanarMetaTileX + x;
					int rightSubTile = y * nPlanarMetaTileX + nPlanarMetaTileX - x - 1;

					RomManager.StaticAccess.flipBitInByte(getMetaTileSubTileFlagsAddress(metaTile, leftSubTile), 1);
					RomManager.StaticAccess.flipBitInByte(getMetaTileSubTileFlagsAddress(metaTile, rightSubTile), 1);

					int temp = RomManager.StaticAccess.readByte(getMetaTileSubTileAddress(metaTile, leftSubTile));
					RomManager.StaticAccess.writeByte(getMetaTileSubTileAddress(metaTile, leftSubTile), RomManager.StaticAccess.readByte(getMetaTileSubTileAddress(metaTile, rightSubTile)));
					RomManager.StaticAccess.writeByte(getMetaTileSubTileAddress(metaTile, rightSubTile), temp);

					int tempFlags = RomManager.StaticAccess.readByte(getMetaTileSubTileFlagsAddress(metaTile, leftSubTile));
					RomManager.StaticAccess.writeByte(getMetaTileSubTileFlagsAddress(metaTile, leftSubTile), RomManager.StaticAccess.readByte(getMetaTileSubTileFlagsAddress(metaTile, rightSubTile)));
					RomManager.StaticAccess.writeByte(getMetaTileSubTileFlagsAddress(metaTile, rightSubTile), tempFlags);
				}
			}
		} else {
			// A single subtile only has its flip bit toggled; its pattern byte stays in place.
			RomManager.StaticAccess.flipBitInByte(getMetaTileSubTileFlagsAddress(metaTile, subTile), 1);
		}
	}

	public void flipV(int metaTile, int subTile) {
		if (!ensureModifiable()) {
			return;
		}
		TransactionManager.getInstance().addTransactionObject(this, metaTile);
		if (subTile < 0) {
			int nPlanarMetaTileX = getMetaTileWidth() / 8;
			int nPlanarMetaTileY = getMetaTileHeight() / 8;
			// Rows y and height - y - 1 are swapped column by column. For a 2x2 grid, top subtile
			// 0 pairs with bottom subtile (2-0-1)*2+0 = 2.
			for (int y = 0; y < nPlanarMetaTileY / 2; y++) {
				for (int x = 0; x < nPlanarMetaTileX; x++) {
					int topSubTile = y * nPlanarMetaTileX + x;
					int bottomSubTile = (nPlanarMetaTileY - y - 1) * nPlanarMetaTileX + x;

					RomManager.StaticAccess.flipBitInByte(getMetaTileSubTileFlagsAddress(metaTile, topSubTile), 2);
					RomManager.StaticAccess.flipBitInByte(getMetaTileSubTileFlagsAddress(metaTile, bottomSubTile), 2);

					int temp = RomManager.StaticAccess.readByte(getMetaTileSubTileAddress(metaTile, topSubTile));
					RomManager.StaticAccess.writeByte(getMetaTileSubTileAddress(metaTile, topSubTile), RomManager.StaticAccess.readByte(getMetaTileSubTileAddress(metaTile, bottomSubTile)));
					RomManager.StaticAccess.writeByte(getMetaTileSubTileAddress(metaTile, bottomSubTile), temp);

					int tempFlags = RomManager.StaticAccess.readByte(getMetaTileSubTileFlagsAddress(metaTile, topSubTile));
					RomManager.StaticAccess.writeByte(getMetaTileSubTileFlagsAddress(metaTile, topSubTile), RomManager.StaticAccess.readByte(getMetaTileSubTileFlagsAddress(metaTile, bottomSubTile)));
					RomManager.StaticAccess.writeByte(getMetaTileSubTileFlagsAddress(metaTile, bottomSubTile), tempFlags);
				}
			}
		} else {
			RomManager.StaticAccess.flipBitInByte(getMetaTileSubTileFlagsAddress(metaTile, subTile), 2);
		}
	}

	/**
	 * Returning false makes every setter abort before it records a transaction or writes.
	 */
	protected abstract boolean ensureModifiable();

	/*
	 * Changable interface implementations.
	 */
	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeMetatileset");
	}

	@Override
	public void fireChangeOccurred(Change change) {
		// Listeners must not add or remove listeners during notification, or the LinkedList
		// iterator throws ConcurrentModificationException.
		for (ChangeListener changeListener : listeners) {
			changeListener.changeOccurred(change);
		}
	}

	@Override
	public final void addChangeListener(ChangeListener listener) {
		if (!listeners.contains(listener)) {
			// Duplicates are ignored, and the newest listener is notified first.
			listeners.addFirst(listener);
		}
	}

	@Override
	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String toString() {
		// Labelled by the address of metatile 0.
		return new StringBuilder("Meta Tileset @").append(Integer.toHexString(getMetaTileAddress(0)).toUpperCase()).toString();
	}
}
