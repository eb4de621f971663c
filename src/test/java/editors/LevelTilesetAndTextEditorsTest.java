/*
 * Checks the level settings, sprite tileset, tileset and text editors against a hand-built 128 KB
 * ROM. Each test writes small Z80 routines and tables, opens one editor, makes an edit and checks
 * the bytes. It then undoes the edit through UndoRedoManager on the edited object. Two tests
 * reopen the editor on TestRom's data model to check paths that need a parsed game.
 */
package editors;

import static org.junit.jupiter.api.Assertions.*;

import changes.UndoRedoManager;

import common.Properties;

import data.CompressedTiles;
import data.Level;
import data.LevelPalette;
import data.LevelTileset;
import data.Palette;
import data.Shop;
import data.SpriteTileset;
import data.TextData;
import data.Tiles;
import data.Tileset;

import jalbenix.JalbeNixDataModel;
import jalbenix.JalbeNixEditorModel;
import jalbenix.TestRom;

import mastersystem.Renderer;

import rom.RomManager;

import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import widgets.IntegerTextField;

class LevelTilesetAndTextEditorsTest {

	/**
	 * JUnit makes a new instance for each test by default, so every test starts from a zeroed ROM.
	 */
	private final int rom[] = new int[0x20000];

	@BeforeAll
	static void nameLevels() {
		// Distinct, as a combo box selects the first equal item.
		for (int i = 0; i < JalbeNixEditorModel.LEVEL_NAMES.length; i++) {
			JalbeNixEditorModel.LEVEL_NAMES[i] = "Level " + i;
		}
	}

	@BeforeEach
	void setRom() {
		EditorTestSupport.install(rom);
	}

	@AfterEach
	void destroyEditors() {
		// Every editor is destroyed, since any test may leave one open; the renderer and the
		// rollback flag are reset for the next test.
		LevelSettingsEditor.destroy();
		SpriteTilesetEditor.destroy();
		TilesetEditor.destroy();
		TextEditor.destroy();
		Renderer.setDisabled(false);
		EditorTestSupport.rollBackExpected = false;
	}

	private void write(int address, int... bytes) {
		System.arraycopy(bytes, 0, rom, address, bytes.length);
	}

	/**
	 * Searches the whole window, not only its content pane.
	 */
	private static <T> List<T> find(Class<? extends Window> editorClass, Class<T> type) {
		return EditorTestSupport.find(EditorTestSupport.window(editorClass), type);
	}

	private static AbstractButton button(Class<? extends Window> editorClass, String text) {
		for (AbstractButton button : find(editorClass, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		// Returns null if no button has that text, so a caller's doClick then fails with
		// NullPointerException.
		return null;
	}

	@Test
	void levelMusicIsSetAndUndone() {
		Level level = new Level(0);
		// The shop has no handles and the sound has two entries, so the music box offers only
		// those two.
		Shop shop = new Shop() {
			@Override
			public LinkedList<ShopHandle> getShopHandles() {
				return new LinkedList<ShopHandle>();
			}
		};
		data.Sound sound = new data.Sound(0) {
			@Override
			public int getSoundCount() {
				return 2;
			}
		};
		LevelSettingsEditor.open(null, new Level[] { level }, shop, sound, 0, new Properties());
		JComboBox<?> music = find(LevelSettingsEditor.class, JComboBox.class).get(1);
		music.setSelectedIndex(1);
		assertEquals(0x82, rom[0x0DC5]);
		UndoRedoManager.getInstance().undo(level);
		assertEquals(0x00, rom[0x0DC5]);
		// After the undo the music box is refreshed, and with the restored byte it shows no
		// selection.
		assertEquals(-1, music.getSelectedIndex());
		// A swap through the editor's own button is a change the program reports.
		LevelSettingsEditor.destroy();
		JalbeNixDataModel model = (JalbeNixDataModel) new TestRom().load().getDataModel();
		LevelSettingsEditor.open(null, model.getLevels(), model.getShop(), model.getSound(), 0, new Properties());
		// The fifth combo box is set to index 3 before the swap button is pressed.
		find(LevelSettingsEditor.class, JComboBox.class).get(4).setSelectedIndex(3);
		button(LevelSettingsEditor.class, TextProvider.get("ButtonSwapLevels")).doClick();
		assertTrue(KiddEd.changeWatcher.hasChanges());
	}

	@Test
	void spriteTilesLengthIsSetAndUndone() {
		// LD HL,9000h; LD DE,6000h; LD BC,0200h; CALL 0145h; RET
		write(0x1000, 0x21, 0x00, 0x90, 0x11, 0x00, 0x60, 0x01, 0x00, 0x02, 0xCD, 0x45, 0x01, 0xC9);
		// RET, so the call in the routine at 0x1000 returns at once.
		write(0x0145, 0xC9);
		// The tile banks come from the data model, which is not built here.
		SpriteTileset spriteTileset = new SpriteTileset(0x1000) {
			@Override
			public boolean canEditTiles(int index) {
				return true;
			}

			@Override
			public boolean isItemTiles(int index) {
				return false;
			}

			@Override
			public boolean isSpriteTiles(int index) {
				return false;
			}
		};
		// Sprite characters are drawn with the data model's sprite attribute table address.
		Renderer.setDisabled(true);
		SpriteTilesetEditor.open(null, new SpriteTileset[] { spriteTileset }, null, null, new Palette(0x2000, 0), new Properties());
		// 8 in the field becomes 0x0100 in BC, 0x20 bytes per unit; the old 0x0200 is 16 units.
		find(SpriteTilesetEditor.class, IntegerTextField.class).get(0).setValue(8);
		button(SpriteTilesetEditor.class, TextProvider.get("ButtonApply")).doClick();
		// The operand of LD BC at 0x1006 is little-endian at 0x1007 and 0x1008.
		assertEquals(0x0100, rom[0x1007] | rom[0x1008] << 8);
		UndoRedoManager.getInstance().undo(spriteTileset);
		assertEquals(0x0200, rom[0x1007] | rom[0x1008] << 8);
	}

	@Test
	void additionalTilesetIsChosenAndUndone() {
		// Level 1's tileset code: LD HL,A000h; LD DE,4200h; CALL 0293h; JP 0000h
		write(0x0E7D, 0x00, 0x11);
		write(0x1100, 0x21, 0x00, 0xA0, 0x11, 0x00, 0x42, 0xCD, 0x93, 0x02, 0xC3, 0x00, 0x00);
		write(0x0E6C, 0xC9);
		write(0x158F, 0xC9);
		Tiles first = new Tiles(0, 0x12000, 0x4200, 0x80, false);
		Tiles second = new Tiles(0, 0x12400, 0x4200, 0x80, false);
		LevelTileset tileset = new LevelTileset(1, new Tiles[] { first, second }, new Tiles[0]);
		TilesetEditor.open(null, new LevelTileset[] { tileset }, new CompressedTiles[0], new Tiles[] { first, second }, new SpriteTileset[0], new Palette[] { new LevelPalette(0) }, 0, new Properties());
		JComboBox<?> additional = find(TilesetEditor.class, JComboBox.class).get(2);
		assertEquals(0, additional.getSelectedIndex());
		additional.setSelectedIndex(1);
		// 0x12400 lies 0x2400 into its 16 KB bank and is addressed through 0x8000, giving 0xA400
		// in the LD HL operand.
		assertEquals(0xA400, rom[0x1101] | rom[0x1102] << 8);
		UndoRedoManager.getInstance().undo(tileset);
		assertEquals(0xA000, rom[0x1101] | rom[0x1102] << 8);
		// Undo also puts the combo box back on the first block.
		assertEquals(0, additional.getSelectedIndex());
		// The first choice of another main tileset for a level the model parsed writes its pointer.
		TilesetEditor.destroy();
		JalbeNixDataModel model = (JalbeNixDataModel) new TestRom().load().getDataModel();
		TilesetEditor.open(null, model.getTilesets(), model.getLevelMainTilesets(), model.getLevelAdditionalTilesets(), model.getSpriteTilesets(), model.getPalettes(), 0, new Properties());
		find(TilesetEditor.class, JComboBox.class).get(1).setSelectedItem(model.getLevelMainTilesets()[1]);
		assertEquals(0x9000, RomManager.StaticAccess.readWord(0xC480));
	}

	/**
	 * A ROM with one text, "HI", that the routine at 0x1000 points to, and returns for the other
	 * routines TextData runs.
	 */
	private TextData openTextEditor() {
		// LD A,(C011h); ADD A,A; LD L,A; LD H,80h; LD E,(HL); INC HL; LD D,(HL); LD (C038h),DE; RET
		write(0x1000, 0x3A, 0x11, 0xC0, 0x87, 0x6F, 0x26, 0x80, 0x5E, 0x23, 0x56, 0xED, 0x53, 0x38, 0xC0, 0xC9);
		write(0x0030, 0xC9);
		write(0x6DC9, 0xC9);
		write(0x1735, 0xC9);
		write(0x16A6, 0xC9);
		write(0x0000, 0xFF);
		// Points the program at the text pointer table at 0x8000.
		write(0x7EF2, 0x82);
		write(0x7EFA, 0x00, 0x80);
		// Entry 1 of the table at 0x8000 points to 0x8010.
		write(0x8002, 0x10, 0x80);
		// The text starts at 0x8010; bytes 0x8012 and 0x8013 hold the two characters the tests
		// check.
		write(0x8010, 0x02, 0x20, 0xD8, 0xD9, 0x00, 0x00);
		TextData textData = new TextData(0x1000);
		Tiles font = new Tiles(0, 0x9000, 0x4000, 0x20, false);
		TextEditor.open(null, textData, new Tileset(font), new LevelPalette(0), font, new Properties());
		return textData;
	}

	@Test
	void textIsSetAndUndone() {
		TextData textData = openTextEditor();
		JTextArea rawText = find(TextEditor.class, JTextArea.class).get(0);
		// The raw text comes back with a trailing newline.
		assertEquals("HI\n", rawText.getText());
		rawText.setText("HO");
		button(TextEditor.class, TextProvider.get("ButtonApply")).doClick();
		assertEquals(0xDF, rom[0x8013]);
		// Undo restores the byte and refreshes the text area.
		UndoRedoManager.getInstance().undo(textData);
		assertEquals(0xD9, rom[0x8013]);
		assertEquals("HI\n", rawText.getText());
	}

	@Test
	void textErrorIsShown() {
		openTextEditor();
		// The bad text rolls its transaction back; without the flag the listener would fail the
		// test.
		EditorTestSupport.rollBackExpected = true;
		find(TextEditor.class, JTextArea.class).get(0).setText("\\x1");
		button(TextEditor.class, TextProvider.get("ButtonApply")).doClick();
		List<String> labels = new ArrayList<>();
		for (JLabel label : find(TextEditor.class, JLabel.class)) {
			labels.add(label.getText());
		}
		assertTrue(labels.contains("Illegal direction 'x' at position 2."), labels.toString());
		// The rollback leaves the first character byte at 0xD8.
		assertEquals(0xD8, rom[0x8012]);
	}

	@Test
	void indentedLastEndingLineKeepsItsSpaces() {
		TextData textData = openTextEditor();
		// LD HL,9000h; LD (C094h),HL; RET: the ending sequence is "AB" at 0x9000, free room after it
		write(0x1735, 0x21, 0x00, 0x90, 0x22, 0x94, 0xC0, 0xC9);
		write(0x9000, 0x02, 0x02, 0xD1, 0xD2, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
		// The ending sequence is the last text handle.
		TextData.TextHandle ending = textData.getTextHandles().lastElement();
		// The two leading spaces must survive a write and a read back.
		textData.setRawText(ending, "  AB");
		assertEquals("  AB", textData.getRawText(ending));
	}
}
