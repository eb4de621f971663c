/*
 * Models a name table stored in ROM as two run-length streams: first the tile low bytes, then the
 * flag bytes. Each stream is made of blocks whose header byte either announces that many literal
 * bytes (high bit set) or repeats the single byte after it, and a zero byte ends the stream.
 * getVRAM runs the game's own Z80 loader to fill the shared uncompressedNameTable array, which
 * getTile and the setters' change checks then read. Edits go straight into ROM bytes, and each
 * setter first asks the optional decompressor to rewrite the data, giving up if isCompressed still
 * reports true.
 */
package data;

import editor.Z80Factory;

import mastersystem.OutputListener;
import mastersystem.Z80;

import rom.RomManager;

import transactions.TransactionManager;

public class CompressedNameTable 
extends NameTable {

	/**
	 * May be null; decompress then does nothing, and every setter on a table whose tile stream
	 * holds a repeat block returns without writing.
	 */
	private final NameTableDecompressor decompressor;
	private final int[] uncompressedNameTable = new int[16 * 1024];	// max 16k VRAM

	/**
	 * addressLoadNameTable is the Z80 entry point that getVRAM executes to unpack this table.
	 */
	public CompressedNameTable(int address, int addressLoadNameTable, NameTableDecompressor decompressor) {

		super(address, addressLoadNameTable);
		this.decompressor = decompressor;
	}

	// --------------------------------------------------------------

	private void decompress() {

		if (decompressor != null && isCompressed())
			decompressor.decompress(this);
	}

	// --------------------------------------------------------------
	
	public boolean isCompressed() {

		// Counts two bytes per literal tile byte to match getLength. A shortfall means a repeat
		// block was met: one 127-byte literal block followed by a repeat block in a 300-byte table
		// gives 254, so the table counts as compressed. Only the tile stream is checked.
		int address = getSource();
		int decompressedLength = 0;

		// only raw (uncompressed) blocks are walked; the first repeat block stops the scan
		while (decompressedLength < getLength() && (RomManager.StaticAccess.readByte(address) & 0x80) != 0) {

			int length = RomManager.StaticAccess.readByte(address) & 0x7F;
			decompressedLength += length * 2;
			address += length + 1;
		}

		return decompressedLength != getLength();
	}
	
	@Override
	public boolean isValid() {
		
		int address = getSource();
		int compressedLength = 0;
		
		// The first pass counts the tile stream, and the terminator is skipped so the second pass
		// starts on the flag stream. A literal header is followed by its count of bytes and a
		// repeat header by one byte, hence the two ways of advancing.
		while (true) {

			if (RomManager.StaticAccess.readByte(address) <= 0) {
				address++;
				break;
			}
			int numRepeats = RomManager.StaticAccess.readByte(address) & 0x7F;
			compressedLength += numRepeats;
			if ((RomManager.StaticAccess.readByte(address) & 0x80) != 0)
				address += numRepeats;
			else
				address++;
			address++;
			
			// mustn't run across different Pages
			if ((address & ~0x3FFF) != (getSource() & ~0x3FFF))
				return false;
		}
		
		// test if decompressedLength == compressedLength
		int decompressedLength = 0;
		// Stops once the flag stream produces more than the tile stream, or at the ROM end. The
		// table is valid only if both counts match and lie between 1 and 16384.
		while (decompressedLength <= compressedLength && address < RomManager.StaticAccess.getRomLength()) {
			
			if (RomManager.StaticAccess.readByte(address) <= 0)
				break;
			int numRepeats = RomManager.StaticAccess.readByte(address) & 0x7F;
			decompressedLength += numRepeats;
			if ((RomManager.StaticAccess.readByte(address) & 0x80) != 0)
				address += numRepeats;
			else
				address++;
			address++;
			
			// mustn't run across different Pages
			if ((address & ~0x3FFF) != (getSource() & ~0x3FFF))
				return false;
		}
		
		if (decompressedLength != compressedLength)
			return false;
		return decompressedLength > 0 && decompressedLength <= 16 * 1024;
	}
	
	private int getTileAddress(int index) {
		// Assumes full 127-byte literal blocks, one header per group. Index 0 maps to source + 1,
		// and index 127 maps to source + 129 after skipping the second header.
		return getSource() + index + index / 127 + 1;
	}

	private int getFlagsAddress(int index) {
		// Skips the whole tile stream: its tile bytes, its ceil(n/127) headers and its terminator.
		// With 768 tiles that is 768 + 7 + 1, so flag 0 lies at source + 777.
		return getTileAddress(index) + getLength() / 2 + (getLength() / 2 / 127 + (getLength() / 2 % 127 > 0 ? 1 : 0)) + 1;
	}
	
	@Override
	public int[] getTile(int index) {
		// Reads the array filled by the last getVRAM call, where entry pairs start at
		// getDestination.
		return new int[] {uncompressedNameTable[getDestination() + index * 2], uncompressedNameTable[getDestination() + index * 2 + 1]};
	}
	
	@Override
	public void setTile(int index, int value) {

		// The current tile number has nine bits, the low byte plus bit 0 of the flag byte. Only a
		// differing value from 0 to 511 is written.
		if (((uncompressedNameTable[getDestination() + index * 2 + 1] & 1) << 8 | uncompressedNameTable[getDestination() + index * 2]) != value
				&& value >= 0 && value < 512) {
			decompress();
			if (isCompressed())
				return;
			TransactionManager.getInstance().addTransactionObject(this, index);
			writeByte(getTileAddress(index), value & 0xFF);
			// Rebuilds the flag byte from the cached copy, replacing only bit 0 with bit 8 of the
			// tile number.
			writeByte(getFlagsAddress(index), uncompressedNameTable[getDestination() + index * 2 + 1] & ~0x01 | (value >> 8) & 0x01);
		}
	}
	
	@Override
	public void setTiles(int[][] tiles) {
		
		decompress();
		if (isCompressed())
			return;
		TransactionManager.getInstance().addTransactionObject(this, 0);
		for (int i = 0; i < tiles.length; i++)
			for (int j = 0; j < tiles[i].length; j++) {
				writeByte(getTileAddress(i * getWidth() + j), tiles[i][j] & 0xFF);
				// Keeps only bits 5 to 7 of the ROM flag byte and ORs in the tile's upper bits.
				// tiles is indexed by row, then column, with rows getWidth entries apart.
				writeByte(getFlagsAddress(i * getWidth() + j), (RomManager.StaticAccess.readByte(getFlagsAddress(i * getWidth() + j)) & 0xE0) | (tiles[i][j] >> 8));
			}
	}
	
	@Override
	public void setFlags(int index, int flags) {
		
		if ((uncompressedNameTable[getDestination() + index * 2 + 1] & 0xE0) != flags) {
			decompress();
			if (isCompressed())
				return;
			TransactionManager.getInstance().addTransactionObject(this, index);
			writeByte(getFlagsAddress(index), (RomManager.StaticAccess.readByte(getFlagsAddress(index)) & ~0xE0) | flags);
		}
	}
	
	@Override
	public void setPalette(int index, int palette) {
		
		// Palette select is bit 3, so palette 1 compares against and writes 8.
		if ((uncompressedNameTable[getDestination() + index * 2 + 1] & 0x08) != palette * 8) {
			decompress();
			if (isCompressed())
				return;
			TransactionManager.getInstance().addTransactionObject(this, index);
			writeByte(getFlagsAddress(index), (RomManager.StaticAccess.readByte(getFlagsAddress(index)) & ~0x08) | (palette * 8));
		}
	}
	
	@Override
	public void setPriority(int index, boolean priority) {
		
		int value = priority ? 16 : 0;
		// Priority is bit 4 of the flag byte.
		if ((uncompressedNameTable[getDestination() + index * 2 + 1] & 16) != value) {
			decompress();
			if (isCompressed())
				return;
			TransactionManager.getInstance().addTransactionObject(this, index);
			writeByte(getFlagsAddress(index), (RomManager.StaticAccess.readByte(getFlagsAddress(index)) & ~0x10) | value);
		}
	}
	
	@Override
	public void flipH(int index) {
		
		decompress();
		if (isCompressed())
			return;
		TransactionManager.getInstance().addTransactionObject(this, index);
		RomManager.StaticAccess.flipBitInByte(getFlagsAddress(index), 1);
	}
	
	@Override
	public void flipV(int index) {
		
		decompress();
		if (isCompressed())
			return;
		TransactionManager.getInstance().addTransactionObject(this, index);
		RomManager.StaticAccess.flipBitInByte(getFlagsAddress(index), 2);
	}

	@Override
	public int[] getVRAM() {
		
		final int[] memory = new int[0x10000];		// 16bit-architecture
		
		// Maps the first two 16 KB ROM pages at 0x0000, then loads the table's bank through
		// loadBank2.
		RomManager.StaticAccess.copyFromROM(0, memory, 0x0000, 0x2 * 0x4000);
		RomManager.StaticAccess.loadBank2(memory, getBank());

		Z80 z = Z80Factory.create(memory);
		
		final int[] vram = uncompressedNameTable;
		
		int source = getSource();
		// Sources past the first two pages are reached through the 0x8000 window, keeping only the
		// offset within their 16 KB page.
		if (source >= 0x8000)
			source = 0x8000 | (source & 0x3FFF);
		z.setHL(source);
		// The listener rebases writes by 0x9000, so 0xC800 lands at index 0x3800, which is
		// getDestination.
		z.setDE(0xC800);

		z.addOutputListener(new OutputListener() {

			@Override
			public void outputAvailable(int address, int value, int cycles) {

				// A write to 0xFFFF reloads bank 2, letting the loader follow its data across
				// pages.
				if (address == 0xFFFF)
					RomManager.StaticAccess.loadBank2(memory, value);
				else if (address >= 0xC800 && address < 0xC800 + getLength())
					vram[address - 0x9000] = value;
			}
		});
		
		// Afterwards HL points just past the last byte read. Joining its page offset with the
		// source's page bits and subtracting one gives the table's last ROM byte: source 0x2C010
		// and HL 0x8310 give 0x2C30F.
		z.execute(addressLoadNameTable);

		// end of NameTable
		end = ((getSource() & 0xFC000) | (z.getHL() & 0x3FFF)) - 1;
		
		return vram;
	}

	@Override
	public int getDestination() {
		return 0x3800;
	}

	@Override
	public int getWidth() {
		return 32;
	}

	@Override
	public int getHeight() {
		// For example, 768 tiles give 24 rows of 32.
		return (getLength() / 2) / getWidth();
	}

	@Override
	public int getLength() {
		
		// Returns twice the tile stream's count, one low byte and one flag byte per tile. It
		// returns 0 if the stream crosses a 16 KB page boundary.
		int address = getSource();

		int decompressedLength = 0;
		while (true) {

			if (RomManager.StaticAccess.readByte(address) <= 0)
				return decompressedLength * 2;
			int numRepeats = RomManager.StaticAccess.readByte(address) & 0x7F;
			decompressedLength += numRepeats;
			if ((RomManager.StaticAccess.readByte(address) & 0x80) != 0)
				address += numRepeats;
			else
				address++;
			address++;

			// mustn't run across different Pages
			if ((address & ~0x3FFF) != (getSource() & ~0x3FFF))
				return 0;
		}
	}
	
	@Override
	public int getSize() {
		
		// Adds the header and terminator bytes of both streams: for 768 tiles, (7 headers + 1
		// terminator) * 2 = 16.
		return super.getSize() + (getLength() / 2 / 127 + (getLength() / 2 % 127 > 0 ? 1 : 0) + 1) * 2;
	}
	
	@Override
	public void moveTo(int newLocation) {
		
		// cannot do that!
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		return "#" + super.toString();
	}

	// --------------------------------------------------------------

	public interface NameTableDecompressor {

		/**
		 * Callers re-check isCompressed after this call and abandon the edit if the tile stream
		 * still holds a repeat block.
		 */
		void decompress(CompressedNameTable nameTable);
	}
}
