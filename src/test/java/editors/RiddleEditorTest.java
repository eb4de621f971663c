package editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import changes.UndoRedoManager;

import common.Properties;

import data.Palette;
import data.Riddle;
import data.Tiles;

import jalbenix.data.JalbeNixMetaTileset;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import panels.MetaTilePanel;

class RiddleEditorTest {

	@AfterEach
	void tearDown() {
		RiddleEditor.destroy();
	}

	@Test
	void steppedPieceIsWrittenAndUndone() {
		int[] rom = new int[0x8000];
		// Riddle pieces at 0x300; the meta tileset pointer at 0x400 leads to 256 meta tile
		// pointers at 0x500, all to the meta tile at 0x700.
		int[] pieces = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		System.arraycopy(pieces, 0, rom, 0x300, 10);
		rom[0x401] = 0x05;
		for (int i = 0; i < 256; i++)
			rom[0x501 + i * 2] = 0x07;
		EditorTestSupport.install(rom);
		Riddle riddle = new Riddle(0x300);

		RiddleEditor.open(null, riddle, new Tiles(0, 0x1000, 0x4000, 0x40, false), new JalbeNixMetaTileset(0x400, 0x402), new Palette(0x100, 0), new Properties());
		RiddleEditor editor = EditorTestSupport.window(RiddleEditor.class);
		List<MetaTilePanel> panels = EditorTestSupport.find(editor.getContentPane(), MetaTilePanel.class);
		panels.get(4).dispatchEvent(new java.awt.event.MouseEvent(panels.get(4), java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false, java.awt.event.MouseEvent.BUTTON1));
		JPanel piecesPanel = (JPanel) panels.get(4).getParent().getParent();
		piecesPanel.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0)).actionPerformed(null);
		pieces[4] = 4;
		assertArrayEquals(pieces, Arrays.copyOfRange(rom, 0x300, 0x30A));

		UndoRedoManager.getInstance().undo(riddle);
		assertEquals(5, rom[0x304]);
		List<JLabel> labels = EditorTestSupport.find(editor.getContentPane(), JLabel.class);
		assertEquals("05", labels.get(4).getText());
	}
}
