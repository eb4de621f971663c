/*
 * Draws one shop item as a 24 by 24 image of three rows of three 8 by 8 characters, taken from the
 * shop's name table for that item, and stretches it over the panel inside its insets. setItem
 * moves the change listeners to the new shop, tileset and palette, converts the palette to colors
 * and redraws. Each listener then reruns update.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.Shop;
import data.Tileset;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import mastersystem.Renderer;

public class ItemPanel extends JPanel {
	/**
	 * setItem asks for twice this size, 48 by 48.
	 */
	private BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
	private Color[] colors = new Color[32];
	private int[] vram;
	private Shop shop;
	private Shop.ItemHandle item;
	private Tileset tileset;
	private Palette palette;

	public ItemPanel(int[] vram, Shop shop, Shop.ItemHandle item, Tileset tileset, Palette palette) {
		setItem(vram, shop, item, tileset, palette);
	}

	public void setItem(int[] vram, Shop shop, Shop.ItemHandle item, Tileset tileset, Palette palette) {
		if (this.shop != null && this.shop != shop)
			this.shop.removeChangeListener(shopChangeListener);
		if (this.tileset != null && this.tileset != tileset)
			this.tileset.removeChangeListener(tilesetChangeListener);
		if (this.palette != null && this.palette != palette)
			this.palette.removeChangeListener(paletteChangeListener);

		this.shop = shop;
		this.item = item;
		this.tileset = tileset;
		this.palette = palette;
		this.vram = vram;

		int colorIndex = 0;
		for (int color : palette.getColors())
			colors[colorIndex++] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);

		setPreferredSize(new Dimension(image.getWidth() * 2, image.getHeight() * 2));
		setSize(getPreferredSize());

		shop.addChangeListener(shopChangeListener);
		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);

		update();
	}

	private void update() {
		int[] itemNameTable = shop.getItemNameTable(item);
		Graphics2D g = image.createGraphics();
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 3; col++) {
				// Entries are two bytes, three to a row, so a row spans 6 bytes; row 1, column 2
				// reads bytes 10 and 11. The low nibble of the second byte supplies tile bits 8 to
				// 11.
				int index = row * 6 + col * 2;
				Renderer.renderCharacter(vram, ((itemNameTable[index | 1] & 0x0F) << 8) | itemNameTable[index], col * 8, row * 8, colors, g);
			}
		g.dispose();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);

		Insets insets = getInsets();
		// The image is stretched to the area inside the border.
		graphics.translate(insets.left, insets.top);
		graphics.drawImage(image, 0, 0, getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom, null);
		graphics.translate(-insets.left, -insets.top);
	}

	private final ChangeListener shopChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change t) {
			update();
		}
	};

	private final ChangeListener tilesetChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			// Only tileset changes below 256 trigger a redraw, the opposite range from
			// EntityPanel.
			if (change.getData(tileset) < 256)
				update();
		}
	};

	private final ChangeListener paletteChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			int index = change.getData(palette);
			if (index < 0) {
				// Negative data names group -index - 1, and group n refreshes colors 16n to 16n +
				// 15, except group 2, which refreshes all 32. Other values refresh one color.
				int group = -index - 1;
				int start = group * 16;
				int end = start + 16;
				if (group == 2) {
					start = 0;
					end = 32;
				}
				for (int colorIndex = start; colorIndex < end; colorIndex++) {
					int color = palette.getColors()[colorIndex];
					colors[colorIndex] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
				}
			} else {
				int color = palette.getColors()[index];
				colors[index] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
			}
			update();
		}
	};
}
