/*
 * Checks the entity dialog. Up on the type field skips to the next type the stub update routine
 * draws a sprite for, and OK writes the new values back into the caller's arrays. The dialog is
 * modal, so it is opened later on the event thread. This thread then polls for it and works its
 * fields through invokeAndWait. Rendering stays disabled while it is open, and is turned back on
 * in finally blocks.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.LevelSpriteTileset;
import data.Palette;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import mastersystem.Renderer;

import org.junit.jupiter.api.Test;

import widgets.HexTextField;

class ModifyEntityDialogTest {

	/** Opens the dialog for the entity in the given slot of 16, with slot 14 as Top A. */
	private static ModifyEntityDialog open(int[] entity, int[] slot, boolean[] usedSlots) throws InterruptedException {
		// Opened with invokeLater so this thread can go on to find the modal dialog; after about
		// five seconds without one, null is returned.
		SwingUtilities.invokeLater(() -> ModifyEntityDialog.open(null, entity, slot, usedSlots, 14, false, new LevelSpriteTileset(1), new Palette(0x100, 0), 0x2694, (type, extra) -> "Entity"));
		ModifyEntityDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows())
				if (window instanceof ModifyEntityDialog && window.isShowing())
					dialog = (ModifyEntityDialog) window;
		}
		return dialog;
	}

	@Test
	void upStepsToTheNextTypeTheGameDrawsAndOkReturnsTheEntity() throws Exception {
		int[] rom = new int[0x10000];
		// RET, so the call to 0x0AE6 returns at once.
		rom[0x0AE6] = 0xC9;
		// The entity update routine draws one sprite for type 0x20 only: LD HL,(0xC0F9);
		// LD A,(HL); CP 0x20; RET NZ; then Y, end mark and X of sprite 6 into the table; RET.
		int[] code = { 0x2A, 0xF9, 0xC0, 0x7E, 0xFE, 0x20, 0xC0, 0x3E, 0x50, 0x32, 0x06, 0xC7, 0x3E, 0xD0, 0x32, 0x07, 0xC7,
				0x3E, 0x40, 0x32, 0x8C, 0xC7, 0xC9 };
		System.arraycopy(code, 0, rom, 0x2694, code.length);
		EditorTestSupport.install(rom);
		// Type 0x1A, extra data 0x30, horizontal 0x28, vertical 0x00; the dialog writes its
		// results into this array.
		int[] entity = { 0x1A, 0x30, 0x28, 0x00 };
		// The slot goes in and comes out through this one-element array.
		int[] slot = { 6 };
		boolean[] usedSlots = new boolean[16];
		usedSlots[6] = true;

		// Drawing needs the game's data model, so only the sprite bounds are worked out.
		Renderer.setDisabled(true);
		try {
			ModifyEntityDialog shown = open(entity, slot, usedSlots);
			// Assertion failures thrown inside reach this thread wrapped in
			// InvocationTargetException, so they still fail the test.
			SwingUtilities.invokeAndWait(() -> {
				// Type, extra data, horizontal and vertical position.
				List<HexTextField> fields = EditorTestSupport.find(shown.getContentPane(), HexTextField.class);
				// From 0x1A, Up skips the types that draw no sprite and stops at 0x20, the only
				// type the stub routine draws.
				fields.get(0).getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0)).actionPerformed(null);
				assertEquals("20", fields.get(0).getText());
				fields.get(2).setText("40");
				JButton ok = EditorTestSupport.find(shown.getContentPane(), JButton.class).get(0);
				assertTrue(ok.isEnabled());
				ok.doClick();
			});
		} finally {
			Renderer.setDisabled(false);
		}
		// Only the type and the horizontal position changed; slot 6 was kept.
		assertArrayEquals(new int[] { 0x20, 0x30, 0x40, 0x00 }, entity);
		assertEquals(6, slot[0]);

		// An entity in Top A, used by itself only, stays there on OK.
		slot[0] = 14;
		usedSlots[6] = false;
		usedSlots[14] = true;
		Renderer.setDisabled(true);
		try {
			ModifyEntityDialog shown = open(entity, slot, usedSlots);
			SwingUtilities.invokeAndWait(() -> EditorTestSupport.find(shown.getContentPane(), JButton.class).get(0).doClick());
		} finally {
			Renderer.setDisabled(false);
		}
		assertEquals(14, slot[0]);
	}
}
