/*
 * Checks the janken match editor. Up on the opponents panel raises the selected decision of
 * opponent 0, and OK writes it to the decision table. The ROM stubs each routine the entities and
 * texts call with a RET. It also holds a minimal text table and four opponent records.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import common.Properties;

import data.JankenMatch;
import data.Palette;
import data.TextData;
import data.Tiles;

import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JankenMatchEditorTest {

	@AfterEach
	void tearDown() {
		JankenMatchEditor.destroy();
	}

	@Test
	void upChangesTheSelectedDecisionAndOkWritesIt() {
		int[] rom = new int[0x10000];
		// The routines the entities and texts run return at once; the text routine at 0x3800
		// leaves 0x8000 as its text pointer first.
		for (int address : new int[] { 0x0030, 0x1735, 0x16A6, 0x2694, 0x6DC9 })
			rom[address] = 0xC9;
		int[] text = { 0x21, 0x00, 0x80, 0x22, 0x38, 0xC0, 0xC9 };
		System.arraycopy(text, 0, rom, 0x3800, text.length);
		// The ending text, found at 0 here, is empty.
		rom[0] = 0xFF;
		// The text pointer table at 0x3A00 holds message 1 only.
		rom[0x7EFB] = 0x3A;
		rom[0x3A03] = 0x80;
		// Four opponents from 0x3000, 16 bytes each: decisions at 0x3100 + 0x20 * i, message 1.
		for (int i = 0; i < 4; i++) {
			// Bytes 12 and 13 form a little-endian pointer: for i = 1 they are 0x20 and 0x31 at
			// 0x301C and 0x301D, pointing at 0x3120.
			rom[0x3000 + i * 16 + 12] = i * 0x20;
			rom[0x3000 + i * 16 + 13] = 0x31;
			rom[0x3000 + i * 16 + 14] = 1;
		}
		EditorTestSupport.install(rom);
		Tiles tiles = new Tiles(0, 0x1000, 0x4000, 0x20, false);

		// 0x2694 is one of the routines stubbed with a RET above.
		JankenMatchEditor.open(null, new JankenMatch(0x3000), new Tiles[] { tiles, tiles, tiles, tiles, tiles }, new Palette(0x100, 0), new TextData(0x3800), 0x2694, new Properties());
		JankenMatchEditor editor = EditorTestSupport.window(JankenMatchEditor.class);
		KeyStroke up = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
		// The opponents panel is the only panel that binds the Up key.
		JPanel opponents = EditorTestSupport.find(editor.getContentPane(), JPanel.class).stream()
				.filter(p -> p.getActionForKeyStroke(up) != null).findFirst().get();
		// The Up action runs directly, with no key event, on the selected decision.
		opponents.getActionForKeyStroke(up).actionPerformed(null);
		EditorTestSupport.find(editor.getContentPane(), JButton.class).get(0).doClick();
		// The first decision byte went from 0 to 1; the next byte and opponent 0's message byte at
		// 0x300E are unchanged.
		assertEquals(1, rom[0x3100]);
		assertEquals(0, rom[0x3101]);
		assertEquals(1, rom[0x300E]);
	}
}
