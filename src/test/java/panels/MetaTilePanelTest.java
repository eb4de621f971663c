/*
 * Builds a small ROM in memory in which every meta tile uses a tile the tileset lacks, then paints
 * a MetaTilePanel into an image and checks the pixel colours. It also checks that a mouse press
 * outside the drawn meta tile selects nothing. The ROM goes into static RomManager state before
 * the tileset, meta tileset and panel are built from it.
 */
package panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import data.Palette;
import data.Tiles;
import data.Tileset;

import jalbenix.data.JalbeNixMetaTileset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import rom.RomManager;

class MetaTilePanelTest {

	@Test
	void missingTileIsCrossedInsideItsOwnCell() {
		int[] rom = new int[0x8000];
		// The meta tileset pointer at 0x400 leads to 256 meta tile pointers at 0x500, all to the
		// meta tile at 0x700: tile 5 top left, tile 0 in the other three cells.
		rom[0x401] = 0x05;
		// Only the high byte of each two-byte pointer is set, so each one reads 0x0700
		// little-endian, just as rom[0x401] = 0x05 makes the pointer at 0x400 read 0x0500.
		for (int i = 0; i < 256; i++)
			rom[0x501 + i * 2] = 0x07;
		rom[0x700] = 5;
		RomManager.StaticAccess.setRom(new int[][] { rom, rom.clone() });
		// The tileset holds tile 0 only, so tile 5 is missing.
		Tileset tileset = new Tileset(new Tiles(0, 0x1000, 0x4000, 0x20, false));
		MetaTilePanel panel = new MetaTilePanel(0, new JalbeNixMetaTileset(0x400, 0x402), tileset, new Palette(0x100, 0));
		// Without this the panel is 0 by 0, and the BufferedImage below would throw on a zero
		// width.
		panel.setSize(panel.getPreferredSize());
		BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		panel.paint(g);
		g.dispose();

		// The meta tile is 16 pixels wide, so a 64-pixel panel gives scale 4 and samples at (12,
		// 12) in the top left cell and (48, 48) in the bottom right cell.
		int scale = panel.getWidth() / 16;
		assertEquals(Color.RED.getRGB(), image.getRGB(3 * scale, 3 * scale));
		// The bottom right cell holds a tile the tileset has.
		assertNotEquals(Color.RED.getRGB(), image.getRGB(12 * scale, 12 * scale));

		// Twice as wide as high, the meta tile is drawn from x = 32 to 96: a click right of it
		// selects no cell.
		panel.setSize(128, 64);
		g = image.createGraphics();
		panel.paint(g);
		g.dispose();
		// A 64-high meta tile centred in 128 spans x 32 to 96, so x = 110 lies right of it.
		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 110, 10, 1, false, MouseEvent.BUTTON1));
		assertEquals(-1, panel.getSelectedTile());
	}
}
