/*
 * Renders one screen of a level (a 16 by 12 grid of 16-pixel meta tiles, 256 by 192 pixels) with
 * its sprites and hidden tiles, and lets the user edit entities or the layout by mouse, drag and
 * drop and the clipboard. setLevel attaches change listeners to the level, tilesets, palette and
 * sprite containers. Each listener redraws the off-screen images it affects (screen, hiddenTiles,
 * per-entity images) and asks for a repaint. paintComponent composes these into buffer and scales
 * it into the component. Edits run as TransactionManager runnables, and the level reports back
 * through levelChangeListener, which reloads the layout and entities. Which screen is shown is
 * held in horizontalScreenNumber and verticalScreenNumber, and the can* checks move these
 * according to the level's scrollability bits.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.BonusLevel;
import data.Level;
import data.LevelPalette;
import data.LevelSpriteTileset;
import data.SpriteContainer;
import data.Tileset;

import editors.EntityLabelProvider;
import editors.KiddEd;
import editors.TextProvider;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import mastersystem.Renderer;

import jalbenix.JalbeNixEditorModel;
import jalbenix.data.JalbeNixMetaTileset;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * Panel that owns all rendering and input for the level view. Its fields hold the current screen's
 * decoded data, and they are rebuilt by update whenever the screen or level changes.
 */
@SuppressWarnings("serial")
public class LevelPanel extends ScalablePanel {
	/**
	 * In entity mode, clicks select, drag or open a dialog for entities. In layout mode, clicks
	 * place meta tiles or hidden tiles on the grid.
	 */
	public final static int MODE_ENTITY_EDITING = 0;
	public final static int MODE_LAYOUT_EDITING = 1;
	
	/**
	 * Opaque tile layer of the current screen, one image pixel per screen pixel. It is refilled by
	 * drawTiles, and by metaTileChangeListener for single meta tiles.
	 */
	private final BufferedImage screen = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
	/**
	 * Transparent overlay holding the hidden tiles. drawHiddenTiles clears and redraws it, and
	 * paintComponent draws it only when there are hidden tiles.
	 */
	private final BufferedImage hiddenTiles = new BufferedImage(256, 192, BufferedImage.TYPE_INT_ARGB);
	/**
	 * Composite image with a 16-row band above the screen, which starts at y 16, and 16 spare rows
	 * below. Entities with vertical positions down to -16 stay visible. toScreenY removes the band
	 * so that mouse positions match entity coordinates.
	 */
	private final BufferedImage buffer = new BufferedImage(screen.getWidth(), screen.getHeight() + 16 + 16, BufferedImage.TYPE_INT_ARGB);
	/**
	 * Palette entries converted to AWT colors. paletteChangeListener refreshes them in groups of
	 * 16 (0-15 and 16-31) or one entry at a time.
	 */
	private final Color[] colors = new Color[32];
	/**
	 * Same colors with alpha 128; drawHiddenTiles uses them while hidden tiles are shown but not
	 * edited.
	 */
	private final Color[] transparentColors = new Color[32];
	private Level level;
	private Tileset tileset;
	private LevelSpriteTileset spriteTileset;
	private JalbeNixMetaTileset metaTileset;
	private LevelPalette palette;
	private SpriteContainer[] sprites;
	private Entity[] entities;
	/**
	 * Meta tile indices of the current screen, row-major with 16 per row, so cell (col, row) sits
	 * at row * 16 + col.
	 */
	private int[] layout;
	/**
	 * Sprite table from level.getSAT. Entries 6 to 63 give vertical positions; horizontal position
	 * and tile sit at 0x80 | (i << 1) and the next index.
	 */
	private int[] sat;
	/**
	 * Pairs of values: at even indices a position whose value modulo 16 is the column and whose
	 * value divided by 32 is the row before the screen shift, and at odd indices the meta tile
	 * index to draw.
	 */
	private int hiddenTilesData[];
	private boolean editHiddenTiles;
	private boolean addHiddenTiles;
	/**
	 * True only while Control is held in entity mode. Drops then snap to multiples of 8 instead of
	 * centring on the cursor.
	 */
	private boolean maskEntityPositions;
	private int horizontalScreenNumber;
	private int verticalScreenNumber;
	private int mode = MODE_ENTITY_EDITING;
	private boolean showTileAttributes;
	/**
	 * Index into entities, or -1 for no selection; setSelectedEntity keeps it pointing at a valid
	 * entity.
	 */
	private int selectedEntity = -1;
	/**
	 * Drag start point in screen coordinates, used by the Shift axis lock.
	 */
	private int dragXstart;
	private int dragYstart;
	/**
	 * Offset from the entity's position to the press point; subtracting it during a drag keeps the
	 * entity from jumping to the cursor.
	 */
	private int dragXoffset;
	private int dragYoffset;
	/**
	 * Meta tile written by layout clicks and hidden-tile adds; set from outside through
	 * setSelectedMetaTile.
	 */
	private int selectedMetaTile = -1;
	/**
	 * Cell index 0 to 191 under the mouse in layout mode, or -1 when the mouse is off the screen
	 * image.
	 */
	private int selectedTile = -1;
	/**
	 * Where buffer was drawn in the last paint. toScreenX and toScreenY invert this, so mouse
	 * mapping follows the most recent paint.
	 */
	private int offsetX;
	private int offsetY;
	private float scale = 1.0f;
	/**
	 * Consulted before this panel's own drop handling; if it accepts the data, it also performs
	 * the import.
	 */
	private TransferHandler additionalTransferHandler;
	
	private final EntityLabelProvider entityLabelProvider;
	private final JScrollBar verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);
	private final JScrollBar horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
	
	/**
	 * Registered globally with the focus manager, so Control is tracked even when the panel lacks
	 * focus. It returns false so that the key event still reaches its normal target. dispose must
	 * remove it.
	 */
	private final KeyEventDispatcher keyEventDispatcher = new KeyEventDispatcher() {
		@Override
		public boolean dispatchKeyEvent(final KeyEvent event) {
			if (mode == LevelPanel.MODE_ENTITY_EDITING) {
				if (event.getKeyCode() == KeyEvent.VK_CONTROL) {
					maskEntityPositions = event.getID() == KeyEvent.KEY_PRESSED;
				}
			}
			return false;
		}
	};
	
	/**
	 * Notified through fireActionPerformed when the user Alt-clicks or Alt-drags in layout mode.
	 */
	private final LinkedList<ActionListener> listeners = new LinkedList<>();
	
	/**
	 * Shared by the background tileset and the sprite tileset. Change data of 256 or more touches
	 * sprite graphics, so cached entity images are dropped and rebuilt from sprite memory; lower
	 * values only need the tile layers redrawn.
	 */
	private final ChangeListener tilesetChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(final Change change) {
			if (change.getData(tileset) >= 256) {
				for (final Entity entity : entities) {
					if (entity != null) {
						// Setting image to null makes drawEntities allocate a new image at the
						// entity's current bounds.
						entity.image = null;
					}
				}
				spriteTileset.updateMemory();
				drawEntities();
			} else {
				drawTiles();
				drawHiddenTiles();
			}
			repaint();
		}
	};
	/**
	 * A sprite definition changed, which may change entity sizes, so bounds are recomputed from
	 * the sprite table and not only redrawn.
	 */
	private final ChangeListener spriteChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(final Change change) {
			for (final Entity entity : entities) {
				if (entity != null) {
					entity.image = null;
				}
			}
			updateEntities();
			repaint();
		}
	};
	private final ChangeListener paletteChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(final Change change) {
			// Negative values name a group: -1 is entries 0-15, -2 is entries 16-31 and -3 (group
			// 2) is all 32. Non-negative values name one entry.
			final int value = change.getData(palette);
			
			if (value < 0) {
				final int group = -value - 1;
				int from = group * 16;
				int to = from + 16;
				
				if (group == 2) {
					from = 0;
					to = 32;
				}
				for (int i = from; i < to; i++) {
					final int color = palette.getColors()[i];
					
					// Each of red, green and blue is two bits scaled from 0-3 to 0-255. For
					// example, 0x06 gives red 2*255/3 = 170, green 1*255/3 = 85 and blue 0.
					colors[i] = new Color(
						(color & 0x3) * 255 / 3,
						((color & 0xC) >> 2) * 255 / 3,
						((color & 0x30) >> 4) * 255 / 3
					);
					transparentColors[i] = new Color(colors[i].getRed(), colors[i].getGreen(), colors[i].getBlue(), 128);
				}
				drawTiles();
				drawHiddenTiles();
				// Groups 1 and 2 include entries 16-31, which entity sprites are drawn with, so
				// the entities are redrawn as well.
				if (group >= 1) {
					drawEntities();
				}
			} else {
				final int color = palette.getColors()[value];
			
				colors[value] = new Color(
					(color & 0x3) * 255 / 3,
					((color & 0xC) >> 2) * 255 / 3,
					((color & 0x30) >> 4) * 255 / 3
				);
				transparentColors[value] = new Color(colors[value].getRed(), colors[value].getGreen(), colors[value].getBlue(), 128);
				drawTiles();
				if (value > 16) {
					drawEntities();
				}
			}
			repaint();
		}
	};
	/**
	 * A non-negative value is the index of one edited meta tile. Only layout cells using that
	 * index are re-rendered, and the rest of screen is kept. Any other value redraws the whole
	 * grid.
	 */
	private final ChangeListener metaTileChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(final Change change) {
			final int value = change.getData(metaTileset);
			
			if (value >= 0) {
				final int[] vram = tileset.getVRAM();
				final int[][] metaTiles = metaTileset.getMetaTiles();
				final Graphics2D screenGraphics = screen.createGraphics();

				for (int j = 0; j < 12; j++) {
					for (int i = 0; i < 16; i++) {
						if (layout[j * 16 + i] == value) {
							final int[] metaTile = metaTiles[layout[j * 16 + i]];

							// Draws over the old cell in place; the shop marker pass below repeats
							// drawTiles for this cell.
							Renderer.renderMetaTile(vram, metaTile, i * 16, j * 16, showTileAttributes, colors, screenGraphics);
							{
								// Shop entrance row in 8-pixel units, shifted four rows per
								// vertical screen away from the start screen and wrapped into 28
								// rows. Example: stored position 128 gives 2; at vertical screen 3
								// with start 1 that is 2 + 8 = 10, so the yellow band covers y 80
								// to 111.
								final int shopEntranceNameTablePos = level.getShopEntranceNameTablePos() / 64;
								int shopPos;
								
								if (level.getScrollability() == 0x81) {
									shopPos = shopEntranceNameTablePos + ((horizontalScreenNumber > 0 ? level.getMaxVerticalScreenNumber() : verticalScreenNumber) - level.getStartVerticalScreenNumber() + 1) * 4;
								} else {
									shopPos = shopEntranceNameTablePos + (verticalScreenNumber - level.getStartVerticalScreenNumber()) * 4;
								}
								if (shopPos < 0) {
									shopPos += 28;
								}
								// Walks the four 8x8 tiles of the meta tile: k 0 and 1 are the top
								// row, 2 and 3 the bottom row; even entries hold tile indices and
								// odd entries attributes.
								for (int k = 0; k < 4; k++) {
									// Yellow marks need tile attributes shown, attribute bits 5-7
									// equal to 3, a tile index at least the ROM byte read here and
									// an x of 24 or more. The line is drawn at the shop entrance's
									// horizontal position.
									if (showTileAttributes && metaTile[k * 2 + 1] >> 5 == 3 && metaTile[k * 2] >= RomManager.StaticAccess.readByte(0x3CD5) && i * 16 + (k % 2) * 8 >= 24) {
										final Graphics2D g = screen.createGraphics();

										g.setColor(Color.YELLOW);
										if (j * 16 + (k / 2) * 8 >= shopPos % 28 * 8 && j * 16 + (k / 2) * 8 < shopPos % 28 * 8 + 32) {
											g.drawLine(level.getShopEntranceHpos(), j * 16 + (k / 2) * 8, level.getShopEntranceHpos(), j * 16 + (k / 2) * 8 + 8);
										}
										g.dispose();
									} else if (showTileAttributes && metaTile[k * 2 + 1] >> 5 == 5 && metaTile[k * 2] > 63) {
										final Graphics2D g = screen.createGraphics();

										g.setColor(Color.GREEN);
										if (j * 16 + (k / 2) * 8 - 24 >= shopPos * 8 && j * 16 + (k / 2) * 8 - 24 < shopPos * 8 + 16) {
											g.drawLine(level.getShopEntranceHpos(), j * 16 + (k / 2) * 8, level.getShopEntranceHpos(), j * 16 + (k / 2) * 8 + 8);
										}
										g.dispose();
									}
								}
							}
						}
					}
				}
				
				screenGraphics.dispose();
			} else {
				drawTiles();
			}
			repaint();
		}
	};
	
	/**
	 * Negative data codes ask for screen-level refreshes. Values of 192 and above name entity v -
	 * 192 after an entity edit. Values 0 to 191 are the layout cell that changed.
	 */
	private final ChangeListener levelChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(final Change change) {
			final int v = change.getData(level);
			
			if (v < 0) {
				if (v == -1) {
					// The screen set changed. If the current screen can no longer be reached from
					// the previous column or row, step back one screen before reloading.
					if (!canIncreaseHorizontalScreenNumber(horizontalScreenNumber - 1)) {
						if (!canIncreaseVerticalScreenNumber(verticalScreenNumber - 1)) {
							decreaseScreenNumber();
						}
					}
					update();
				}
				if (v == -2) {
					drawTiles();
					drawHiddenTiles();
					repaint();
				}
				if (v == -3) {
					resetScreenNumbers();
				}
				if (v == -4) {
					tileset.clearDirty();
					drawTiles();
					drawHiddenTiles();
					repaint();
				}
				if (v == -5) {
					palette.clearDirty();
				}
				// For bonus levels, codes -8 and lower shift the horizontal screen. Example: v =
				// -8 with start screen 2 adds 2; v = -9 adds 1.
				if (level instanceof BonusLevel && v <= -8) {
					horizontalScreenNumber += level.getStartHorizontalScreenNumber() + (v + 8);
				}
				return;
			}
			if (v >= 192) {
				updateEntities();
				setSelectedEntity(v - 192);
				repaint();
				return;
			}
			// Read from the layout before it is reloaded, so these flags describe what the cell
			// held before the edit.
			final boolean shopEntrance = metaTileset.isShopEntrance(layout[v]);
			final boolean jarEntrance = metaTileset.isJarEntrance(layout[v]);
			
			layout = level.getLayout(horizontalScreenNumber, verticalScreenNumber);
			
			{
				int i = v;
				
				// The cell may no longer hold an entrance, so the scan restarts at the beginning
				// of its row and searches forward for the first remaining entrance cell.
				if (shopEntrance) {
					i = i - (i % 16);
					while (i + 1 < layout.length && !metaTileset.isShopEntrance(layout[i])) {
						i++;
					}
				} else if (jarEntrance) {
					i = i - (i % 16);
					while (i + 1 < layout.length && !metaTileset.isJarEntrance(layout[i])) {
						i++;
					}
				}
				// From the found cell, move left to the first column of the entrance and then down
				// to its bottom row; that corner fixes the stored entrance position.
				if (metaTileset.isShopEntrance(layout[i])) {
					int j = i;
					
					while (j % 16 > 0 && metaTileset.isShopEntrance(layout[j - 1])) {
						j--;
					}
					while (j + 16 < layout.length && metaTileset.isShopEntrance(layout[j + 16])) {
						j += 16;
					}
					// kj is the row and ki the column. The row is shifted two meta-tile rows per
					// vertical screen and wrapped into 14 rows. Example: j = 37 gives row 2,
					// column 5; at the start screen shopPos is 2, so posX 80 and posY 16.
					final int kj = j / 16;
					final int ki = j - kj * 16;
					int shopPos;
					
					if (level.getScrollability() == 0x81) {
						shopPos = kj - ((horizontalScreenNumber > 0 ? level.getMaxVerticalScreenNumber() : verticalScreenNumber) - level.getStartVerticalScreenNumber() + 1) * 2;
					} else {
						shopPos = kj - (verticalScreenNumber - level.getStartVerticalScreenNumber()) * 2;
					}
					while (shopPos < 0) {
						shopPos += 14;
					}
					i = ki + shopPos * 16;
					
					final int posX = (i % 16) * 16;
					int posY = (i / 16) * 16 - 16;
					if (JalbeNixEditorModel.isAlexWalkingToShopInGround()) {
						posY += 8;
					}
					level.setShopEntrancePos(posY, posX);
				} else if (metaTileset.isJarEntrance(layout[i])) {
					int j = i;
					
					while (j % 16 > 0 && metaTileset.isJarEntrance(layout[j - 1])) {
						j--;
					}
					
					// Leftmost cell of the jar entrance, offset 2 right and 24 up. Example: j = 50
					// (column 2, row 3) gives posX 34 and posY 24.
					final int posX = (j % 16) * 16 + 2;
					final int posY = (j / 16) * 16 - 24;
					
					level.setJarEntrancePos(posY, posX);
				}
			}
			
			drawTiles();
			updateEntities();
			repaint();
		}
	};
	
	/**
	 * Installs mouse, drag and drop, key and scroll bar handling first, then calls setLevel.
	 * setLevel calls update, which needs the scroll bars and listeners already in place.
	 */
	public LevelPanel(
			final Level initialLevel,
			final JalbeNixMetaTileset initialMetaTileset,
			final Tileset initialTileset,
			final LevelSpriteTileset initialSpriteTileset,
			final LevelPalette initialPalette,
			final SpriteContainer[] initialSprites,
			final EntityLabelProvider entityLabelProvider) {
		// Kept so mouseMoved can restore the original cursor after hovering an entity.
		final Cursor defaultCursor = getCursor();
		final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		
		this.entityLabelProvider = entityLabelProvider;
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent event) {
				final int mouseX = toScreenX(event.getX());
				// The extra 16 turns the point into buffer coordinates for the bounds check; my
				// then goes back to screen coordinates, where entity positions can be negative.
				final int mouseY = toScreenY(event.getY()) + 16;
				
				if (mouseX < 0 || mouseY < 0 || mouseX >= buffer.getWidth() || mouseY >= buffer.getHeight()) {
					return;
				}
				
				final int my = mouseY - 16;
				final int mx = mouseX;
				
				if (mode == MODE_ENTITY_EDITING) {
					if (SwingUtilities.isLeftMouseButton(event) || SwingUtilities.isRightMouseButton(event)) {
						// Any left or right press clears the selection first. The loop runs from
						// the highest index down because later entities are painted on top.
						selectedEntity = -1;
					}
					for (int index = entities.length - 1; index >= 0; index--) {
						if (entities[index] != null && entities[index].contains(mx, my) && level.isEntityValid(index)) {
							setSelectedEntity(index);
							if (SwingUtilities.isLeftMouseButton(event)) {
								// The transaction stays open during the drag; mouseDragged commits
								// after each move.
								TransactionManager.getInstance().startTransaction();
								level.startMovingEntity(index);
								dragXoffset = mx - entities[index].hPos;
								dragYoffset = my - entities[index].vPos;
								dragYstart = my;
								dragXstart = mx;
							} else if (SwingUtilities.isRightMouseButton(event)) {
								// Index 0 is left false and only indices 1 and up are asked about.
								final boolean[] valid = new boolean[entities.length];

								for (int i = 1; i < valid.length; i++) {
									valid[i] = level.isEntityValid(i);
								}
								
								final int data[] = level.getEntityData(index);
								// A one-element array so the dialog can return a different slot,
								// which the transaction then applies with setEntitySlot.
								final int[] indexArray = new int[] {index};
								
								setSelectedEntity(indexArray[0]);
								if (data[0] == 36) {
									// type 0x24 is not edited; keep looking at the entities below it
									continue;
								}
								
								final int entityIndex = index;
								
								JalbeNixEditorModel.openModifyEntityDialog(findOwner(), data, indexArray, valid, level.hasOctopusTentacle(), spriteTileset, palette);
								TransactionManager.getInstance().runTransaction(new Runnable() {
									@Override
									public void run() {
										level.setEntityData(entityIndex, data);
										level.setEntitySlot(horizontalScreenNumber, verticalScreenNumber, entityIndex, indexArray[0]);
									}
								});
								setSelectedEntity(indexArray[0]);
							}
							break;
						}
					}
					repaint();
				} else if (mode == MODE_LAYOUT_EDITING) {
					if (SwingUtilities.isLeftMouseButton(event)) {
						if (mx >= screen.getWidth() || my >= screen.getHeight()) {
							return;
						}
						// Example: mx 70 and my 40 give row 2, column 4, so cell 36.
						selectedTile = (my / 16) * 16 + mx / 16;
						if (selectedTile >= 0 && selectedTile < 16 * 12) {
							// Removes any hidden tile whose mapped cell equals the clicked cell,
							// then adds one with selectedMetaTile when in add mode. Rows are
							// mapped as in drawHiddenTiles.
							if (editHiddenTiles) {
								final Runnable action = new Runnable() {
									@Override
									public void run() {
										for (int i = 0; i < hiddenTilesData.length; i += 2) {
											int ty = hiddenTilesData[i] / 32;
											int maxVerticalScreenNumber;
											
											if (level.getScrollability() == 0x81) {
												maxVerticalScreenNumber = horizontalScreenNumber > 0 ? level.getMaxVerticalScreenNumber() : verticalScreenNumber;
												ty = ty + (maxVerticalScreenNumber - level.getStartVerticalScreenNumber() + 1) * 2;
											} else {
												ty = ty + (verticalScreenNumber - level.getStartVerticalScreenNumber()) * 2;
											}
											if (ty < 0) {
												ty += 14;
											}
											if (selectedTile == ty % 14 * 16 + hiddenTilesData[i] % 16) {
												level.removeHiddenTile(horizontalScreenNumber, verticalScreenNumber, i / 2);
											}
										}
										if (addHiddenTiles) {
											level.addHiddenTile(horizontalScreenNumber, verticalScreenNumber, selectedTile % 16, selectedTile / 16, selectedMetaTile);
										}
									}
								};
								
								TransactionManager.getInstance().runTransaction(action);
							} else {
								// Alt hands the click to the action listeners without editing;
								// they can read the cell through getSelectedTileMetaTile.
								if (event.isAltDown()) {
									fireActionPerformed();
								} else {
									final Runnable action = new Runnable() {
										@Override
										public void run() {
											// When setMetaTile returns false, a free block of the
											// level's required size is looked for. ROM expansion
											// is offered if none is found, and then the level is
											// moved there and the edit is retried. A position of 0
											// or less leaves the layout unchanged.
											if (!level.setMetaTile(horizontalScreenNumber, verticalScreenNumber, selectedTile, selectedMetaTile)) {
												final int length = level.calcRequiredSize();
												int position = KiddEd.findFreeBlock(length, false);

												if (position < 0 && RomManager.StaticAccess.canExpand()) {
													if (JOptionPane.showConfirmDialog(LevelPanel.this, TextProvider.get("MessageLevelExpand"), TextProvider.get("TitleExpand"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
														position = KiddEd.findFreeBlock(length, true);
													}
												}
												if (position > 0) {
													level.moveTo(position);
													level.setMetaTile(horizontalScreenNumber, verticalScreenNumber, selectedTile, selectedMetaTile);
												}
											}
										}
									};
									
									TransactionManager.getInstance().runTransaction(action);
								}
							}
						}
					}
				}
			}
			@Override
			public void mouseExited(final MouseEvent event) {
				// Clears the hover frame so no cell stays highlighted after the mouse leaves.
				if (mode == MODE_LAYOUT_EDITING) {
					selectedTile = -1;
					repaint();
				}
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(final MouseEvent event) {
				// These are screen coordinates, so y may be down to -16 in the band above the
				// screen.
				int mouseX = toScreenX(event.getX());
				int mouseY = toScreenY(event.getY());
				
				if (mouseX < 0 || mouseY < -16 || mouseX >= buffer.getWidth() || mouseY + 16 >= buffer.getHeight()) {
					return;
				}
				
				if (mode == MODE_ENTITY_EDITING) {
					// Refuses moves that would put the entity's corner left of the screen or above
					// the band.
					if (mouseX - dragXoffset < 0 || mouseY - dragYoffset < -16) {
						return;
					}
					// Shift keeps the axis with the larger movement and resets the other to the
					// start. For example, 20 right and 5 down keeps only the horizontal move.
					if (event.isShiftDown()) {
						if (Math.abs(mouseX - dragXstart) > Math.abs(mouseY - dragYstart)) {
							mouseY = dragYstart;
						} else {
							mouseX = dragXstart;
						}
					}
					
					// The menu shortcut key snaps to multiples of 8, so 77 & 0xF8 = 72. The plain
					// 0xFF mask turns a small negative y into 240 or more (-3 becomes 253), which
					// Entity maps back to a negative value.
					int mask = 0xFF;
					
					if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
						mask = 0xF8;
					}
					if (level.isEntityValid(selectedEntity)) {
						if (SwingUtilities.isLeftMouseButton(event)) {
							level.setEntityPosition(selectedEntity, (mouseY - dragYoffset) & mask, (mouseX - dragXoffset) & mask);
							TransactionManager.getInstance().commit();
						}
					}
				} else if (mode == MODE_LAYOUT_EDITING) {
					if (mouseX >= screen.getWidth() || mouseY >= screen.getHeight()) {
						return;
					}
					// Layout drags paint continuously, placing the selected meta tile on every
					// cell the cursor crosses.
					selectedTile = (mouseY / 16) * 16 + mouseX / 16;
					repaint();
					if (SwingUtilities.isLeftMouseButton(event)) {
						if (editHiddenTiles) {
							final Runnable action = new Runnable() {
								@Override
								public void run() {
									for (int i = 0; i < hiddenTilesData.length; i += 2) {
										int ty = hiddenTilesData[i] / 32;
										int maxVerticalScreenNumber;
										
										if (level.getScrollability() == 0x81) {
											maxVerticalScreenNumber = horizontalScreenNumber > 0 ? level.getMaxVerticalScreenNumber() : verticalScreenNumber;
											ty = ty + (maxVerticalScreenNumber - level.getStartVerticalScreenNumber() + 1) * 2;
										} else {
											ty = ty + (verticalScreenNumber - level.getStartVerticalScreenNumber()) * 2;
										}
										if (ty < 0) {
											ty += 14;
										}
										if (selectedTile == ty % 14 * 16 + hiddenTilesData[i] % 16) {
											level.removeHiddenTile(horizontalScreenNumber, verticalScreenNumber, i / 2);
										}
									}
									if (addHiddenTiles) {
										level.addHiddenTile(horizontalScreenNumber, verticalScreenNumber, selectedTile % 16, selectedTile / 16, selectedMetaTile);
									}
								}
							};

							TransactionManager.getInstance().runTransaction(action);
						} else {
							if (event.isAltDown()) {
								fireActionPerformed();
							} else {
								final Runnable action = new Runnable() {
									@Override
									public void run() {
										if (!level.setMetaTile(horizontalScreenNumber, verticalScreenNumber, selectedTile, selectedMetaTile)) {
											final int length = level.calcRequiredSize();
											int position = KiddEd.findFreeBlock(length, false);
											
											if (position < 0 && RomManager.StaticAccess.canExpand()) {
												if (JOptionPane.showConfirmDialog(LevelPanel.this, TextProvider.get("MessageLevelExpand"), TextProvider.get("TitleExpand"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
													position = KiddEd.findFreeBlock(length, true);
												}
											}
											if (position > 0) {
												level.moveTo(position);
												level.setMetaTile(horizontalScreenNumber, verticalScreenNumber, selectedTile, selectedMetaTile);
											}
										}
									}
								};

								TransactionManager.getInstance().runTransaction(action);
							}
						}
					}
				}
			}
			@Override
			public void mouseMoved(final MouseEvent event) {
				final int mx;
				final int my;
				
				// Hovering an entity shows the hand cursor and a tooltip from Entity.toString; the
				// early return skips the reset below.
				if (mode == MODE_ENTITY_EDITING) {
					mx = toScreenX(event.getX());
					my = toScreenY(event.getY());
					for (int i = entities.length - 1; i >= 0; i--) {
						if (entities[i] != null && entities[i].contains(mx, my) && level.isEntityValid(i)) {
							setCursor(handCursor);
							setToolTipText(entities[i].toString());
							return;
						}
					}
				} else if (mode == MODE_LAYOUT_EDITING) {
					mx = toScreenX(event.getX());
					my = toScreenY(event.getY());
					if (mx >= 0 && my >= 0 && mx < screen.getWidth() && my < screen.getHeight()) {
						selectedTile = (my / 16) * 16 + mx / 16;
					} else {
						selectedTile = -1;
					}
					repaint();
				}
				setCursor(defaultCursor);
				setToolTipText(null);
			}
		});
		// Global registration; dispose must be called to undo it, since the focus manager keeps a
		// reference to this panel.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyEventDispatcher);
		setTransferHandler(new TransferHandler() {
			@Override
			public boolean canImport(final TransferHandler.TransferSupport support) {
				if (additionalTransferHandler != null && additionalTransferHandler.canImport(support)) {
					return true;
				}
				if (support.isDrop()) {
					if (support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
						try {
							final String string = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
							final String[] data = string.split(",");
							
							if (data.length == 3) {
								try {
									final Point dropPoint = support.getDropLocation().getDropPoint();
									
									dropPoint.x = toScreenX(dropPoint.x);
									dropPoint.y = toScreenY(dropPoint.y);
									
									if (dropPoint.x < 0 || dropPoint.y < -16 || dropPoint.x >= buffer.getWidth() || dropPoint.y + 16 >= buffer.getHeight()) {
										return false;
									}
									// With Control held the corner snaps to 8. Otherwise the
									// entity's corner is placed 8 pixels up and left of the
									// cursor, clamped at 0.
									if (maskEntityPositions) {
										dropPoint.x &= 0xF8;
										dropPoint.y &= 0xF8;
									} else {
										dropPoint.x = Math.max(0, dropPoint.x - 8);
										dropPoint.y = Math.max(0, dropPoint.y - 8);
									}
									if (dropPoint.x >= 256 || dropPoint.y >= 256) {
										return false;
									}
									// Parsed only to reject malformed fields; the values are not
									// used here.
									Integer.parseInt(data[1], 16);
									Integer.parseInt(data[2], 16);
									return level.canAddEntity(horizontalScreenNumber, verticalScreenNumber, Integer.parseInt(data[0], 16));
								} catch (final NumberFormatException e) {
									return false;
								}
							}
						} catch (final UnsupportedFlavorException e) {
							e.printStackTrace();
						} catch (final IOException e) {
							e.printStackTrace();
						}
					}
				}
				return false;
			}
			@Override
			public boolean importData(final TransferHandler.TransferSupport support) {
				if (additionalTransferHandler != null && additionalTransferHandler.canImport(support)) {
					return additionalTransferHandler.importData(support);
				}
				if (support.isDrop()) {
					if (support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
						try {
							final String string = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
							final String[] data = string.split(",");
							
							if (data.length == 3) {
								try {
									// Parses the same three fields as canImport and adjusts the
									// drop point the same way, then adds the entity in one
									// transaction with the vertical position first.
									final int entityIndex = Integer.parseInt(data[0], 16);
									final int type = Integer.parseInt(data[1], 16);
									final int extra = Integer.parseInt(data[2], 16);
									final Point dropPoint = support.getDropLocation().getDropPoint();
									
									dropPoint.x = toScreenX(dropPoint.x);
									dropPoint.y = toScreenY(dropPoint.y);
									
									if (maskEntityPositions) {
										dropPoint.x &= 0xF8;
										dropPoint.y &= 0xF8;
									} else {
										dropPoint.x = Math.max(0, dropPoint.x - 8);
										dropPoint.y = Math.max(0, dropPoint.y - 8);
									}
									
									final Runnable action = new Runnable() {
										@Override
										public void run() {
											level.addEntity(horizontalScreenNumber, verticalScreenNumber, entityIndex, type, dropPoint.y, dropPoint.x, extra);
										}
									};
									
									TransactionManager.getInstance().runTransaction(action);
									return true;
								} catch (final NumberFormatException e) {
									return false;
								}
							}
						} catch (final UnsupportedFlavorException e) {
							e.printStackTrace();
						} catch (final IOException e) {
							e.printStackTrace();
						}
					}
				}
				return false;
			}
		});
		setLayout(new BorderLayout());
		// Each adjustment event moves one screen towards the bar's value; update then resets the
		// bar to the screen actually reached.
		verticalScrollBar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(final AdjustmentEvent e) {
				if (verticalScreenNumber < e.getValue()) {
					increaseVerticalScreenNumber();
				} else if (verticalScreenNumber > e.getValue()) {
					decreaseVerticalScreenNumber();
				}
			}
		});
		add(verticalScrollBar, BorderLayout.EAST);
		horizontalScrollBar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(final AdjustmentEvent e) {
				if (horizontalScreenNumber < e.getValue()) {
					increaseHorizontalScreenNumber();
				} else if (horizontalScreenNumber > e.getValue()) {
					decreaseHorizontalScreenNumber();
				}
			}
		});
		add(horizontalScrollBar, BorderLayout.SOUTH);
		setLevel(initialLevel, initialMetaTileset, initialTileset, initialSpriteTileset, initialPalette, initialSprites);
	}
	
	/**
	 * Must be called when the panel is discarded, to remove the global key dispatcher.
	 */
	public void dispose() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyEventDispatcher);
	}
	
	/**
	 * Nearest JFrame ancestor, or null when there is none; used as the owner of the entity dialog.
	 */
	private JFrame findOwner() {
		Container parent = getParent();
		
		while (parent != null && !(parent instanceof JFrame)) {
			parent = parent.getParent();
		}
		return (JFrame) parent;
	}
	
	@Override
	public float getScale() {
		return scale;
	}
	
	@Override
	public Dimension getPreferredSize() {
		final int horizontalBarHeight = horizontalScrollBar.getPreferredSize().height;
		final int verticalBarWidth = verticalScrollBar.getPreferredSize().width;
		
		// Buffer size at the preferred scale plus room for the two scroll bars.
		return new Dimension((int) (buffer.getWidth() * getPreferredScale()) + verticalBarWidth, (int) (buffer.getHeight() * getPreferredScale()) + horizontalBarHeight);
	}
	
	/**
	 * Detaches listeners from the objects being replaced and attaches them to the new ones. It
	 * reconverts all palette colors and moves to the level's start screen. Sprite containers are
	 * always detached and reattached. All arguments must be non-null.
	 */
	public void setLevel(
			final Level level,
			final JalbeNixMetaTileset metaTileset,
			final Tileset tileset,
			final LevelSpriteTileset spriteTileset,
			final LevelPalette palette,
			final SpriteContainer[] sprites) {
		if (this.tileset != null && this.tileset != tileset) {
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		if (this.spriteTileset != null && this.spriteTileset != spriteTileset) {
			this.spriteTileset.removeChangeListener(tilesetChangeListener);
		}
		if (this.palette != null && this.palette != palette) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		if (this.metaTileset != null && this.metaTileset != metaTileset) {
			this.metaTileset.removeChangeListener(metaTileChangeListener);
		}
		if (this.level != null && this.level != level) {
			this.level.removeChangeListener(levelChangeListener);
		}
		if (this.sprites != null) {
			for (final SpriteContainer sc : this.sprites) {
				sc.removeChangeListener(spriteChangeListener);
			}
		}
		this.tileset = tileset;
		this.spriteTileset = spriteTileset;
		this.palette = palette;
		this.metaTileset = metaTileset;
		this.level = level;
		this.sprites = sprites;
		{
			int i = 0;
			
			// Fills colors in palette order, so the palette may hold at most 32 entries.
			for (final int color : palette.getColors()) {
				colors[i++] = new Color(
					(color & 0x3) * 255 / 3,
					((color & 0xC) >> 2) * 255 / 3,
					((color & 0x30) >> 4) * 255 / 3
				);
			}
		}
		for (int i = 0; i < colors.length; i++) {
			transparentColors[i] = new Color(colors[i].getRed(), colors[i].getGreen(), colors[i].getBlue(), 128);
		}
		tileset.addChangeListener(tilesetChangeListener);
		spriteTileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		metaTileset.addChangeListener(metaTileChangeListener);
		level.addChangeListener(levelChangeListener);
		for (final SpriteContainer sc : sprites) {
			sc.addChangeListener(spriteChangeListener);
		}
		// The start horizontal number is stored one higher than the index used here; levels with
		// scrollability 0x81 also start one vertical screen lower.
		this.horizontalScreenNumber = level.getStartHorizontalScreenNumber() - 1;
		this.verticalScreenNumber = level.getStartVerticalScreenNumber();
		if (level.getScrollability() == 0x81) {
			verticalScreenNumber--;
		}
		update();
	}
	
	public int getSelectedTileMetaTile() {
		// Needs selectedTile to be 0 or more; it is -1 whenever the mouse is off the grid.
		return layout[selectedTile];
	}
	
	public boolean canSetStartScreen() {
		return level.canSetStartScreen();
	}
	
	public void setStartScreen() {
		final Runnable action = new Runnable() {
			@Override
			public void run() {
				// Makes the shown screen the level's start screen; the scroll bars are recomputed
				// because the can* checks depend on the start numbers.
				level.setStartScreen(horizontalScreenNumber, verticalScreenNumber);
			}
		};
		
		TransactionManager.getInstance().runTransaction(action);
		updateEntities();
		updateScrollBars();
		repaint();
	}
	
	public boolean canRemoveSelectedEntity() {
		return level.isEntityValid(selectedEntity);
	}
	
	/**
	 * An invalid index leaves a valid previous selection in place. The second check clears a
	 * selection that has itself become invalid.
	 */
	public void setSelectedEntity(final int index) {
		if (level.isEntityValid(index)) {
			selectedEntity = index;
		}
		if (!level.isEntityValid(selectedEntity)) {
			selectedEntity = -1;
		}
		repaint();
	}
	
	public void removeSelectedEntity() {
		if (!canRemoveSelectedEntity()) {
			return;
		}
		
		final Runnable action = new Runnable() {
			@Override
			public void run() {
				level.removeEntity(selectedEntity);
			}
		};
		
		TransactionManager.getInstance().runTransaction(action);
		
		selectedEntity = -1;
		updateEntities();
		repaint();
	}
	
	public boolean canCopySelectedEntity() {
		return level.isEntityValid(selectedEntity);
	}
	
	public void copySelectedEntityToClipboard() {
		if (!canCopySelectedEntity()) {
			return;
		}
		
		final int data[] = level.getEntityData(selectedEntity);
		// Format slot,type,extra,v,h in hex, with the slot capped at 6. Example: entity 9 with
		// data {0x12, 0x40, 0x80, 0x01} gives "6,12,1,40,80".
		final String string = String.format("%X,%X,%X,%X,%X", Math.min(6, selectedEntity), data[0], data[3], data[1], data[2]);
		final Transferable transferable = new Transferable() {
			@Override
			public boolean isDataFlavorSupported(final DataFlavor flavor) {
				return DataFlavor.stringFlavor.equals(flavor);
			}
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.stringFlavor};
			}
			@Override
			public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				return string;
			}
		};
		
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
	}
	
	public boolean canPasteEntityFromClipboard() {
		final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		// The system clipboard throws IllegalStateException while another application holds it;
		// that case just reports no paste.
		try {
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				final String[] data = ((String) clipboard.getData(DataFlavor.stringFlavor)).split(",");
				
				// Needs exactly five hex fields, and canAddEntity must allow the slot on the
				// current screen.
				if (data.length == 5) {
					try {
						Integer.parseInt(data[1], 16);
						Integer.parseInt(data[2], 16);
						Integer.parseInt(data[3], 16);
						Integer.parseInt(data[4], 16);
						return level.canAddEntity(horizontalScreenNumber, verticalScreenNumber, Integer.parseInt(data[0], 16));
					} catch (final NumberFormatException e) {
					}
				}
			}
		} catch (final IllegalStateException e) {
			// ignore
		} catch (final UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void pasteEntityFromClipboard() {
		final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		try {
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				final String[] data = ((String) clipboard.getData(DataFlavor.stringFlavor)).split(",");
				
				if (data.length == 5) {
					try {
						final int slot = Integer.parseInt(data[0], 16);
						final int type = Integer.parseInt(data[1], 16);
						final int number = Integer.parseInt(data[2], 16);
						final int vPos = Integer.parseInt(data[3], 16);
						final int hPos = Integer.parseInt(data[4], 16);
						
						final Runnable action = new Runnable() {
							@Override
							public void run() {
								// Selects the entity that addEntity reports, so a pasted entity
								// becomes the selection.
								setSelectedEntity(level.addEntity(horizontalScreenNumber, verticalScreenNumber, slot, type, vPos, hPos, number));
							}
						};
						
						TransactionManager.getInstance().runTransaction(action);
					} catch (final NumberFormatException e) {
					}
				}
			}
		} catch (final IllegalStateException e) {
			// ignore
		} catch (final UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean canCopyLayoutToClipboard() {
		return true;
	}
	
	public void copyLayoutToClipboard() {
		// Comma-separated uppercase hex of all 192 cells, such as "1A,1A,3,...";
		// pasteLayoutFromClipboard reads the same form.
		String string = Integer.toHexString(layout[0]).toUpperCase();
		
		for (int i = 1; i < layout.length; i++) {
			string += String.format(",%X", layout[i]);
		}
		
		final String dataString = string;
		final Transferable transferable = new Transferable() {
			@Override
			public boolean isDataFlavorSupported(final DataFlavor flavor) {
				return DataFlavor.stringFlavor.equals(flavor);
			}
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.stringFlavor};
			}
			@Override
			public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				return dataString;
			}
		};
		
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
	}
	
	/**
	 * Accepts any comma-separated list of hex values, whatever its length.
	 */
	public boolean canPasteLayoutFromClipboard() {
		final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		try {
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				final String[] data = ((String) clipboard.getData(DataFlavor.stringFlavor)).split(",");
				
				try {
					for (final String s : data) {
						Integer.parseInt(s, 16);
					}
					return true;
				} catch (final NumberFormatException e) {
				}
			}
		} catch (final IllegalStateException e) {
			// ignore
		} catch (final UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void pasteLayoutFromClipboard() {
		final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		try {
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				final String[] data = ((String) clipboard.getData(DataFlavor.stringFlavor)).split(",");
				
				try {
					// Takes at most 192 values; a shorter clipboard gives a shorter array to
					// level.setLayout.
					final int[] layout = new int[Math.min(16 * 12, data.length)];
					
					for (int i = 0; i < layout.length; i++) {
						layout[i] = Integer.parseInt(data[i], 16);
					}
					
					final Runnable action = new Runnable() {
						@Override
						public void run() {
							setLayout(layout);
						}
					};
					
					TransactionManager.getInstance().runTransaction(action);
				} catch (final NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} catch (final IllegalStateException e) {
			// ignore
		} catch (final UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Overloads Container.setLayout by argument type; the constructor's setLayout(new
	 * BorderLayout()) still reaches the layout-manager version.
	 */
	private void setLayout(final int[] layout) {
		if (!level.setLayout(horizontalScreenNumber, verticalScreenNumber, layout)) {
			// the level no longer fits at its location: move it to a free block, expanding the ROM if allowed
			final int length = level.calcRequiredSize();
			int position = KiddEd.findFreeBlock(length, false);

			if (position < 0 && RomManager.StaticAccess.canExpand()) {
				if (JOptionPane.showConfirmDialog(LevelPanel.this, TextProvider.get("MessageLevelExpand"), TextProvider.get("TitleExpand"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					position = KiddEd.findFreeBlock(length, true);
				}
			}
			if (position > 0) {
				level.moveTo(position);
				level.setLayout(horizontalScreenNumber, verticalScreenNumber, layout);
			}
		}
	}
	
	public boolean canCopyCurrentScreenToClipboard() {
		return true;
	}
	
	public void copyCurrentScreenToClipboard() {
		// Writes the 192 layout values followed by the current screen's entity data, the form read
		// by pasteScreenFromClipboard.
		String string = Integer.toHexString(layout[0]).toUpperCase();
		
		for (int i = 1; i < layout.length; i++) {
			string += String.format(",%X", layout[i]);
		}
		
		final int[] data = level.getEntityScreenData(horizontalScreenNumber, verticalScreenNumber);
		
		for (int i = 0; i < data.length; i++) {
			string += String.format(",%X", data[i]);
		}
		
		final String dataString = string;
		final Transferable transferable = new Transferable() {
			@Override
			public boolean isDataFlavorSupported(final DataFlavor flavor) {
				return DataFlavor.stringFlavor.equals(flavor);
			}
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.stringFlavor};
			}
			@Override
			public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				return dataString;
			}
		};
		
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
	}
	
	/**
	 * Checks that the screen can be added, then walks the entity data after the 192 layout values.
	 * Values with bit 0x80 start a record whose length depends on bits 0x05, 0x02 or a length
	 * field. The final value plus 8 for each 0x02 record must not exceed 10.
	 */
	public boolean canPasteScreenFromClipboard() {
		if (!level.canAddScreen(horizontalScreenNumber, verticalScreenNumber)) {
			return false;
		}
		
		final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		try {
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				final String[] data = ((String) clipboard.getData(DataFlavor.stringFlavor)).split(",");
				
				if (data.length >= 16 * 12 + 1) {
					try {
						for (final String s : data) {
							Integer.parseInt(s, 16);
						}
						int i = 16 * 12;
						int data2 = Integer.parseInt(data[i++], 16);
						int count = 0;
						
						// walk the entity data sets that follow the layout
						while ((data2 & 0x80) != 0) {
							// Bits other than 0x80 and 0x0F reject the data.
							if ((data2 & ~0x8F) != 0) {
								return false;
							}
							if ((data2 & 0x05) != 0) {
								i += 4;
							} else if ((data2 & 0x02) != 0) {
								i += 1;
								count += 8;
								if (count > 10) {
									return false;
								}
							} else if (i < data.length) {
								// Records without bits 0x05 or 0x02 carry their length in the next
								// value, which is skipped along with its data.
								i += Integer.parseInt(data[i], 16) + 1;
							}
							if (i >= data.length) {
								return false;
							}
							data2 = Integer.parseInt(data[i++], 16);
						}
						// Example: "...,82,5,2" after the layout counts 8 and ends on 2, giving 10
						// and acceptance; ending on 3 gives 11 and rejection.
						if (data2 + count > 10) {
							return false;
						}
						return true;
					} catch (final NumberFormatException e) {
						return false;
					}
				}
			}
		} catch (final IllegalStateException e) {
			// ignore
		} catch (final UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void pasteScreenFromClipboard() {
		final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		try {
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				final String[] data = ((String) clipboard.getData(DataFlavor.stringFlavor)).split(",");
				
				if (data.length >= 16 * 12 + 1) {
					try {
						// Splits the clipboard into the 192-cell layout and everything after it as
						// entity data, and adds both as a new screen in one transaction.
						final int[] layout = new int[16 * 12];
						final int[] entityScreenData = new int[data.length - layout.length];
						
						for (int i = 0; i < layout.length; i++) {
							layout[i] = Integer.parseInt(data[i], 16);
						}
						for (int i = 0; i < entityScreenData.length; i++) {
							entityScreenData[i] = Integer.parseInt(data[layout.length + i], 16);
						}
						
						final Runnable action = new Runnable() {
							@Override
							public void run() {
								level.addScreen(horizontalScreenNumber, verticalScreenNumber, layout, entityScreenData);
							}
						};
						
						TransactionManager.getInstance().runTransaction(action);
					} catch (final NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (final IllegalStateException e) {
			// ignore
		} catch (final UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean canAddScreen() {
		return level.canAddScreen(horizontalScreenNumber, verticalScreenNumber);
	}
	
	public void addScreen() {
		if (!canAddScreen()) {
			return;
		}
		
		final Runnable action = new Runnable() {
			@Override
			public void run() {
				// Reloads the view only when the level accepted the new screen; otherwise it shows
				// an error dialog.
				if (level.addScreen(horizontalScreenNumber, verticalScreenNumber)) {
					LevelPanel.this.update();
				} else {
					JOptionPane.showMessageDialog(LevelPanel.this, TextProvider.get("MessageCannotAddScreen"), TextProvider.get("TitleCannotAddScreen"), JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		
		TransactionManager.getInstance().runTransaction(action);
	}
	
	public boolean canRemoveCurrentScreen() {
		return level.canRemoveScreen(horizontalScreenNumber, verticalScreenNumber);
	}
	
	public void removeCurrentScreen() {
		if (!canRemoveCurrentScreen()) {
			return;
		}
		
		final Runnable action = new Runnable() {
			@Override
			public void run() {
				// After removal, the same reachability check as the level listener's -1 code steps
				// back if the current position no longer exists.
				if (level.removeScreen(horizontalScreenNumber, verticalScreenNumber)) {
					if (!canIncreaseHorizontalScreenNumber(horizontalScreenNumber - 1)) {
						if (!canIncreaseVerticalScreenNumber(verticalScreenNumber - 1)) {
							decreaseScreenNumber();
						}
					}
				}
			}
		};
		
		TransactionManager.getInstance().runTransaction(action);
		update();
	}
	
	/**
	 * Same start position as setLevel, used when the level asks for a reset with code -3.
	 */
	public void resetScreenNumbers() {
		this.horizontalScreenNumber = level.getStartHorizontalScreenNumber() - 1;
		this.verticalScreenNumber = level.getStartVerticalScreenNumber();
		if (level.getScrollability() == 0x81) {
			verticalScreenNumber--;
		}
		update();
	}
	
	/**
	 * Writes the level descriptor and a blank line to standard output.
	 */
	public void printLevelDescriptor() {
		System.out.println(level);
		System.out.println();
	}
	
	public void printPointers() {
		level.printPointers(horizontalScreenNumber, verticalScreenNumber);
	}
	
	public void printLevelData() {
		level.printLevelData();
	}
	
	public void printEntityData() {
		level.printEntityData(horizontalScreenNumber, verticalScreenNumber);
	}
	
	public void increaseHorizontalScreenNumber() {
		if (canIncreaseHorizontalScreenNumber(horizontalScreenNumber)) {
			// For levels with bit 0x01, leaving the last vertical screen sideways wraps the
			// vertical number to 0.
			if ((level.getScrollability() & 0x01) != 0) {
				if (verticalScreenNumber == level.getMaxVerticalScreenNumber()) {
					verticalScreenNumber = 0;
				}
			}
			horizontalScreenNumber++;
			update();
		}
	}
	/**
	 * Asks whether moving right from the given column is allowed, so callers pass h - 1 to ask
	 * whether column h can be reached. Bits 0x40 and 0x20 limit lower rows to 4 and 2 columns.
	 * Scrollability 0x80 checks the target screen, 0x81 leaves column 0 only from the last
	 * vertical screen, and bits 0x08 and 0x04 bound the column by the maximum or the start number.
	 */
	private boolean canIncreaseHorizontalScreenNumber(final int horizontalScreenNumber) {
		if (horizontalScreenNumber < 0) {
			return false;
		}
		if ((level.getScrollability() & 0x40) != 0 && verticalScreenNumber > 0) {
			if (horizontalScreenNumber < 3) {
				return true;
			} else {
				return false;
			}
		}
		if ((level.getScrollability() & 0x20) != 0 && verticalScreenNumber > 0) {
			if (horizontalScreenNumber < 1) {
				return true;
			} else {
				return false;
			}
		}
		if (level.getScrollability() == 0x80) {
			return level.isValidScreen(horizontalScreenNumber + 1, verticalScreenNumber);
		}
		if (level.getScrollability() == 0x81) {
			if (horizontalScreenNumber < level.getMaxHorizontalScreenNumber() && (horizontalScreenNumber != 0 || verticalScreenNumber == level.getMaxVerticalScreenNumber())) {
				return true;
			} else {
				return false;
			}
		}
		if ((level.getScrollability() & 0x08) != 0 && horizontalScreenNumber < level.getMaxHorizontalScreenNumber() ||
				(level.getScrollability() & 0x04) != 0 && horizontalScreenNumber < level.getStartHorizontalScreenNumber() - 1) {
			return true;
		}
		return false;
	}
	
	public boolean canDecreaseHorizontalScreenNumber(final int horizontalScreenNumber) {
		// Bonus levels can step left only while the column is at least the start number.
		if (level instanceof BonusLevel) {
			if (horizontalScreenNumber >= level.getStartHorizontalScreenNumber()) {
				return true;
			} else {
				return false;
			}
		} else if (horizontalScreenNumber > 0 && (level.getScrollability() != 0x80 || level.isValidScreen(horizontalScreenNumber - 1, verticalScreenNumber))) {
			return true;
		}
		return false;
	}
	public void decreaseHorizontalScreenNumber() {
		if (canDecreaseHorizontalScreenNumber(horizontalScreenNumber)) {
			horizontalScreenNumber--;
			// Mirrors the wrap in increaseHorizontalScreenNumber: returning to column 0 from
			// vertical 0 jumps to the last vertical screen.
			if ((level.getScrollability() & 0x01) != 0) {
				if (horizontalScreenNumber == 0 && verticalScreenNumber == 0) {
					verticalScreenNumber = level.getMaxVerticalScreenNumber();
				}
			}
			update();
		}
	}
	
	public void increaseVerticalScreenNumber() {
		if (canIncreaseVerticalScreenNumber(verticalScreenNumber)) {
			// Moving down with bit 0x40 divides the column by 4 (column 7 becomes 1); with bit
			// 0x20 it returns to column 0.
			if ((level.getScrollability() & 0x40) != 0) {
				horizontalScreenNumber = horizontalScreenNumber >> 2;
			}
			if ((level.getScrollability() & 0x20) != 0) {
				horizontalScreenNumber = 0;
			}
			verticalScreenNumber++;
			// Moves left until the column is reachable in the new row.
			while (horizontalScreenNumber > 0 && !canIncreaseHorizontalScreenNumber(horizontalScreenNumber - 1)) {
				horizontalScreenNumber--;
			}
			update();
		} else if (!canDecreaseVerticalScreenNumber(verticalScreenNumber)) {
			if (canIncreaseHorizontalScreenNumber(horizontalScreenNumber)) {
				increaseHorizontalScreenNumber();
			}
		}
	}
	
	public void decreaseVerticalScreenNumber() {
		if (canDecreaseVerticalScreenNumber(verticalScreenNumber)) {
			verticalScreenNumber--;
			while (horizontalScreenNumber > 0 && !canIncreaseHorizontalScreenNumber(horizontalScreenNumber - 1)) {
				horizontalScreenNumber--;
			}
			update();
		} else if (!canIncreaseVerticalScreenNumber(verticalScreenNumber)) {
			if (canDecreaseHorizontalScreenNumber(horizontalScreenNumber)) {
				decreaseHorizontalScreenNumber();
			}
		}
	}
	
	/**
	 * Scrollability 0x80 checks the screen below, and 0x81 allows vertical moves only in column 0.
	 * Any of the bits 0xE1 allows moves up to the maximum vertical screen.
	 */
	private boolean canIncreaseVerticalScreenNumber(final int verticalScreenNumber) {
		if (verticalScreenNumber < 0) {
			return false;
		}
		if (level.getScrollability() == 0x80) {
			return level.isValidScreen(horizontalScreenNumber, verticalScreenNumber + 1);
		}
		if (level.getScrollability() == 0x81 && horizontalScreenNumber > 0) {
			return false;
		}
		if ((level.getScrollability() & 0xE1) != 0) {
			if (verticalScreenNumber < level.getMaxVerticalScreenNumber()) {
				return true;
			}
		}
		return false;
	}
	private boolean canDecreaseVerticalScreenNumber(final int verticalScreenNumber) {
		if (verticalScreenNumber > 0 && (level.getScrollability() != 0x80 || level.isValidScreen(horizontalScreenNumber, verticalScreenNumber - 1))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Steps in reading order: right if possible, otherwise down and back to the leftmost column.
	 */
	public void increaseScreenNumber() {
		if (canIncreaseHorizontalScreenNumber(horizontalScreenNumber)) {
			increaseHorizontalScreenNumber();
		} else if (canIncreaseVerticalScreenNumber(verticalScreenNumber)) {
			increaseVerticalScreenNumber();
			while (canDecreaseHorizontalScreenNumber(horizontalScreenNumber)) {
				decreaseHorizontalScreenNumber();
			}
		}
	}
	
	/**
	 * Reverse reading order: left, otherwise up to the rightmost column. For levels with bit 0x80
	 * it also searches rightwards for a column with a screen above, and returns to the starting
	 * column csn if none exists.
	 */
	public void decreaseScreenNumber() {
		if (canDecreaseHorizontalScreenNumber(horizontalScreenNumber)) {
			decreaseHorizontalScreenNumber();
		} else if (canDecreaseVerticalScreenNumber(verticalScreenNumber)) {
			decreaseVerticalScreenNumber();
			while (canIncreaseHorizontalScreenNumber(horizontalScreenNumber)) {
				increaseHorizontalScreenNumber();
			}
		} else if ((level.getScrollability() & 0x80) != 0) {
			final int csn = horizontalScreenNumber;
			
			while (canIncreaseHorizontalScreenNumber(horizontalScreenNumber) && !canDecreaseVerticalScreenNumber(verticalScreenNumber)) {
				increaseHorizontalScreenNumber();
			}
			if (canDecreaseVerticalScreenNumber(verticalScreenNumber)) {
				decreaseVerticalScreenNumber();
				while (canIncreaseHorizontalScreenNumber(horizontalScreenNumber)) {
					increaseHorizontalScreenNumber();
				}
			} else {
				while (horizontalScreenNumber > csn) {
					decreaseHorizontalScreenNumber();
				}
			}
		}
	}
	
	/**
	 * Clears hidden-tile editing and both selections; the caller is left to repaint.
	 */
	public void setMode(final int mode) {
		this.mode = mode;
		this.addHiddenTiles = false;
		this.editHiddenTiles = false;
		selectedTile = -1;
		selectedEntity = -1;
	}
	
	public int getMode() {
		return this.mode;
	}
	
	public void setShowTileAttributes(final boolean showTileAttributes) {
		this.showTileAttributes = showTileAttributes;
		drawTiles();
		this.repaint();
	}
	
	private int toScreenX(final int x) {
		// Inverts the paint mapping. Example: offsetX 10, scale 2, x 50 gives 20.
		return Math.round((x - offsetX) / scale);
	}
	
	private int toScreenY(final int y) {
		// Also removes the 16-row band, so the top of the screen image is 0. Example: offsetY 0,
		// scale 2, y 80 gives 24.
		return Math.round((y - offsetY) / scale) - 16;
	}
	
	public void setSelectedMetaTile(final int selectedMetaTile) {
		this.selectedMetaTile = selectedMetaTile;
	}
	
	/**
	 * Reloads the current screen and clears the entity selection, because entity indices may refer
	 * to another screen after the reload.
	 */
	private void update() {
		this.layout = level.getLayout(horizontalScreenNumber, verticalScreenNumber);
		if (verticalScreenNumber > 0 && verticalScreenNumber < level.getMaxVerticalScreenNumber()) {
			level.getLayout(horizontalScreenNumber, verticalScreenNumber + 1);
		}
		drawTiles();
		this.selectedEntity = -1;
		updateEntities();
		updateScrollBars();
		repaint();
	}
	
	/**
	 * The range runs from the lowest to the highest reachable number, each capped by the loops.
	 * Example: columns 2 to 5 reachable while at 3 gives setValues(3, 1, 2, 6), with extent 1 so
	 * that 5 can be reached.
	 */
	private void updateScrollBars() {
		this.horizontalScrollBar.setEnabled(canIncreaseHorizontalScreenNumber(horizontalScreenNumber) || canDecreaseHorizontalScreenNumber(horizontalScreenNumber));
		{
			int min = horizontalScreenNumber;
			
			while (min > 0 && canDecreaseHorizontalScreenNumber(min)) {
				min--;
			}
			int max = horizontalScreenNumber;
			
			while (max < 256 && canIncreaseHorizontalScreenNumber(max)) {
				max++;
			}
			horizontalScrollBar.setValues(horizontalScreenNumber, 1, min, max + 1);
		}
		verticalScrollBar.setEnabled(canIncreaseVerticalScreenNumber(verticalScreenNumber) || canDecreaseVerticalScreenNumber(verticalScreenNumber));
		{
			int min = verticalScreenNumber;
			
			while (min > 0 && canDecreaseVerticalScreenNumber(min)) {
				min--;
			}
			int max = verticalScreenNumber;
			
			while (max < 256 && canIncreaseVerticalScreenNumber(max)) {
				max++;
			}
			verticalScrollBar.setValues(verticalScreenNumber, 1, min, max + 1);
		}
	}
	
	/**
	 * Renders all 192 cells, adds shop markers when attributes are shown and crosses out in red
	 * any meta tile the tileset cannot display.
	 */
	private void drawTiles() {
		final int[] vram = tileset.getVRAM();
		final int[][] metaTiles = metaTileset.getMetaTiles();
		final Graphics2D screenGraphics = screen.createGraphics();
		
		for (int j = 0; j < 12; j++) {
			for (int i = 0; i < 16; i++) {
				final int metaTileIndex = layout[j * 16 + i];
				final int[] mt = metaTiles[metaTileIndex];
				
				Renderer.renderMetaTile(vram, mt, i * 16, j * 16, showTileAttributes, colors, screenGraphics);
				{
					final int shopEntranceNameTablePos = level.getShopEntranceNameTablePos() / 64;
					int shopPos;
					
					if (level.getScrollability() == 0x81) {
						shopPos = shopEntranceNameTablePos + ((horizontalScreenNumber > 0 ? level.getMaxVerticalScreenNumber() : verticalScreenNumber) - level.getStartVerticalScreenNumber() + 1) * 4;
					} else {
						shopPos = shopEntranceNameTablePos + (verticalScreenNumber - level.getStartVerticalScreenNumber()) * 4;
					}
					if (shopPos < 0) {
						shopPos += 28;
					}
					for (int k = 0; k < 4; k++) {
						if (showTileAttributes && mt[k * 2 + 1] >> 5 == 3 && mt[k * 2] >= RomManager.StaticAccess.readByte(0x3CD5) && i * 16 + (k % 2) * 8 >= 24) {
							final Graphics2D g = screen.createGraphics();

							g.setColor(Color.YELLOW);
							if (j * 16 + (k / 2) * 8 >= shopPos % 28 * 8 && j * 16 + (k / 2) * 8 < shopPos % 28 * 8 + 32) {
								g.drawLine(level.getShopEntranceHpos(), j * 16 + (k / 2) * 8, level.getShopEntranceHpos(), j * 16 + (k / 2) * 8 + 8);
							}
							g.dispose();
						} else if (showTileAttributes && mt[k * 2 + 1] >> 5 == 5 && mt[k * 2] > 63) {
							final Graphics2D g = screen.createGraphics();

							g.setColor(Color.GREEN);
							if (j * 16 + (k / 2) * 8 - 24 >= shopPos * 8 && j * 16 + (k / 2) * 8 - 24 < shopPos * 8 + 16) {
								g.drawLine(level.getShopEntranceHpos(), j * 16 + (k / 2) * 8, level.getShopEntranceHpos(), j * 16 + (k / 2) * 8 + 8);
							}
							g.dispose();
						}
					}
				}
				if (!metaTileset.isUsable(layout[j * 16 + i], tileset)) {
					final Graphics2D g = screen.createGraphics();

					g.setColor(Color.RED);
					g.setStroke(new BasicStroke(2.0f));
					g.drawLine(i * 16 + 1, j * 16 + 1, i * 16 + 14, j * 16 + 14);
					g.dispose();
				}
			}
		}
		
		screenGraphics.dispose();
	}
	
	/**
	 * Rebuilds the entities from the sprite table. Each sprite entry from index 6 up to a vertical
	 * value of 208 belongs to the entity given by getEntityIndex, and each sprite adds 8 by 8
	 * pixels to that entity's bounding box. Valid entities without sprites get an empty box at
	 * their own position.
	 */
	private void updateEntities() {
		spriteTileset.updateMemory();
		final int[][] data = level.getSAT(horizontalScreenNumber, verticalScreenNumber);

		sat = data[0];
		hiddenTilesData = data[1];
		// Fixed size of 30, so entity indices must stay below 30.
		entities = new Entity[30];
		for (int i = 6; i < 64 && sat[i] != 208; i++) {
			if (entities[level.getEntityIndex(i)] == null) {
				entities[level.getEntityIndex(i)] = new Entity(level.getEntityData(level.getEntityIndex(i)));
			}
			// The table holds the vertical position minus one, and values of 240 and up mean above
			// the screen: 250 gives 251, then -5.
			int vPos = sat[i] + 1;
			
			// positions near the bottom of the range are above the screen
			if (vPos >= 240) {
				vPos -= 256;
			}
			final int hPos = sat[0x80 | (i << 1)];
			
			if (vPos < entities[level.getEntityIndex(i)].top) {
				entities[level.getEntityIndex(i)].top = vPos;
			}
			if (vPos + 8 > entities[level.getEntityIndex(i)].bottom) {
				entities[level.getEntityIndex(i)].bottom = vPos + 8;
			}
			if (hPos < entities[level.getEntityIndex(i)].left) {
				entities[level.getEntityIndex(i)].left = hPos;
			}
			if (hPos + 8 > entities[level.getEntityIndex(i)].right) {
				entities[level.getEntityIndex(i)].right = hPos + 8;
			}
		}
		for (int i = 1; i < entities.length; i++) {
			if (entities[i] == null && level.isEntityValid(i)) {
				entities[i] = new Entity(level.getEntityData(i));
				entities[i].imageEmpty = true;
				entities[i].left = entities[i].hPos;
				entities[i].right = entities[i].hPos;
				entities[i].top = entities[i].vPos;
				entities[i].bottom = entities[i].vPos;
			}
		}
		drawEntities();
		drawHiddenTiles();
	}
	
	/**
	 * Draws every sprite into its entity's image relative to the box's top-left corner. The image
	 * is allocated once at the box size, and imageEmpty stays true until the renderer reports
	 * drawn pixels.
	 */
	private void drawEntities() {
		final int[] vram = spriteTileset.getVRAM();

		for (int i = 6; i < 64 && sat[i] != 208; i++) {
			int vPos = sat[i] + 1;
			
			if (vPos >= 240) {
				vPos -= 256;
			}
			final int hPos = sat[0x80 | (i << 1)];
			final int tile = sat[0x80 | (i << 1) | 1];
			final Entity entity = entities[level.getEntityIndex(i)];
			
			if (entity.image == null) {
				final int w = entity.right - entity.left;
				final int h = entity.bottom - entity.top;
				
				entity.image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				entity.imageEmpty = true;
			}
			if (Renderer.renderSpriteCharacter(vram, tile, hPos - entity.left, vPos - entity.top, colors, entity.image)) {
				entity.imageEmpty = false;
			}
		}
		for (final Entity entity : entities) {
			if (entity != null && entity.imageEmpty) {
				// Entities with nothing drawn are widened to at least 16 by 14 so that the grey
				// tag with the hex type fits; an empty entity with zero size becomes a 16 by 14
				// image.
				if (entity.right - entity.left <= 16 || entity.bottom - entity.top <= 14) {
					if (entity.right - entity.left <= 16) {
						entity.right = entity.left + 16;
					}
					if (entity.bottom - entity.top <= 14) {
						entity.bottom = entity.top + 14;
					}
					entity.image = new BufferedImage((entity.right - entity.left), (entity.bottom - entity.top), BufferedImage.TYPE_INT_ARGB);
				}
				final Graphics2D g = entity.image.createGraphics();
				
				g.setColor(new Color(0.5f, 0.5f, 0.5f, 0.5f));
				g.fillRect(0, 0, 16, 12);
				g.setColor(Color.RED);
				g.drawString(String.format("%02X", entity.type), 0, 10);
				g.dispose();
			}
		}
	}
	
	public boolean isEditHiddenTiles() {
		return editHiddenTiles;
	}
	
	/**
	 * addMode decides whether a click in hidden-tile editing places selectedMetaTile after
	 * removing what was there.
	 */
	public void setEditHiddenTiles(final boolean state, final boolean addMode) {
		this.editHiddenTiles = state;
		this.addHiddenTiles = addMode;
		drawHiddenTiles();
		repaint();
	}
	
	/**
	 * Clears the overlay and renders each hidden tile at its column and shifted row. The row moves
	 * two meta-tile rows per vertical screen and wraps into 14 rows. Example: position 69 at the
	 * start screen gives column 5, row 2, so pixel (80, 32).
	 */
	private void drawHiddenTiles() {
		if (hiddenTilesData.length > 0) {
			final Graphics2D g = hiddenTiles.createGraphics();
			
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, hiddenTiles.getWidth(), hiddenTiles.getHeight());
			g.dispose();
			{
				final int[] vram = tileset.getVRAM();
				final int[][] metaTiles = metaTileset.getMetaTiles();
				final Graphics2D hg = hiddenTiles.createGraphics();
				
				for (int i = 0; i < hiddenTilesData.length; i += 2) {
					int ty = hiddenTilesData[i] / 32;
					int maxVerticalScreenNumber;
					
					if (level.getScrollability() == 0x81) {
						maxVerticalScreenNumber = horizontalScreenNumber > 0 ? level.getMaxVerticalScreenNumber() : verticalScreenNumber;
						ty = ty + (maxVerticalScreenNumber - level.getStartVerticalScreenNumber() + 1) * 2;
					} else {
						ty = ty + (verticalScreenNumber - level.getStartVerticalScreenNumber()) * 2;
					}
					if (ty < 0) {
						ty += 14;
					}
					// Hidden tiles are drawn opaque while being edited and half-transparent
					// otherwise.
					Renderer.renderMetaTile(vram, metaTiles[hiddenTilesData[i + 1]], hiddenTilesData[i] % 16 * 16, ty % 14 * 16, false, editHiddenTiles ? colors : transparentColors, hg);
				}
				hg.dispose();
			}
		}
	}
	
	public void setAdditionalTransferHandler(final TransferHandler transferHandler) {
		this.additionalTransferHandler = transferHandler;
	}
	
	/**
	 * Passes a null event, so listeners must not read it.
	 */
	protected final void fireActionPerformed() {
		for (final ActionListener actionListener : listeners) {
			actionListener.actionPerformed(null);
		}
	}
	
	/**
	 * Adding the same listener twice keeps only one entry.
	 */
	public final void addActionListener(final ActionListener actionListener) {
		if (!listeners.contains(actionListener)) {
			listeners.add(actionListener);
		}
	}
	
	public final void removeActionListener(final ActionListener actionListener) {
		listeners.remove(actionListener);
	}
	
	/**
	 * Composes buffer from scratch on each paint: the tile layer, hidden tiles with pink frames
	 * while editing, entities, then the selection frame or hover cell. It then adjusts the scale
	 * towards the available space and draws the buffer centred.
	 */
	@Override
	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);
		final Graphics2D bg = buffer.createGraphics();
		final Composite c = bg.getComposite();
		
		bg.setComposite(AlphaComposite.Clear);
		bg.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
		bg.setComposite(c);
		bg.drawImage(screen, 0, 16, null);
		if (hiddenTilesData.length > 0) {
			bg.drawImage(hiddenTiles, 0, 16, null);
			if (editHiddenTiles) {
				for (int i = 0; i < hiddenTilesData.length; i += 2) {
					int ty = hiddenTilesData[i] / 32;
					int maxVerticalScreenNumber;
					
					if (level.getScrollability() == 0x81) {
						maxVerticalScreenNumber = horizontalScreenNumber > 0 ? level.getMaxVerticalScreenNumber() : verticalScreenNumber;
						ty = ty + (maxVerticalScreenNumber - level.getStartVerticalScreenNumber() + 1) * 2;
					} else {
						ty = ty + (verticalScreenNumber - level.getStartVerticalScreenNumber()) * 2;
					}
					if (ty < 0) {
						ty += 14;
					}
					bg.setColor(Color.PINK);
					bg.drawRect((hiddenTilesData[i] % 16) * 16, (ty % 14) * 16 + 16, 16, 16);
				}
			}
		}
		for (final Entity entity : entities) {
			if (entity != null) {
				// The 16 shift moves into the buffer band and the 0xFF mask keeps it in range: top
				// -5 draws at 11.
				bg.drawImage(entity.image, entity.left, (entity.top + 16) & 0xFF, null);
			}
		}
		if (mode == MODE_ENTITY_EDITING) {
			if (selectedEntity >= 0 && entities[selectedEntity] != null) {
				final int x1 = entities[selectedEntity].left;
				final int y1 = (entities[selectedEntity].top + 16) & 0xFF;
				final int x2 = entities[selectedEntity].right;
				final int y2 = (entities[selectedEntity].bottom + 16) & 0xFF;
				
				bg.setColor(Color.WHITE);
				bg.drawRect(x1, y1, x2 - x1, y2 - y1);
			}
		} else if (mode == MODE_LAYOUT_EDITING) {
			if (selectedTile >= 0) {
				bg.setColor(Color.WHITE);
				bg.drawRect((selectedTile % 16) * 16, (selectedTile / 16) * 16 + 16, 16, 16);
			}
		}
		{
			final int entityIndex = level.calcEntityIndex(horizontalScreenNumber, verticalScreenNumber);
			
			bg.setColor(Color.BLUE);
			// Two-digit entity index of the current screen, drawn blue in the top band.
			bg.drawString(String.format("%02d", entityIndex), 0, 13);
		}
		bg.dispose();
		final Insets insets = getInsets();
		final int width = getWidth() - (insets.left + insets.right + verticalScrollBar.getWidth());
		final int height = getHeight() - (insets.top + insets.bottom + horizontalScrollBar.getHeight());
		final float preferredScale = Math.min((float) width / buffer.getWidth(), (float) height / buffer.getHeight());
		
		if (isIntegerScaling()) {
			if (scale != (int) scale || preferredScale - scale < 0 || preferredScale - scale >= 1) {
				// move by at most one step towards the fitting scale
				scale = Math.max(1, (int) (scale + Math.max(-1.0f, Math.min(1.0f, preferredScale - scale))));
				setPreferredScale(scale);
			}
		} else {
			// Only adjusts when the mismatch exceeds 2 pixels in both directions. Each paint
			// closes half the gap: 1.0 towards 2.0 becomes 1.5.
			if (Math.abs(preferredScale - scale) * buffer.getWidth() > 2.0f && Math.abs(preferredScale - scale) * buffer.getHeight() > 2.0f) {
				scale += (preferredScale - scale) * 0.5f;
				setPreferredScale(scale);
			}
		}
		// Centres the scaled buffer. Example: width 600 with 256 * 2 = 512 drawn gives an offset
		// of 44 plus the left inset, and never a negative offset.
		offsetX = Math.max(0, (int) ((width - buffer.getWidth() * scale) / 2.0f)) + insets.left;
		offsetY = Math.max(0, (int) ((height - buffer.getHeight() * scale) / 2.0f)) + insets.top;
		g.drawImage(buffer, offsetX, offsetY, (int) (buffer.getWidth() * scale), (int) (buffer.getHeight() * scale), null);
	}
	
	/**
	 * Built from level entity data in the order type, vertical, horizontal, extra. The bounds
	 * start inverted (top and left 256, bottom and right 0) so that the first sprite sets them.
	 */
	private class Entity {
		public final int type;
		public final int extraData;
		public final int hPos;
		public final int vPos;
		public int top = 256;
		public int bottom;
		public int left = 256;
		public int right;
		public boolean imageEmpty; // true while no sprite pixels were drawn for this entity
		public BufferedImage image;
		
		public Entity(final int[] data) {
			this.type = data[0];
			this.hPos = data[2];
			final int y = data[1];
			
			// Vertical values of 240 and up are negative, as in the sprite table: 250 becomes -6.
			this.vPos = y >= 240 ? y - 256 : y;
			this.extraData = data[3];
		}
		
		/**
		 * Half-open box: right and bottom edges are outside.
		 */
		public boolean contains(final int x, final int y) {
			if (x >= left && x < right && y >= top && y < bottom) {
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public String toString() {
			final String label = entityLabelProvider.getLabel(type, extraData);
			
			if (label == null) {
				return String.format("%02X%s", type, extraData > 0 ? "-" + String.format("%02X", extraData) : "");
			} else {
				return String.format("%s (%02X%s)", label, type, extraData > 0 ? "-" + String.format("%02X", extraData) : "");
			}
		}
	}
}
