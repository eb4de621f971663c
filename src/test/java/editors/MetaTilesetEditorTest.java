/*
 * Checks two writes into the meta tile data of a stub tileset. Picking a tileset tile while a sub
 * tile is selected writes it into the ROM, and flipping a whole meta tile mirrors its sub tiles
 * and their flags. The stub lays out 256 meta tiles of four sub tiles, each sub tile a tile byte
 * followed by a flags byte. It is always valid, usable and modifiable, so only the editor's own
 * logic decides what is written.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import common.Properties;

import data.MetaTileset;
import data.Palette;
import data.Tiles;
import data.Tileset;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import panels.MetaTilePanel;
import panels.TilesetPanel;

import transactions.TransactionManager;

class MetaTilesetEditorTest {

	@AfterEach
	void tearDown() {
		MetaTilesetEditor.destroy();
	}

	@Test
	void pickedTileIsWrittenIntoTheSelectedSubTile() {
		int[] rom = new int[0x8000];
		EditorTestSupport.install(rom);
		// 256 meta tiles of 8 bytes from 0x700.
		MetaTileset metaTileset = new MetaTileset() {
			public int getMetaTileWidth() { return 16; }
			public int getMetaTileHeight() { return 16; }
			public int getNumberOfMetaTiles() { return 256; }
			public int getSource() { return 0x700; }
			// Eight bytes per meta tile: four sub tiles of two bytes.
			protected int getMetaTileAddress(int index) { return 0x700 + index * 8; }
			protected int getMetaTileSubTileAddress(int metaTile, int subTile) { return getMetaTileAddress(metaTile) + subTile * 2; }
			protected int getMetaTileSubTileFlagsAddress(int metaTile, int subTile) { return getMetaTileSubTileAddress(metaTile, subTile) + 1; }
			public boolean isValid(int metaTile) { return true; }
			public boolean isUsable(int metaTile, Tileset tileset) { return true; }
			protected boolean ensureModifiable() { return true; }
		};
		Tileset tileset = new Tileset(new Tiles(0, 0x1000, 0x4000, 0x200, false));

		MetaTilesetEditor.open(null, new MetaTileset[] { metaTileset }, new Tileset[] { tileset, tileset }, new Palette[] { new Palette(0x100, 0) }, 0, new Properties());
		MetaTilesetEditor editor = EditorTestSupport.window(MetaTilesetEditor.class);
		// The top right sub tile of meta tile 0, then tile 7 of the tileset.
		EditorTestSupport.find(editor.getContentPane(), MetaTilePanel.class).get(0).setSelectedTile(1);
		EditorTestSupport.find(editor.getContentPane(), TilesetPanel.class).get(0).setSelectedTile(7);
		assertEquals(7, rom[0x702]);

		// Flipping the whole meta tile moves each sub tile's flags with its tile.
		rom[0x700] = 1;
		rom[0x701] = 0x08;
		// With -1 the whole meta tile is flipped; like every ROM write here, it runs inside a
		// transaction.
		TransactionManager.getInstance().runTransaction(() -> metaTileset.flipH(0, -1));
		// The two sub tiles swap places and each gains flag 0x02: tile 7 with 0x00 | 0x02 = 0x02,
		// tile 1 with 0x08 | 0x02 = 0x0A.
		assertArrayEquals(new int[] { 7, 0x02, 1, 0x0A }, Arrays.copyOfRange(rom, 0x700, 0x704));
	}
}
