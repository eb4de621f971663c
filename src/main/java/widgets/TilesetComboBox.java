/*
 * Offers a choice of Tileset objects drawn as pictures instead of text. setTilesets renders one
 * ScalableIcon per tileset, 256 pixels wide, and replaces the model. The renderer picks the icon
 * by row index, or by the selected index for the closed box. A ScalablePanel's "scale" property
 * drives all icons at once, and updateUI makes the box measure itself anew.
 */
package widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

import data.Palette;
import data.Tileset;
import mastersystem.Renderer;
import panels.ScalablePanel;

/**
 * A choice of tilesets, each shown as its tiles, 32 to a row, at the scale parent's scale.
 */
@SuppressWarnings("serial")
public class TilesetComboBox extends JComboBox<Tileset> {
	private ScalableIcon[] icons = new ScalableIcon[0];
	private ScalablePanel scaleParent;
	private float scale = 1;
	private final PropertyChangeListener parentListener = e -> setScale((Float) e.getNewValue());

	public TilesetComboBox(Tileset[] tilesets, Palette palette) {
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// The closed box draws its selection with index -1, so the selected index is used
				// there.
				int i = index >= 0 ? index : getSelectedIndex();
				// Clears the tileset's own text so only its picture shows.
				setText(null);
				setIcon(i >= 0 && i < icons.length ? icons[i] : null);
				return this;
			}
		});
		setTilesets(tilesets, palette);
	}

	public void setTilesets(Tileset[] tilesets, Palette palette) {
		Color[] colors = MetaTileIcon.toColors(palette);
		icons = new ScalableIcon[tilesets.length];
		for (int i = 0; i < tilesets.length; i++) {
			icons[i] = new ScalableIcon(render(tilesets[i], colors));
			// New icons take the current scale so a rebuild keeps the zoom.
			icons[i].scale = scale;
		}
		// A new model fires no action events; the caller selects.
		setModel(new DefaultComboBoxModel<Tileset>(tilesets));
	}

	private static BufferedImage render(Tileset tileset, Color[] colors) {
		// Each character is 32 bytes, so a destination of 0x2000 starts at character 256; count is
		// at least 1 so the image is never empty.
		int first = tileset.getDestination() / 32;
		int count = Math.max(1, tileset.getLength() / 32);
		// Characters go 32 to a row of 8 pixels, so 40 characters give two rows, 16 pixels tall.
		BufferedImage image = new BufferedImage(256, (count + 31) / 32 * 8, BufferedImage.TYPE_INT_RGB);
		int[] vram = tileset.getVRAM();
		Graphics2D g = image.createGraphics();
		// Drawing stops at character 0x1FF even if the tileset is longer.
		for (int i = 0; i < count && first + i < 0x200; i++) {
			// Sprite tiles use the second palette half.
			Renderer.renderCharacter(vram, (tileset.isSprite() ? 0x800 : 0) | first + i, i % 32 * 8, i / 32 * 8, colors, g);
		}
		g.dispose();
		return image;
	}

	public void setScaleParent(ScalablePanel scaleParent) {
		if (this.scaleParent != null) {
			this.scaleParent.removePropertyChangeListener("scale", parentListener);
		}
		this.scaleParent = scaleParent;
		if (scaleParent != null) {
			scaleParent.addPropertyChangeListener("scale", parentListener);
		}
		// A null parent resets the scale to 1.
		setScale(scaleParent == null ? 1 : scaleParent.getScale());
	}

	private void setScale(float scale) {
		this.scale = scale;
		for (ScalableIcon icon : icons) {
			icon.scale = scale;
		}
		// The look and feel keeps the size of its cells; installing it again measures them anew.
		updateUI();
	}
}
