/*
 * Shows a tileset's video-memory characters in a 32-column grid, lets the user pick a tile and, in
 * edit mode, drag a block of tiles to a new destination. update renders the characters into tiles
 * whenever the tileset, palette or attributes change. paintComponent composes tiles, red strokes
 * for tiles outside the tileset, an optional overlay and the selection outline into buffer, then
 * scales buffer to fit. Mouse points are mapped back through the scale and offsets from the last
 * paint. Moves run through TransactionManager, and tile picks fire action listeners with a null
 * event.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.Tiles;
import data.Tileset;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import mastersystem.Renderer;

import transactions.TransactionManager;

public class TilesetPanel extends ScalablePanel {
	/**
	 * Rendered characters, 256 pixels wide (32 tiles) and 64 or 48 pixels high depending on the
	 * tileset's destination.
	 */
	private BufferedImage tiles;
	/**
	 * Optional overlay from showSubTileset, drawn over the grid until hideSubTileset clears it.
	 */
	private BufferedImage subTileset;
	/**
	 * Scratch image the same size as tiles, in which each paint is composed before scaling.
	 */
	private BufferedImage buffer;
	private final Color[] colors = new Color[32];
	private Tileset tileset;
	private Palette palette;
	private boolean selectionEnabled;
	private boolean editable;
	private int selectedTile = -1;
	/**
	 * Tile block under the mouse in edit mode; drags move this block.
	 */
	private Tiles selectedSubTileset;
	private int dragXstart;
	private int dragYstart;
	/**
	 * Whole-tile distance from the block's top-left corner to the grab point, kept so the block
	 * follows the mouse instead of snapping its corner to it.
	 */
	private int dragXoffset;
	private int dragYoffset;
	/**
	 * Centring offsets and scale from the last paint, used by toScreenX and toScreenY.
	 */
	private int offsetX;
	private int offsetY;
	private float scale = 1;
	/**
	 * Attribute bits applied, shifted left 8, only to characters that belong to the tileset.
	 */
	private int attributes;
	private boolean matchParentWidth;
	private final LinkedList<ActionListener> listeners = new LinkedList<ActionListener>();
	private final ChangeListener tilesetChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			update();
		}

	};
	private final ChangeListener paletteChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			// A negative value names a bank as -(bank+1), with 2 meaning both banks; e.g. -2
			// reloads entries 16 to 31 and -3 reloads entries 0 to 31.
			int index = change.getData(palette);
			if (index < 0) {
				int i = -index - 1;
				int begin, end;
				begin = i * 16;
				end = begin + 16;
				if (i == 2) {
					begin = 0;
					end = 32;
				}
				for (i = begin; i < end; ++i) {
					int rgb = palette.getColors()[i];
					colors[i] = new Color((rgb & 0x3) * 255 / 3, ((rgb & 0xC) >> 2) * 255 / 3,
							((rgb & 0x30) >> 4) * 255 / 3);
				}
			} else {
				int rgb = palette.getColors()[index];
				colors[index] = new Color((rgb & 0x3) * 255 / 3, ((rgb & 0xC) >> 2) * 255 / 3,
						((rgb & 0x30) >> 4) * 255 / 3);
			}
			update();
		}

	};

	public TilesetPanel(Tileset tileset, Palette palette) {
		setTileset(tileset, palette);
		// The cursor present at construction is kept so it can be restored when nothing under the
		// mouse can be picked or moved.
		final Cursor defaultCursor = getCursor();
		final Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
		final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if ((selectionEnabled || editable) && SwingUtilities.isLeftMouseButton(e)) {
					int x = toScreenX(e.getX());
					int y = toScreenY(e.getY());
					// Tile index in the 32-column grid; e.g. image point (20, 9) gives 1*32 + 2 =
					// 34.
					int index = y / 8 * 32 + x / 8;
					if (x >= 0 && x < tiles.getWidth() && y >= 0 && y < tiles.getHeight() && TilesetPanel.this.tileset.contains(index)) {
						setSelectedTile(index);
					}
					// Only mouseMoved sets selectedSubTileset, and only in edit mode, so a press
					// starts a drag only over a hovered block.
					if (selectedSubTileset != null) {
						// Destinations are byte addresses with 32 bytes per character, so dividing
						// by 32 gives the tile index.
						int dest = TilesetPanel.this.tileset.getTilesDestination(selectedSubTileset) / 32;
						int destX = dest % 32 * 8;
						int destY = dest / 32 * 8;
						// Masking with ~7 keeps whole tiles: for a block at tile 33 (8, 8) pressed
						// at (29, 12), the offsets are 16 and 0.
						dragXoffset = (x - destX) & ~7;
						dragYoffset = (y - destY) & ~7;
						dragXstart = x;
						dragYstart = y;
					}
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				if (editable) {
					selectedSubTileset = null;
					repaint();
				}
				setCursor(defaultCursor);
			}
		});
		addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseMoved(MouseEvent e) {
				int x = toScreenX(e.getX());
				int y = toScreenY(e.getY());
				// x/8 truncates toward zero, so one is subtracted for negative points to keep
				// points left of or above the image off column or row 0.
				int tx = x >= 0 ? x / 8 : x / 8 - 1;
				int ty = y >= 0 ? y / 8 : y / 8 - 1;
				int index = ty * 32 + tx;
				if (editable) {
					selectedSubTileset = null;
					// Multiplying by 32 turns the tile index into the byte address that getTilesAt
					// takes.
					Tiles newSelection = TilesetPanel.this.tileset.getTilesAt(index * 32);
					// Only blocks that the tileset lets move and that already have a destination
					// can be hovered.
					if (newSelection != null && TilesetPanel.this.tileset.canSetTilesDestination(newSelection)
							&& TilesetPanel.this.tileset.getTilesDestination(newSelection) >= 0) {
						selectedSubTileset = newSelection;
					}
					repaint();
				}
				// A movable block takes precedence over a selectable tile when choosing the
				// cursor.
				if (selectedSubTileset != null) {
					setCursor(moveCursor);
				} else if (selectionEnabled && x >= 0 && x < tiles.getWidth() && y >= 0 && y < tiles.getHeight()
						&& TilesetPanel.this.tileset.contains(index)) {
					setCursor(handCursor);
				} else {
					setCursor(defaultCursor);
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				int x = toScreenX(e.getX());
				int y = toScreenY(e.getY());
				if (selectedSubTileset != null && SwingUtilities.isLeftMouseButton(e)) {
					// Shift locks the move to the axis with the larger travel from the press point
					// and holds the other coordinate at its start value.
					if (e.isShiftDown()) {
						if (Math.abs(x - dragXstart) > Math.abs(y - dragYstart)) {
							y = dragYstart;
						} else {
							x = dragXstart;
						}
					}
					// New top-left tile of the block; continuing the press example, dragging to x
					// 45 gives (45 - 16) / 8 = column 3.
					final int tx = (x - dragXoffset) / 8;
					final int ty = (y - dragYoffset) / 8;
					// Each drag event applies the move in its own transaction, and
					// tilesetChangeListener then redraws.
					TransactionManager.getInstance().runTransaction(new Runnable() {
						@Override
						public void run() {
							TilesetPanel.this.tileset.setTilesDestination(selectedSubTileset, (ty * 32 + tx) * 32);
						}
					});
				}
			}
		});
	}

	public void setTileset(Tileset tileset, Palette palette) {
		// Passing the same pair again returns early, which also stops the listeners from being
		// added twice.
		if (tileset == this.tileset && palette == this.palette) {
			return;
		}
		if (this.tileset != null && this.tileset != tileset) {
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		if (this.palette != null && this.palette != palette) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		this.tileset = tileset;
		this.palette = palette;
		// Destinations at or above 0x2000 use 6 rows (192 tiles) and all others use 8 rows (256
		// tiles).
		int height = tileset.getDestination() >= 0x2000 ? 48 : 64;
		// The images are reallocated only when the height changes.
		if (tiles == null || tiles.getHeight() != height) {
			tiles = new BufferedImage(256, height, BufferedImage.TYPE_INT_ARGB);
			buffer = new BufferedImage(tiles.getWidth(), tiles.getHeight(), tiles.getType());
		}
		int i = 0;
		for (int rgb : palette.getColors()) {
			colors[i++] = new Color((rgb & 0x3) * 255 / 3, ((rgb & 0xC) >> 2) * 255 / 3, ((rgb & 0x30) >> 4) * 255 / 3);
		}
		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		// Both selections are reset without notifying listeners.
		selectedTile = -1;
		selectedSubTileset = null;
		update();
	}

	public void setAttributes(int attributes) {
		this.attributes = attributes;
		update();
	}

	public void setSelectionEnabled(boolean selectionEnabled) {
		this.selectionEnabled = selectionEnabled;
		repaint();
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		repaint();
	}

	public void setSelectedTile(int selectedTile) {
		this.selectedTile = selectedTile;
		repaint();
		// Listeners fire even when the same tile is chosen again.
		fireActionPerformed();
	}

	public int getSelectedTile() {
		return selectedTile;
	}

	/**
	 * Renders another tileset's characters from its own VRAM into a 256x48 overlay aligned with
	 * this panel's rows.
	 */
	public void showSubTileset(Tileset tileset) {
		int[] vram = tileset.getVRAM();
		int end = tileset.getDestination() + tileset.getLength();
		subTileset = new BufferedImage(256, 48, BufferedImage.TYPE_INT_ARGB);
		if (tileset.isSprite()) {
			// Rows are shifted up by this panel's first row: a destination of 0x2000 is tile 256
			// on row 8, so 64 pixels are subtracted and tile 256 lands at y 0.
			for (int i = tileset.getDestination() / 32; i < end / 32; ++i) {
				Renderer.renderSpriteCharacter(vram, i, i % 32 * 8,
						i / 32 * 8 - this.tileset.getDestination() / 32 / 32 * 8, colors, subTileset);
			}
		} else {
			Graphics2D g = subTileset.createGraphics();
			for (int i = tileset.getDestination() / 32; i < end / 32; ++i) {
				// Background characters get 0x800 in the attribute word, the same value TilePanel
				// passes for bank 1.
				Renderer.renderCharacter(vram, 0x800 | i, i % 32 * 8,
						i / 32 * 8 - this.tileset.getDestination() / 32 / 32 * 8, colors, g);
			}
			g.dispose();
		}
		repaint();
	}

	public void hideSubTileset() {
		subTileset = null;
		repaint();
	}

	private void update() {
		int[] vram = tileset.getVRAM();
		if (tileset.isSprite()) {
			// Sprite characters are drawn straight into the image, so the image is first cleared
			// to transparent.
			Graphics2D g = tiles.createGraphics();
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, tiles.getWidth(), tiles.getHeight());
			g.dispose();
			for (int i = 0; i < 192; ++i) {
				Renderer.renderSpriteCharacter(vram, i, i % 32 * 8, i / 32 * 8, colors, tiles);
			}
		} else {
			Graphics2D g = tiles.createGraphics();
			if (tileset.getDestination() >= 0x2000) {
				for (int i = 0; i < 192; ++i) {
					// In the upper area 0x100 is added to the character number, so grid tile i
					// shows character 256 + i.
					Renderer.renderCharacter(vram, (tileset.contains(0x100 | i) ? attributes : 0) << 8 | 0x100 | i,
							i % 32 * 8, i / 32 * 8, colors, g);
				}
			} else {
				for (int i = 0; i < 256; ++i) {
					Renderer.renderCharacter(vram, (tileset.contains(i) ? attributes : 0) << 8 | i, i % 32 * 8,
							i / 32 * 8, colors, g);
				}
			}
			g.dispose();
		}
		repaint();
	}

	public void setMatchParentWidth(boolean matchParentWidth) {
		this.matchParentWidth = matchParentWidth;
	}

	@Override
	public float getScale() {
		return scale;
	}

	@Override
	public Dimension getPreferredSize() {
		float scale = getPreferredScale();
		if (matchParentWidth && getParent() != null && getParent().getWidth() > 0) {
			// Fits the parent's width; e.g. a 600-pixel parent gives 600 / 256 = 2.34, which
			// integer scaling cuts to 2.
			scale = (float) getParent().getWidth() / tiles.getWidth();
			if (isIntegerScaling()) {
				scale = (int) scale;
			}
		}
		return new Dimension((int) (tiles.getWidth() * scale), (int) (tiles.getHeight() * scale));
	}

	private int toScreenX(int x) {
		// Reverses the paint transform, and subtracts 1 for points before the offset so that
		// truncation does not map them onto column 0.
		return x >= offsetX ? (int) ((x - offsetX) / scale) : (int) ((x - offsetX) / scale) - 1;
	}

	private int toScreenY(int y) {
		return y >= offsetY ? (int) ((y - offsetY) / scale) : (int) ((y - offsetY) / scale) - 1;
	}

	protected final void fireActionPerformed() {
		for (ActionListener listener : listeners) {
			// Events are null, so listeners read getSelectedTile.
			listener.actionPerformed(null);
		}
	}

	public final void addActionListener(ActionListener listener) {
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
		// The buffer is reused from paint to paint, so it is cleared first.
		Graphics2D buffer = this.buffer.createGraphics();
		Composite oldComposite = buffer.getComposite();
		buffer.setComposite(AlphaComposite.Clear);
		buffer.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
		buffer.setComposite(oldComposite);
		buffer.drawImage(tiles, 0, 0, null);
		buffer.setColor(Color.RED);
		Stroke oldStroke = buffer.getStroke();
		buffer.setStroke(new BasicStroke(1.5f));
		if (tileset.getDestination() >= 0x2000) {
			for (int i = 0; i < 192; ++i) {
				// Tiles outside the tileset get a red diagonal stroke.
				if (!tileset.contains(i)) {
					buffer.drawLine(i % 32 * 8 + 1, i / 32 * 8 + 1, i % 32 * 8 + 6, i / 32 * 8 + 6);
				}
			}
		} else {
			for (int i = 0; i < 256; ++i) {
				if (!tileset.contains(i)) {
					buffer.drawLine(i % 32 * 8 + 1, i / 32 * 8 + 1, i % 32 * 8 + 6, i / 32 * 8 + 6);
				}
			}
		}
		if (subTileset != null) {
			buffer.drawImage(subTileset, 0, 0, null);
		}
		if (editable && selectedSubTileset != null) {
			buffer.setColor(tileset.isSprite() ? Color.MAGENTA : Color.WHITE);
			buffer.setStroke(oldStroke);
			// The outline follows the block across row ends: a left edge, then top and bottom
			// edges row by row wrapping to x 0, then a closing right edge after the last row.
			int dest = tileset.getTilesDestination(selectedSubTileset) / 32;
			int x = dest % 32 * 8;
			int y = dest / 32 * 8;
			// Converts the length from bytes to tiles to pixels; e.g. 128 bytes is 4 tiles, or 32
			// pixels.
			int length = selectedSubTileset.getLength() / 32 * 8;
			buffer.drawLine(x, y, x, y + 7);
			do {
				x %= tiles.getWidth();
				// For a 4-tile block starting at tile 30 (x 240), the first pass draws the 16
				// pixels up to the edge and the second wraps to draw 0 to 15 on the next row.
				int length2 = Math.min(tiles.getWidth() - x, length);
				buffer.drawLine(x, y, x + length2 - 1, y);
				buffer.drawLine(x, y + 7, x + length2 - 1, y + 7);
				x += length2;
				y += 8;
				length -= length2;
			} while (length > 0);
			buffer.drawLine(x - 1, y - 7, x - 1, y);
		} else if (selectionEnabled && selectedTile >= 0) {
			buffer.setColor(tileset.isSprite() ? Color.MAGENTA : Color.WHITE);
			buffer.setStroke(oldStroke);
			buffer.drawRect(selectedTile % 32 * 8, selectedTile / 32 * 8, 7, 7);
		}
		buffer.dispose();
		Insets insets = getInsets();
		int width = getWidth() - (insets.left + insets.right);
		int height = getHeight() - (insets.top + insets.bottom);
		// Largest scale at which the whole buffer fits inside the insets without changing its
		// aspect.
		float newScale = Math.min((float) width / this.buffer.getWidth(), (float) height
				/ this.buffer.getHeight());
		if (isIntegerScaling()) {
			// Under integer scaling the scale is recomputed only when it is fractional, must
			// shrink, or could grow by at least 1.
			if (scale != (int) scale || newScale - scale < 0 || newScale - scale >= 1) {
				if (matchParentWidth) {
					newScale = Math.max(1, (int) newScale);
				} else {
					// Without parent-width matching, the scale moves at most one step per paint
					// and never drops below 1.
					newScale = Math.max(1, (int) (scale + Math.max(-1, Math.min(1, (newScale - scale) * 1))));
				}
				if (scale != newScale) {
					scale = newScale;
					scaleUpdated();
				}
			}
		} else if (Math.abs(newScale - scale) * this.buffer.getWidth() > 2
				&& Math.abs(newScale - scale) * this.buffer.getHeight() > 2) {
			scale += (newScale - scale) * 0.5f;
			scaleUpdated();
		}
		// Centres the scaled image in the free space; the mouse handlers subtract these offsets.
		offsetX = Math.max(0, (int) ((width - (this.buffer.getWidth() * scale)) / 2)) + insets.left;
		offsetY = Math.max(0, (int) ((height - (this.buffer.getHeight() * scale)) / 2)) + insets.top;
		g.drawImage(this.buffer, offsetX, offsetY, (int) (this.buffer.getWidth() * scale),
				(int) (this.buffer.getHeight() * scale), null);
	}
}
