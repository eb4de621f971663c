/*
 * Builds a ROM whose screen code starts entity 0 and whose entity code puts its sprite where the
 * entity stands, and disables Renderer. The test opens the title screen editor and drags the
 * entity twice on the centre component, checking its y and x bytes in the screen code after each
 * drag. An undo on the title screen then rolls back only the second drag. tearDown destroys the
 * editor and enables Renderer again.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import changes.UndoRedoManager;

import common.Properties;

import data.CompressedTiles;
import data.NameTable;
import data.Palette;
import data.SpriteContainer;
import data.Tiles;
import data.Tileset;
import data.TitleScreen;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import mastersystem.Renderer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TitleScreenEditorTest {

	@AfterEach
	void tearDown() {
		TitleScreenEditor.destroy();
		Renderer.setDisabled(false);
	}

	@Test
	void draggedEntityIsWrittenUndoneAndRedrawn() {
		int[] rom = new int[0x10000];
		rom[0x084C] = 1;
		// The screen code starts entity 0 (type 5) at 0x1000 with y at 0x1011 and x at 0x1015;
		// the entity code puts its sprite 6 at that place.
		System.arraycopy(new int[] { 0xDD, 0x21, 0x00, 0xC3, 0xDD, 0x36, 0x00, 0x05, 0, 0, 0, 0, 0, 0, 0xDD, 0x36, 0x0E, 0x40, 0xDD, 0x36, 0x0C, 0x30, 0xC9 }, 0, rom, 0x1000, 23);
		rom[0x0866] = 0xC9;
		System.arraycopy(new int[] { 0x3A, 0x0E, 0xC3, 0x32, 0x06, 0xC7, 0x3A, 0x0C, 0xC3, 0x32, 0x8C, 0xC7, 0x3E, 0xD0, 0x32, 0x07, 0xC7, 0xC9 }, 0, rom, 0x2694, 18);
		rom[0x101] = 0x02;
		// The Janken tiles' decoder writes nothing.
		rom[0x700] = 0xC9;
		EditorTestSupport.install(rom);
		// Sprites would need the game's data model.
		Renderer.setDisabled(true);
		TitleScreen titleScreen = new TitleScreen(0x1000);
		Tiles tiles = new Tiles(0, 0x4000, 0x4000, 0x20, false);

		TitleScreenEditor.open(null, titleScreen, new Tileset(tiles), new Palette(0x100, 0), new NameTable[0], tiles, new CompressedTiles(0x700, 0x4000, 0x6000, false, null), new SpriteContainer[0], new Properties());
		TitleScreenEditor editor = EditorTestSupport.window(TitleScreenEditor.class);
		Component screen = ((BorderLayout) editor.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
		// y moves 10 from 0x40 to 0x4A and x moves 5 from 0x30 to 0x35, half the mouse travel
		// because of the doubled display.
		drag(screen, 0x62, 0x86);
		assertEquals(0x4A, rom[0x1011]);
		assertEquals(0x35, rom[0x1015]);
		// The sprite is found at its new place.
		drag(screen, 0x6C, 0x9A);
		assertEquals(0x54, rom[0x1011]);
		assertEquals(0x3A, rom[0x1015]);

		// One undo returns to the result of the first drag, not to the starting place.
		UndoRedoManager.getInstance().undo(titleScreen);
		assertEquals(0x4A, rom[0x1011]);
		assertEquals(0x35, rom[0x1015]);
	}

	/** Drags from a point of the screen, shown at twice the size, by 5 pixels right and 10 down. */
	private static void drag(Component screen, int x, int y) {
		// The press and drag carry BUTTON1_DOWN_MASK so they count as a drag; the release carries
		// no modifiers.
		screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x + 10, y + 20, 0, false, MouseEvent.BUTTON1));
		screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_RELEASED, 0, 0, x + 10, y + 20, 1, false, MouseEvent.BUTTON1));
	}
}
