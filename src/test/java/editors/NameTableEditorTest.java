/*
 * Builds a small ROM whose name table routine at 0x100 reports a table of 2 by 2 cells at 0x1000,
 * then opens the name table editor on it. Selecting a cell in the NameTablePanel must leave the
 * ROM as it is, and picking a tile in the TilesetPanel must then rewrite that cell's two bytes.
 * tearDown destroys the editor after each test so the next test opens a fresh one.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import common.Properties;

import data.NameTable;
import data.Palette;
import data.Tiles;
import data.Tileset;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import panels.NameTablePanel;
import panels.TilesetPanel;

class NameTableEditorTest {

	@AfterEach
	void tearDown() {
		NameTableEditor.destroy();
	}

	@Test
	void selectingACellWritesNothingPickingATileDoes() {
		int[] rom = new int[0x8000];
		// At 0x100: LD BC,0x0204 (2 tiles wide, 2 high), LD DE,0x7800, LD HL,0x1000, RET; the
		// loading routine at 0x193 returns at once.
		int[] code = { 0x01, 0x04, 0x02, 0x11, 0x00, 0x78, 0x21, 0x00, 0x10, 0xC9 };
		System.arraycopy(code, 0, rom, 0x100, code.length);
		rom[0x193] = 0xC9;
		// Cell 1 is pattern 0x105, flipped, palette 1, in front.
		rom[0x1002] = 0x05;
		rom[0x1003] = 0x1B;
		EditorTestSupport.install(rom);
		Tileset tileset = new Tileset(new Tiles(0, 0x2000, 0x4000, 0x200, false));

		NameTableEditor.open(null, new NameTable[] { new NameTable(0x100, 0x200, 0x193) }, new Tileset[] { tileset }, new Palette[] { new Palette(0x300, 0) }, new String[] { "Name table" }, new Properties());
		NameTableEditor editor = EditorTestSupport.window(NameTableEditor.class);
		// Cells are two bytes each, so cell 1 is the pair at 0x1002 and 0x1003.
		EditorTestSupport.find(editor.getContentPane(), NameTablePanel.class).get(0).setSelectedTile(1);
		assertEquals(0x05, rom[0x1002]);
		assertEquals(0x1B, rom[0x1003]);

		EditorTestSupport.find(editor.getContentPane(), TilesetPanel.class).get(0).setSelectedTile(7);
		assertEquals(0x07, rom[0x1002]);
		// The low byte becomes 7 and the high byte loses only its lowest bit, 0x1B to 0x1A,
		// because that bit is bit 8 of the pattern number (0x105 becomes 0x007). The flip, palette
		// and priority bits stay as they were.
		assertEquals(0x1A, rom[0x1003]);
	}
}
