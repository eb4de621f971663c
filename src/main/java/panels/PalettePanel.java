/*
 * Draws a run of palette entries as 16-pixel squares and lets a click choose one. The panel
 * listens to its palette and repaints on every change. setPalette moves that listener to the new
 * palette, setRange changes the panel's width, and paintComponent decodes each entry and outlines
 * the selected square.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * The colours from..to-1 of a palette in a row; a click picks one. The selected index counts
 * from the start of the range.
 */
@SuppressWarnings("serial")
public class PalettePanel extends JPanel {
	private static final int SIZE = 16;
	private Palette palette;
	private int from;
	private int to = 16;
	private int selectedColorIndex;
	/**
	 * Kept in a field so that setPalette can detach this same instance from the old palette.
	 */
	private final ChangeListener paletteListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			repaint();
		}
	};

	public PalettePanel(Palette palette) {
		setPalette(palette);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int index = (e.getX() - getInsets().left) / SIZE;
				// The left-edge test is needed because Java division truncates toward zero: a
				// click 5 pixels into the left inset gives -5 / 16 = 0, which would otherwise pick
				// the first colour.
				if (e.getX() >= getInsets().left && index < to - from) {
					setSelectedColorIndex(index);
				}
			}
		});
	}

	public void setPalette(Palette palette) {
		if (this.palette != null) {
			this.palette.removeChangeListener(paletteListener);
		}
		this.palette = palette;
		// The palette must not be null, because the listener is added to it directly.
		palette.addChangeListener(paletteListener);
		repaint();
	}

	public void setRange(int from, int to) {
		this.from = from;
		this.to = to;
		// The panel revalidates because its preferred width depends on to - from.
		revalidate();
		repaint();
	}

	public void setSelectedColorIndex(int selectedColorIndex) {
		this.selectedColorIndex = selectedColorIndex;
		repaint();
	}

	public int getSelectedColorIndex() {
		return selectedColorIndex;
	}

	@Override
	public Dimension getPreferredSize() {
		Insets insets = getInsets();
		return new Dimension((to - from) * SIZE + insets.left + insets.right, SIZE + insets.top + insets.bottom);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Insets insets = getInsets();
		int[] colors = palette.getColors();
		// The loop stops at the end of the palette even when the range reaches further.
		for (int i = 0; i < to - from && from + i < colors.length; i++) {
			int rgb = colors[from + i];
			// Each channel has two bits: red in bits 0-1, green in 2-3, blue in 4-5. Each value
			// 0..3 maps to 0, 85, 170 or 255; for example, 0x0B gives red 255, green 170 and blue
			// 0.
			g.setColor(new Color((rgb & 0x3) * 255 / 3, ((rgb & 0xC) >> 2) * 255 / 3, ((rgb & 0x30) >> 4) * 255 / 3));
			g.fillRect(insets.left + i * SIZE, insets.top, SIZE, SIZE);
		}
		g.setColor(Color.WHITE);
		// A white square with a black one inside outlines the selection, drawn at the selected
		// index whether or not it lies within the range.
		g.drawRect(insets.left + selectedColorIndex * SIZE, insets.top, SIZE - 1, SIZE - 1);
		g.setColor(Color.BLACK);
		g.drawRect(insets.left + selectedColorIndex * SIZE + 1, insets.top + 1, SIZE - 3, SIZE - 3);
	}
}
