/*
 * Shows one 8x8 tile enlarged sixteen times and reports which pixel the user presses or drags over
 * with the left button. Renderer draws the tile once into a small off-screen image using the
 * colours of the chosen palette bank, and paintComponent only scales that image up. Any change to
 * the tile, the bank or the palette redraws the image. Palette colours are held in a local Color
 * table that a listener on the Palette keeps current. Listeners are told of a pick through a null
 * event and read getSelectedPixel and isPipette themselves.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import mastersystem.Renderer;

public class TilePanel extends JPanel {
	private BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
	/**
	 * Converted colours for both 16-entry banks, indexed as in the palette.
	 */
	private Color[] colors = new Color[32];
	private int[] tile;
	private Palette palette;
	private int pal;
	private int selectedPixel = -1;
	private boolean pipette;
	private final LinkedList<ActionListener> listeners = new LinkedList<ActionListener>();
	private final ChangeListener paletteChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			// A negative value names a whole bank as -(bank+1), and bank 2 counts as a change to
			// both banks, so the shown bank is reloaded; a non-negative value is a single palette
			// index.
			int index = change.getData(palette);
			if (index < 0) {
				int i = -index - 1;
				if (i == 2 || i == pal) {
					int begin = pal * 16;
					int end = begin + 16;
					for (i = begin; i < end; ++i) {
						int rgb = palette.getColors()[i];
						// Each 6-bit entry holds two bits per channel, red lowest, scaled from
						// 0..3 to 0..255; e.g. 0x39 gives red 85, green 170, blue 255.
						colors[i] = new Color((rgb & 0x3) * 255 / 3, ((rgb & 0xC) >> 2) * 255 / 3,
								((rgb & 0x30) >> 4) * 255 / 3);
					}
					update();
				}
			} else {
				// Entries of the other bank are ignored here; setPal reloads them when the bank is
				// switched.
				if (index >= pal * 16 && index < pal * 16 + 16) {
					int rgb = palette.getColors()[index];
					colors[index] = new Color((rgb & 0x3) * 255 / 3, ((rgb & 0xC) >> 2) * 255 / 3,
							((rgb & 0x30) >> 4) * 255 / 3);
					update();
				}
			}
		}

	};

	public TilePanel(int[] tile, Palette palette) {
		setPreferredSize(new Dimension(image.getWidth() * 16, image.getHeight() * 16));
		setTile(tile, palette);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Each tile pixel covers a 16x16 block of the panel, so e.g. a press at (40, 100)
				// picks column 2, row 6, pixel 50.
				int x = e.getX() / 16;
				int y = e.getY() / 16;
				if (SwingUtilities.isLeftMouseButton(e) && x >= 0 && x < 8 && y >= 0 && y < 8) {
					selectedPixel = y * 8 + x;
					// Holding Alt sets the pipette flag, which is only stored for listeners to
					// read through isPipette.
					pipette = e.isAltDown();
					fireActionPerformed();
				}
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				int x = e.getX() / 16;
				int y = e.getY() / 16;
				if (SwingUtilities.isLeftMouseButton(e) && x >= 0 && x < 8 && y >= 0 && y < 8) {
					selectedPixel = y * 8 + x;
					pipette = e.isAltDown();
					fireActionPerformed();
				}
			}
		});
	}

	public void setTile(int[] tile, Palette palette) {
		// The listener is moved off the old palette only when the palette itself changes.
		if (this.palette != null && this.palette != palette) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		this.tile = tile;
		this.palette = palette;
		int i = 0;
		// The table is refilled from every palette entry, which requires the palette to hold no
		// more than the 32 slots of colors.
		for (int rgb : palette.getColors()) {
			colors[i++] = new Color((rgb & 0x3) * 255 / 3, ((rgb & 0xC) >> 2) * 255 / 3, ((rgb & 0x30) >> 4) * 255 / 3);
		}
		palette.addChangeListener(paletteChangeListener);
		update();
	}

	/**
	 * Keeps the palette and converted colours and replaces and redraws only the pixel data.
	 */
	public void setTile(int[] tile) {
		this.tile = tile;
		update();
	}

	public void setPal(int pal) {
		this.pal = pal;
		// The colours are reloaded, as the listener skips changes to the bank not shown.
		setTile(tile, palette);
	}

	public int getSelectedPixel() {
		return selectedPixel;
	}

	public boolean isPipette() {
		return pipette;
	}

	private void update() {
		Graphics2D g = image.createGraphics();
		// The bank goes into the attribute word shifted left by 11, so bank 1 gives 0x800.
		Renderer.renderCharacter(tile, pal << 11, 0, 0, colors, g);
		g.dispose();
		repaint();
	}

	private static float getPreferredScale() {
		return 16;
	}

	@Override
	public Dimension getPreferredSize() {
		Insets insets = getInsets();
		return new Dimension((int) (image.getWidth() * getPreferredScale()) + insets.left + insets.right,
				(int) (image.getHeight() * getPreferredScale()) + insets.top + insets.bottom);
	}

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	protected final void fireActionPerformed() {
		for (ActionListener listener : listeners) {
			// The event is null, so listeners have to query the panel's getters.
			listener.actionPerformed(null);
		}
	}

	public final void addActionListener(ActionListener listener) {
		// A listener that is already registered is not added a second time.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public final void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The 8x8 image is stretched to 128x128 from the panel's corner, without the insets that
		// getPreferredSize adds.
		g.drawImage(image, 0, 0, image.getWidth() * 16, image.getHeight() * 16, null);
	}
}
