/*
 * Opens the palette editor on one palette and clicks a colour slot, then a colour to pick. The
 * test checks that the picked colour is written to the ROM and the slot's button is recoloured,
 * and that UndoRedoManager's undo on the palette brings both back.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import changes.UndoRedoManager;

import common.Properties;

import data.Palette;

import java.awt.Color;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PaletteEditorTest {

	@AfterEach
	void tearDown() {
		PaletteEditor.destroy();
	}

	@Test
	void pickedColourIsWrittenAndUndone() {
		int[] rom = new int[0x8000];
		// The palette's pointer at 0x100 leads to its 32 colours at 0x200.
		rom[0x101] = 0x02;
		// Colour 3 of the palette is 0x200 + 3 and starts as 0x15.
		rom[0x203] = 0x15;
		EditorTestSupport.install(rom);
		Palette palette = new Palette(0x100, 0);

		PaletteEditor.open(null, new Palette[] { palette }, 0, new String[] { "Palette" }, new Properties());
		// 32 buttons for the palette's colours, then 64 for the colours to pick.
		List<JButton> buttons = EditorTestSupport.find(EditorTestSupport.window(PaletteEditor.class).getContentPane(), JButton.class);
		assertEquals(32 + 64, buttons.size());
		buttons.get(3).doClick();
		// The picking buttons follow the 32 slot buttons in order, so 32 + 0x2A is the button for
		// colour 0x2A.
		buttons.get(32 + 0x2A).doClick();
		assertEquals(0x2A, rom[0x203]);
		// Each two-bit channel of 0x2A is 2, and 2 × 85 = 170. For 0x15 each channel is 1, which
		// gives 85 after the undo.
		assertEquals(new Color(170, 170, 170), buttons.get(3).getBackground());

		UndoRedoManager.getInstance().undo(palette);
		assertEquals(0x15, rom[0x203]);
		assertEquals(new Color(85, 85, 85), buttons.get(3).getBackground());
	}
}
