/*
 * Builds two one-frame sprites that share one HashMap, disables Renderer and opens the sprite
 * editor on the event thread. The test changes the hitbox combo box and checks the frame's byte,
 * undoes through the sprite, then chooses the other sprite and checks that the tileset and hitbox
 * selections follow it. tearDown destroys the editor and enables Renderer again for later tests.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import changes.UndoRedoManager;

import common.Properties;

import data.Palette;
import data.Sprite;
import data.SpriteContainer;
import data.Tiles;
import data.Tileset;

import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import mastersystem.Renderer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import widgets.TilesetComboBox;

class SpriteEditorTest {

	@AfterEach
	void tearDown() {
		SpriteEditor.destroy();
		Renderer.setDisabled(false);
	}

	@Test
	void chosenHitboxIsWrittenAndUndone() throws Exception {
		int[] rom = new int[0x10000];
		// The sprite drawing routine and the Alex frame routine return at once.
		rom[0x26D7] = 0xC9;
		rom[0x41C0] = 0xC9;
		// An Alex sprite of one frame at 0x8000, pointing to its frame at 0x8100: Alex frame 0,
		// no hardware sprites, hitbox index 4.
		rom[0x8000] = 1;
		// Only the high byte is set, so the frame pointer is 0x8100.
		rom[0x8002] = 0x81;
		rom[0x8100] = 0x80;
		// In the Alex frame the hitbox is at offset 2; in the other sprite's frame it is at offset
		// 1 (0x8201).
		rom[0x8102] = 4;
		// Another sprite of one frame at 0x8010, pointing to its frame at 0x8200: no hardware
		// sprites, hitbox index 8.
		rom[0x8010] = 1;
		rom[0x8012] = 0x82;
		rom[0x8201] = 8;
		EditorTestSupport.install(rom);
		// Both containers are given the same map.
		HashMap<Integer, Sprite> sprites = new HashMap<Integer, Sprite>();
		SpriteContainer alex = new SpriteContainer(0x8000, sprites);
		SpriteContainer other = new SpriteContainer(0x8010, sprites);
		Tiles alexTiles = new Tiles(0, 0x1000, 0x6000, 0x200, true);
		Tileset[] tilesets = { new Tileset(alexTiles), new Tileset(new Tiles(0, 0x2000, 0x6000, 0x20, true)) };
		// Drawing sprite tiles needs the game's data model.
		Renderer.setDisabled(true);

		// The steps run on the event thread, where the editor's lists measure their cells anew.
		SwingUtilities.invokeAndWait(() -> {
			SpriteEditor.open(null, new SpriteContainer[] { alex, other }, new Palette(0x100, 0), tilesets, alexTiles, new Properties());
			SpriteEditor editor = EditorTestSupport.window(SpriteEditor.class);
			JComboBox<?> hitboxes = EditorTestSupport.find(editor.getContentPane(), JComboBox.class).stream()
					.filter(c -> c.getItemCount() == 0x36).findFirst().get();
			// Combo index n stands for hitbox index 4n: hitbox 4 shows as 1, hitbox 8 as 2, and
			// choosing 3 writes 12.
			assertEquals(1, hitboxes.getSelectedIndex());
			hitboxes.setSelectedIndex(3);
			assertEquals(12, rom[0x8102]);

			// Undo is keyed on the sprite object the container returns.
			UndoRedoManager.getInstance().undo(alex.getSprites()[0]);
			assertEquals(4, rom[0x8102]);

			// Choosing the other sprite shows its first sorted tileset and its hitbox.
			EditorTestSupport.find(editor.getContentPane(), JComboBox.class).get(0).setSelectedIndex(1);
			TilesetComboBox tilesetSelection = EditorTestSupport.find(editor.getContentPane(), TilesetComboBox.class).get(0);
			// assertSame requires the very same Tileset object, not an equal one.
			assertSame(other.sortTilesets(tilesets)[0], tilesetSelection.getSelectedItem());
			assertEquals(2, hitboxes.getSelectedIndex());
		});
	}
}
