/*
 * Renders one frame of a SpriteContainer from its sprite attribute table. It first measures the
 * bounding box of the listed hardware sprites, then draws each 8x8 character shifted by that box's
 * corner into a transparent image. SpriteList uses render for every frame.
 */
package widgets;

import java.awt.Color;
import java.awt.image.BufferedImage;

import data.Palette;
import data.SpriteContainer;
import data.Tileset;
import mastersystem.Renderer;

/**
 * An icon of the first frame of a sprite.
 */
public class SpriteIcon extends ScalableIcon {
	public SpriteIcon() {
		super(null);
	}

	public void setSprite(SpriteContainer sprite, Palette palette, Tileset tileset) {
		setImage(render(sprite, 0, palette, tileset));
	}

	/**
	 * Draws the hardware sprites of one frame, cropped to their bounds; null when the frame
	 * shows none.
	 */
	static BufferedImage render(SpriteContainer sprite, int frame, Palette palette, Tileset tileset) {
		int[] sat = sprite.getSAT(frame);
		// Start values lie past every reachable coordinate, so the first sprite always sets all
		// four bounds.
		int minX = 256, minY = 256, maxX = -256, maxY = -256;
		// Y values sit at 0..63, and a Y of 0xD0 ends the list early.
		for (int i = 0; i < 64 && sat[i] != 0xD0; i++) {
			int y = toY(sat[i]);
			// X sits at 0x80 + 2i, with the character number in the byte after it.
			int x = sat[0x80 | i << 1];
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x + 8);
			maxY = Math.max(maxY, y + 8);
		}
		// With no sprites maxX stays -256, below minX, so no image is made.
		if (maxX <= minX) {
			return null;
		}
		BufferedImage image = new BufferedImage(maxX - minX, maxY - minY, BufferedImage.TYPE_INT_ARGB);
		int[] vram = sprite.getVRAM(frame, tileset);
		Color[] colors = MetaTileIcon.toColors(palette);
		for (int i = 0; i < 64 && sat[i] != 0xD0; i++) {
			Renderer.renderSpriteCharacter(vram, sat[0x81 | i << 1], sat[0x80 | i << 1] - minX, toY(sat[i]) - minY, colors, image);
		}
		return image;
	}

	/**
	 * The stored Y is one less than the screen row; rows from 240 on are above the top.
	 */
	static int toY(int satY) {
		int y = satY + 1;
		// A stored 0xEF becomes row 240 and is returned as -16, partly above the top.
		return y >= 240 ? y - 256 : y;
	}
}
