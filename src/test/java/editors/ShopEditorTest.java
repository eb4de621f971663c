/*
 * Builds a ROM with the game's window and shop routines, which work out the shop from the level
 * byte at 0xC023. With that number the editor finds item data at 0x3000 + shop × 16 and window
 * descriptions at 0x2000 + shop × 16. The test opens the shop editor and reads a pixel of the
 * window's first character. Pressing Up steps the first item, and the item number, its name
 * pointer and the drawn character must all change; undo on the shop must restore all three.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import changes.UndoRedoManager;

import common.Properties;

import data.NameTable;
import data.Palette;
import data.Shop;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ShopEditorTest {

	/** A = the shop of level (0xC023), 1..3, times 16; L = A. */
	private static final int[] SHOP_NUMBER = { 0x3A, 0x23, 0xC0, 0xFE, 0x04, 0x38, 0x02, 0x3E, 0x03, 0x87, 0x87, 0x87, 0x87, 0x6F };

	@AfterEach
	void tearDown() {
		ShopEditor.destroy();
	}

	@Test
	void nextItemIsWrittenUndoneAndDrawn() {
		int[] rom = new int[0x10000];
		// The window routine reports the shop's window description 0x2000 + shop * 16.
		System.arraycopy(SHOP_NUMBER, 0, rom, 0x1D04, 14);
		System.arraycopy(new int[] { 0x26, 0x20, 0x22, 0xD1, 0xD7, 0xC9 }, 0, rom, 0x1D12, 6);
		// The shop routine writes the first item number to name table entry 0 and reports the
		// shop data 0x3000 + shop * 16 (paged in at 0xB000).
		System.arraycopy(new int[] { 0xCD, 0x00, 0x1C, 0xC9 }, 0, rom, 0x1BEE, 4);
		System.arraycopy(SHOP_NUMBER, 0, rom, 0x1C00, 14);
		System.arraycopy(new int[] { 0x26, 0x30, 0x7E, 0x47, 0x3E, 0x00, 0xD3, 0xBF, 0x3E, 0x78, 0xD3, 0xBF, 0x78, 0xD3, 0xBE, 0x26, 0xB0, 0x22, 0xEF, 0xDF, 0xC9 }, 0, rom, 0x1C0E, 21);
		// Shops 1..3 sell items 1-3, 4-6 and 7-9; item n's name is at 0x9000 + n * 32.
		for (int item = 1; item <= 9; item++) {
			// Item 4, for example, gives slot 0 and shop 2.
			int slot = (item - 1) % 3, shop = (item + 2) / 3;
			// Item records are 5 bytes per slot, while window entries are 4 bytes per slot and
			// keep the name pointer in their last two bytes.
			rom[0x3000 + shop * 16 + slot * 5] = item;
			// item × 32 passes a byte every 8 items, so item / 8 carries into the high byte: item
			// 9 is 0x120, which gives the pointer 0x9120.
			rom[0x2000 + shop * 16 + slot * 4 + 3] = 0x90 + item / 8;
			rom[0x2000 + shop * 16 + slot * 4 + 2] = (item * 32) & 0xFF;
		}
		// Tile 4 is filled with colour 1, white; the name table's loader calls 0x193.
		for (int i = 0; i < 24; i += 3)
			rom[0x1000 + 4 * 24 + i] = 0xFF;
		// The palette pointer is 0x0200, so colour 0 at 0x200 stays 0 and is drawn black, and
		// colour 1 at 0x201 is 0x3F.
		rom[0x101] = 0x02;
		rom[0x201] = 0x3F;
		System.arraycopy(new int[] { 0xCD, 0x93, 0x01 }, 0, rom, 0x600, 3);
		EditorTestSupport.install(rom);
		Shop shop = new Shop();

		ShopEditor.open(null, shop, new Tileset(new Tiles(0, 0x1000, 0x4000, 0x100, false)), new Palette(0x100, 0), new NameTable(0x600, 0x600), null, new Properties());
		ShopEditor editor = EditorTestSupport.window(ShopEditor.class);
		// The window panel is the centre of the content pane's BorderLayout.
		JPanel windowPanel = (JPanel) ((BorderLayout) editor.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
		// Shop 1's first item is 1, and tile 1 is empty, so the first character is opaque black.
		assertEquals(0xFF000000, pixel(windowPanel));
		windowPanel.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0)).actionPerformed(null);
		// 0x3010 is shop 1, slot 0; Up moves it from item 1 to item 4.
		assertEquals(4, rom[0x3010]);
		// The name pointer's low byte follows the item: 1 × 32 = 0x20 becomes 4 × 32 = 0x80.
		assertEquals(0x80, rom[0x2012]);
		// Item 4 draws tile 4, which is filled with white colour 1.
		assertEquals(0xFFFFFFFF, pixel(windowPanel));

		UndoRedoManager.getInstance().undo(shop);
		assertEquals(1, rom[0x3010]);
		assertEquals(0x20, rom[0x2012]);
		assertEquals(0xFF000000, pixel(windowPanel));
	}

	/** The colour drawn inside the first character, which shows at twice its size. */
	private static int pixel(Component component) {
		BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_ARGB);
		// print paints the component into the offscreen image, so its pixels can be read.
		component.print(image.getGraphics());
		// (5, 5) lies inside the first 8 by 8 character, which covers 16 by 16 pixels at twice the
		// size.
		return image.getRGB(5, 5);
	}
}
