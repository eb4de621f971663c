/*
 * Renders one frame of a SpriteContainer into an off-screen image sized to hold its hardware
 * sprites, its position and, when enabled, its hitbox, then paints that image scaled and centred
 * with the hitbox and the selected sprite outlined. update() rebuilds the colours, the sat copy,
 * the origin left/top and the image. It runs from setSprite, setFrame and setHitboxEnabled, and on
 * any change that the shared changeListener hears from the sprite, palette or tileset.
 * paintComponent stores scale and offsets, and mousePressed and the outline helpers use them to
 * map between panel pixels and frame coordinates.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.SpriteContainer;
import data.Tileset;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import mastersystem.Renderer;

/**
 * One frame of a sprite as the game draws it, with its hitbox. A click on a hardware sprite
 * selects it and tells the action listeners; a click beside them selects none (-1).
 */
@SuppressWarnings("serial")
public class SpritePanel extends ScalablePanel {
	private static final int MARGIN = 8;
	private SpriteContainer sprite;
	private Palette palette;
	private Tileset tileset;
	/**
	 * Converted palette colours, filled in order by update and handed to the renderer.
	 */
	private final Color[] colors = new Color[32];
	private BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	/**
	 * Copy of the frame's sprite attribute table: Y values at 0..63, then pairs from 0x80 with X
	 * at 0x80+2i and the renderer's character at 0x81+2i; a Y of 0xD0 ends the list. The start
	 * value is an empty list until the first update.
	 */
	private int[] sat = {0xD0};
	/**
	 * Frame coordinates of the image's top-left pixel, that is the smallest sprite, hitbox or
	 * position coordinate minus MARGIN.
	 */
	private int left;
	private int top;
	/**
	 * Index into sprite.getSprites(); it is reset to 0 whenever the container no longer has that
	 * many frames.
	 */
	private int frame;
	/**
	 * Index of the selected entry in sat, or -1 for none.
	 */
	private int selectedSprite = -1;
	private boolean hitboxEnabled;
	/**
	 * Image pixels per frame pixel and the image's top-left corner in the panel, all written by
	 * paintComponent and read by the mouse mapping and the outlines.
	 */
	private float scale = 1;
	private int offsetX;
	private int offsetY;
	private final LinkedList<ActionListener> listeners = new LinkedList<>();
	private final ChangeListener changeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			if (frame >= sprite.getSprites().length) {
				frame = 0;
			}
			// update replaces sat first, so the selection check below sees the new table.
			update();
			if (selectedSprite >= 0) {
				// Counts entries up to the selected one; a 0xD0 or the array end stops it early.
				// Example: selectedSprite 3 and a new table with two entries, then 0xD0: n stops
				// at 2, so the selection is dropped.
				int n = 0;
				while (n <= selectedSprite && n < sat.length && sat[n] != 0xD0) {
					n++;
				}
				if (n <= selectedSprite) {
					selectedSprite = -1;
					// Listeners are told only when the selection is lost, not on every change.
					fireActionPerformed();
				}
			}
		}
	};

	public SpritePanel(SpriteContainer sprite, Palette palette, Tileset tileset) {
		setSprite(sprite, palette, tileset);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					// Panel pixel back to frame coordinates. Example: scale 2, offsetX 10, left
					// -8, click at x 30: floor(20 / 2) = 10, plus -8 gives 2. floor rounds clicks
					// left of the image down rather than toward zero.
					int x = (int) Math.floor((e.getX() - offsetX) / scale) + left;
					int y = (int) Math.floor((e.getY() - offsetY) / scale) + top;
					// Cleared first, so a click beside every sprite leaves -1.
					selectedSprite = -1;
					// The first sprite in the table is drawn on top, so it wins.
					for (int i = 0; i < 64 && sat[i] != 0xD0 && selectedSprite < 0; i++) {
						// Each sprite covers an 8x8 box from its X and converted Y.
						int sx = sat[0x80 | i << 1], sy = toY(sat[i]);
						if (x >= sx && x < sx + 8 && y >= sy && y < sy + 8) {
							selectedSprite = i;
						}
					}
					repaint();
					// Listeners are told on every left click, even when the selection stays the
					// same.
					fireActionPerformed();
				}
			}
		});
	}

	public void setSprite(SpriteContainer sprite, Palette palette, Tileset tileset) {
		// The listener leaves the old sources before joining the new ones, so edits to a replaced
		// container no longer redraw this panel; this.sprite is null only on the first call from
		// the constructor.
		if (this.sprite != null) {
			this.sprite.removeChangeListener(changeListener);
			this.palette.removeChangeListener(changeListener);
			this.tileset.removeChangeListener(changeListener);
		}
		this.sprite = sprite;
		this.palette = palette;
		this.tileset = tileset;
		sprite.addChangeListener(changeListener);
		palette.addChangeListener(changeListener);
		tileset.addChangeListener(changeListener);
		if (frame >= sprite.getSprites().length) {
			frame = 0;
		}
		selectedSprite = -1;
		update();
	}

	public void setFrame(int frame) {
		// Negative values are ignored and leave the selection as it is.
		if (frame >= 0) {
			this.frame = frame;
			selectedSprite = -1;
			update();
		}
	}

	public int getSelectedSprite() {
		return selectedSprite;
	}

	public void setHitboxEnabled(boolean hitboxEnabled) {
		this.hitboxEnabled = hitboxEnabled;
		update();
	}

	/**
	 * Example: a stored 0xEF gives 240, which becomes 240 - 256 = -16, a sprite partly above the
	 * top.
	 */
	private static int toY(int satY) {
		// The stored Y is one less than the screen row; rows from 240 on are above the top.
		int y = satY + 1;
		return y >= 240 ? y - 256 : y;
	}

	private void update() {
		int i = 0;
		// Each palette entry packs two bits per channel, red in bits 0-1, green in 2-3 and blue in
		// 4-5, each scaled from 0-3 to 0-255; 0x39 gives red 85, green 170, blue 255.
		for (int rgb : palette.getColors()) {
			colors[i++] = new Color((rgb & 0x3) * 255 / 3, ((rgb & 0xC) >> 2) * 255 / 3, ((rgb & 0x30) >> 4) * 255 / 3);
		}
		boolean empty = sprite.getSprites().length == 0;
		sat = empty ? new int[] {0xD0} : sprite.getSAT(frame);
		// Number of entries before the 0xD0 end mark, at most 64.
		int count = 0;
		while (count < 64 && sat[count] != 0xD0) {
			count++;
		}
		// The picture spans the sprites, the hitbox and the sprite's position, plus a margin.
		int minX = empty ? 0 : sprite.getHpos(frame), maxX = minX, minY = empty ? 0 : sprite.getVpos(frame), maxY = minY;
		for (i = 0; i < count; i++) {
			minX = Math.min(minX, sat[0x80 | i << 1]);
			maxX = Math.max(maxX, sat[0x80 | i << 1] + 8);
			minY = Math.min(minY, toY(sat[i]));
			maxY = Math.max(maxY, toY(sat[i]) + 8);
		}
		if (hitboxEnabled && !empty) {
			// The hitbox offset is relative to the sprite's position.
			int x = sprite.getHpos(frame) + sprite.getHitboxX(frame), y = sprite.getVpos(frame) + sprite.getHitboxY(frame);
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x + sprite.getHitboxWidth(frame));
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y + sprite.getHitboxHeight(frame));
		}
		left = minX - MARGIN;
		top = minY - MARGIN;
		// Each side is at least 2 * MARGIN, so an empty container still gets a 16x16 image.
		image = new BufferedImage(maxX - minX + 2 * MARGIN, maxY - minY + 2 * MARGIN, BufferedImage.TYPE_INT_ARGB);
		if (!empty) {
			int[] vram = sprite.getVRAM(frame, tileset);
			// Drawn last to first, so the first sprite in the table ends up on top.
			for (i = count - 1; i >= 0; i--) {
				// Positions are shifted by left/top into image pixels.
				Renderer.renderSpriteCharacter(vram, sat[0x81 | i << 1], sat[0x80 | i << 1] - left, toY(sat[i]) - top, colors, image);
			}
		}
		// revalidate, because the preferred size follows the image size.
		revalidate();
		repaint();
	}

	public final void addActionListener(ActionListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	protected final void fireActionPerformed() {
		for (ActionListener listener : listeners) {
			// Listeners get a null event and read getSelectedSprite themselves.
			listener.actionPerformed(null);
		}
	}

	@Override
	public float getScale() {
		return scale;
	}

	@Override
	public Dimension getPreferredSize() {
		// Image size at the preferred scale, plus the border insets.
		Insets insets = getInsets();
		return new Dimension((int) (image.getWidth() * getPreferredScale()) + insets.left + insets.right,
				(int) (image.getHeight() * getPreferredScale()) + insets.top + insets.bottom);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Insets insets = getInsets();
		int width = getWidth() - (insets.left + insets.right);
		int height = getHeight() - (insets.top + insets.bottom);
		// Largest scale at which the image fits both ways; integer scaling rounds down but never
		// below 1, so a small panel can crop the image.
		float newScale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
		if (isIntegerScaling()) {
			newScale = Math.max(1, (int) newScale);
		}
		// A zero area before layout gives 0 and keeps the old scale; scaleUpdated runs only on a
		// real change.
		if (newScale > 0 && newScale != scale) {
			scale = newScale;
			scaleUpdated();
		}
		// Centres the image; when it is wider than the area the offset stays at the inset.
		offsetX = Math.max(0, (int) ((width - image.getWidth() * scale) / 2)) + insets.left;
		offsetY = Math.max(0, (int) ((height - image.getHeight() * scale) / 2)) + insets.top;
		g.drawImage(image, offsetX, offsetY, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), null);
		if (hitboxEnabled && sprite.getSprites().length > 0) {
			g.setColor(Color.GREEN);
			// drawRect covers width + 1 pixels, hence the -1 so the outline spans exactly the
			// scaled box.
			g.drawRect(toPanelX(sprite.getHpos(frame) + sprite.getHitboxX(frame)), toPanelY(sprite.getVpos(frame) + sprite.getHitboxY(frame)),
					(int) (sprite.getHitboxWidth(frame) * scale) - 1, (int) (sprite.getHitboxHeight(frame) * scale) - 1);
		}
		if (selectedSprite >= 0) {
			g.setColor(Color.WHITE);
			g.drawRect(toPanelX(sat[0x80 | selectedSprite << 1]), toPanelY(toY(sat[selectedSprite])), (int) (8 * scale) - 1, (int) (8 * scale) - 1);
		}
	}

	/**
	 * Same mapping as the mouse handler, run forwards and truncated to whole pixels.
	 */
	private int toPanelX(int x) {
		return offsetX + (int) ((x - left) * scale);
	}

	private int toPanelY(int y) {
		return offsetY + (int) ((y - top) * scale);
	}
}
