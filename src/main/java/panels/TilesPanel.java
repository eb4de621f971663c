/*
 * Shows the tiles of a Tiles set in a grid 16 wide, drawn into one image by update with one half
 * of the palette, and lets the user select and edit them. Mouse presses and drags build
 * selectedTiles, a rectangle of tile indices; the editing methods hand it to Tiles inside
 * TransactionManager transactions. Changes to the tiles or palette come back through
 * changeListener, which redraws and tells the action listeners. Clipboard copies read the rendered
 * image, and pastes turn each pixel into the nearest palette colour. paintComponent stores the
 * scale and offsets that toTile uses to map mouse positions back to tiles.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.Tiles;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import mastersystem.Renderer;

import transactions.TransactionManager;

/**
 * The tiles of one Tiles set, 16 to a row, in palette half 0 or 1. A click selects a tile, a drag
 * a rectangle of tiles; a selected cell past the last tile is -1. Every change of the selection
 * or of the tiles tells the action listeners.
 */
@SuppressWarnings("serial")
public class TilesPanel extends ScalablePanel {
	private static final int COLUMNS = 16;
	private Tiles tiles;
	private Palette palette;
	/**
	 * Converted palette colours; pal * 16 picks the half used for drawing and for nearestColour.
	 */
	private final Color[] colors = new Color[32];
	/**
	 * Recreated by setTiles to fit all tiles and redrawn in place by update; the copy methods read
	 * their pixels from it.
	 */
	private BufferedImage image;
	private float scale = 1;
	/**
	 * Palette half, put into bit 11 of the character word passed to the renderer.
	 */
	private int pal;
	private boolean matchParentWidth;
	private boolean multiSelectionEnabled = true;
	private boolean selectionEnabled = true;
	/**
	 * Rows of tile indices forming a rectangle, -1 for cells past the last tile; getSelectedTile
	 * and the clipboard code read its first row.
	 */
	private int[][] selectedTiles = {{0}};
	/**
	 * Tile under the last press; a drag spans the rectangle from it.
	 */
	private int dragStart;
	private int offsetX;
	private int offsetY;
	private final LinkedList<ActionListener> listeners = new LinkedList<>();
	private final ChangeListener changeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			// Redraws the image and notifies, since the content of the selected tiles may have
			// changed.
			update();
			fireActionPerformed();
		}
	};

	public TilesPanel(Tiles tiles, Palette palette) {
		setTiles(tiles, palette);
		MouseAdapter mouseAdapter = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// toTile gives -1 outside the grid, so a press there keeps the selection.
				int index = toTile(e);
				if (selectionEnabled && SwingUtilities.isLeftMouseButton(e) && index >= 0) {
					dragStart = index;
					setSelectedTiles(new int[][] {{index}});
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				int index = toTile(e);
				if (selectionEnabled && multiSelectionEnabled && SwingUtilities.isLeftMouseButton(e) && index >= 0) {
					// The rectangle between the press and this tile, e.g. tiles 1 and 18 give
					// {{1, 2}, {17, 18}}.
					int left = Math.min(dragStart % COLUMNS, index % COLUMNS);
					// min and abs make any drag direction work: dragging up-left from 18 to 1
					// gives the same rectangle as from 1 to 18.
					int top = Math.min(dragStart / COLUMNS, index / COLUMNS);
					int[][] selection = new int[Math.abs(dragStart / COLUMNS - index / COLUMNS) + 1][Math.abs(dragStart % COLUMNS - index % COLUMNS) + 1];
					for (int y = 0; y < selection.length; y++) {
						for (int x = 0; x < selection[y].length; x++) {
							int tile = (top + y) * COLUMNS + left + x;
							// Cells in the last row past the end become -1. Example: 18 tiles and
							// a drag from 3 to 17 give {{1, 2, 3}, {17, -1, -1}}.
							selection[y][x] = tile < getCount() ? tile : -1;
						}
					}
					// Only a changed rectangle is set, so moving within one cell does not notify
					// again.
					if (!Arrays.deepEquals(selection, selectedTiles)) {
						setSelectedTiles(selection);
					}
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				// A hand cursor over a selectable tile; null lets the component use its parent's
				// cursor.
				setCursor(selectionEnabled && toTile(e) >= 0 ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
			}
		};
		addMouseListener(mouseAdapter);
		addMouseMotionListener(mouseAdapter);
	}

	public void setTiles(Tiles tiles, Palette palette) {
		if (this.tiles != null) {
			// The listener leaves the old sources before joining the new ones; this.tiles is null
			// only on the first call from the constructor.
			this.tiles.removeChangeListener(changeListener);
			this.palette.removeChangeListener(changeListener);
		}
		this.tiles = tiles;
		this.palette = palette;
		tiles.addChangeListener(changeListener);
		palette.addChangeListener(changeListener);
		// Rows are the tile count rounded up, at least one: 33 tiles give (33 + 15) / 16 = 3 rows,
		// 24 pixels high, and an empty set gives 128x8.
		image = new BufferedImage(COLUMNS * 8, Math.max(1, (getCount() + COLUMNS - 1) / COLUMNS) * 8, BufferedImage.TYPE_INT_RGB);
		// A selection reaching past the new set falls back to its first tile.
		for (int[] row : selectedTiles) {
			for (int tile : row) {
				if (tile >= getCount()) {
					selectedTiles = new int[][] {{0}};
					break;
				}
			}
		}
		update();
		revalidate();
	}

	private int getCount() {
		// Each tile takes 32 bytes of the set's data.
		return tiles.getLength() / 32;
	}

	private void update() {
		int i = 0;
		for (int rgb : palette.getColors()) {
			colors[i++] = new Color((rgb & 0x3) * 255 / 3, ((rgb & 0xC) >> 2) * 255 / 3, ((rgb & 0x30) >> 4) * 255 / 3);
		}
		int[] vram = tiles.getVRAM();
		Graphics2D g = image.createGraphics();
		g.setColor(Color.GRAY);
		// The grey fill shows in the cells after the last tile.
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		for (i = 0; i < getCount(); i++) {
			// Character word: palette half in bit 11 and the VRAM tile number from the set's byte
			// destination / 32 plus i. Example: destination 0x2000, pal 1, i 5 gives 0x800 | 261 =
			// 0x905, drawn at column 5, row 0.
			Renderer.renderCharacter(vram, pal << 11 | tiles.getDestination() / 32 + i, i % COLUMNS * 8, i / COLUMNS * 8, colors, g);
		}
		g.dispose();
		repaint();
	}

	public void setPal(int pal) {
		this.pal = pal;
		update();
	}

	public void setMatchParentWidth(boolean matchParentWidth) {
		// Read only by getPreferredSize, so it takes effect at the next layout.
		this.matchParentWidth = matchParentWidth;
	}

	public void setMultiSelectionEnabled(boolean multiSelectionEnabled) {
		this.multiSelectionEnabled = multiSelectionEnabled;
	}

	public void setSelectionEnabled(boolean selectionEnabled) {
		this.selectionEnabled = selectionEnabled;
		// Repaint, because paintComponent draws the outlines only while selection is enabled.
		repaint();
	}

	/**
	 * A null selection keeps the current one.
	 */
	public void setSelectedTiles(int[][] selectedTiles) {
		if (selectedTiles != null) {
			this.selectedTiles = selectedTiles;
		}
		// Listeners are told even when the argument is null and nothing changed.
		repaint();
		fireActionPerformed();
	}

	/**
	 * Returns per selected cell the 32 VRAM bytes of its tile, null for an empty cell.
	 */
	public int[][][] getSelectedTiles() {
		int[][][] result = new int[selectedTiles.length][][];
		for (int y = 0; y < selectedTiles.length; y++) {
			result[y] = new int[selectedTiles[y].length][];
			for (int x = 0; x < selectedTiles[y].length; x++) {
				// Tiles.getTile is asked only for cells that hold a tile.
				result[y][x] = selectedTiles[y][x] < 0 ? null : tiles.getTile(selectedTiles[y][x]);
			}
		}
		return result;
	}

	public void setSelectedTile(int selectedTile) {
		setSelectedTiles(new int[][] {{selectedTile}});
	}

	public int getSelectedTile() {
		// Top-left cell of the rectangle. For a selection made by dragging it is never -1, since
		// it lies at or before both dragged tiles.
		return selectedTiles[0][0];
	}

	public int getPixel(int y, int x, int pixel) {
		// y and x index the selection rectangle, not the tile grid.
		return tiles.getPixel(selectedTiles[y][x], pixel);
	}

	public void setPixel(final int y, final int x, final int pixel, final int colour) {
		TransactionManager.getInstance().runTransaction(new Runnable() {
			@Override
			public void run() {
				// selectedTiles is read when the transaction runs, not when setPixel was called.
				tiles.setPixel(selectedTiles[y][x], pixel, colour);
			}
		});
	}

	public void flipH() {
		TransactionManager.getInstance().runTransaction(new Runnable() {
			@Override
			public void run() {
				tiles.flipH(selectedTiles);
			}
		});
	}

	public void flipV() {
		TransactionManager.getInstance().runTransaction(new Runnable() {
			@Override
			public void run() {
				tiles.flipV(selectedTiles);
			}
		});
	}

	/**
	 * Copies the selected tiles as one image, empty cells black.
	 */
	public void copyTilesToClipboard() {
		// Size follows the first row; a rectangle from dragging has rows of equal width.
		BufferedImage copy = new BufferedImage(selectedTiles[0].length * 8, selectedTiles.length * 8, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = copy.createGraphics();
		for (int y = 0; y < selectedTiles.length; y++) {
			for (int x = 0; x < selectedTiles[y].length; x++) {
				int tile = selectedTiles[y][x];
				if (tile >= 0) {
					// Pixels come from the rendered image, so the copy uses the palette half being
					// shown.
					g.drawImage(image.getSubimage(tile % COLUMNS * 8, tile / COLUMNS * 8, 8, 8), x * 8, y * 8, null);
				}
			}
		}
		g.dispose();
		copyToClipboard(copy);
	}

	/**
	 * Copies all tiles as the image shown, 16 tiles wide.
	 */
	public void copyToClipboard() {
		// getSubimage shares the image's pixels; copyToClipboard then copies them into a new
		// buffer.
		copyToClipboard(image.getSubimage(0, 0, image.getWidth(), image.getHeight()));
	}

	private static void copyToClipboard(Image picture) {
		// The pixels are copied now, so later redraws do not change what was copied.
		final BufferedImage data = new BufferedImage(picture.getWidth(null), picture.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = data.createGraphics();
		g.drawImage(picture, 0, 0, null);
		g.dispose();
		// The clipboard content offers only imageFlavor and has no owner to notify.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.imageFlavor};
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				return data;
			}
		}, null);
	}

	public boolean canPasteFromClipboard() {
		return Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor);
	}

	/**
	 * Pastes the image into the selected tiles, 8x8 pixels a cell, each pixel becoming the
	 * nearest colour of the palette half.
	 */
	public void pasteTileFromClipboard() {
		// null when the clipboard holds no image or reading it failed.
		final int[][] pixels = getClipboardPixels();
		if (pixels == null) {
			return;
		}
		// A cell stays null when the image does not cover its full 8x8 block. Example: a 20x8
		// image over a selection three cells wide fills cells 0 and 1, since cell 2 needs 24
		// pixels.
		final int[][][][] colours = new int[selectedTiles.length][selectedTiles[0].length][][];
		for (int y = 0; y < selectedTiles.length && y * 8 + 8 <= pixels.length; y++) {
			for (int x = 0; x < selectedTiles[y].length && x * 8 + 8 <= pixels[0].length; x++) {
				colours[y][x] = new int[8][8];
				for (int row = 0; row < 8; row++) {
					// Row by row, each cell takes the 8 pixels at its column offset.
					System.arraycopy(pixels[y * 8 + row], x * 8, colours[y][x][row], 0, 8);
				}
			}
		}
		TransactionManager.getInstance().runTransaction(new Runnable() {
			@Override
			public void run() {
				tiles.setPixels(selectedTiles, colours);
			}
		});
	}

	/**
	 * Pastes the image over all tiles, laid out as copyToClipboard copies them.
	 */
	public void pasteFromClipboard() {
		final int[][] pixels = getClipboardPixels();
		if (pixels != null) {
			TransactionManager.getInstance().runTransaction(new Runnable() {
				@Override
				public void run() {
					tiles.setPixels(pixels);
				}
			});
		}
	}

	private int[][] getClipboardPixels() {
		// The pasted image is drawn into an RGB buffer so getRGB works for any Image; alpha is
		// dropped.
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			if (!clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
				return null;
			}
			Image pasted = (Image) clipboard.getData(DataFlavor.imageFlavor);
			BufferedImage picture = new BufferedImage(pasted.getWidth(null), pasted.getHeight(null), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = picture.createGraphics();
			g.drawImage(pasted, 0, 0, null);
			g.dispose();
			int[][] pixels = new int[picture.getHeight()][picture.getWidth()];
			for (int y = 0; y < pixels.length; y++) {
				for (int x = 0; x < pixels[y].length; x++) {
					// Every pixel becomes a colour index of the current palette half.
					pixels[y][x] = nearestColour(new Color(picture.getRGB(x, y)));
				}
			}
			return pixels;
		} catch (UnsupportedFlavorException | IOException e) {
			// Read errors are printed and handled as an empty clipboard.
			e.printStackTrace();
			return null;
		}
	}

	private int nearestColour(Color colour) {
		int best = 0;
		int bestDistance = Integer.MAX_VALUE;
		// Searches the first 2^bpp colours of the half by squared RGB distance; with 4 bits per
		// pixel that is colors[pal * 16] to colors[pal * 16 + 15]. The strict < keeps the lower
		// index on a tie.
		for (int i = 0; i < 1 << tiles.getBPP(); i++) {
			Color c = colors[pal * 16 + i];
			int dr = c.getRed() - colour.getRed(), dg = c.getGreen() - colour.getGreen(), db = c.getBlue() - colour.getBlue();
			if (dr * dr + dg * dg + db * db < bestDistance) {
				bestDistance = dr * dr + dg * dg + db * db;
				best = i;
			}
		}
		return best;
	}

	public final void addActionListener(ActionListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	protected final void fireActionPerformed() {
		for (ActionListener listener : listeners) {
			// Listeners get a null event and read the selection themselves.
			listener.actionPerformed(null);
		}
	}

	private int toTile(MouseEvent e) {
		// Checked before dividing, because int truncation would map points just above or left of
		// the grid to tile 0.
		if (e.getX() < offsetX || e.getY() < offsetY) {
			return -1;
		}
		int x = (int) ((e.getX() - offsetX) / scale) / 8;
		int y = (int) ((e.getY() - offsetY) / scale) / 8;
		int index = y * COLUMNS + x;
		// x past 15 is right of the grid; index at or past the count is below the last tile.
		return x < COLUMNS && index < getCount() ? index : -1;
	}

	@Override
	public float getScale() {
		return scale;
	}

	@Override
	public Dimension getPreferredSize() {
		// Local scale for sizing only; the field is set in paintComponent.
		float scale = getPreferredScale();
		if (matchParentWidth && getParent() != null && getParent().getWidth() > 0) {
			// Fits the parent's width: a parent 300 wide over the 128-pixel image gives 2.34, or 2
			// with integer scaling, and the height uses the same scale.
			scale = (float) getParent().getWidth() / image.getWidth();
			if (isIntegerScaling()) {
				scale = Math.max(1, (int) scale);
			}
		}
		return new Dimension((int) (image.getWidth() * scale), (int) (image.getHeight() * scale));
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Insets insets = getInsets();
		int width = getWidth() - (insets.left + insets.right);
		int height = getHeight() - (insets.top + insets.bottom);
		// Largest scale at which the image fits both ways; integer scaling rounds down but never
		// below 1.
		float newScale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
		if (isIntegerScaling()) {
			newScale = Math.max(1, (int) newScale);
		}
		// A zero area before layout gives 0 and keeps the old scale.
		if (newScale > 0 && scale != newScale) {
			scale = newScale;
			scaleUpdated();
		}
		// Centres the image; toTile subtracts these offsets.
		offsetX = Math.max(0, (int) ((width - image.getWidth() * scale) / 2)) + insets.left;
		offsetY = Math.max(0, (int) ((height - image.getHeight() * scale) / 2)) + insets.top;
		g.drawImage(image, offsetX, offsetY, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), null);
		if (selectionEnabled) {
			// Sprite tiles are outlined in magenta, others in white.
			g.setColor(tiles.isSprite() ? Color.MAGENTA : Color.WHITE);
			int cell = (int) (8 * scale);
			for (int[] row : selectedTiles) {
				for (int tile : row) {
					if (tile >= 0) {
						// drawRect covers width + 1 pixels, hence cell - 1.
						g.drawRect(offsetX + (int) (tile % COLUMNS * 8 * scale), offsetY + (int) (tile / COLUMNS * 8 * scale), cell - 1, cell - 1);
					}
				}
			}
		}
	}
}
