package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editor.Z80Factory;

import editors.TextProvider;

import jalbenix.JalbeNixAddresses;

import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * Locates a nametable through the ROM addresses of the operands of the Z80 instructions that load
 * it; all reads and writes go through those operand addresses.
 */
public class NameTable implements Changable {
	/** Address of the routine that loads the nametable. */
	protected int addressLoadNameTable;
	private final int address;
	private final boolean addressBankFixed;
	private int addressSource;
	private int addressDestination;
	private int addressDimension;
	private int addressBank;
	private int addressColumns;

	/** The last address of the current nametable. */
	protected int end;

	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	/**
	 * Constructs the NameTable object, which can be used to change the nametable
	 * at the given address, and move around in memory. A valid nametable must
	 * have at least the following properties:
	 * <ul>
	 * <li>Address load nametable set</li>
	 * <li>Bank</li>
	 * <li>Source</li>
	 * <li>Destination</li>
	 * </ul>
	 * If any of the above properties have not been set at the end of the check, a
	 * warning is written.
	 * 
	 * @param address the address to look up nametable data at.
	 * @param addressLoadNameTable the address to the method which loads this
	 *        nametable.
	 */
	public NameTable(int address, int addressLoadNameTable) {
		// The bank address is not given here; update finds it by scanning the loading code.
		this(address, false, 0, addressLoadNameTable);
	}

	/**
	 * Constructs the NameTable object, which can be used to change the nametable
	 * at the given address, and move around in memory.
	 * 
	 * @param address the address to look up nametable data at.
	 * @param addressBank the address of the byte holding the nametable's bank.
	 * @param addressLoadNameTable address to the loadNameTable instruction.
	 */
	public NameTable(int address, int addressBank, int addressLoadNameTable) {
		this(address, true, addressBank, addressLoadNameTable);
	}

	private NameTable(int address, boolean addressBankFixed, int addressBank, int addressLoadNameTable) {
		this.address = address;
		this.addressBankFixed = addressBankFixed;

		if (addressBankFixed) {
			this.addressBank = addressBank;
		}

		this.addressLoadNameTable = addressLoadNameTable;

		// Fills the operand addresses. It must run before any getter, since they all read through
		// them.
		update();
	}

	/**
	 * Basic check for whether this nametable is valid or not. Currently every
	 * nametable is considered valid.
	 * 
	 * @return true if the nametable is considered valid, false otherwise.
	 */
	public boolean isValid() {
		return true;
	}

	/**
	 * Updates which addresses this nametable's various properties may be read from
	 * and written to. This is necessary whenever some data in this nametable were
	 * moved, be it either a column map, nametable data source or maps directly to
	 * either the source or destination in memory.
	 */
	public void update() {
		int checkAddress = address;

		// Scans Z80 opcodes from address. Opcodes not listed advance one byte. The loop ends only
		// once a CALL or JP to one of the known routines is found.
		if (!addressBankFixed) {
			boolean isValidNameTable = false;
			while (true) {
				if (isValidNameTable) {
					break;
				}
				int mnemonic = RomManager.StaticAccess.readByte(checkAddress++);

				switch (mnemonic) {
				case 0x01: // LD BC,NN
					addressDimension = checkAddress;
					checkAddress += 2;
					break;
				case 0x06: // LD B,N
					addressColumns = checkAddress++;
					break;
				case 0x11: // LD DE,NN
					addressDestination = checkAddress;
					checkAddress += 2;
					break;
				case 0x21: // LD HL,NN
					addressSource = checkAddress;
					checkAddress += 2;
					break;
				case 0x32: // LD (NN),A
					// Only LD (0xFFFF),A counts, the same address that switches slot 2 in getVRAM.
					if (RomManager.StaticAccess.readWord(checkAddress) == 0xFFFF) {
						if (RomManager.StaticAccess.readByte(checkAddress - 3) == 0x3E) // Preceded by LD A,N
						{
							// checkAddress sits on the NN operand here, so -1 is the 0x32 opcode,
							// -2 the N of LD A,N, and -3 its 0x3E opcode.
							addressBank = checkAddress - 2;
						}
					}
					checkAddress += 2;
					break;
				case 0xC3: // JP NN
				case 0xCD: // CALL NN
					// The break below only leaves the switch; the loop ends when isValidNameTable
					// is tested on the next pass.
					int methodWanted = RomManager.StaticAccess.readWord(checkAddress);
					if (methodWanted == JalbeNixAddresses.ADDRESS_LOAD_NAME_TABLE || methodWanted == JalbeNixAddresses.ADDRESS_DECOMPRESS_NAME_TABLE || methodWanted == 0x2522) {
						// Known nametable loading routines.
						isValidNameTable = true;
						break;
					}

					// Otherwise, flush as invalid nametable.
					addressDimension = 0;
					addressColumns = 0;
					addressDestination = 0;
					addressSource = 0;

					checkAddress += 2;
				}
			}

			// Now check that the required addresses have been found.
			if (addressBank != 0 && addressSource != 0
					&& addressDestination != 0)
			{
				return;
			}
			// checkAddress is then just past the opcode of the qualifying call.
			System.err.println("Invalid nametable at " + Integer.toHexString(checkAddress).toUpperCase());
		} else {
			// Stops at CALL, JP or RET. Every opcode is taken to carry a two-byte operand, so only
			// three-byte instructions are expected before the call.
			while (RomManager.StaticAccess.readByte(checkAddress) != 0xCD && RomManager.StaticAccess.readByte(checkAddress) != 0xC3 && RomManager.StaticAccess.readByte(checkAddress) != 0xC9) {
				int mnemonic = RomManager.StaticAccess.readByte(checkAddress++);

				switch (mnemonic) {
				case 0x01: // LD BC,NN
					addressDimension = checkAddress;
					break;
				case 0x11: // LD DE,NN
					addressDestination = checkAddress;
					break;
				case 0x21: // LD HL,NN
					addressSource = checkAddress;
					break;
				}

				checkAddress += 2;
			}
		}
	}

	public int[] getVRAM() {
		// The 64 KiB image holds the first 32 KiB straight from ROM and the nametable's bank in
		// slot 2 at 0x8000.
		final int[] memory = new int[0xFFFF + 1];
		RomManager.StaticAccess.copyFromROM(0, memory, 0, 0x7FFF + 1);
		RomManager.StaticAccess.loadBank2(memory, getBank());

		// Run emulation of Z80 until ret from method.
		final Z80 cpu = Z80Factory.create(memory);

		final TMS9918A vdp = new TMS9918A(262);

		int[] vram = vdp.getVRAM();

		cpu.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(int address, int value, int cycles) {
				// Emulated writes to 0xFFFF switch the bank mapped in slot 2.
				if (address == 0xFFFF) {
					RomManager.StaticAccess.loadBank2(memory, value);
				} else if (address >> 6 == 2) { // VRAM
					if (value < 0) {
						cpu.setInput(vdp.readByte(address & 1, cycles));
					} else {
						vdp.processInput(address & 1, value, cycles);
					}
				}
			}
		});

		vdp.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(int port, int address, int cycles) {
				// line interrupt, etc
				if (port != 3) {
					throw new IllegalStateException("Nametables should only write to VRAM");
				}
			}
		});

		int nColumns = getColumns();
		for (int column = 0; column < nColumns; column++) {
			int columnWidth = getDimension() & 0xFF;
			int columnHeight = getDimension() >> 8;
			int bytesPerColumn = columnWidth * columnHeight;
			int source = getSource();
			// ROM offsets from 0x8000 up are moved into slot 2. For example, 0x1A345 becomes
			// 0x8000 | 0x2345 = 0xA345. Lower offsets are already mapped one to one.
			if (source >= 0x8000) {
				source = 0x8000 | (source & 0x3FFF);
			}

			int updatedSource = source + (column * bytesPerColumn);
			cpu.setHL(updatedSource); // Source nametable
			// + binds tighter than |, so this is 0x4000 | (destination + column * 2). Each column
			// starts one two-byte entry further along.
			cpu.setDE(0x4000 | getDestination() + column * 2); // Destination in VRAM
			cpu.setBC(getDimension()); // Dimension of a column
			cpu.execute(addressLoadNameTable);
		}

		// Computes the end address of the nametable.
		if (end == 0) {
			// Only the first call sets end: the bank base of the source plus HL's offset within
			// slot 2, minus one. For source 0x1A345 with HL ending at 0xA545, 0x18000 | 0x2545 =
			// 0x1A545, so end is 0x1A544.
			end = (getSource() & 0xFC000 | (cpu.getHL() & 0x3FFF)) - 1;
		}
		return vram;
	}

	private int getTileAddress(int tile) {
		int columnWidth = getDimension() & 0xFF;
		int columnHeight = getDimension() >> 8;
		int bytesPerColumn = columnWidth * columnHeight;
		int tileAddress = getSource();
		// Entries are grouped by column. tile / columns steps 2 bytes and tile % columns selects
		// the column block. With 2 columns of 0x40 bytes, tile 5 is at source + 4 + 0x40.
		tileAddress += (tile / getColumns()) * 2;
		tileAddress += (tile % getColumns()) * bytesPerColumn;
		return tileAddress;
	}

	private int getFlagsAddress(int tile) {
		// Each entry is a pattern byte followed by its flags byte.
		return getTileAddress(tile) + 1;
	}

	/**
	 * Gets the tile at alogical position within the nametable. Note that the tile
	 * position is now understood simply as a vectorial position in a
	 * one-dimensional array representing the entire nametable.
	 * 
	 * @param tile the one-dimensional position for the tile to retrieve.
	 * @return the patternnrs of the nametable for the tile at the given position
	 *         and its flags.
	 */
	public int[] getTile(int tile) {
		return new int[] { RomManager.StaticAccess.readByte(getTileAddress(tile)), RomManager.StaticAccess.readByte(getFlagsAddress(tile)) };
	}

	/**
	 * Sets the tilenumber for a tile at a logical position.
	 * 
	 * @param tile the 1d coordinates for the tile to set.
	 * @param tileValue the value to set for the tile.
	 */
	public void setTile(int tile, int tileValue) {
		// Bit 0 of the flags byte counts as bit 8 of the tile number in this comparison.
		if (((RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & 1) << 8 | RomManager.StaticAccess.readByte(getTileAddress(tile))) != tileValue) {
			if (tileValue < 0 || tileValue >= 0x200) {
				return;
			}
			TransactionManager.getInstance().addTransactionObject(this, tile);

			// Write the tile value.
			writeByte(getTileAddress(tile), tileValue & 0xFF);
			writeByte(getFlagsAddress(tile), (RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & ~0x1) | ((tileValue >> 8) & 0x1));
		}
	}

	/**
	 * Sets the tiles of the nametable to use the given pattern indices. The first
	 * index of the given array is the row. The second is the column.
	 * 
	 * @param tiles tileNumbers 2d-array.
	 */
	public void setTiles(int[][] tiles) {
		// One transaction covers the whole array; tiles are placed at y * getWidth() + x.
		TransactionManager.getInstance().addTransactionObject(this, 0);
		for (int y = 0; y < tiles.length; y++) {
			for (int x = 0; x < tiles[y].length; x++) {
				writeByte(getTileAddress(y * getWidth() + x), tiles[y][x] & 0xFF);
				writeByte(getFlagsAddress(y * getWidth() + x), RomManager.StaticAccess.readByte(getFlagsAddress(y * getWidth() + x)) & 0xE0 | (tiles[y][x] >> 8));
			}
		}
	}

	/**
	 * Sets the flags of a tile at a logical position.
	 * 
	 * @param tile the position of the tile to set the flags for.
	 * @param flagsValue the flags to write to that position.
	 */
	public void setFlags(int tile, int flagsValue) {
		// Short circuit if value is equal to the value to write.
		if ((RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & 0xE0) == flagsValue) {
			return;
		}

		// flagsValue is expected to hold only bits in 0xE0. Any other bit keeps the comparison
		// above from ever matching.
		TransactionManager.getInstance().addTransactionObject(this, tile);

		// Flip bits as neccessary.
		writeByte(getFlagsAddress(tile), (RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & ~0xE0) | flagsValue);
	}

	/**
	 * Sets the palette for a tile at a logical position.
	 * 
	 * @param tile the position of the tile in the nametable.
	 * @param paletteValue the value to set for the tile.
	 */
	public void setPalette(int tile, int paletteValue) {
		// Short circuit if the palette is equal to the value to write.
		if ((RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & 0x08) == (paletteValue * 8)) {
			// paletteValue 1 maps to bit 0x08; only 0 and 1 fit.
			return;
		}

		TransactionManager.getInstance().addTransactionObject(this, tile);

		// Flip bits as neccessary.
		writeByte(getFlagsAddress(tile), (RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & ~0x08) | (paletteValue * 8));
	}

	/**
	 * Sets the priority of the given tile.
	 * 
	 * @param tile the tilenumber to set the priority for.
	 * @param priority true to set high priority, false for low priority.
	 */
	public void setPriority(int tile, boolean priority) {
		int priorityValue = 0;
		if (priority) {
			priorityValue = 0x10;
		}

		if ((RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & 0x10) == priorityValue) {
			return;
		}

		TransactionManager.getInstance().addTransactionObject(this, tile);

		// Flip bits as neccessary.
		writeByte(getFlagsAddress(tile), (RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & ~0x10) | priorityValue);
	}

	/**
	 * Flips a tile horizontally.
	 * 
	 * @param tile the tilenumber to flip.
	 */
	public void flipH(int tile) {
		TransactionManager.getInstance().addTransactionObject(this, tile);
		// A toggle always changes the byte, so no equality check precedes the transaction.
		RomManager.StaticAccess.flipBitInByte(getFlagsAddress(tile), 1);
	}

	/**
	 * Flips a tile vertically.
	 * 
	 * @param tile the position of the tile to flip.
	 */
	public void flipV(int tile) {
		TransactionManager.getInstance().addTransactionObject(this, tile);
		RomManager.StaticAccess.flipBitInByte(getFlagsAddress(tile), 2);
	}

	/**
	 * Registers the current state of the nametable with the transaction manager
	 * before it is moved.
	 */
	public void startMoving() {
		TransactionManager.getInstance().addTransactionObject(this, -1);
	}

	/**
	 * Moves the nametable to a new address in memory.
	 * 
	 * @param newAddress address to move the nametable to.
	 */
	public void moveTo(int newAddress) {
		// Size and old source are captured before setSource changes what getSource returns. The
		// content is read before the old range is filled with 0xFF, so the copy survives even when
		// the new range overlaps the old one.
		int size = getLength();
		int oldAddress = getSource();
		TransactionManager.getInstance().addTransactionObject(this, -1);

		// Retrieve contents from old address.
		int[] content = RomManager.StaticAccess.readBytes(new int[size], oldAddress);

		// Remove existing references.
		RomManager.StaticAccess.fill(oldAddress, oldAddress + size, 0xFF);

		// Write to the new address
		RomManager.StaticAccess.writeBytes(content, newAddress);

		setSource(newAddress);
	}

	/**
	 * Sets the source of this nametable to the given position in memory.
	 * 
	 * @param source the address to set as the new source.
	 */
	public void setSource(int source) {
		TransactionManager.getInstance().addTransactionObject(this, -1);
		// Stored as a slot-2 pointer plus a bank. 0x1A345 gives the bytes 0x45 and 0x80 | 0x23 =
		// 0xA3, and bank 0x1A345 / 0x4000 = 6, written as 0x86.
		RomManager.getInstance().writeByte(addressSource, source & 0xFF);
		RomManager.getInstance().writeByte(addressSource + 1, 0x80 | ((source >> 8) & 0x3F));
		RomManager.getInstance().writeByte(addressBank, 0x80 | (source / 0x4000));
	}

	/**
	 * Sets the destination of this nametable to the given position in VRAM.
	 * 
	 * @param destination the address to set as the new destination.
	 */
	public void setDestination(int destination) {
		// Compares against exactly the bytes written below, so an unchanged destination records no
		// transaction.
		if (RomManager.StaticAccess.readByte(addressDestination) == (destination & 0xFF) && RomManager.StaticAccess.readByte(addressDestination + 1) == (0x78 | (destination >> 8))) {
			return;
		}
		TransactionManager.getInstance().addTransactionObject(this, -1);
		RomManager.getInstance().writeByte(addressDestination, destination & 0xFF);
		RomManager.getInstance().writeByte(addressDestination + 1, 0x78 | (destination >> 8));
	}

	/**
	 * Returns the bank that this nametable uses. This is the bank that will be
	 * inserted into memory in order for the CPU to be able to access the nametable
	 * values.
	 * 
	 * @return the 0-indexed bank that this nametable refers to.
	 */
	public int getBank() {
		// Strips the 0x80 bit that setSource sets, leaving the bank number.
		return RomManager.StaticAccess.readByte(addressBank) & 0x7F;
	}

	/**
	 * Returns the source of this nametable represented as a PC address. It handles
	 * Z80 address conversion such that the returned value corresponds to the
	 * position within the ROM.
	 * 
	 * @return the nametable data's position within the ROM image.
	 */
	public int getSource() {
		int rawSource = RomManager.StaticAccess.readWord(addressSource);
		// Words below 0x8000 are already ROM offsets and are returned unchanged.
		if (rawSource >= 0x8000) {
			rawSource = RomManager.RESOLVE_ADDRESS(rawSource, getBank());
		}
		return rawSource;
	}

	/**
	 * Returns the destination of this nametable represented as a VDP VRAM address.
	 * 
	 * @return the nametable data's destination within VRAM.
	 */
	public int getDestination() {
		// Only the 14 address bits are kept; the higher bits written by setDestination are
		// dropped.
		return RomManager.StaticAccess.readWord(addressDestination) & 0x3FFF;
	}

	/**
	 * Retrieves the dimensions of a column; the low byte is the width in bytes and
	 * the high byte the height in patterns.
	 * 
	 * @return the dimensions of a column of this nametable.
	 */
	private int getDimension() {
		return RomManager.StaticAccess.readWord(addressDimension);
	}

	/**
	 * Retrieves the number of columns that this nametable occupies in memory.
	 * 
	 * @return the number of columns that this nametable occupies.
	 */
	private int getColumns() {
		// An unset or zero column count reads as one column.
		if (addressColumns == 0 || RomManager.StaticAccess.readByte(addressColumns) == 0) {
			return 1;
		}

		return RomManager.StaticAccess.readByte(addressColumns);
	}

	/**
	 * Sets the width of the nametable. This is only possible for single column
	 * nametables.
	 * 
	 * @param width the width to set in tiles.
	 */
	public void setWidth(int width) {
		if (getColumns() != 1) {
			throw new UnsupportedOperationException("Cannot change width of a multi-column nametable.");
		}
		if (width == getWidth()) {
			return;
		}

		// width must stay at or below 0x7F tiles for width << 1 to fit the low byte.
		TransactionManager.getInstance().addTransactionObject(this, 0);

		// The low byte of the dimension holds the width in bytes, two per tile.
		RomManager.getInstance().writeByte(addressDimension, width << 1);
	}

	/**
	 * Sets the height of the nametable.
	 * 
	 * @param height The height to set in tiles.
	 */
	public void setHeight(int height) {
		if (height == getHeight()) {
			return;
		}

		TransactionManager.getInstance().addTransactionObject(this, 0);
		RomManager.getInstance().writeByte(addressDimension + 1, height);
	}

	/**
	 * Returns the width of the nametable. For multi column nametables, this is the
	 * sum of the widths of the individual columns.
	 * 
	 * @return the total width of the nametable.
	 */
	public int getWidth() {
		// The low byte is bytes per column, two per tile, so dimension 0x1C40 gives 0x40 / 2 = 32
		// tiles per column.
		return getColumns() * ((getDimension() & 0xFF) >> 1);
	}

	/**
	 * Returns the height of the nametable. For multi column nametables, this is the
	 * height of each column.
	 * 
	 * @return the height of the nametable.
	 */
	public int getHeight() {
		// A zero high byte stands for 256 rows; 0x1C40 gives 28.
		return getDimension() >> 8 == 0 ? 0x100 : getDimension() >> 8;
	}

	/**
	 * Returns the VRAM size that this NameTable requires
	 * 
	 * @return the size in bytes.
	 */
	public int getLength() {
		// Two bytes per tile: 28 * 32 * 2 = 1792 (0x700) for dimension 0x1C40 with one column.
		return getHeight() * getWidth() * 2;
	}

	/**
	 * Returns the number of bytes this nametable occupies.
	 * 
	 * @return the number of bytes inn the nametable.
	 */
	public int getSize() {
		return getLength();
	}

	/**
	 * Writes a single byte to a nametable. The address must lie within the
	 * nametable, and the write operation must not lead to invalidation of the
	 * nametable; otherwise an Exception is thrown.
	 * 
	 * @param address the address to write at.
	 * @param value the value to write at the address.
	 * @return the result of the ROM write.
	 */
	protected int writeByte(int address, int value) {
		// The range is [source, source + size); writes outside it throw before reaching the ROM.
		if (address < getSource() || address >= getSource() + getSize()) {
			throw new IllegalArgumentException(Integer.toHexString(address) + " is outside of current nametable.");
		}

		// Request writing the byte.
		int returnValue = RomManager.getInstance().writeByte(address, value);

		if (!isValid()) {
			throw new IllegalStateException("Failed to write to " + Integer.toHexString(address) + " because the nametable starting from " + Integer.toHexString(getSource()) + " are invalid.");
		}

		return returnValue;
	}

	/*
	 * Changable interface implementations.
	 */
	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeNameTable");
	}

	@Override
	public final void fireChangeOccurred(Change change) {
		for (ChangeListener changeListener : listeners) {
			changeListener.changeOccurred(change);
		}
	}

	@Override
	public final void addChangeListener(ChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.addFirst(listener);
		}
	}

	@Override
	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String toString() {
		if (end == 0) {
			// Runs the emulation once so end is known; later calls reuse the cached value.
			getVRAM();
		}
		return "NameTable@" + Integer.toHexString(getSource()).toUpperCase() + "-" + Integer.toHexString(end).toUpperCase();
	}
}
