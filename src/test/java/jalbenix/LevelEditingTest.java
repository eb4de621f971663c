/*
 * Drives the level editor as a user would, through the panel's mode, selection and screen methods
 * plus synthetic mouse events, and checks each edit in the parsed Level of a TestRom image.
 * Private panel and model fields are read by reflection, and the mouse helper needs the panel's
 * scale and offsets to turn level coordinates into panel pixels. The first test is one sequence,
 * so each step starts from the screen, mode and level the previous one left. The second test
 * patches level 0 before loading and calls Level.addScreen directly.
 */
package jalbenix;

import static org.junit.jupiter.api.Assertions.*;

import data.Level;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import panels.LevelPanel;

import transactions.TransactionManager;

class LevelEditingTest {

	/**
	 * Looks the field up on the given class only, so type must be the declaring class, not a
	 * subclass.
	 */
	private static Object get(Object object, Class<?> type, String name) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** A left-button event at (x, y) of the level screen, below the 16-pixel top strip. */
	private static void mouse(LevelPanel panel, int id, int x, int y) throws ReflectiveOperationException {
		float scale = (Float) get(panel, LevelPanel.class, "scale");
		int offsetX = (Integer) get(panel, LevelPanel.class, "offsetX"), offsetY = (Integer) get(panel, LevelPanel.class, "offsetY");
		// Panel pixel = offset + round(coordinate * scale), with y moved down 16 first; at scale 2
		// and offsets 0, level point (36, 116) becomes pixel (72, 264). dispatchEvent runs the
		// panel's listeners on this thread before returning.
		panel.dispatchEvent(new MouseEvent(panel, id, 0, InputEvent.BUTTON1_DOWN_MASK, offsetX + Math.round(x * scale), offsetY + Math.round((y + 16) * scale), 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void levelPanelEditsTheParsedLevel() throws Exception {
		JalbeNixEditorModel editorModel = new TestRom().load();
		LevelPanel panel = (LevelPanel) get(editorModel, JalbeNixEditorModel.class, "levelPanel");
		Level level = ((JalbeNixDataModel) editorModel.getDataModel()).getLevels()[0];
		// The window is hidden so that no paint moves the panel's scale and offsets.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(panel).setVisible(false));

		// Place meta tile 5 in cell 114 (row 7, column 2) of the first screen.
		panel.setMode(LevelPanel.MODE_LAYOUT_EDITING);
		panel.setSelectedMetaTile(5);
		// Cell 114 is row 7 * 16 + column 2, so a screen row holds 16 cells of 16 pixels; the
		// extra 4 puts the press inside the cell.
		mouse(panel, MouseEvent.MOUSE_PRESSED, 2 * 16 + 4, 7 * 16 + 4);
		assertEquals(5, level.getLayout(0, 0)[114]);

		// Add an entity on the next screen (the start screen takes none) from the clipboard;
		// scrolling away and back shows it. Then drag it by (16, 8).
		panel.setMode(LevelPanel.MODE_ENTITY_EDITING);
		panel.increaseHorizontalScreenNumber();
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("1,1A,0,40,80"), null);
		assertTrue(panel.canPasteEntityFromClipboard());
		panel.pasteEntityFromClipboard();
		panel.decreaseHorizontalScreenNumber();
		panel.increaseHorizontalScreenNumber();
		// The press falls 2 pixels inside the pasted entity and selects it; the drag moves 0x10
		// across and 8 down, so 0x40 + 8 = 0x48 and 0x80 + 0x10 = 0x90: the fields after the type
		// hold y, then x.
		mouse(panel, MouseEvent.MOUSE_PRESSED, 0x82, 0x42);
		assertTrue(panel.canRemoveSelectedEntity());
		mouse(panel, MouseEvent.MOUSE_DRAGGED, 0x92, 0x4A);
		assertArrayEquals(new int[] {0x1A, 0x48, 0x90, 0}, level.getEntityData(1));

		// Add a screen after this one, then remove it again.
		int screens = level.calcScreenCount();
		assertTrue(panel.canAddScreen());
		panel.addScreen();
		assertEquals(screens + 1, level.calcScreenCount());
		panel.increaseHorizontalScreenNumber();
		assertTrue(panel.canRemoveCurrentScreen());
		panel.removeCurrentScreen();
		assertEquals(screens, level.calcScreenCount());

		// Screens added before this one until the level moves to another bank leave its entities
		// where the game reads them.
		int bank = level.getBank(), added = 0;
		// At most four screens are added; the next assertion fails if the bank has not changed by
		// then.
		while (added < 4 && level.getBank() == bank) {
			panel.addScreen();
			added++;
		}
		assertNotEquals(bank, level.getBank());
		assertArrayEquals(new int[] {1, 0x1A, 0x48, 0x90, 0}, level.getEntityScreenData(2 + added, 0));

		// In the castle (level 1), make the second screen the start screen.
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JComboBox<?>) get(editorModel, JalbeNixEditorModel.class, "levelSelection")).setSelectedIndex(1);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		// level still refers to level 0, so the castle is read again from the model.
		level = ((JalbeNixDataModel) editorModel.getDataModel()).getLevels()[1];
		panel.increaseHorizontalScreenNumber();
		assertTrue(panel.canSetStartScreen());
		panel.setStartScreen();
		// TestRom gives every level start column 1, so one step right makes 2 the start screen.
		assertEquals(2, level.getStartHorizontalScreenNumber());
	}

	@Test
	void aScreenAddedAtColumn0InRightLeftModeWidensTheTopRow() {
		TestRom rom = new TestRom();
		// Level 0 in mode 40: start column 1, two screens in each of rows 0 and 1.
		rom.put(0x6700 + 5, 2, 0, 1, 1, 40);
		rom.word(0x18002, 0x8008);
		rom.word(0x1800A, 0x80F0);
		// TestRom sets entity pointers for screens 0 to 2 only; this fourth one (0xA000 + 3 * 2)
		// names an empty list at 0xA013, next to the zeros at 0xA010-0xA012.
		rom.word(0xA006, 0xA013);
		rom.put(0xA013, 0);
		Level level = ((JalbeNixDataModel) rom.load().getDataModel()).getLevels()[0];
		TransactionManager.getInstance().runTransaction(() -> assertTrue(level.addScreen(0, 0)));
		// Adding at column 0 widens the row from maximum 1 to 2 while the maximum row number stays
		// 1.
		assertEquals(2, level.getMaxHorizontalScreenNumber());
		assertEquals(1, level.getMaxVerticalScreenNumber());
	}
}
