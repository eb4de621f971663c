/*
 * Holds an image and reports its size multiplied by the current scale, drawing it stretched to
 * that size. setScaleParent registers a listener for the parent's "scale" property and takes over
 * the parent's current value. When the scale or the image changes, the owner button, if one is
 * set, is invalidated and repainted. Lists that hold many icons set scale directly and relayout
 * themselves instead.
 */
package widgets;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;

import panels.ScalablePanel;

/**
 * An image drawn at its scale parent's scale. When that scale changes the owner button is painted
 * again and marked for the next layout.
 */
public class ScalableIcon implements Icon {
	private BufferedImage image;
	private ScalablePanel scaleParent;
	/**
	 * Package-private so lists can set it on many icons directly and remeasure once.
	 */
	float scale = 1;
	private AbstractButton owner;
	private final PropertyChangeListener parentListener = e -> {
		scale = (Float) e.getNewValue();
		update();
	};

	public ScalableIcon(BufferedImage image) {
		this.image = image;
	}

	protected void setImage(BufferedImage image) {
		this.image = image;
		update();
	}

	public Image getImage() {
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
		scale = scaleParent == null ? 1 : scaleParent.getScale();
		update();
	}

	public void setOwner(AbstractButton owner) {
		this.owner = owner;
	}

	/**
	 * Returns a new icon of the same image and scale parent, without an owner.
	 */
	public ScalableIcon derive() {
		ScalableIcon icon = new ScalableIcon(image);
		icon.setScaleParent(scaleParent);
		return icon;
	}

	/**
	 * Without an owner nothing is repainted; the new size shows at the next layout of whatever
	 * holds the icon.
	 */
	private void update() {
		if (owner != null) {
			owner.invalidate();
			owner.repaint();
		}
	}

	@Override
	public int getIconWidth() {
		// Truncated, so 24 pixels at 1.5 give 36 and at 1.1 give 26; with no image the icon takes
		// no space.
		return image == null ? 0 : (int) (image.getWidth() * scale);
	}

	@Override
	public int getIconHeight() {
		return image == null ? 0 : (int) (image.getHeight() * scale);
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (image != null) {
			g.drawImage(image, x, y, getIconWidth(), getIconHeight(), null);
		}
	}
}
