/*
 * Renders one meta tile into an RGB image through Renderer.renderMetaTile and hands it to
 * ScalableIcon. toColors converts a palette to AWT colours, and SpriteIcon and TilesetComboBox use
 * it as well.
 */
package widgets;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import data.Palette;
import data.Tileset;
import mastersystem.Renderer;

/**
 * An icon of one meta tile, drawn from its tileset's VRAM in its palette.
 */
public class MetaTileIcon extends ScalableIcon {
	public MetaTileIcon() {
		super(null);
	}

	/**
	 * metaTile holds the low/high byte pairs of the characters, two per row.
	 */
	public void setMetaTile(int[] metaTile, Tileset tileset, Palette palette) {
		// Each row of two characters takes four ints and is 8 pixels tall, so 8 ints give a 16x16
		// image.
		BufferedImage image = new BufferedImage(16, metaTile.length / 4 * 8, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Renderer.renderMetaTile(tileset.getVRAM(), metaTile, 0, 0, false, toColors(palette), g);
		g.dispose();
		setImage(image);
	}

	static Color[] toColors(Palette palette) {
		Color[] colors = new Color[32];
		int i = 0;
		for (int rgb : palette.getColors()) {
			// Each colour holds 2 bits per channel, red in bits 0-1, green in bits 2-3 and blue in
			// bits 4-5; a channel value of 2 becomes 170.
			colors[i++] = new Color((rgb & 0x3) * 255 / 3, ((rgb & 0xC) >> 2) * 255 / 3, ((rgb & 0x30) >> 4) * 255 / 3);
		}
		return colors;
	}
}
