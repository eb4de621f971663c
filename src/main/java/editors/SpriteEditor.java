/*
 * Edits sprite frames in a single dialog. The user picks a sprite group and a frame, reassigns the
 * tile drawn by each piece, chooses the frame's hitbox entry from a table read from the ROM, and
 * sends the frame's tile grid to a separate tile editor. Alex Kidd groups share one Tiles set;
 * other groups are drawn with one of several tilesets sorted per group. Every listener finds the
 * current group the same way: spriteSelection entry 0 means alexSprites at alexSpriteSelection's
 * index, and entry n means sprites[n - 1]. Data edits run inside TransactionManager transactions,
 * and static methods manage one shared instance.
 */
package editors;

import changes.UndoRedoManager;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.Palette;
import data.Sprite;
import data.SpriteContainer;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import jalbenix.JalbeNixAddresses;
import jalbenix.JalbeNixEditorModel;

import panels.SpritePanel;
import panels.TilesPanel;
import panels.TilesetPanel;

import rom.RomManager;

import transactions.TransactionManager;

import widgets.ScalableIcon;
import widgets.SpriteList;
import widgets.TilesetComboBox;

/**
 * Built only by open, which keeps one instance in the static editor field.
 */
public class SpriteEditor extends JDialog {
	/**
	 * Icon of the hitbox toggle button, a 16x16 outline drawn in the constructor and rescaled with
	 * whichever tile picker is its scale parent.
	 */
	private final ScalableIcon ICON_HITBOX;
	
	/**
	 * Shared instance used by open, close, destroy and saveState; it is null before the first open
	 * and again after destroy.
	 */
	private static SpriteEditor editor;
	
	private final JFrame owner;
	
	private final JComboBox<String> spriteSelection, alexSpriteSelection;
	private final TilesetComboBox tilesetSelection;
	private final JComboBox<String> hitboxSelection;
	private final SpritePanel spritePanel;
	private final SpriteList frameList;
	private final TilesPanel tilesPanel;
	private final TilesetPanel tilesetPanel;
	/**
	 * Groups split by isAlexSprite: sprites is indexed by the spriteSelection index minus 1,
	 * alexSprites by the alexSpriteSelection index. open replaces both on a reused instance.
	 */
	private SpriteContainer alexSprites[], sprites[];
	private Palette palette;
	/**
	 * sortedTilesets holds the tilesets ordered for the chosen regular group and is what
	 * tilesetSelection indexes into; it starts as the unsorted tilesets array.
	 */
	private Tileset tilesets[], alexTiles, sortedTilesets[];
	
	/**
	 * True while the editor itself moves the selection in tilesPanel or tilesetPanel, so their
	 * listeners don't treat the change as a user edit and write a char code back.
	 */
	private boolean adjustingTilesSelection;
	
	@SuppressWarnings("deprecation")
	private SpriteEditor(final JFrame owner, SpriteContainer sprites[], Palette palette, Tileset tilesets[], Tiles alexTiles) {
		setTitle(TextProvider.get("TitleSprite"));
		
		// A 10x10 green outline inset by 3 pixels on a transparent 16x16 image.
		BufferedImage unscaledIcon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = unscaledIcon.createGraphics();
		g.setColor(Color.GREEN);
		g.drawRect(3, 3, 10, 10);
		g.dispose();
		ICON_HITBOX = new ScalableIcon(unscaledIcon);
		
		this.owner = owner;
		
		setLayout(new BorderLayout());

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(makeMenuEdit());
		
		add(makeToolbar(), BorderLayout.PAGE_START);

		JPanel inner = new JPanel(new BorderLayout());
		add(inner, BorderLayout.CENTER);

		JPanel selectionBox = new JPanel(new BorderLayout());
		inner.add(selectionBox, BorderLayout.NORTH);

		// Partitions the containers, keeping their relative order within each group; open repeats
		// the same split when reusing the instance.
		ArrayList<SpriteContainer> alex = new ArrayList<>();
		ArrayList<SpriteContainer> notAlex = new ArrayList<>();
		for (SpriteContainer sprite : sprites) {
			if (sprite.isAlexSprite()) {
				alex.add(sprite);
			} else {
				notAlex.add(sprite);
			}
		}
		this.alexSprites = alex.toArray(new SpriteContainer[alex.size()]);
		this.sprites = notAlex.toArray(new SpriteContainer[notAlex.size()]);
		this.palette = palette;
		this.tilesets = tilesets;
		this.alexTiles = new Tileset(alexTiles);

		spriteSelection = new JComboBox<>();
		// Switching between the Alex entry (index 0) and a regular group swaps the visible tile
		// picker, moves the scaled widgets to it, resets to frame 0 and syncs the hitbox combo.
		spriteSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				boolean tilesDisplayedBefore = tilesPanel.isVisible();
				
				alexSpriteSelection.setVisible(spriteSelection.getSelectedIndex() == 0);
				tilesPanel.setVisible(spriteSelection.getSelectedIndex() == 0);
				tilesetSelection.setVisible(spriteSelection.getSelectedIndex() > 0);
				tilesetPanel.setVisible(spriteSelection.getSelectedIndex() > 0);
				
				// Scale parents change only when the visible picker actually changes; moving
				// between two regular groups leaves them alone.
				if (tilesPanel.isVisible() ^ tilesDisplayedBefore) {
					if (tilesPanel.isVisible()) {
						ICON_HITBOX.setScaleParent(tilesPanel);
						frameList.setScaleParent(tilesPanel);
						tilesetSelection.setScaleParent(tilesPanel);
						spritePanel.setScaleParent(tilesPanel);
					} else {
						ICON_HITBOX.setScaleParent(tilesetPanel);
						frameList.setScaleParent(tilesetPanel);
						tilesetSelection.setScaleParent(tilesetPanel);
						spritePanel.setScaleParent(tilesetPanel);
					}
				}
				
				frameList.setSelectedIndex(0);

				// Regular group: its tilesets are re-sorted and the first is selected. Unlike the
				// Alex branch, this branch doesn't hand the sprite to spritePanel or frameList;
				// tilesetSelection's listener does that with the chosen tileset.
				if (spriteSelection.getSelectedIndex() > 0) {
					SpriteContainer sprites2 = SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1];
					sortedTilesets = sprites2.sortTilesets(SpriteEditor.this.tilesets);
					tilesetSelection.setTilesets(sortedTilesets, SpriteEditor.this.palette);
					tilesetSelection.setSelectedIndex(0);
					// The hitbox is synced only when the frame index lies inside this group's
					// frame array.
					if (frameList.getSelectedIndex() < sprites2.getSprites().length) {
						hitboxSelection.setSelectedIndex(sprites2.getSprites()[frameList.getSelectedIndex()].getHitboxIndex() / 4);
					}
				} else {
					// Alex entry: the group comes from alexSpriteSelection and is always drawn
					// with the shared alexTiles.
					SpriteContainer sprites2 = alexSprites[alexSpriteSelection.getSelectedIndex()];
					spritePanel.setSprite(sprites2, SpriteEditor.this.palette, SpriteEditor.this.alexTiles);
					frameList.setSprite(sprites2, SpriteEditor.this.palette, SpriteEditor.this.alexTiles);
					hitboxSelection.setSelectedIndex(sprites2.getSprites()[frameList.getSelectedIndex()].getHitboxIndex() / 4);
				}
			}
		});
		spriteSelection.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				// The P key prints the current frame and its piece count to standard output.
				Sprite sprite = (spriteSelection.getSelectedIndex() > 0 ? SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1] : alexSprites[alexSpriteSelection.getSelectedIndex()]).getSprites()[frameList.getSelectedIndex()];
				
				switch (event.getKeyCode()) {
				case KeyEvent.VK_P:
					System.out.println(sprite + ": " + sprite.getSpriteCount());
					break;
				}
			}
		});
		selectionBox.add(spriteSelection, BorderLayout.NORTH);

		alexSpriteSelection = new JComboBox<>();
		alexSpriteSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Acts only while the Alex entry is selected; otherwise the hidden
				// alexSpriteSelection is ignored.
				if (spriteSelection.getSelectedIndex() == 0) {
					SpriteContainer sprites = alexSprites[alexSpriteSelection.getSelectedIndex()];
					spritePanel.setSprite(sprites, SpriteEditor.this.palette, SpriteEditor.this.alexTiles);
					frameList.setSprite(sprites, SpriteEditor.this.palette, SpriteEditor.this.alexTiles);
					frameList.setSelectedIndex(0);
					hitboxSelection.setSelectedIndex(sprites.getSprites()[frameList.getSelectedIndex()].getHitboxIndex() / 4);
				}
			}
		});
		// Fills both sprite combo boxes; it needs sprites, alexSprites and both combos, which
		// exist by this point.
		updateSpriteNames();
		
		JPanel temp = new JPanel(new BorderLayout());
		temp.add(alexSpriteSelection, BorderLayout.NORTH);
		selectionBox.add(temp, BorderLayout.CENTER);
		
		// One label per hitbox table record: record i is the 4 bytes at ADDRESS_HITBOXES + 4 * i.
		// The first and third bytes are cast to byte so they print as signed values, and the other
		// two print as read.
		String hitboxOptions[] = new String[0x36];
		for (int i = 0; i < hitboxOptions.length; i++) {
			byte hitboxXLow = (byte) RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES + 4 * i);
			int hitboxXRange = RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES + 4 * i + 1);
			byte hitboxYLow = (byte) RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES + 4 * i + 2);
			int hitboxYRange = RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES + 4 * i + 3);
			hitboxOptions[i] = String.format("%02X: ", i) + TextProvider.get("Hitbox") + ": [" + hitboxXLow + ", " + hitboxXRange + ", " + hitboxYLow + ", " + hitboxYRange + "]";
		}
		hitboxSelection = new JComboBox<>(hitboxOptions);
		// A frame's hitbox index is a byte offset into that table, so the combo entry is index /
		// 4; index 12 selects entry 3. This selection is made before the listener is added, so it
		// writes nothing.
		hitboxSelection.setSelectedIndex(alexSprites[0].getSprites()[0].getHitboxIndex() / 4);
		// Stores the chosen entry back as a byte offset, entry * 4 (entry 5 gives 20), on the
		// selected frame of the current group inside a transaction.
		hitboxSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				TransactionManager.getInstance().runTransaction(new Runnable() {
					@Override
					public void run() {
						SpriteContainer sprite = (spriteSelection.getSelectedIndex() > 0 ? SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1] : alexSprites[alexSpriteSelection.getSelectedIndex()]);
						sprite.getSprites()[frameList.getSelectedIndex()].setHitboxIndex(hitboxSelection.getSelectedIndex() * 4);
					}
				});
			}
		});
		selectionBox.add(hitboxSelection, BorderLayout.SOUTH);
		
		spritePanel = new SpritePanel(alexSprites[0], palette, this.alexTiles);
		spritePanel.setBackground(Color.DARK_GRAY);
		// A selected piece enables both pickers and moves the visible one to that piece's char
		// code; a negative selection means no piece and disables picking.
		spritePanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				tilesPanel.setSelectionEnabled(spritePanel.getSelectedSprite() >= 0);
				
				if (tilesPanel.isVisible() && spritePanel.getSelectedSprite() >= 0) {
					SpriteContainer sprite = (spriteSelection.getSelectedIndex() > 0 ? SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1] : alexSprites[alexSpriteSelection.getSelectedIndex()]);
					int tile = sprite.getSprites()[frameList.getSelectedIndex()].getSpriteCharCode(spritePanel.getSelectedSprite());
					// Guards the programmatic selection so the picker's listener doesn't record it
					// as an edit.
					adjustingTilesSelection = true;
					tilesPanel.setSelectedTile(tile);
					adjustingTilesSelection = false;
				}
				
				tilesetPanel.setSelectionEnabled(spritePanel.getSelectedSprite() >= 0);
				
				if (tilesetPanel.isVisible() && spritePanel.getSelectedSprite() >= 0) {
					SpriteContainer sprite = (spriteSelection.getSelectedIndex() > 0 ? SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1] : alexSprites[alexSpriteSelection.getSelectedIndex()]);
					int tile = sprite.getSprites()[frameList.getSelectedIndex()].getSpriteCharCode(spritePanel.getSelectedSprite());
					adjustingTilesSelection = true;
					tilesetPanel.setSelectedTile(tile);
					adjustingTilesSelection = false;
				}
			}
		});
		JScrollPane spritePanelScroller = new JScrollPane(spritePanel);
		// One wheel unit scrolls 16 pixels.
		spritePanelScroller.getVerticalScrollBar().setUnitIncrement(16);
		inner.add(spritePanelScroller, BorderLayout.CENTER);

		frameList = new SpriteList(alexSprites[0], palette, this.alexTiles);
		frameList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent event) {
				// Intermediate events are ignored until the selection settles; the hitbox sync is
				// skipped when nothing is selected (-1).
				if (event.getValueIsAdjusting()) {
					return;
				}
				
				spritePanel.setFrame(frameList.getSelectedIndex());
				SpriteContainer sprites = (spriteSelection.getSelectedIndex() > 0 ? SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1] : alexSprites[alexSpriteSelection.getSelectedIndex()]);
				if (frameList.getSelectedIndex() >= 0) {
					hitboxSelection.setSelectedIndex(sprites.getSprites()[frameList.getSelectedIndex()].getHitboxIndex() / 4);
				}
			}
		});
		// Turns the selected frame into a row-by-row grid of tile codes and opens the matching
		// tile editor: with the chosen sorted tileset for regular groups, or the Alex tile editor
		// otherwise.
		frameList.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				final Sprite sprite = (spriteSelection.getSelectedIndex() > 0 ? SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1].getSprites() : alexSprites[alexSpriteSelection.getSelectedIndex()].getSprites())[frameList.getSelectedIndex()];

				// Vertical bounds, treating each piece as 8 pixels tall. Pieces at Y 0 and 8 give
				// minY 0, maxY 16 and height 16, which is two rows.
				int minY = 0x100, maxY = 0;
				for (int j = 0; j < sprite.getSpriteCount(); j++) {
					if (sprite.getSpriteY(j) < minY) {
						minY = sprite.getSpriteY(j);
					}
					if (sprite.getSpriteY(j) + 8 > maxY) {
						maxY = sprite.getSpriteY(j) + 8;
					}
				}
				int height = maxY - minY;

				int minX = 0x100, maxX = 0;
				for (int j = 0; j < sprite.getSpriteCount(); j++) {
					if (sprite.getSpriteX(j) < minX) {
						minX = sprite.getSpriteX(j);
					}
					if (sprite.getSpriteX(j) + 8 > maxX) {
						maxX = sprite.getSpriteX(j) + 8;
					}
				}
				// The grid needs every piece to start a multiple of 8 pixels right of minX; a
				// piece at minX + 3 fails because 3 & 7 is 3.
				boolean isAligned = true;
				for (int j = 0; j < sprite.getSpriteCount(); j++) {
					if ((sprite.getSpriteX(j) - minX & 0x7) != 0) {
						isAligned = false;
					}
				}
				if (!isAligned) {
					// If the user agrees, alignX shifts the frame inside a transaction and the
					// horizontal bounds are recomputed from the new positions; if not, the
					// unaligned bounds are kept.
					if (JOptionPane.showConfirmDialog(SpriteEditor.this, TextProvider.get("MessageSpriteAlign"), TextProvider.get("TitleSpriteAlign"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						final int minX2 = minX;
						TransactionManager.getInstance().runTransaction(new Runnable() {
							@Override
							public void run() {
								sprite.alignX(minX2);
							}
						});
						
						minX = 0x100;
						maxX = 0;
						for (int j = 0; j < sprite.getSpriteCount(); j++) {
							byte x = sprite.getSpriteX(j);
							if (x < minX) {
								minX = x;
							}
							if (x + 8 > maxX) {
								maxX = x + 8;
							}
						}
					}
				}
				int width = maxX - minX;

				// Cells are 8x8 tiles, so height / 8 rows by width / 8 columns; a cell that no
				// piece fills gets -1.
				int tiles[][] = new int[height / 8][width / 8];
				for (int y = 0; y < tiles.length; y++) {
					int actualRow[] = new int[tiles[y].length];
					int actualWidth = 0;
					// The starting value is minX plus 8 per piece; any matching piece with a
					// smaller X becomes the row's new start.
					int actualMinX = minX + sprite.getSpriteCount() * 8;
					for (int i = 0; i < sprite.getSpriteCount() && actualWidth < actualRow.length; i++) {
						// A piece belongs to row y when its Y is within 3 pixels of minY + 8 * y.
						// With minY 10, a piece at Y 19 lands in row 1, since |19 - 10 - 8| = 1.
						if (Math.abs(sprite.getSpriteY(i) - minY - y * 8) < 4) {
							// A piece left of the row start so far is prepended by shifting the
							// collected codes right by one; any other piece is appended in the
							// order the pieces are listed.
							if (sprite.getSpriteX(i) < actualMinX) {
								actualMinX = sprite.getSpriteX(i);
								System.arraycopy(actualRow, 0, actualRow, 1, actualWidth++);
								// Codes from regular groups get bit 0x100 set, so 0x2A becomes
								// 0x12A; Alex codes are kept as they are.
								actualRow[0] = !sprite.isAlexSprite() ? (0x100 | sprite.getSpriteCharCode(i)) : sprite.getSpriteCharCode(i);
							} else {
								actualRow[actualWidth++] = !sprite.isAlexSprite() ? (0x100 | sprite.getSpriteCharCode(i)) : sprite.getSpriteCharCode(i);
							}
						}
					}
					
					// Empty columns before the row's first piece; a row starting 16 pixels right
					// of minX begins at column 2. Columns past the collected pieces are -1 too.
					int bufferLeft = (actualMinX - minX) / 8;
					for (int x = 0; x < tiles[y].length; x++) {
						if (x >= bufferLeft && x < bufferLeft + actualWidth) {
							tiles[y][x] = actualRow[x - bufferLeft];
						} else {
							tiles[y][x] = -1;
						}
					}
				}

				if (spriteSelection.getSelectedIndex() > 0) {
					JalbeNixEditorModel.openSpriteTileEditor(owner, sortedTilesets[tilesetSelection.getSelectedIndex()], tiles, SpriteEditor.this.palette);
				} else {
					JalbeNixEditorModel.openAlexTileEditor(owner, tiles, SpriteEditor.this.palette);
				}
			}
		});
		frameList.setBackground(Color.LIGHT_GRAY);
		inner.add(frameList, BorderLayout.EAST);
		
		JPanel bottomPanel = new JPanel();
		
		// Tile picker for the Alex group, shown only while entry 0 is selected; its selection
		// stays off until a piece is chosen in spritePanel.
		tilesPanel = new TilesPanel(alexTiles, palette);
		tilesPanel.setPal(1);
		tilesPanel.setMultiSelectionEnabled(false);
		tilesPanel.setSelectionEnabled(false);
		tilesPanel.setMatchParentWidth(true);
		tilesPanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Writes the picked tile as the char code of the selected piece of the current
				// frame, inside a transaction, unless the editor is setting the selection itself.
				if (adjustingTilesSelection) {
					return;
				}
				final int tile = tilesPanel.getSelectedTile();
				final SpriteContainer sprites = (spriteSelection.getSelectedIndex() > 0 ? SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1] : alexSprites[alexSpriteSelection.getSelectedIndex()]);
				
				TransactionManager.getInstance().runTransaction(new Runnable() {
					@Override
					public void run() {
						sprites.getSprites()[frameList.getSelectedIndex()].setSpriteCharCode(spritePanel.getSelectedSprite(), tile);
					}
				});
			}
		});
		bottomPanel.add(tilesPanel);
		
		// Until a regular group is chosen, the combo lists the tilesets in their given order.
		sortedTilesets = tilesets;
		tilesetSelection = new TilesetComboBox(sortedTilesets, this.palette);
		tilesetSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Indexes sprites by the spriteSelection index minus 1, so this listener expects a
				// regular group to be selected. It reloads both views and tilesetPanel with the
				// chosen tileset.
				spritePanel.setSprite(SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1], SpriteEditor.this.palette, sortedTilesets[tilesetSelection.getSelectedIndex()]);
				frameList.setSprite(SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1], SpriteEditor.this.palette, sortedTilesets[tilesetSelection.getSelectedIndex()]);
				tilesetPanel.setTileset(sortedTilesets[tilesetSelection.getSelectedIndex()], SpriteEditor.this.palette);
			}
		});
		temp.add(tilesetSelection, BorderLayout.SOUTH);
		tilesetSelection.setVisible(false);
		
		// Tile picker for regular groups, hidden until one is selected; its listener writes char
		// codes the same way as tilesPanel's.
		tilesetPanel = new TilesetPanel(tilesets[0], palette);
		tilesetPanel.setVisible(false);
		tilesetPanel.setMatchParentWidth(true);
		tilesetPanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (adjustingTilesSelection) {
					return;
				}
				final int tile = tilesetPanel.getSelectedTile();
				final SpriteContainer sprites = (spriteSelection.getSelectedIndex() > 0 ? SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1] : alexSprites[alexSpriteSelection.getSelectedIndex()]);
				
				TransactionManager.getInstance().runTransaction(new Runnable() {
					@Override
					public void run() {
						sprites.getSprites()[frameList.getSelectedIndex()].setSpriteCharCode(spritePanel.getSelectedSprite(), tile);
					}
				});
			}
		});
		bottomPanel.add(tilesetPanel);
		
		inner.add(bottomPanel, BorderLayout.SOUTH);
		
		// for scaling icons and knowing what to scale them to
		ICON_HITBOX.setScaleParent(tilesPanel);
		frameList.setScaleParent(tilesPanel);
		tilesetSelection.setScaleParent(tilesPanel);
		spritePanel.setScaleParent(tilesPanel);
		
		// integer zoom using alt + mouse wheel
		spritePanel.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent event) {
				if (event.getUnitsToScroll() < 0) {
					if (event.isAltDown()) {
						// Alt plus wheel up rounds the zoom up to the next whole step: scale 2.0
						// gives (int) 3.5 = 3, and 2.6 gives 4.
						float newZoom = Math.max(1, (int) (spritePanel.getScale() + 1.5f));
						spritePanel.setPreferredScale(newZoom);
						event.consume();
					}
				} else if (event.getUnitsToScroll() > 0) {
					if (event.isAltDown()) {
						// Alt plus wheel down: 3.0 gives (int) 2.5 = 2, 2.6 gives 2, and the
						// result never drops below 1.
						float newZoom = Math.max(1, (int) (spritePanel.getScale() - 0.5f));
						spritePanel.setPreferredScale(newZoom);
						event.consume();
					}
				}
				// Wheel events without Alt go to the parent so the enclosing scroll pane still
				// scrolls.
				if (!event.isConsumed()) {
					spritePanel.getParent().dispatchEvent(event);
				}
			}
		});
	}

	/**
	 * The toolbar's single toggle shows or hides hitboxes in spritePanel; setOwner ties the
	 * scalable icon to its button.
	 */
	private JToolBar makeToolbar() {
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);

		JToggleButton buttonHitbox = new JToggleButton(ICON_HITBOX, false);
		ICON_HITBOX.setOwner(buttonHitbox);
		buttonHitbox.setFocusable(false);
		buttonHitbox.setMargin(new Insets(0, 0, 0, 0));
		buttonHitbox.setToolTipText(TextProvider.get("ToolbarHitbox"));
		buttonHitbox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				spritePanel.setHitboxEnabled(buttonHitbox.isSelected());
			}
		});
		toolbar.add(buttonHitbox);

		return toolbar;
	}

	@SuppressWarnings("deprecation")
	private JMenu makeMenuEdit() {
		JMenu menuEdit = new JMenu(TextProvider.get("MenuEdit"));
		menuEdit.setMnemonic('e');

		final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		menuEdit.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().undo(sprites[0].getSprites()[0]);
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		menuEdit.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().redo(sprites[0].getSprites()[0]);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		menuEdit.addSeparator();

		MenuItem menuItemHitboxes = new MenuItem(TextProvider.get("MenuHitbox"), 'h');
		menuItemHitboxes.addActionListener(new ActionListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void actionPerformed(ActionEvent event) {
				// One list per hitbox table entry, naming every frame that uses it. An entry no
				// frame uses stays null, and offsets past the table are skipped.
				LinkedList<String> hitboxes[] = new LinkedList[0x36];
				
				for (SpriteContainer sprites : sprites) {
					int j = 0;
					for (Sprite sprite : sprites.getSprites()) {
						if (sprite.getHitboxIndex() / 4 < hitboxes.length) {
							LinkedList<String> hitbox = hitboxes[sprite.getHitboxIndex() / 4];
							if (hitbox == null) {
								hitbox = new LinkedList<>();
								hitboxes[sprite.getHitboxIndex() / 4] = hitbox;
							}
							// A group name goes through TextProvider and falls back to toString
							// when no text exists. Groups with several frames append j, the count
							// of frames listed before this one.
							String name = TextProvider.get(sprites.toString());
							if (name == null) {
								name =  sprites.toString();
							}
							if (sprites.getSpriteCount() > 1) {
								name += " (" + j + ")";
							}
							hitbox.add(name);
							j++;
						}
					}
				}
				
				for (int i = 0; i < alexSprites.length; i++) {
					int j = 0;
					for (Sprite sprite : alexSprites[i].getSprites()) {
						if (sprite.getHitboxIndex() / 4 < hitboxes.length) {
							LinkedList<String> hitbox = hitboxes[sprite.getHitboxIndex() / 4];
							if (hitbox == null) {
								hitbox = new LinkedList<>();
								hitboxes[sprite.getHitboxIndex() / 4] = hitbox;
							}
							// Alex groups are named after their alexSpriteSelection entry, with
							// the AlexKidd text in front.
							String name = TextProvider.get("AlexKidd") + " " + alexSpriteSelection.getItemAt(i);
							if (alexSprites[i].getSpriteCount() > 1) {
								name += " (" + j + ")";
							}
							hitbox.add(name);
							j++;
						}
					}
				}
				
				HitboxEditor.open(owner, hitboxes);
			}
		});
		menuEdit.add(menuItemHitboxes);

		// Undo and redo enablement is refreshed each time the menu opens; on close both items are
		// enabled again, so they aren't left disabled.
		menuEdit.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent event) {
				menuItemUndo.setEnabled(UndoRedoManager.getInstance().canUndo(sprites[0].getSprites()[0]));
				menuItemRedo.setEnabled(UndoRedoManager.getInstance().canRedo(sprites[0].getSprites()[0]));
			}
			@Override
			public void menuDeselected(MenuEvent event) {
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
			}
			@Override
			public void menuCanceled(MenuEvent event) {
			}
		});
		
		return menuEdit;
	}
	
	/**
	 * Entry 0 of spriteSelection is the Alex Kidd entry and entry i names sprites[i - 1]. Each
	 * name is translated through TextProvider when a text exists for it.
	 */
	private void updateSpriteNames() {
		String names[] = new String[sprites.length + 1];
		names[0] = TextProvider.get("AlexKidd");
		for (int i = 1; i < names.length; i++) {
			String name = sprites[i - 1].toString();
			if (TextProvider.get(name) != null) {
				name = TextProvider.get(name);
			}
			names[i] = name;
		}
		// The model is taken from a temporary JComboBox built from the names array.
		spriteSelection.setModel(new JComboBox<>(names).getModel());
		
		String tempNames[] = new String[alexSprites.length];
		for (int i = 0; i < tempNames.length; i++) {
			String name = alexSprites[i].toString();
			if (TextProvider.get(name) != null) {
				name = TextProvider.get(name);
			}
			tempNames[i] = name;
		}
		alexSpriteSelection.setModel(new JComboBox<>(tempNames).getModel());
	}
	
	// singleton pattern
	
	public static void open(JFrame owner, SpriteContainer sprites[], Palette palette, Tileset tilesets[], Tiles alexTiles, Properties properties) {
		// A reused instance keeps its widgets and takes the new data: groups are split again,
		// names rebuilt and the old selection restored if still in range. Index 5 with 3 regular
		// groups (entries 0 to 3) falls back to 0.
		if (editor != null) {
			ArrayList<SpriteContainer> alex = new ArrayList<>();
			ArrayList<SpriteContainer> notAlex = new ArrayList<>();
			for (SpriteContainer sprite : sprites) {
				if (sprite.isAlexSprite()) {
					alex.add(sprite);
				} else {
					notAlex.add(sprite);
				}
			}
			editor.alexSprites = alex.toArray(new SpriteContainer[alex.size()]);
			editor.sprites = notAlex.toArray(new SpriteContainer[notAlex.size()]);
			editor.tilesets = tilesets;
			editor.alexTiles = new Tileset(alexTiles);
			int selectedSprite = editor.spriteSelection.getSelectedIndex();
			int selectedAlexSprite = editor.alexSpriteSelection.getSelectedIndex();
			editor.updateSpriteNames();
			editor.spriteSelection.setSelectedIndex(selectedSprite < notAlex.size() + 1 ? selectedSprite : 0);
			// The Alex choice is restored only while the Alex entry is selected.
			if (editor.spriteSelection.getSelectedIndex() == 0) {
				editor.alexSpriteSelection.setSelectedIndex(selectedAlexSprite);
			}
		} else {
			// editor isn't opened yet, so do all that work
			editor = new SpriteEditor(owner, sprites, palette, tilesets, alexTiles);
			try {
				editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException e) {
				editor.setLocationRelativeTo(owner);
			}
			try {
				editor.setSize(properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				editor.pack();
			}
		}
		
		if (ScreenUtilities.getScreen(editor) == null) {
			// editor was on an inactive/blocked/non-existent screen, so move it
			editor.setLocationRelativeTo(owner);
		}
		
		// Integer scaling is read again on every open and applied to all three scaled panels; a
		// missing property parses as false.
		editor.spritePanel.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		editor.tilesPanel.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		editor.tilesetPanel.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		
		editor.setVisible(true);
	}
	
	/**
	 * Hides the dialog but keeps the instance, so the next open reuses it; the hitbox editor is
	 * closed too.
	 */
	public static void close() {
		if (editor != null) {
			editor.setVisible(false);
		}
		HitboxEditor.close();
	}

	/**
	 * Disposes the dialog and clears the instance so the next open builds a new one; the hitbox
	 * editor is destroyed too.
	 */
	public static void destroy() {
		if (editor != null) {
			editor.dispose();
		}
		editor = null;
		HitboxEditor.destroy();
	}
	
	/**
	 * Records visibility and position under keys built from the class's simple name, the same keys
	 * open reads. Size is saved only for a resizable dialog, and nothing is written when there is
	 * no instance.
	 */
	public static void saveState(Properties properties) {
		if (editor != null) {
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", editor.isVisible() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", editor.getX() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", editor.getY() + "");
			if (editor.isResizable()) {
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width", editor.getWidth() + "");
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height", editor.getHeight() + "");
			}
		}
	}
}
