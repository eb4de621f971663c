/*
 * Checks that a starting level outside 1 to 11, confirmed with OK in the game settings editor,
 * brings up an error dialog, leaves the ROM byte at 0x104 as it was and keeps the editor open.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.Properties;

import data.GameSettings;

import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import widgets.HexTextField;

class GameSettingsEditorTest {

	@AfterEach
	void tearDown() {
		GameSettingsEditor.destroy();
	}

	@Test
	void levelOutsideOneToEleventhIsRejected() throws Exception {
		int[] rom = new int[0x8000];
		rom[0x104] = 0x03;
		EditorTestSupport.install(rom);

		GameSettingsEditor.open(null, new GameSettings(0x100), new Properties());
		GameSettingsEditor editor = EditorTestSupport.window(GameSettingsEditor.class);
		List<HexTextField> fields = EditorTestSupport.find(editor.getContentPane(), HexTextField.class);
		// Score, starting level, money, lives, continue cost, continue lives.
		fields.get(1).setText("12");
		JButton ok = EditorTestSupport.find(editor.getContentPane(), JButton.class).get(0);
		// The click runs later on the event thread, so this thread stays free to look for the
		// dialog it opens.
		SwingUtilities.invokeLater(ok::doClick);

		JDialog message = null;
		// Polls up to 100 times at 50 ms, about five seconds; if no dialog shows, message stays
		// null and the next line fails the test.
		for (int i = 0; i < 100 && message == null; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window != editor && window.isShowing())
					message = (JDialog) window;
		}
		assertEquals(TextProvider.get("TitleStartingLevelInvalid"), message.getTitle());
		SwingUtilities.invokeAndWait(message::dispose);
		// The old 0x03 proves the rejected 12 was never written.
		assertEquals(0x03, rom[0x104]);
		assertTrue(editor.isVisible());
	}
}
