/*
 * Checks that the hitbox editor shows the chosen entry's bytes as signed numbers and writes the
 * edited fields back to the ROM when another entry is picked.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import widgets.IntegerTextField;

class HitboxEditorTest {

	@AfterEach
	void tearDown() {
		HitboxEditor.destroy();
	}

	@Test
	void fieldsAreWrittenBackWhenAnotherEntryIsChosen() {
		int[] rom = new int[0x10000];
		// Entry 1 of the table at 0x91D0: x -8, width 16, y 4, height 8.
		rom[0x91D4] = 0xF8;
		rom[0x91D5] = 0x10;
		rom[0x91D6] = 0x04;
		rom[0x91D7] = 0x08;
		EditorTestSupport.install(rom);

		HitboxEditor.open(null, new List<?>[54]);
		HitboxEditor editor = EditorTestSupport.window(HitboxEditor.class);
		JComboBox<?> entries = EditorTestSupport.find(editor.getContentPane(), JComboBox.class).get(0);
		List<IntegerTextField> fields = EditorTestSupport.find(editor.getContentPane(), IntegerTextField.class);
		entries.setSelectedIndex(1);
		assertEquals("-8", fields.get(0).getText());
		assertEquals("16", fields.get(1).getText());

		// -3 is stored as 0xFD and 12 as 0x0C; the bytes are written only when the selection moves
		// to entry 2, whose zero bytes then show as 0.
		fields.get(0).setText("-3");
		fields.get(3).setText("12");
		entries.setSelectedIndex(2);
		assertEquals(0xFD, rom[0x91D4]);
		assertEquals(0x0C, rom[0x91D7]);
		assertEquals("0", fields.get(0).getText());
	}
}
