/*
 * Opens BoxContentEditor on a ROM with stub routines and 72 numbered box contents. The test checks
 * that clicking a box writes its index into the level's entry at once. It also checks that an
 * edited content field changes the ROM only after the first button is pressed.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import common.Properties;

import data.LevelSpriteTileset;
import data.Palette;

import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import panels.EntityPanel;
import widgets.HexTextField;

class BoxContentEditorTest {

	@AfterEach
	void tearDown() {
		// Closes the editor so each test opens a fresh window.
		BoxContentEditor.destroy();
	}

	@Test
	void clickedBoxAndOkWriteTheRom() {
		int[] rom = new int[0x10000];
		// The sprite tileset routine and the entity update routine return at once.
		rom[0x0AE6] = 0xC9;
		rom[0x2694] = 0xC9;
		// 72 box contents at 0x3000, then the box of each level at 0x3100.
		for (int i = 0; i < 72; i++)
			rom[0x3000 + i] = 0x10 + i;
		EditorTestSupport.install(rom);

		BoxContentEditor.open(null, 0x3000, 0x3100, 0x2694, new LevelSpriteTileset(1), new Palette(0x100, 0), 2, new Properties());
		BoxContentEditor editor = EditorTestSupport.window(BoxContentEditor.class);
		List<EntityPanel> boxes = EditorTestSupport.find(editor.getContentPane(), EntityPanel.class);
		// A click; the panel reads nothing from the event.
		boxes.get(5).getMouseListeners()[0].mousePressed(null);
		// Level 2's entry at 0x3100 + 2 takes the clicked box index.
		assertEquals(5, rom[0x3102]);

		List<HexTextField> fields = EditorTestSupport.find(editor.getContentPane(), HexTextField.class);
		fields.get(3).setText("2A");
		// Still the original 0x10 + 3; the edit waits for the button.
		assertEquals(0x13, rom[0x3003]);
		EditorTestSupport.find(editor.getContentPane(), JButton.class).get(0).doClick();
		assertEquals(0x2A, rom[0x3003]);
		// The neighbouring content keeps its value 0x14.
		assertEquals(0x14, rom[0x3004]);
	}
}
