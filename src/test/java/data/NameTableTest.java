/*
 * Builds a ROM image with a small routine at 0x100 and one name table entry at 0x1000. The test
 * replaces tile 0's pattern through NameTable.setTile inside a transaction and expects the
 * attribute byte to be left unchanged.
 */
package data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import rom.RomManager;
import transactions.TransactionManager;

class NameTableTest {

	@Test
	void newTileKeepsFlipPaletteAndPriorityBits() {
		int[] rom = new int[0x8000];
		// At 0x100: LD BC,0x0204 (2 tiles wide, 2 high), LD DE,0x7800, LD HL,0x1000, RET.
		int[] code = { 0x01, 0x04, 0x02, 0x11, 0x00, 0x78, 0x21, 0x00, 0x10, 0xC9 };
		System.arraycopy(code, 0, rom, 0x100, code.length);
		// Tile 0 is pattern 5, flipped horizontally (bit 1), palette 1 (bit 3), in front (bit 4).
		rom[0x1000] = 0x05;
		rom[0x1001] = 0x1A;
		// Both banks hold the same image, and rom itself is the array the assertions read.
		RomManager.StaticAccess.setRom(new int[][] { rom, rom.clone() });
		NameTable nameTable = new NameTable(0x100, 0x200, 0x193);

		TransactionManager.getInstance().runTransaction(() -> nameTable.setTile(0, 6));
		// Only the pattern byte changes from 5 to 6; 0x1A keeps its flip, palette and priority
		// bits.
		assertEquals(0x06, rom[0x1000]);
		assertEquals(0x1A, rom[0x1001]);
	}
}
