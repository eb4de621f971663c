/*
 * Places a 16-bit load where the game reads one physics value and opens the physics editor with
 * PhysicsUnit set to 0. The test types a negative number into the field showing that value, clicks
 * OK and checks that the ROM holds the number as a two's-complement word, low byte first.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import common.Properties;

import data.Physics;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import widgets.IntegerTextField;

class PhysicsEditorTest {

	@AfterEach
	void tearDown() {
		PhysicsEditor.destroy();
	}

	@Test
	void okWritesTheValuesIntoTheRom() {
		int[] rom = new int[0x8000];
		// LD HL,0x0123 where the game loads Alex's walking acceleration to the left.
		rom[0x2BD3] = 0x21;
		rom[0x2BD4] = 0x23;
		rom[0x2BD5] = 0x01;
		EditorTestSupport.install(rom);
		Properties properties = new Properties();
		properties.setProperty("PhysicsUnit", "0");

		PhysicsEditor.open(null, new Physics(), properties);
		PhysicsEditor editor = EditorTestSupport.window(PhysicsEditor.class);
		IntegerTextField field = EditorTestSupport.find(editor.getContentPane(), IntegerTextField.class).stream()
				.filter(f -> f.getText().equals("291")).findFirst().get();
		field.setText("-2");
		EditorTestSupport.find(editor.getContentPane(), JButton.class).stream()
				.filter(b -> b.getText().equals(TextProvider.get("ButtonOK"))).findFirst().get().doClick();
		// -2 in 16 bits is 0xFFFE, which is stored after the opcode byte as FE then FF.
		assertEquals(0xFE, rom[0x2BD4]);
		assertEquals(0xFF, rom[0x2BD5]);
	}
}
