package editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import changes.UndoRedoManager;

import common.Properties;

import data.Palette;
import data.Tiles;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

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

		TileEditor.open(null, new Tiles[] { tiles }, new Palette[] { new Palette(0x100, 0) }, 0, new int[][] { { 1 } }, new String[] { "Tiles" }, new String[] { "Palette" }, new Properties());
		TileEditor editor = EditorTestSupport.window(TileEditor.class);
		EditorTestSupport.find(editor.getContentPane(), JButton.class).stream()
				.filter(b -> b.getText().equals(TextProvider.get("FlipH"))).findFirst().get().doClick();
		assertEquals(0xC0, rom[0x1018]);

		UndoRedoManager.getInstance().undo(tiles);
		assertEquals(0x03, rom[0x1018]);
	}
}
