/*
 * Holds the program's ROM image as a pair of int arrays, where slot 0 is the copy that every read
 * and write touches and slot 1 is a reference copy used only to detect changed bytes and to
 * restore them. Writes, copies, fills and restores inside the ROM first report the target offset
 * and length to the transaction manager and then modify slot 0. Banked reads and bank loading map
 * 16 KiB banks, masked to 64, into the 0x4000 and 0x8000 windows of a 64 KiB address space. setRom
 * must run before any other method, since every method dereferences the array; StaticAccess
 * forwards static calls to the single instance.
 */
package rom;

import java.util.Arrays;

import transactions.TransactionManager;

public class RomManager {
	
	/**
	 * Created lazily by getInstance, so every caller shares the same ROM arrays.
	 */
	private static RomManager instance;
	
	/**
	 * Index 0 is the working image and index 1 the reference image; the two may differ in length
	 * after expandTo grows only index 0.
	 */
	private int[][] rom;
	
	private RomManager() {
		
	}
	
	public static RomManager getInstance() {
		if (instance == null)
			instance = new RomManager();
		
		return instance;
	}
	
	public void setRom(final int[][] newRom) {
		rom = newRom;
	}
	
	public int getRomLength() {
		// Counts only the working image, including any banks added by expandTo.
		return rom[0].length;
	}
	
	public int[] readBytes(final int[] buffer, final int romOff) {
		copyFromROM(romOff, buffer, 0, buffer.length);
		return buffer;
	}
	
	public void copyFromROM(final int romOff, final int[] buf, final int off, final int n) {
		System.arraycopy(rom[0], romOff, buf, off, n);
	}
	
	public void copyToROM(final int[] buf, final int off, final int romOff, final int n) {
		// Reports the range before copying, so it is reported even if arraycopy then throws on bad
		// bounds.
		TransactionManager.getInstance().addToTransaction(romOff, n);
		System.arraycopy(buf, off, rom[0], romOff, n);
	}
	
	/**
	 * Copies n consecutive bytes in the ROM
	 * @param srcOff
	 * @param destOff
	 * @param length
	 */
	public void copyBytes(final int srcOff, final int destOff, final int length) {
		TransactionManager.getInstance().addToTransaction(destOff, length);
		System.arraycopy(rom[0], srcOff, rom[0], destOff, length);
	}
	
	/**
	 * Shorthand for copyToROM of the whole buffer starting at its index 0.
	 */
	public void writeBytes(final int[] buffer, final int address) {
		copyToROM(buffer, 0, address, buffer.length);
	}
	
	public int writeByte(final int address, final int value) {
		// Accepts only 0 to 0xFF; negative values fail this test as well, because masking changes
		// them.
		if ((value & 0xFF) != value)
			throw new IllegalArgumentException(Integer.toHexString(value) + " doesn't fit into a byte.");
		TransactionManager.getInstance().addToTransaction(address);
		rom[0][address] = value;
		return value;
	}
	
	public int writeWord(final int address, final int value) {
		if ((value & 0xFFFF) != value)
			throw new IllegalArgumentException(Integer.toHexString(value) + " doesn't fit into a word.");
		/* Writes in little endian */
		return (writeByte(address + 1, (value >> 8)) << 8) | writeByte(address, value & 0xFF);
	}
	
	public int addToByte(final int address, final int displacement) {
		// The sum goes through writeByte unmasked, so adding 1 to 0xFF, or subtracting 1 from 0,
		// throws IllegalArgumentException instead of wrapping.
		return writeByte(address, readByte(address) + displacement);
	}
	
	public int incByte(final int address) {
		return addToByte(address, 1);
	}
	
	public int decByte(final int address) {
		return addToByte(address, -1);
	}
	
	public int flipBitInByte(final int address, final int bit) {
		// A bit index of 8 or more produces a value above 0xFF, which writeByte rejects.
		return writeByte(address, readByte(address) ^ (1 << bit));
	}
	
	public int orByteWith(final int address, final int value) {
		return writeByte(address, readByte(address) | value);
	}
	
	public int shiftByteRight(final int address, final int nbBits) {
		return writeByte(address, readByte(address) >> nbBits);
	}
	
	public int readByte(final int romOff) {
		return rom[0][romOff];
	}
	
	public boolean isChanged(final int addressStart, final int addressEnd) {
		// Checks the half-open range from addressStart up to but not including addressEnd, and
		// stops at the first differing byte.
		for (int pos = addressStart; pos < addressEnd; pos++) {
				if (isChanged(pos))
					return true;
		}
		return false;
	}
	
	public boolean isChanged(final int romOffset) {
		// Offsets beyond either image count as unchanged, so banks added by expandTo never report
		// changes.
		if (romOffset >= rom[0].length || romOffset >= rom[1].length)
			return false;
		else if (rom[0][romOffset] != rom[1][romOffset])
			return true;
		else
			return false;
	}
	
	public int readWord(final int romOff) {
		 // Little endian: 0x34 at romOff and 0x12 at romOff + 1 give 0x1234.
		 return (readByte(romOff + 1) << 8) | readByte(romOff);
	}
	
	public void restoreByte(final int address) {
		TransactionManager.getInstance().addToTransaction(address);
		// Copies the reference byte back into the working image, so isChanged is false there
		// afterwards.
		rom[0][address] = rom[1][address];
	}
	
	public void restoreBytes(final int address, final int length) {
		TransactionManager.getInstance().addToTransaction(address, length);
		System.arraycopy(rom[1], address, rom[0], address, length);
	}
	
	/**
	 * Fills bytes with a given value
	 * @param startAddress
	 * @param endAddress
	 * @param value
	 */
	public void fill(final int startAddress, final int endAddress, final int value) {
		// endAddress is exclusive, so the reported length equals the number of bytes filled.
		TransactionManager.getInstance().addToTransaction(startAddress, endAddress - startAddress);
		Arrays.fill(rom[0], startAddress, endAddress, value);
	}
	
	public void swapTableEntries(final int address, final int i, final int j, final int entrySize) {
		// Entry k starts at address + entrySize * k; for address 0x1000, size 4, i = 2 and j = 5
		// this swaps 4 bytes at 0x1008 with 4 bytes at 0x1014.
		swapBytes(address + entrySize * i, address + entrySize * j, entrySize);
	}
	
	public void swapBytes(int dataOffset, int dataOffset2, int nbBytes) {
		// Swaps one byte per pass through writeByte, so each written byte is reported to the
		// transaction manager separately.
		while (nbBytes-- > 0) {
			int temp = readByte(dataOffset);
			writeByte(dataOffset++, readByte(dataOffset2));
			writeByte(dataOffset2++, temp);
		}
	}
	
	/* The last memory cell records which bank is mapped into slot 2 */
	public void loadBank2(final int[] memory, final int bank) {
		// memory[0xFFFF] caches the loaded bank so an unchanged bank skips the 16 KiB copy; memory
		// must hold at least 0x10000 cells.
		if (memory[0xFFFF] != bank) {
			memory[0xFFFF] = bank;
			// Bank 3 copies ROM offsets 0xC000 to 0xFFFF into memory 0x8000 to 0xBFFF; the mask
			// limits the source to banks 0 to 63.
			copyFromROM((bank & 0x3F)*0x4000, memory, 0x8000, 0x4000);
		}
	}
	
	/* The second to last memory cell records which bank is mapped into slot 1 */
	public void loadBank1(final int[] memory, final int bank) {
		// Only a warning on stderr; the load still proceeds.
		if (bank == 0)
			System.err.println("Loaded bank 0 into slot 1.");
		if (memory[0xFFFE] != bank) {
			memory[0xFFFE] = bank;
			// Fills the slot 1 window, memory 0x4000 to 0x7FFF, using the cache cell 0xFFFE.
			copyFromROM((bank & 0x3F)*0x4000, memory, 0x4000, 0x4000);
		}
	}
		
	public final int READ_BYTE(final int address, final int bank) {
		// Rejects address 0 as well as anything from 0xC000 up; addresses below 0x8000 pass
		// through RESOLVE_ADDRESS unchanged.
		if (address <= 0 || address >= 0xC000)
			throw new IllegalArgumentException(Integer.toHexString(address) + " is out of ROM space.");
		return readByte(RESOLVE_ADDRESS(address, bank));
	}
	
	public final int READ_WORD(final int address, final int bank) {
		// Each byte is range checked, so address 0xBFFF fails on its second byte.
		return READ_BYTE(address, bank) | (READ_BYTE(address + 1, bank) << 8);
	}
	
	/**
	 * Allocates additional memory
	 * @param nbBanks
	 */
	public void addBanks(final int nbBanks) {
		if (nbBanks > 0)
			expandTo(Math.min(64, rom[0].length/0x4000 + nbBanks));
	}
	
	public boolean canExpand() {
		return rom[0].length/0x4000 < 64;
	}
	
	/**
	 * Allocates additional memory
	 * @param nbBanks
	 */
	public void expandTo(final int nbBanks) {
		if (nbBanks > 64)
			return;
		// Requests that do not exceed the current bank count do nothing.
		if (nbBanks <= rom[0].length/0x4000)
			return;
		
		final int[] r = rom[0];
		
		// Only slot 0 is replaced and the reference image keeps its size; 16 banks (0x40000)
		// expanded to 20 gives 0x40000 + 4 * 0x4000 = 0x50000.
		rom[0] = new int[r.length + (nbBanks - r.length/0x4000)*0x4000];
		System.arraycopy(r, 0, rom[0], 0, r.length);
		
		// New banks start as 0xFF bytes.
		Arrays.fill(rom[0], r.length, rom[0].length, 0xFF);
	}
	
	public void expandToNextPowerOf2() {
		int targetBanks = 1;
		// Doubles until the target is above the current count or reaches 64: 16 or 24 banks give
		// 32, and 64 banks give 64, which expandTo ignores.
		while (targetBanks <= rom[0].length/0x4000 && targetBanks < 64) {
			targetBanks <<= 1;
		}
		expandTo(targetBanks);
	}
	
	public static final int RESOLVE_ADDRESS(final int address, final int bank) {
		if (address < 0x8000 || address >= 0xC000)
			return address;
		// Maps the 0x8000 to 0xBFFF window to a bank offset: 0x9234 in bank 5 gives 0x1234 +
		// 0x14000 = 0x15234.
		return (address & 0x3FFF) + (bank & 0x3F)*0x4000;
	}
	
	public static final int RESOLVE_ADDRESS1(final int address, final int bank) {
		if (address < 0x4000 || address >= 0x8000)
			return address;
		// Same mapping for the 0x4000 to 0x7FFF window: 0x4010 in bank 2 gives 0x8010.
		return (address & 0x3FFF) + (bank & 0x3F)*0x4000;
	}
	
	/**
	 * Static forwarders that each fetch the instance on every call and pass the arguments through
	 * unchanged.
	 */
	public static class StaticAccess {
		
		public static void setRom(final int[][] newRom) {
			RomManager.getInstance().setRom(newRom);
		}
		
		public static int getRomLength() {
			return RomManager.getInstance().getRomLength();
		}
		
		public static int[] readBytes(final int[] buffer, final int romOff) {
			return RomManager.getInstance().readBytes(buffer, romOff);
		}
		
		public static void copyFromROM(final int romOff, final int[] buf, final int off, final int n) {
			RomManager.getInstance().copyFromROM(romOff, buf, off, n);
		}
		
		public static void copyToROM(final int[] buf, final int off, final int romOff, final int n) {
			RomManager.getInstance().copyToROM(buf, off, romOff, n);
		}
		
		public static void copyBytes(final int srcOff, final int destOff, final int length) {
			RomManager.getInstance().copyBytes(srcOff, destOff, length);
		}
		
		public static void writeBytes(final int[] buffer, final int address) {
			RomManager.getInstance().writeBytes(buffer, address);
		}
		
		public static int writeByte(final int address, final int value) {
			return RomManager.getInstance().writeByte(address, value);
		}
		
		public static int writeWord(final int address, final int value) {
			return RomManager.getInstance().writeWord(address, value);
		}
		
		public static int addToByte(final int address, final int displacement) {
			return RomManager.getInstance().addToByte(address, displacement);
		}
		
		public static int incByte(final int address) {
			return RomManager.getInstance().incByte(address);
		}
		
		public static int decByte(final int address) {
			return RomManager.getInstance().decByte(address);
		}
		
		public static int flipBitInByte(final int address, final int bit) {
			return RomManager.getInstance().flipBitInByte(address, bit);
		}
		
		public static int orByteWith(final int address, final int value) {
			return RomManager.getInstance().orByteWith(address, value);
		}
		
		public static int shiftByteRight(final int address, final int nbBits) {
			return RomManager.getInstance().shiftByteRight(address, nbBits);
		}
		
		public static int readByte(final int romOff) {
			return RomManager.getInstance().readByte(romOff);
		}
		
		public static boolean isChanged(final int addressStart, final int addressEnd) {
			return RomManager.getInstance().isChanged(addressStart, addressEnd);
		}
		
		public static boolean isChanged(final int romOffset) {
			return RomManager.getInstance().isChanged(romOffset);
		}
		
		public static int readWord(final int romOff) {
			return RomManager.getInstance().readWord(romOff);
		}
		
		public static void restoreByte(final int address) {
			RomManager.getInstance().restoreByte(address);
		}
		
		public static void restoreBytes(final int address, final int length) {
			RomManager.getInstance().restoreBytes(address, length);
		}
		
		public static void fill(final int startAddress, final int endAddress, final int value) {
			RomManager.getInstance().fill(startAddress, endAddress, value);
		}
		
		public static void loadBank2(final int[] memory, final int bank) {
			RomManager.getInstance().loadBank2(memory, bank);
		}
		
		public static void loadBank1(final int[] memory, final int bank) {
			RomManager.getInstance().loadBank1(memory, bank);
		}
		
		public static final int READ_BYTE(final int address, final int bank) {
			return RomManager.getInstance().READ_BYTE(address, bank);
		}
		
		public static final int READ_WORD(final int address, final int bank) {
			return RomManager.getInstance().READ_WORD(address, bank);
		}
		
		public static void addBanks(final int nbBanks) {
			RomManager.getInstance().addBanks(nbBanks);
		}
		
		public static boolean canExpand() {
			return RomManager.getInstance().canExpand();
		}
		
		public static void expandTo(final int nbBanks) {
			RomManager.getInstance().expandTo(nbBanks);
		}
		
		public static void expandToNextPowerOf2() {
			RomManager.getInstance().expandToNextPowerOf2();
		}
		
		public static void swapTableEntries(final int address, final int i, final int j, final int entrySize) {
			RomManager.getInstance().swapTableEntries(address, i, j, entrySize);
		}
		
		public static void swapBytes(final int dataOffset, final int dataOffset2, final int nbBytes) {
			RomManager.getInstance().swapBytes(dataOffset, dataOffset2, nbBytes);
		}
	}
	
}
