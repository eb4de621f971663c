package editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import changes.UndoRedoManager;

import common.Properties;

import data.Palette;
import data.Tiles;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import panels.PalettePanel;
import panels.TilePanel;

class TileEditorTest {

	@AfterEach
	void tearDown() {
		TileEditor.destroy();
	}

	@Test
	void clickPaintsTheSelectedColourIntoTheRom() {
		int[] rom = new int[0x8000];
		EditorTestSupport.install(rom);
		// Two uncompressed tiles of three bitplanes at 0x1000.
		Tiles tiles = new Tiles(0, 0x1000, 0x4000, 0x40, false);

		TileEditor.open(null, new Tiles[] { tiles }, new Palette[] { new Palette(0x100, 0) }, 0, new int[][] { { 1 } }, new String[] { "Tiles" }, new String[] { "Palette" }, new Properties());
		TileEditor editor = EditorTestSupport.window(TileEditor.class);
		EditorTestSupport.find(editor.getContentPane(), PalettePanel.class).get(0).setSelectedColorIndex(5);
		TilePanel tile = EditorTestSupport.find(editor.getContentPane(), TilePanel.class).get(0);
		// Column 2 of row 1, at 16 screen pixels a pixel.
		tile.dispatchEvent(new MouseEvent(tile, MouseEvent.MOUSE_PRESSED, 0, 0, 2 * 16 + 8, 16 + 8, 1, false, MouseEvent.BUTTON1));
		// Row 1 of tile 1 starts at 0x1000 + 24 + 3; colour 5 sets planes 0 and 2 of bit 5.
		assertEquals(0x20, rom[0x101B]);
		assertEquals(0x00, rom[0x101C]);
		assertEquals(0x20, rom[0x101D]);

		UndoRedoManager.getInstance().undo(tiles);
		assertEquals(0x00, rom[0x101B]);
	}
}
