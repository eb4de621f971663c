/*
 * Checks the horizontal flip button of TileEditor on uncompressed tiles of three bitplanes, and
 * that undo on the tiles restores them. It then calls the flips directly: a vertical flip of a
 * two-tile selection in a transaction, and a horizontal flip of compressed tiles whose selection
 * has an empty cell.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import changes.UndoRedoManager;

import common.Properties;

import data.CompressedTiles;
import data.Palette;
import data.Tiles;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import transactions.TransactionManager;

class TileEditorTest {

	@AfterEach
	void tearDown() {
		TileEditor.destroy();
	}

	@Test
	void flipMirrorsTheSelectedTilesInTheRom() {
		int[] rom = new int[0x8000];
		// Two uncompressed tiles of three bitplanes at 0x1000; row 0 of tile 1 has its first
		// plane at 0x1018.
		rom[0x1018] = 0x03;
		EditorTestSupport.install(rom);
		Tiles tiles = new Tiles(0, 0x1000, 0x4000, 0x40, false);

		// The selection {{1}} holds tile 1 alone.
		TileEditor.open(null, new Tiles[] { tiles }, new Palette[] { new Palette(0x100, 0) }, 0, new int[][] { { 1 } }, new String[] { "Tiles" }, new String[] { "Palette" }, new Properties());
		TileEditor editor = EditorTestSupport.window(TileEditor.class);
		EditorTestSupport.find(editor.getContentPane(), JButton.class).stream()
				.filter(b -> b.getText().equals(TextProvider.get("FlipH"))).findFirst().get().doClick();
		// Mirroring reverses the bits of each row: 0x03 becomes 0xC0.
		assertEquals(0xC0, rom[0x1018]);

		UndoRedoManager.getInstance().undo(tiles);
		assertEquals(0x03, rom[0x1018]);
	}

	@Test
	void flipsReachEveryTileOfASelection() {
		int[] rom = new int[0x8000];
		// Row 0 of tile 1 has its first plane at 0x1018; row 7 of tile 0 has it at 0x1015.
		rom[0x1018] = 0x03;
		// 0x100 sends 32 bytes from HL to VRAM and leaves HL past the 40 bytes of four planes.
		System.arraycopy(new int[] { 0x06, 0x20, 0x0E, 0xBE, 0xED, 0xB3, 0x01, 0x08, 0x00, 0x09, 0xC9 }, 0, rom, 0x100, 11);
		// At 0x2000 one compressed tile in four planes, each a raw run of 8 bytes (0x88) and a 0;
		// row 0 of the first plane is 0x01.
		for (int plane = 0; plane < 4; plane++)
			rom[0x2000 + plane * 10] = 0x88;
		rom[0x2001] = 0x01;
		EditorTestSupport.install(rom);
		Tiles tiles = new Tiles(0, 0x1000, 0x4000, 0x40, false);

		// Tile 1 above tile 0: a vertical flip swaps their rows.
		TransactionManager.getInstance().runTransaction(() -> tiles.flipV(new int[][] { { 1 }, { 0 } }));
		assertEquals(0x03, rom[0x1015]);
		assertEquals(0x00, rom[0x1018]);

		// An empty left cell: the right tile is still mirrored.
		new CompressedTiles(0x100, 0x2000, 0x4000, false, null).flipH(new int[][] { { -1, 0 } });
		// The first plane's row 0 is the byte after the 0x88 header, and it is mirrored from 0x01
		// to 0x80.
		assertEquals(0x80, rom[0x2001]);
	}
}
