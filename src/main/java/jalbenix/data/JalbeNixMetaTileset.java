/*
 * Reads and rewrites a table of 256 metatiles in ROM. The word at address points to 256 word
 * pointers, and each pointer, resolved with the current bank, leads to an 8-byte record of four
 * two-byte subtile entries. getSource and getMetaTileAddress re-read the bank byte on every call
 * unless a move is running. moveTo copies every record to a free region and repoints the table
 * through setMetaTilesetAddress, which records a transaction whose change later refreshes the
 * bank.
 */
package jalbenix.data;

import changes.Change;

import data.MetaTileset;
import data.Tileset;

import java.util.Arrays;

import jalbenix.JalbeNixDataModel;
import jalbenix.JalbeNixEditorModel;

import rom.RomManager;

import transactions.TransactionManager;

public class JalbeNixMetaTileset extends MetaTileset {
	private final int address;
	private final int addressLevelBank;
	private int bank;
	/**
	 * True only inside moveTo, so getBank keeps the bank cached at the start of the move instead
	 * of re-reading it.
	 */
	private boolean moving;

	public JalbeNixMetaTileset(int address, int addressLevelBank) {
		this.address = address;
		this.addressLevelBank = addressLevelBank;
		updateBank();
	}

	private int getBank() {
		if (!moving)
			updateBank();

		return bank;
	}

	@Override
	public int getMetaTileWidth() {
		return 16;
	}

	@Override
	public int getMetaTileHeight() {
		return 16;
	}

	@Override
	public int getNumberOfMetaTiles() {
		return 256;
	}

	public boolean moveTo(int newAddress) {
		// A nested move started while another is running also returns false.
		if (moving || !JalbeNixEditorModel.moveMetaTilesets())
			return false;

		// The whole destination, getSize() bytes, must repeat its first byte; any other byte
		// throws before anything is written.
		int expectedByte = RomManager.StaticAccess.readByte(newAddress);
		for (int offset = 0; offset < getSize(); offset++)
			if (RomManager.StaticAccess.readByte(newAddress + offset) != expectedByte)
				throw new RuntimeException(
						"moveMetaTileset: " + Integer.toHexString(newAddress + offset) + " isn't free: " + Integer.toHexString(RomManager.StaticAccess.readByte(newAddress + offset)) + " expected: "
								+ Integer.toHexString(expectedByte));

		try {
			this.moving = true;

			int writeAddress = newAddress;
			// At the new address come 256 two-byte pointers, then the 8-byte records from 512
			// bytes in. Each pointer keeps the low 14 bits with bit 15 set, so for newAddress
			// 0x16000 the first record is at 0x16200 and its pointer is 0xA200.
			int tileAddress = newAddress + 256 * 2;
			for (int metatile = 0; metatile < getNumberOfMetaTiles(); metatile++) {
				int[] metaTile = getMetaTile(metatile);

				// Invalid records are written as zeros, which pass isValid.
				if (!isValid(metatile))
					Arrays.fill(metaTile, 0);

				RomManager.StaticAccess.writeWord(writeAddress, (1 << 15) | (tileAddress & 0x3FFF));
				writeAddress += 2;

				RomManager.StaticAccess.writeBytes(metaTile, tileAddress);
				tileAddress += 8;
			}

			// The old records and table are filled with 0xFF, except when the old table starts at
			// 0x14000 or 0x14200.
			if (getSource() != 0x14000 && getSource() != 0x14200)
				clear();

			setMetaTilesetAddress((1 << 15) | (newAddress & 0x3FFF));
			return true;
		} finally {
			this.moving = false;
		}
	}

	private void clear() {
		for (int i = 0; i < getNumberOfMetaTiles(); i++) {
			int metaTileAddress = getMetaTileAddress(i);
			RomManager.StaticAccess.fill(metaTileAddress, metaTileAddress + 8, 0xFF);
		}
		int source = getSource();
		RomManager.StaticAccess.fill(source, source + getNumberOfMetaTiles() * 2, 0xFF);
	}

	private void setMetaTilesetAddress(int value) {
		// The new pointer is written and a transaction registered only when the stored word
		// differs, so repointing to the same place adds no entry.
		if (RomManager.StaticAccess.readByte(address + 1) != value >> 8 || RomManager.StaticAccess.readByte(address) != (value & 0xFF)) {
			TransactionManager.getInstance().addTransactionObject(this, -1);
			RomManager.StaticAccess.writeWord(address, value);
		}
		updateBank();
	}

	public boolean isLevelBank() {
		return bank == RomManager.StaticAccess.readByte(addressLevelBank);
	}

	public void updateBank() {
		// With per-level tilesets the bank is the level's byte; otherwise it is fixed at 0x85.
		if (JalbeNixDataModel.hasMetaTilesetsPerLevel())
			bank = RomManager.StaticAccess.readByte(addressLevelBank);
		else
			bank = 0x85;
	}

	@Override
	public int getSource() {
		return RomManager.RESOLVE_ADDRESS(RomManager.StaticAccess.readWord(address), getBank());
	}

	public static int getSize() {
		return 256 * 8 + 256 * 2;
	}

	@Override
	public int[][] getMetaTiles() {
		int[][] metaTiles = new int[getNumberOfMetaTiles()][getSizeOfMetaTile()];
		for (int i = 0; i < metaTiles.length; i++)
			if (isValid(i))
				RomManager.StaticAccess.readBytes(metaTiles[i], getMetaTileAddress(i));
		return metaTiles;
	}

	@Override
	public int[] getMetaTile(int index) {
		int[] metaTile = new int[getSizeOfMetaTile()];
		return RomManager.StaticAccess.readBytes(metaTile, getMetaTileAddress(index));
	}

	@Override
	protected int getMetaTileAddress(int index) {
		return RomManager.RESOLVE_ADDRESS(RomManager.StaticAccess.readWord(getSource() + index * 2), getBank());
	}

	@Override
	protected int getMetaTileSubTileAddress(int index, int subTileIndex) {
		return getMetaTileAddress(index) + subTileIndex * 2;
	}

	@Override
	protected int getMetaTileSubTileFlagsAddress(int index, int subTileIndex) {
		return getMetaTileSubTileAddress(index, subTileIndex) + 1;
	}

	@Override
	public boolean isValid(int index) {
		int[] metaTile = getMetaTile(index);
		for (int i = 0; i < metaTile.length; i += 2) {
			// The tile number has nine bits, with flag bit 0 above the low byte, so flags 0x01
			// with tile byte 0x00 gives 256 and fails. Entries whose top three flag bits are all
			// set also fail above tile byte 12.
			if ((((metaTile[i + 1] & 0x01) << 8) | metaTile[i]) >= 256)
				return false;
			if ((metaTile[i + 1] & 0xE0) == 0xE0 && metaTile[i] > 12)
				return false;
		}
		return true;
	}

	@Override
	public boolean isUsable(int index, Tileset tileset) {
		int[] metaTile = getMetaTile(index);
		for (int i = 0; i < metaTile.length; i += 2) {
			// Same checks as isValid, except the nine-bit tile number must be in the given
			// tileset.
			if (!tileset.contains((((metaTile[i + 1] & 0x01) << 8) | metaTile[i])))
				return false;
			if ((metaTile[i + 1] & 0xE0) == 0xE0 && metaTile[i] > 12)
				return false;
		}
		return true;
	}

	public boolean isShopEntrance(int index) {
		int[] metaTile = getMetaTile(index);
		for (int i = 0; i < metaTile.length; i += 2) {
			// Matches top flag bits 011 with a tile byte at least the ROM byte at 0x3CD5.
			if ((metaTile[i + 1] >> 5) == 0x03 && metaTile[i] >= RomManager.StaticAccess.readByte(0x3CD5))
				return true;
		}
		return false;
	}

	public boolean isJarEntrance(int index) {
		int[] metaTile = getMetaTile(index);
		for (int i = 0; i < metaTile.length; i += 2) {
			// Matches top flag bits 101 with a tile byte above 63.
			if ((metaTile[i + 1] >> 5) == 0x05 && metaTile[i] > 63)
				return true;
		}
		return false;
	}

	@Override
	protected boolean ensureModifiable() {
		return JalbeNixEditorModel.moveMetaTilesets();
	}

	@Override
	public final void fireChangeOccurred(Change change) {
		// -1 is the data passed to addTransactionObject, so a pointer change, undo included,
		// re-reads the bank before listeners see it.
		if (change.getData(this) == -1)
			updateBank();
		super.fireChangeOccurred(change);
	}
}
