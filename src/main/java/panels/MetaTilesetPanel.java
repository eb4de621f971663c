/*
 * Shows every meta tile of a meta tileset as one picture and lets the user select, edit, copy and
 * paste them. A meta tile image is drawn from the tileset's VRAM and the palette colours, and the
 * three change listeners keep it current as those objects change. Each paint copies that image
 * into a second buffer, draws the selection and the red markers on top, then scales and centres
 * it. Mouse presses pick a meta tile and tell the registered action listeners. Every edit runs on
 * the selected meta tile and sub tile through the TransactionManager.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.MetaTileset;
import data.Palette;
import data.Tileset;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import mastersystem.Renderer;

import transactions.TransactionManager;

public class MetaTilesetPanel extends ScalablePanel {
	
	private final Cursor DEFAULT_CURSOR;
	private final Cursor HAND_CURSOR;
	
	/**
	 * Only the rendered meta tiles go here. The selection frame and markers are drawn into buffer
	 * on each paint, so this image is redrawn only when tile, palette or meta tile data change.
	 */
	private final BufferedImage metaTiles;
	private final BufferedImage buffer;
	
	private final Color[] colors;
	private MetaTileset metaTileset;
	private Tileset tileset;
	private Palette palette;
	
	private int selectedMetaTile;
	private int selectedSubTile;
	private boolean selectUnusableEnabled;
	private boolean showTileAttributes;
	
	private boolean editRequested;
	
	private int offsetX;
	private int offsetY;
	/**
	 * Component pixels per image pixel, set only in paintComponent. offsetX and offsetY are where
	 * the scaled image starts, and the mouse handlers need all three to map a click back to an
	 * image pixel.
	 */
	private float scale;
	
	private final LinkedList<ActionListener> listeners;
	
	private final ChangeListener tilesetChangeListener= new ChangeListener() {
		
		@Override
		public void changeOccurred(Change change) {
			// Only change values below 512 trigger a redraw; larger values are ignored here.
			if (change.getData(tileset) < 512) {
				update();
			}
		}
	};
	private final ChangeListener paletteChangeListener = new ChangeListener() {
		
		@Override
		public void changeOccurred(Change change) {
			// A negative value names a block of colours and not a single entry: -1 gives entries 0
			// to 15, -2 gives 16 to 31, and -3 (value 2 after the flip) gives all 32.
			int value = change.getData(palette);
			if (value < 0) {
				value = -value - 1;
				int start = value * 16;
				int stop = start + 16;
				if (value == 2) {
					start = 0;
					stop = 32;
				}
				for (int index = start; index < stop; index++) {
					int color = palette.getColors()[index];
					// Each palette entry holds three 2-bit channels, red in bits 0-1, green in
					// bits 2-3 and blue in bits 4-5. Each channel is scaled from 0..3 to 0..255,
					// so 1 becomes 85 and 3 becomes 255.
					colors[index] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
				}
			} else {
				int color = palette.getColors()[value];
				colors[value] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
			}
			update();
		}
	};
	private final ChangeListener metaTileChangeListener = new ChangeListener() {
		
		@Override
		public void changeOccurred(Change change) {
			int index = change.getData(metaTileset);
			// A negative index means the whole meta tileset changed. Otherwise only that tile is
			// redrawn, at column index % 16 and row index / 16. Index 18, for example, lands in
			// column 2, row 1.
			if (index < 0) {
				update();
			} else {
				Graphics2D g = metaTiles.createGraphics();
				Renderer.renderMetaTile(tileset.getVRAM(), metaTileset.getMetaTile(index), index % 16 * metaTileset.getMetaTileWidth(), index / 16 * metaTileset.getMetaTileHeight(), showTileAttributes, colors, g);
				g.dispose();
				repaint();
			}
		}
	};
	
	private final MouseAdapter mouseAdapter = new MouseAdapter() {
		
		@Override
		public void mousePressed(MouseEvent e) {
			int x = toScreenX(e.getX());
			int y = toScreenY(e.getY());
			// Reset on every press, so a press outside the image or with another button clears an
			// earlier right-click request.
			editRequested = false;
			if (x >= 0 && x < metaTiles.getWidth() && y >= 0 && y < metaTiles.getHeight()) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					setSelectedMetaTile(y / metaTileset.getMetaTileHeight() * 16 + x / 16);
				} else if (SwingUtilities.isRightMouseButton(e)) {
					// Set before selecting, because setSelectedMetaTile fires the action listeners
					// and they may call isEditRequested() right away.
					editRequested = true;
					// Row is y divided by the meta tile height, times 16 tiles per row. Column is
					// x / 16, so x = 40 gives column 2.
					setSelectedMetaTile(y / metaTileset.getMetaTileHeight() * 16 + x / 16);
				}
			}
		}
	};
	private final MouseMotionAdapter mouseMotionAdapter = new MouseMotionAdapter() {
		
		@Override
		public void mouseMoved(MouseEvent e) {
			int x = toScreenX(e.getX());
			int y = toScreenY(e.getY());
			if (x >= 0 && x < metaTiles.getWidth() && y >= 0 && y < metaTiles.getHeight()) {
				setCursor(HAND_CURSOR);
			} else {
				setCursor(DEFAULT_CURSOR);
			}
		}
	};
	
	/**
	 * Constructor.
	 */
	public MetaTilesetPanel(MetaTileset metaTileset, Tileset tileset, Palette palette) {
		super();
		// Saved before any other cursor is set, so mouseMoved can put the panel's own cursor back
		// when the pointer leaves the image.
		DEFAULT_CURSOR = getCursor();
		HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		colors = new Color[32];
		scale = 1.0f;
		selectedSubTile = -1;
		listeners = new LinkedList<>();
		// The image is always 256 pixels wide. rows is a height in pixels, the number of tile rows
		// times the meta tile height.
		int columns = 256 / metaTileset.getMetaTileWidth();
		int rows = metaTileset.getNumberOfMetaTiles() / columns * metaTileset.getMetaTileHeight();
		metaTiles = new BufferedImage(256, rows, BufferedImage.TYPE_INT_RGB);
		buffer = new BufferedImage(metaTiles.getWidth(), metaTiles.getHeight(), metaTiles.getType());
		// Also registers the three change listeners and fills colors. The image must exist first,
		// because the update() at its end renders into it.
		setTileset(metaTileset, tileset, palette);
		addMouseListener(mouseAdapter);
		addMouseMotionListener(mouseMotionAdapter);
	}
	
	/**
	 * Converts the current meta tiles into a textual string and copies it to the clipboard.
	 */
	public void copyToClipboard() {
		// Builds one space-separated list of "$XX" hex values over all meta tiles, in order.
		// canPasteFromClipboard and pasteFromClipboard read this same format back.
		String dataString = "";
		for (int[] metaTile : metaTileset.getMetaTiles()) {
			for (int value : metaTile) {
				if (!dataString.isEmpty()) {
					dataString += " ";
				}
				dataString +=  String.format("$%02X", value);
			}
		}
		final String dataString1 = dataString;
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			
			private BufferedImage data;
			{
				// The raster is copied when the clipboard contents are made, so later edits to the
				// panel do not change the image already copied.
				data = new BufferedImage(metaTiles.getColorModel(), metaTiles.copyData(null), metaTiles.isAlphaPremultiplied(), null);
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				if (DataFlavor.stringFlavor.equals(flavor) || DataFlavor.imageFlavor.equals(flavor)) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.stringFlavor, DataFlavor.imageFlavor};
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				if (DataFlavor.stringFlavor.equals(flavor)) {
					return dataString1;
				} else {
					return data;
				}
			}
			
		}, null);
	}
	
	/**
	 * Converts the currently selected meta tile into a textual string and copies it to the clipboard.
	 */
	public void copySelectedMetaTileToClipboard() {
		// The meta tile is drawn at 0,0 into its own 32x32 image with attributes off, so the
		// copied picture has no attribute marks.
		BufferedImage dataImage = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dataImage.createGraphics();
		Renderer.renderMetaTile(tileset.getVRAM(), metaTileset.getMetaTile(selectedMetaTile), 0, 0, false, colors, g);
		g.dispose();
		String dataString = "";
		for (int value : metaTileset.getMetaTile(selectedMetaTile)) {
			if (!dataString.isEmpty()) {
				dataString += " ";
			}
			dataString +=  String.format("$%02X", value);
		}
		final String dataString1 = dataString;
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				if (DataFlavor.stringFlavor.equals(flavor) || DataFlavor.imageFlavor.equals(flavor)) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.stringFlavor, DataFlavor.imageFlavor};
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				if (DataFlavor.stringFlavor.equals(flavor)) {
					return dataString1;
				} else {
					return dataImage;
				}
			}
			
		}, null);
	}
	
	/**
	 * Checks whether the data on the clipboard is valid meta tileset data. If so, it can be pasted.
	 */
	public boolean canPasteFromClipboard() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				String string = (String) clipboard.getData(DataFlavor.stringFlavor);
				String[] values = string.split(" ");
				// The text must hold exactly 8 values for each meta tile, the same layout
				// copyToClipboard writes.
				if (values.length != metaTileset.getNumberOfMetaTiles() * 8) {
					// incorrect number of values
					return false;
				}
				// every value should be a parsable hexadecimal value
				for (int index = 0; index < values.length; index++) {
					try {
						// substring(1) drops the first character of each token, the "$" prefix in
						// copied data, and the rest is parsed as hex.
						Integer.parseInt(values[index].substring(1), 16);
					} catch (NumberFormatException e) {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		} catch (IllegalStateException e) {
			return false;
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Pastes meta tileset data from the clipboard, only if {@link #canPasteFromClipboard()} returns true.
	 */
	public void pasteFromClipboard() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				String string = (String) clipboard.getData(DataFlavor.stringFlavor);
				setMetaTiles(string);
			}
		} catch (IllegalStateException e) {
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the meta tiles of this meta tileset for a given textual string.
	 */
	private void setMetaTiles(String string) {
		String[] values = string.split(" ");
		// The count and the parse checks are run again here, so text that changed after
		// canPasteFromClipboard still cannot be applied.
		if (values.length != metaTileset.getNumberOfMetaTiles() * 8) {
			return;
		}
		// The whole array is parsed before the transaction starts. Any bad value returns early, so
		// a paste never half-applies.
		final int[][] metaTiles = new int[metaTileset.getNumberOfMetaTiles()][8];
		for (int row = 0; row < metaTiles.length; row++) {
			for (int column = 0; column < metaTiles[0].length; column++) {
				try {
					metaTiles[row][column] = Integer.parseInt(values[row * 8 + column].substring(1), 16);
				} catch (NumberFormatException e) {
					return;
				}
			}
		}
		TransactionManager.getInstance().runTransaction(new Runnable() {
			
			@Override
			public void run() {
				metaTileset.setMetaTiles(metaTiles);
			}
		});
	}
	
	/**
	 * Checks whether the data on the clipboard is valid meta tile data. If so, it can be pasted.
	 */
	public boolean canPasteMetaTileFromClipboard() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				String string = (String) clipboard.getData(DataFlavor.stringFlavor);
				String[] values = string.split(" ");
				if (values.length != 8) {
					// incorrect number of values
					return false;
				}
				// there should be 8 parsable byte values
				for (int index = 0; index < values.length; index++) {
					try {
						Integer.parseInt(values[index].substring(1), 16);
					} catch (NumberFormatException e) {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		} catch (IllegalStateException e) {
			return false;
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Pastes meta tile data from the clipboard, only if {@link #canPasteMetaTileFromClipboard()} returns true.
	 */
	public void pasteMetaTileFromClipboard() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				String string = (String) clipboard.getData(DataFlavor.stringFlavor);
				setMetaTile(string);
			}
		} catch (IllegalStateException e) {
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the meta tile data for a given textual string.
	 */
	private void setMetaTile(String string) {
		String[] values = string.split(" ");
		// A single meta tile is exactly 8 values, the format copySelectedMetaTileToClipboard
		// writes.
		if (values.length != 8) {
			return;
		}
		final int[] metaTile = new int[8];
		for (int column = 0; column < metaTile.length; column++) {
			try {
				metaTile[column] = Integer.parseInt(values[column].substring(1), 16);
			} catch (NumberFormatException e) {
				return;
			}
		}
		TransactionManager.getInstance().runTransaction(new Runnable() {
			
			@Override
			public void run() {
				// Writes to whichever meta tile is selected when the transaction runs.
				metaTileset.setMetaTile(selectedMetaTile, metaTile);
			}
		});
	}
	
	/**
	 * Assigns a new tileset to the panel.
	 */
	public void setTileset(MetaTileset metaTileset, Tileset tileset, Palette palette) {
		// Listeners come off the old objects only when a different object replaces them. In the
		// constructor all three fields are still null, so nothing is removed.
		if (this.tileset != null && this.tileset != tileset) {
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		if (this.palette != null && this.palette != palette) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		if (this.metaTileset != null && this.metaTileset != metaTileset) {
			this.metaTileset.removeChangeListener(metaTileChangeListener);
		}
		this.tileset = tileset;
		this.metaTileset = metaTileset;
		this.palette = palette;
		int index = 0;
		// Fills colors in palette order. colors holds 32 entries, so the palette must not give
		// more.
		for (int value : palette.getColors()) {
			colors[index++] = new Color((value & 0x03) * 255 / 3, ((value & 0x0C) >> 2) * 255 / 3, ((value & 0x30) >> 4) * 255 / 3);
		}
		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		metaTileset.addChangeListener(metaTileChangeListener);
		selectedSubTile = -1;
		// If the current selection is invalid, or unusable while unusable tiles cannot be
		// selected, the first valid, selectable meta tile is chosen. If none qualifies, the
		// selection stays as it was.
		if (!metaTileset.isValid(selectedMetaTile) || !selectUnusableEnabled && !metaTileset.isUsable(selectedMetaTile, tileset)) {
			for (index = 0; index < metaTileset.getNumberOfMetaTiles(); index++) {
				if (metaTileset.isValid(index) && (selectUnusableEnabled || metaTileset.isUsable(index, tileset))) {
					setSelectedMetaTile(index);
					break;
				}
			}
		}
		update();
	}
	
	/**
	 * Sets this panel to show the meta tile attributes drawn if tile attributes are turned on.
	 */
	public void setShowTileAttributes(boolean showTileAttributes) {
		this.showTileAttributes = showTileAttributes;
		update();
	}
	
	/**
	 * Returns whether the meta tile attributes are drawn if tile attributes are turned on.
	 */
	public boolean isShowTileAttributes() {
		return showTileAttributes;
	}
	
	@Override
	public float getScale() {
		return scale;
	}
	
	@Override
	public Dimension getPreferredSize() {
		Insets insets = getInsets();
		// The preferred size is the image size times the preferred scale, plus the border insets.
		return new Dimension((int) (metaTiles.getWidth() * getPreferredScale()) + insets.left + insets.right, (int) (metaTiles.getHeight() * getPreferredScale()) + insets.top + insets.bottom);
	}
	
	private int toScreenX(int x) {
		// The int cast rounds toward zero, so a point slightly left of the image would map to 0.
		// Taking 1 off makes it negative, so the bounds checks treat it as outside. For example,
		// -0.5 becomes -1, not 0.
		return x >= offsetX ? (int) ((x - offsetX) / scale) : (int) ((x - offsetX) / scale) - 1;
	}
	
	private int toScreenY(int y) {
		return y >= offsetY ? (int) ((y - offsetY) / scale) : (int) ((y - offsetY) / scale) - 1;
	}
	
	/**
	 * Marks a given meta tile as the selected aka current meta tile.
	 */
	public void setSelectedMetaTile(int index) {
		// Unusable tiles are ignored unless selectUnusableEnabled is on. In that case the
		// selection, sub tile and listeners stay as they were.
		if (selectUnusableEnabled || metaTileset.isUsable(index, tileset)) {
			selectedMetaTile = index;
			// A new meta tile always clears the sub tile selection, so edits then work on the
			// whole meta tile.
			selectedSubTile = -1;
			repaint();
			fireActionPerformed();
		}
	}
	
	/**
	 * Returns true if unusable meta tiles are also selectable, or false if not.
	 */
	public boolean isSelectUnusableEnabled( ) {
		return selectUnusableEnabled;
	}
	
	/**
	 * Enables or disables that unusable meta tiles can be selected.
	 */
	public void setSelectUnusableEnabled(boolean selectUnusableEnabled) {
		this.selectUnusableEnabled = selectUnusableEnabled;
	}
	
	/**
	 * Marks a given 8x8 sub tile as the selected aka current sub tile.
	 */
	public void setSelectedMetaSubTile(int subTile) {
		selectedSubTile = subTile;
		repaint();
	}
	
	/**
	 * Returns the index aka address of the selected meta tile.
	 */
	public int getSelectedMetaTileIndex() {
		return selectedMetaTile;
	}
	
	/**
	 * Returns the selected meta tile.
	 */
	public int[] getSelectedMetaTile() {
		return metaTileset.getMetaTile(selectedMetaTile);
	}
	
	/**
	 * Sets the tile index of the selected tile.
	 */
	public void setSubTile(final int index) {
		// Only runs when a sub tile is selected. At -1 the call does nothing.
		if (selectedSubTile >= 0) {
			TransactionManager.getInstance().runTransaction(new Runnable() {
				
				@Override
				public void run() {
					metaTileset.setSubTile(selectedMetaTile, selectedSubTile, index);
				}
			});
		}
	}
	
	/**
	 * Assigns a new palette to the selected sub tile.
	 */
	public void setPalette(final int palette) {
		TransactionManager.getInstance().runTransaction(new Runnable() {
			
			@Override
			public void run() {
				metaTileset.setPalette(selectedMetaTile, selectedSubTile, palette);
			}
		});
	}
	
	/**
	 * Assigns new flags the selected tile.
	 */
	public void setFlags(final int flags) {
		TransactionManager.getInstance().runTransaction(new Runnable() {
			
			@Override
			public void run() {
				metaTileset.setFlags(selectedMetaTile, selectedSubTile, flags);
			}
		});
	}
	
	/**
	 * Turns the tile priority of the selected tile on or off.
	 */
	public void setPriority(final boolean priority) {
		TransactionManager.getInstance().runTransaction(new Runnable() {
			
			@Override
			public void run() {
				metaTileset.setPriority(selectedMetaTile, selectedSubTile, priority);
			}
		});
	}
	
	/**
	 * Flips the selected tile horizontally.
	 */
	public void flipH() {
		TransactionManager.getInstance().runTransaction(new Runnable() {
			
			@Override
			public void run() {
				metaTileset.flipH(selectedMetaTile, selectedSubTile);
			}
		});
	}
	
	/**
	 * Flips the selected tile vertically.
	 */
	public void flipV() {
		TransactionManager.getInstance().runTransaction(new Runnable() {
			
			@Override
			public void run() {
				metaTileset.flipV(selectedMetaTile, selectedSubTile);
			}
		});
	}
	
	/**
	 * Returns whether an edit of a sub tile of a meta tile has been requested.
	 */
	public boolean isEditRequested() {
		return editRequested;
	}
	
	/**
	 * Completely redraws this meta tileset.
	 */
	private void update() {
		int[] vram = tileset.getVRAM();
		int[][] metaTiles = metaTileset.getMetaTiles();
		Graphics2D g = this.metaTiles.createGraphics();
		for (int index = 0; index < metaTiles.length; index++) {
			Renderer.renderMetaTile(vram, metaTiles[index], index % 16 * metaTileset.getMetaTileWidth(), index / 16 * metaTileset.getMetaTileHeight(), showTileAttributes, colors, g);
		}
		g.dispose();
		repaint();
	}

	/**
     * Notifies all listeners of an action on this component.
     */
    protected final void fireActionPerformed() {
    	for (ActionListener listener : listeners) {
			// Listeners get a null event, so they must read the state they need from the panel.
			listener.actionPerformed(null);
		}
    }
	
    /**
     * Adds a listener to this component.
     */
	public final void addActionListener(ActionListener listener) {
		// The same listener is added only once, so it is not notified twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	/**
     * Removes a listener from this component.
     */
	public final void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		
		// The frame and markers go into buffer and not metaTiles, so the rendered tiles are never
		// overdrawn.
		Graphics2D g = buffer.createGraphics();
		g.drawImage(metaTiles, 0, 0, null);
		if (selectedMetaTile >= 0) {
			if (selectedSubTile >= 0) {
				g.setColor(Color.WHITE);
				// Sub tiles are numbered left to right, then top to bottom, two to a row. Sub tile
				// 3 gives an 8x8 frame 8 pixels right and 8 pixels down inside the meta tile.
				g.drawRect(selectedMetaTile % 16 * metaTileset.getMetaTileWidth() + selectedSubTile % 2 * 8, selectedMetaTile / 16 * metaTileset.getMetaTileHeight() + selectedSubTile / 2 * 8, 8, 8);
			} else {
				g.setColor(Color.WHITE);
				g.drawRect(selectedMetaTile % 16 * metaTileset.getMetaTileWidth(), selectedMetaTile / 16 * metaTileset.getMetaTileHeight(), 16, metaTileset.getMetaTileHeight());
			}
		}
		g.setColor(Color.RED);
		g.setStroke(new BasicStroke(1.5f));
		for (int index = 0; index < metaTileset.getNumberOfMetaTiles(); index++) {
			if (!metaTileset.isUsable(index, tileset)) {
				// An unusable tile gets a line from top left to bottom right, and an invalid tile
				// gets the other diagonal. A tile that is both shows an X.
				g.drawLine(index % 16 * metaTileset.getMetaTileWidth() + 1, index / 16 * metaTileset.getMetaTileHeight() + 1, (index % 16 + 1) * metaTileset.getMetaTileWidth() - 2, (index / 16 + 1) * metaTileset.getMetaTileHeight() - 2);
			}
			if (!metaTileset.isValid(index)) {
				g.drawLine(index % 16 * metaTileset.getMetaTileWidth() + 1, (index / 16 + 1) * metaTileset.getMetaTileHeight() - 2, (index % 16 + 1) * metaTileset.getMetaTileWidth() - 2, index / 16 * metaTileset.getMetaTileHeight() + 1);
			}
		}
		g.dispose();
		
		Insets insets = getInsets();
		int width = getWidth() - (insets.left + insets.right);
		int height = getHeight() - (insets.top + insets.bottom);
		// The largest scale at which the whole buffer still fits inside the insets.
		float preferredScale = Math.min((float) width / buffer.getWidth(), (float) height / buffer.getHeight());
		if (isIntegerScaling()) {
			if (scale != (int) scale || preferredScale - scale < 0.0f || preferredScale - scale >= 1.0f) {
				// Moves at most one whole step toward the preferred scale each paint, and never
				// below 1. From scale 1 with preferred 3.4 the result is 2. From scale 2 with
				// preferred 1.6 it is int(1.6) = 1. From 2 with preferred 2.5 no step is taken,
				// since the outer test fails.
				float newScale = Math.max(1, (int) (scale + Math.max(-1.0f, Math.min(1.0f, (preferredScale - scale) * 1.0f))));
				if (scale != newScale) {
					scale = newScale;
					scaleUpdated();
				}
			}
		} else if (Math.abs(preferredScale - scale) * buffer.getWidth() > 2.0f && Math.abs(preferredScale - scale) * buffer.getHeight() > 2.0f) {
			scale += (preferredScale - scale) * 0.5f;
			scaleUpdated();
		}
		// Centres the scaled image in the free space. The offset is clamped to 0 so an image
		// larger than the panel starts at the top-left inset.
		offsetX = Math.max(0, (int) ((width - buffer.getWidth() * scale) / 2.0f)) + insets.left;
		offsetY = Math.max(0, (int) ((height - buffer.getHeight() * scale) / 2.0f)) + insets.top;
		g0.drawImage(buffer, offsetX, offsetY, (int) (buffer.getWidth() * scale), (int) (buffer.getHeight() * scale), null);
	}
}
