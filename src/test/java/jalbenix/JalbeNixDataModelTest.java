/*
 * Checks JalbeNixDataModel as built from TestRom: counts, sources and types of levels, palettes,
 * tiles, sprites, name tables and tilesets. Further tests check that a sprite loader list is
 * closed by its return, that the petrified Janken tiles flip with an empty cell, and that every
 * editor menu item opens a window. The last tests make the level-colour code addresses consistent
 * and swap levels. Each test loads its own TestRom, and the tests that edit bytes do so before
 * loading.
 */
package jalbenix;

import static org.junit.jupiter.api.Assertions.*;

import data.BonusLevel;
import data.CompressedTiles;
import data.Tiles;

import common.MenuItem;

import java.awt.Window;

import org.junit.jupiter.api.Test;

import rom.RomManager;

import transactions.TransactionManager;

class JalbeNixDataModelTest {

	@Test
	void parseDataBuildsTheModelFromTheRom() {
		JalbeNixDataModel model = (JalbeNixDataModel) new TestRom().load().getDataModel();

		assertEquals(19, model.getLevels().length);
		assertTrue(model.getLevels()[18] instanceof BonusLevel);
		// Level 18, the bonus level, is numbered 16.
		assertEquals(16, model.getLevelNumber(18));
		assertEquals(5, model.getLevelPalettes()[5].getColors()[0]);
		assertEquals(24, model.getPalettes().length);
		assertEquals(4, model.getPalettes()[22].getSize());
		assertEquals(2, model.getLevelMainTilesets().length);
		assertEquals(0xCC00, model.getLevelMainTilesets()[0].getSource());
		assertEquals(2, model.getLevelAdditionalTilesets().length);
		Tiles[] tiles = model.getTiles();
		// 7 + 2 + 2 + 8 + 6 = 25 tile sets in all; index 11 + 5 is checked below as compressed.
		assertEquals(7 + 2 + 2 + 8 + 6, tiles.length);
		assertEquals(0x10341, tiles[0].getSource());
		assertEquals(64, tiles[0].getLength());
		assertEquals(0x1C400, tiles[1].getSource());
		assertEquals(0xC000, tiles[3].getSource());
		assertEquals(0x9A00, tiles[4].getSource());
		assertEquals(0x1DC80, model.getJankenMatchTiles()[2].getSource());
		assertEquals(0x1DC00, model.getJankenMatchTiles()[0].getSource());
		assertEquals(10, model.getRiddle().getPieces()[9]);
		assertTrue(model.isLevelMainTileset(tiles[7]));
		assertTrue(tiles[11 + 5] instanceof CompressedTiles);
		assertEquals(1, model.getSpriteTilesets().length);
		assertEquals(21, model.getSprites().length);
		assertTrue(model.getSprites()[0].isAlexSprite());
		assertEquals(2, model.getTitleScreenNameTables().length);
		assertEquals(6, model.getNameTables().length);
		assertEquals(17, model.getMetaTilesets().length);
		assertEquals(38, model.getLevelTilesets().length);
		// assertSame shows getTilesets()[2] is the very object held in getLevelTilesets()[4].
		assertSame(model.getLevelTilesets()[4], model.getTilesets()[2]);
	}

	@Test
	void bytesAfterTheReturnClosingASpriteLoaderListNameNoLoader() {
		TestRom rom = new TestRom();
		// The pointer written after the list's return must not be read as a loader, so the count
		// stays 1.
		rom.word(0x3904, 0x3B00);
		assertEquals(1, ((JalbeNixDataModel) rom.load().getDataModel()).getSpriteTilesets().length);
	}

	@Test
	void petrifiedJankenTilesFlipASelectionWithAnEmptyCell() {
		int[] rom = new int[0x8000];
		// 0x745C: LD HL,0x1000; LD DE,0x4020; the VRAM address to the VDP; 32 bytes from HL; RET.
		System.arraycopy(new int[] { 0x21, 0x00, 0x10, 0x11, 0x20, 0x40, 0x7B, 0xD3, 0xBF, 0x7A, 0xD3, 0xBF, 0x06, 0x20, 0x0E, 0xBE, 0xED, 0xB3, 0xC9 }, 0, rom, 0x745C, 19);
		rom[0x1000] = 0x01;
		// The second array is an unchanged copy of the first.
		RomManager.StaticAccess.setRom(new int[][] { rom, rom.clone() });
		// Resets the TransactionManager so no state from earlier tests is carried into this flip.
		TransactionManager.getInstance().reset();
		Tiles tiles = JalbeNixDataModel.createPetrifiedJankenTiles(true);
		// Running the loader at 0x745C reads the tile bytes from 0x1000.
		tiles.getVRAM();
		tiles.flipH(new int[][] { { -1, 0 } });
		// The right cell, tile 0, is mirrored from 0x01 to 0x80 even though the left cell is
		// empty.
		assertEquals(0x80, rom[0x1000]);
	}

	@Test
	void everyEditorOpensOnTheParsedModel() {
		JalbeNixEditorModel editorModel = new TestRom().load();
		for (MenuItem item : editorModel.getEditorMenuItems()) {
			// Windows are counted before each click, so each item must add at least one window of
			// its own.
			int windows = Window.getWindows().length;
			assertDoesNotThrow(() -> item.doClick(), item.getText());
			assertTrue(Window.getWindows().length > windows, item.getText());
		}
	}

	@Test
	void colourCodeWhereTheFlashingPatchGoesIsPointedAtTheSameCodeElsewhere() {
		TestRom rom = new TestRom();
		// Offset 6 is the fourth two-byte pointer, which the assertion ties to level 3, and it is
		// aimed at the code placed at 0x10B0.
		rom.word(JalbeNixAddresses.ADDRESS_CODE_POINTERS_UPDATE_LEVEL_COLORS + 6, 0x10B0);
		rom.put(0x10B0, 0x21, 0x00, 0x90, 0xC9);
		JalbeNixDataModel model = (JalbeNixDataModel) rom.load().getDataModel();
		TransactionManager.getInstance().runTransaction(model::makeUpdateLevelColorsCodeAddressesConsistent);
		// After the transaction, level 3 points at 0x3800 in place of 0x10B0.
		assertEquals(0x3800, model.getLevels()[3].getUpdateColorsCodeAddress());
	}

	@Test
	void swapLevelsSwapsEveryPerLevelTableButNotBonusParents() {
		JalbeNixDataModel model = (JalbeNixDataModel) new TestRom().load().getDataModel();
		assertFalse(JalbeNixEditorModel.canSwapLevels(0, 2));
		// Levels 0 and 2, and levels 16 and 3, may not be swapped.
		assertFalse(JalbeNixEditorModel.canSwapLevels(16, 3));
		JalbeNixEditorModel.swapLevels(0, 1);
		// The model is read again from JalbeNixEditorModel.getInstance(), so the checks run on the
		// current data model.
		model = (JalbeNixDataModel) JalbeNixEditorModel.getInstance().getDataModel();
		assertEquals(0x80, model.getLevels()[0].getScrollability());
		assertEquals(1, model.getLevelPalettes()[0].getColors()[0]);
		// Colour 0 of each level palette matches its level number before the swap (level 5 has 5),
		// so levels 0 and 1 now read 1 and 0.
		assertEquals(0, model.getLevelPalettes()[1].getColors()[0]);
	}
}
