/*
 * Checks that a price typed into the item editor goes into the ROM at once and that undo on the
 * shop restores it. The ROM holds two tiny routines whose results tell the shop where its window
 * and shop data lie. It also holds a small shop table and one BCD price.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import changes.UndoRedoManager;

import data.Palette;
import data.Shop;
import data.Tiles;
import data.Tileset;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import widgets.BCDTextField;

class ItemEditorTest {

	@AfterEach
	void tearDown() {
		ItemEditor.destroy();
	}

	@Test
	void typedPriceIsWrittenAtOnceAndUndone() {
		int[] rom = new int[0x20000];
		// The window routine reports the window description (HL = 0x9000 | level * 16) and the
		// shop data routine the shop data (HL = 0x8000 | level * 16), with level counted from 1.
		int[] window = { 0x3A, 0x23, 0xC0, 0x07, 0x07, 0x07, 0x07, 0x6F, 0x26, 0x90, 0x32, 0xD1, 0xD7, 0xC9 };
		System.arraycopy(window, 0, rom, 0x1D04, window.length);
		int[] shopData = { 0x3A, 0x23, 0xC0, 0x07, 0x07, 0x07, 0x07, 0x6F, 0x26, 0x80, 0x32, 0xEF, 0xDF, 0xC9 };
		System.arraycopy(shopData, 0, rom, 0x1BEE, shopData.length);
		// The shops of the first three levels sell items 1-9, three each.
		for (int i = 0; i < 9; i++)
			rom[0x10 * (1 + i / 3) + 5 * (i % 3)] = 1 + i;
		// Item 1 costs 0x15.
		rom[0x1F6E] = 0x15;
		EditorTestSupport.install(rom);
		Shop shop = new Shop();

		ItemEditor.open(null, shop, new Tileset(new Tiles(0, 0x1000, 0x4000, 0x20, false)), new Palette(0x100, 0), new int[0x4000]);
		// Item 0, which the later levels show, comes first.
		List<BCDTextField> prices = EditorTestSupport.find(EditorTestSupport.window(ItemEditor.class).getContentPane(), BCDTextField.class);
		// One field for item 0 plus one for each of items 1 to 9.
		assertEquals(10, prices.size());
		assertEquals("15", prices.get(1).getText());
		// No OK button is pressed; editing the field alone writes the BCD byte.
		prices.get(1).setText("25");
		assertEquals(0x25, rom[0x1F6E]);

		// Undo is keyed by the shop object that was passed to the editor.
		UndoRedoManager.getInstance().undo(shop);
		assertEquals(0x15, rom[0x1F6E]);
	}
}
