/*
 * A single Swing dialog for editing the pixels of tile sets. A TilesPanel shows the chosen set and
 * its selection, a grid of TilePanels shows each selected tile enlarged, and a PalettePanel holds
 * the color index used for drawing. The static open method builds the dialog on first use and
 * afterwards rewires the same instance with new arrays. close only hides it, destroy disposes and
 * clears it, and saveState stores its bounds under keys that open reads back. updateTilePanels
 * keeps the grid in step with the TilesPanel selection, and the palette range depends on whether
 * the set is a sprite set.
 */
package editors;

import changes.UndoRedoManager;

import common.ComponentWrapper;
import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.Palette;
import data.Tiles;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.PalettePanel;
import panels.TilePanel;
import panels.TilesPanel;

public class TileEditor extends JDialog {

	/**
	 * The one dialog used by open, close, destroy and saveState; it is null until the first open
	 * and again after destroy.
	 */
	private static TileEditor editor;

	/**
	 * Arrays the combo-box indices point into. open replaces them when the dialog is reused, so
	 * listeners read them through TileEditor.this and not through the constructor arguments of the
	 * same name.
	 */
	private Tiles[] tiles;
	private Palette[] palettes;
	private final JComboBox<String> tilesSelection;
	private final JComboBox<String> paletteSelection;

	private final TilesPanel tilesPanel;
	/**
	 * One TilePanel per cell of the TilesPanel selection, indexed [row][column]. updateTilePanels
	 * resizes it, and a cell stays null where the selection has no tile.
	 */
	private TilePanel[][] tilePanels;
	private final PalettePanel palette;

	/**
	 * For non-sprite sets these choose whether drawing uses colors starting at index 0 or at index
	 * 16; palette0 starts out selected.
	 */
	private final JRadioButton palette0, palette1;
	/**
	 * north holds both combo boxes and is shown only when more than one tile set is passed in.
	 */
	private final JPanel tilePanelsPanel, north;

	/**
	 * The panels start from the first tile set and the chosen palette, with a one-cell grid
	 * showing tile [0][0] of the panel's current selection. The requested selection is applied
	 * near the end, after every listener is attached.
	 */
	private TileEditor(Tiles[] tiles, Palette[] palettes, int paletteSelected, int[][] selectedTiles, String[] tileNames, String[] paletteNames) {
		super();
		setTitle(TextProvider.get("TitleTile"));
		this.tiles = tiles;
		this.palettes = palettes;
		setLayout(new BorderLayout());

		tilesSelection = new JComboBox<>(tileNames);
		paletteSelection = new JComboBox<>(paletteNames);
		paletteSelection.setSelectedIndex(paletteSelected);
		tilesPanel = new TilesPanel(tiles[0], palettes[paletteSelected]);
		tilesPanel.setMatchParentWidth(true);
		tilePanels = new TilePanel[][]{{new TilePanel(tilesPanel.getSelectedTiles()[0][0], palettes[paletteSelected])}};
		palette = new PalettePanel(palettes[paletteSelected]);

		JPanel southCenter = new JPanel();
		final JPanel pal = new JPanel(new GridLayout(1,2));
		// Sprite sets hide the palette 0/1 selector because they always draw from index 16.
		pal.setVisible(!tiles[0].isSprite());
		palette0 = new JRadioButton(TextProvider.get("Palette") + " 0", true);
		palette1 = new JRadioButton(TextProvider.get("Palette") + " 1");

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(makeMenuEdit());

		// A line border in the dialog's own background color leaves a visible gap between
		// neighbouring tile cells.
		tilePanels[0][0].setBorder(BorderFactory.createLineBorder(getBackground()));

		// Shared by both combo boxes. The index check skips events where a combo box points past
		// the current arrays, which can happen while open swaps arrays and models one after the
		// other.
		ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (tilesSelection.getSelectedIndex() < TileEditor.this.tiles.length && paletteSelection.getSelectedIndex() < TileEditor.this.palettes.length) {
					Tiles tile = TileEditor.this.tiles[tilesSelection.getSelectedIndex()];
					tilesPanel.setTiles(tile, TileEditor.this.palettes[paletteSelection.getSelectedIndex()]);
					updateTilePanels();
					palette.setPalette(TileEditor.this.palettes[paletteSelection.getSelectedIndex()]);

					if (tile.isSprite()) {
						pal.setVisible(false);
						southCenter.setLayout(new FlowLayout());
						// Sprites always draw from index 16. For 4 bits per pixel this gives
						// setRange(16, 32), since 16 + (1 << 4) = 32.
						palette.setRange(16, 16 + (1 << tile.getBPP()));
						tilesPanel.setPal(1);
						for (int y = 0; y < tilePanels.length; y++) {
							for (int x = 0; x < tilePanels[y].length; x++) {
								if (tilePanels[y][x] != null) {
									tilePanels[y][x].setPal(1);;
								}
							}
						}
					} else {
						// Non-sprite sets stack the flip buttons above the palette selector and
						// keep whichever radio button is chosen. For example, 2 bits per pixel
						// with palette 0 gives setRange(0, 4).
						southCenter.setLayout(new GridLayout(2, 1));
						pal.setVisible(true);
						if (palette0.isSelected()) {
							palette.setRange(0, 1 << tile.getBPP());
							tilesPanel.setPal(0);
							for (int y = 0; y < tilePanels.length; y++) {
								for (int x = 0; x < tilePanels[y].length; x++) {
									if (tilePanels[y][x] != null) {
										tilePanels[y][x].setPal(0);
									}
								}
							}
						} else if (palette1.isSelected()) {
							palette.setRange(16, 16 + (1 << tile.getBPP()));
							tilesPanel.setPal(1);
							for (int y = 0; y < tilePanels.length; y++) {
								for (int x = 0; x < tilePanels[y].length; x++) {
									if (tilePanels[y][x] != null) {
										tilePanels[y][x].setPal(1);;
									}
								}
							}
						}
					}
					// The color index is reset to 0, and the dialog is repacked because the new
					// set can change the panel sizes.
					palette.setSelectedColorIndex(0);
					TileEditor.this.pack();
				}
			}
		};

		// A new selection in the overview rebuilds the per-tile grid.
		tilesPanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateTilePanels();
			}
		});

		// yy and xx are captured so each handler keeps its own cell. It reads tilePanels[yy][xx]
		// at click time, so it still finds its panel after updateTilePanels copies that panel into
		// a new array. In pipette mode it loads the clicked pixel's color into the palette;
		// otherwise it writes the palette's color into that pixel.
		for (int y = 0; y < tilePanels.length; y++) {
			for (int x = 0; x < tilePanels[y].length; x++) {
				final int yy = y, xx = x;
				tilePanels[y][x].addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (tilePanels[yy][xx].isPipette()) {
							palette.setSelectedColorIndex(tilesPanel.getPixel(yy, xx, tilePanels[yy][xx].getSelectedPixel()));
						} else {
							tilesPanel.setPixel(yy, xx, tilePanels[yy][xx].getSelectedPixel(), palette.getSelectedColorIndex());
						}
					}
				});
			}
		}

		tilesSelection.addActionListener(listener);
		paletteSelection.addActionListener(listener);
		north = new JPanel(new GridLayout(2,1));
		north.add(tilesSelection);
		north.add(paletteSelection);
		add(north, BorderLayout.NORTH);
		north.setVisible(tiles.length > 1);

		add(tilesPanel, BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		add(south, BorderLayout.SOUTH);

		// The grid size comes from tilePanels, which is 1×1 at this point; updateTilePanels resets
		// the layout later.
		tilePanelsPanel = new JPanel(new GridLayout(tilePanels.length, tilePanels[0].length));
		tilePanelsPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		for (int y = 0; y < tilePanels.length; y++) {
			for (int x = 0; x < tilePanels[y].length; x++) {
				tilePanelsPanel.add(tilePanels[y][x]);
			}
		}

		south.add(ComponentWrapper.wrapComponent(tilePanelsPanel), BorderLayout.NORTH);

		JButton flipH = new JButton(TextProvider.get("FlipH"));
		flipH.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tilesPanel.flipH();
			}
		});
		JButton flipV = new JButton(TextProvider.get("FlipV"));
		flipV.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tilesPanel.flipV();
			}
		});

		JPanel flip = new JPanel(new FlowLayout());
		flip.add(flipH);
		flip.add(flipV);

		south.add(southCenter, BorderLayout.CENTER);
		southCenter.add(flip);
		southCenter.add(ComponentWrapper.wrapComponent(pal));

		// Palette selector
		ButtonGroup bg = new ButtonGroup();
		bg.add(palette0);
		bg.add(palette1);
		pal.add(palette0);
		pal.add(palette1);
		palette0.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Tiles tile = TileEditor.this.tiles[tilesSelection.getSelectedIndex()];
				palette.setRange(0, 1 << tile.getBPP());
				tilesPanel.setPal(0);
				for (int y = 0; y < tilePanels.length; y++) {
					for (int x = 0; x < tilePanels[y].length; x++) {
						if (tilePanels[y][x] != null) {
							tilePanels[y][x].setPal(0);
						}
					}
				}
			}
		});
		palette1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Tiles tile = TileEditor.this.tiles[tilesSelection.getSelectedIndex()];
				palette.setRange(16, 16 + (1 << tile.getBPP()));
				tilesPanel.setPal(1);
				for (int y = 0; y < tilePanels.length; y++) {
					for (int x = 0; x < tilePanels[y].length; x++) {
						if (tilePanels[y][x] != null) {
							tilePanels[y][x].setPal(1);
						}
					}
				}
			}
		});
		// Sets the same starting state the shared listener would. Sprites use pal 1 and the range
		// from 16. Other sets get the two-row layout and palette 0, matching the preselected radio
		// button.
		if (tiles[0].isSprite()) {
			tilesPanel.setPal(1);
			tilePanels[0][0].setPal(1);
			palette.setRange(16, 16 + (1 << tiles[0].getBPP()));
		} else {
			southCenter.setLayout(new GridLayout(2,1));
			palette.setRange(0, 1 << tiles[0].getBPP());
		}
		palette.setSelectedColorIndex(0);

		south.add(ComponentWrapper.wrapComponent(palette), BorderLayout.SOUTH);

		// Pressing P while the tile combo has focus prints the selected set's first-to-last source
		// offsets in hex. For example, source 0x1000 with size 0x200 prints 1000-11ff.
		tilesSelection.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
					case KeyEvent.VK_P:
						System.out.println(Integer.toHexString(TileEditor.this.tiles[tilesSelection.getSelectedIndex()].getSource()) + "-" + Integer.toHexString(TileEditor.this.tiles[tilesSelection.getSelectedIndex()].getSource() + TileEditor.this.tiles[tilesSelection.getSelectedIndex()].getSize() - 1));
						break;
				}
			}
		});

		// Applied only after all listeners exist.
		tilesPanel.setSelectedTiles(selectedTiles);

		// Alt plus wheel zooms the overview. Scrolling up gives (int)(scale + 1.5), so 2.0 becomes
		// 3. Scrolling down gives (int)(scale − 0.5), so 3.0 becomes 2, and 1.0 becomes 0, which
		// is clamped to 1. Width matching is switched off during pack so the preferred scale sizes
		// the dialog, then switched back on.
		addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (e.getUnitsToScroll() < 0) {
					if (e.isAltDown()) {
						float scale = Math.max(1, (int) (tilesPanel.getScale() + 1.5f));
						tilesPanel.setPreferredScale(scale);
						tilesPanel.setMatchParentWidth(false);
						pack();
						tilesPanel.setMatchParentWidth(true);
					}
				} else if (e.getUnitsToScroll() > 0) {
					if (e.isAltDown()) {
						float scale = Math.max(1, (int) (tilesPanel.getScale() - 0.5f));
						tilesPanel.setPreferredScale(scale);
						tilesPanel.setMatchParentWidth(false);
						pack();
						tilesPanel.setMatchParentWidth(true);
					}
				}
				// The event is consumed even when Alt is not held.
				e.consume();
			}
		});
	}
	
	/**
	 * Builds the Edit menu. Undo and redo act on the currently selected tile set through the
	 * shared UndoRedoManager, and copy and paste delegate to tilesPanel. Shortcuts use the
	 * platform menu key, and Shift is added for the whole-set variants.
	 */
	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		menu.setMnemonic('e');
		
		final MenuItem undo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		menu.add(undo);
		undo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				UndoRedoManager.getInstance().undo(tiles[tilesSelection.getSelectedIndex()]);
			}
		});
		undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		final MenuItem redo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		menu.add(redo);
		redo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				UndoRedoManager.getInstance().redo(tiles[tilesSelection.getSelectedIndex()]);
			}
		});
		redo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		menu.addSeparator();
		
		final MenuItem copyTile = new MenuItem(TextProvider.get("CopyTile"), 'c');
		menu.add(copyTile);
		copyTile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tilesPanel.copyTilesToClipboard();
			}
		});
		copyTile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		final MenuItem copyAllTiles = new MenuItem(TextProvider.get("CopyAllTiles"), 'y');
		menu.add(copyAllTiles);
		copyAllTiles.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tilesPanel.copyToClipboard();
			}
		});
		copyAllTiles.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
		
		final MenuItem paste = new MenuItem(TextProvider.get("PasteTile"), 'p');
		menu.add(paste);
		paste.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tilesPanel.pasteTileFromClipboard();
			}
		});
		paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		final MenuItem pasteAll = new MenuItem(TextProvider.get("PasteAllTiles"), 'a');
		menu.add(pasteAll);
		pasteAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tilesPanel.pasteFromClipboard();
			}
		});
		pasteAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
		
		// Enabled states are computed only while the menu is open. They are all restored to true
		// on close because Swing ignores the accelerator of a disabled item, and the shortcuts
		// should keep working.
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				undo.setEnabled(UndoRedoManager.getInstance().canUndo(tiles[tilesSelection.getSelectedIndex()]));
				redo.setEnabled(UndoRedoManager.getInstance().canRedo(tiles[tilesSelection.getSelectedIndex()]));
				paste.setEnabled(tilesPanel.canPasteFromClipboard());
				pasteAll.setEnabled(tilesPanel.canPasteFromClipboard());
			}
			
			@Override
			public void menuDeselected(MenuEvent e) {
				undo.setEnabled(true);
				redo.setEnabled(true);
				paste.setEnabled(true);
				pasteAll.setEnabled(true);
			}
			
			@Override
			public void menuCanceled(MenuEvent e) {}
		});
		
		return menu;
	}
	
	/**
	 * Mirrors the TilesPanel selection, rows by columns, in the grid, where a null cell means no
	 * tile. When the dimensions change, the container is emptied, update is set, and the panels in
	 * the overlapping area are carried into a new array with their listeners. Each filled cell
	 * then either gets a new panel or has its existing panel retargeted with setTile. Container
	 * children are matched by row-major index y × width + x; with 2 columns, cell (1,0) is child
	 * 2.
	 */
	private void updateTilePanels() {
		boolean update = false;
		
		int[][][] selectedTiles = tilesPanel.getSelectedTiles();
		
		// The layout is reset on every call so the GridLayout always has the selection's
		// dimensions.
		tilePanelsPanel.setLayout(new GridLayout(selectedTiles.length, selectedTiles[0].length));
		
		if (tilePanels.length != selectedTiles.length || tilePanels[0].length != selectedTiles[0].length) {
			tilePanelsPanel.removeAll();
			update = true;
			TilePanel[][] newTilemaps = new TilePanel[selectedTiles.length][selectedTiles[0].length];
			for (int y = 0; y < tilePanels.length && y < newTilemaps.length; y++) {
				for (int x = 0; x < tilePanels[y].length && x < newTilemaps[y].length; x++) {
					newTilemaps[y][x] = tilePanels[y][x];
				}
			}
			tilePanels = newTilemaps;
		}
		
		for (int y = 0; y < tilePanels.length; y++) {
			for (int x = 0; x < tilePanels[y].length; x++) {
				if (selectedTiles[y][x] != null) {
					if (tilePanels[y][x] == null) {
						tilePanels[y][x] = new TilePanel(selectedTiles[y][x], palettes[paletteSelection.getSelectedIndex()]);
						tilePanels[y][x].setBorder(BorderFactory.createLineBorder(getBackground()));
						
						final int yy = y, xx = x;
						tilePanels[y][x].addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								if (tilePanels[yy][xx].isPipette()) {
									palette.setSelectedColorIndex(tilesPanel.getPixel(yy, xx, tilePanels[yy][xx].getSelectedPixel()));
								} else {
									tilesPanel.setPixel(yy, xx, tilePanels[yy][xx].getSelectedPixel(), palette.getSelectedColorIndex());
								}
							}
						});
						
						// A new panel takes pal 0 only for a non-sprite set with palette0 chosen.
						// Sprite sets, or palette1 chosen, take pal 1.
						if (!tiles[tilesSelection.getSelectedIndex()].isSprite() && !palette1.isSelected()) {
							if (palette0.isSelected()) {
								tilePanels[y][x].setPal(0);
							}
						} else {
							tilePanels[y][x].setPal(1);
						}
					} else {
						tilePanels[y][x].setTile(selectedTiles[y][x], palettes[paletteSelection.getSelectedIndex()]);
					}
					
					// A child of the wrong kind at this index, such as a placeholder label, is
					// removed. From then on, update makes every cell insert its component at its
					// own index.
					if (y * tilePanels[y].length + x < tilePanelsPanel.getComponentCount() && !(tilePanelsPanel.getComponent(y * tilePanels[y].length + x) instanceof TilePanel)) {
						tilePanelsPanel.remove(y * tilePanels[y].length + x);
						update = true;
					}
					
					if (update) {
						tilePanelsPanel.add(tilePanels[y][x], y * tilePanels[y].length + x);
					}
				} else {
					// Empty cells are filled by blank JLabels so the other tiles keep their grid
					// positions. hasLabel is taken before any removal so an existing placeholder
					// is not duplicated.
					boolean hasLabel = y * tilePanels[y].length + x < tilePanelsPanel.getComponentCount() && tilePanelsPanel.getComponent(y * tilePanels[y].length + x) instanceof JLabel;
					if (y * tilePanels[y].length + x < tilePanelsPanel.getComponentCount() && !(tilePanelsPanel.getComponent(y * tilePanels[y].length + x) instanceof JLabel)) {
						tilePanelsPanel.remove(y * tilePanels[y].length + x);
						update = true;
					}
					
					if (update && !hasLabel) {
						tilePanelsPanel.add(new JLabel(), y * tilePanels[y].length + x);
					}
				}
			}
		}

		// Revalidate, repaint and repack happen only when children were actually changed.
		if (update) {
			tilePanelsPanel.revalidate();
			tilePanelsPanel.repaint();
			pack();
		}
	}

	/**
	 * Replaces the items by taking the model of a newly built combo box.
	 */
	private void updateTilesNames(String[] tileNames) {
		tilesSelection.setModel(new JComboBox<>(tileNames).getModel());
	}

	/**
	 * Returns without showing the dialog when every entry of selectedTiles is negative, for
	 * example {{-1, -1}`}`. A null selection skips this check.
	 */
	public static void open(JFrame parent, Tiles[] tiles, Palette[] palettes, int paletteSelected, int[][] selectedTiles, String[] tileNames, String[] paletteNames, Properties props) {
		
		if (selectedTiles != null) {
			boolean allFalse = true;
			for (int y = 0; y < selectedTiles.length && allFalse; y++) {
				for (int x = 0; x < selectedTiles[y].length && allFalse; x++) {
					if (selectedTiles[y][x] >= 0) {
						allFalse = false;
					}
				}
			}
			
			if (allFalse) {
				return;
			}
		}
		
		// On first use, the bounds come from the properties. When getInt throws
		// NumberFormatException, the dialog is centred on the parent or packed instead.
		if (editor == null) {
			editor = new TileEditor(tiles, palettes, paletteSelected, selectedTiles, tileNames, paletteNames);

			try {
				editor.setLocation(props.getInt("Window" + editor.getClass().getSimpleName() + "X"), props.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException ex) {
				editor.setLocationRelativeTo(parent);
			}
			try {
				editor.setSize(props.getInt("Window" + editor.getClass().getSimpleName() + "Width"), props.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException ex) {
				editor.pack();
			}
		} else {
			// Arrays are swapped before the models so that events fired by the combo boxes index
			// the new arrays. The order is tile index 0, then palette, then selection, then grid.
			editor.tiles = tiles;
			editor.palettes = palettes;
			editor.updateTilesNames(tileNames);
			editor.paletteSelection.setModel(new JComboBox<>(paletteNames).getModel());
			editor.tilesSelection.setSelectedIndex(0);
			editor.paletteSelection.setSelectedIndex(paletteSelected);
			editor.tilesPanel.setSelectedTiles(selectedTiles);
			editor.updateTilePanels();
			editor.north.setVisible(tiles.length > 1);
			
			editor.pack();
		}

		// When getScreen finds no screen for the restored position, the dialog is centred on the
		// parent.
		if (ScreenUtilities.getScreen(editor) == null) {
			editor.setLocationRelativeTo(parent);
		}
		// Integer scaling is read again on each open; Boolean.parseBoolean gives false when the
		// property is missing.
		editor.tilesPanel.setIntegerScaling(Boolean.parseBoolean(props.getProperty("IntegerScaling")));
		editor.setVisible(true);
	}

	/**
	 * Only hides the dialog; the next open reuses the same instance.
	 */
	public static void close() {
		if (editor != null) {
			editor.setVisible(false);
		}
	}

	/**
	 * The next open after this builds a fresh dialog.
	 */
	public static void destroy() {
		if (editor != null) {
			editor.dispose();
		}
		editor = null;
	}

	/**
	 * Keys are "Window" plus the simple class name plus a suffix, such as WindowTileEditorX, which
	 * are the ones open reads. Width and height are saved only when the dialog is resizable.
	 */
	public static void saveState(Properties props) {
		if (editor != null) {
			props.setProperty("Window" + editor.getClass().getSimpleName() + "Open", editor.isVisible() + "");
			props.setProperty("Window" + editor.getClass().getSimpleName() + "X", editor.getX() + "");
			props.setProperty("Window" + editor.getClass().getSimpleName() + "Y", editor.getY() + "");
			if (editor.isResizable()) {
				props.setProperty("Window" + editor.getClass().getSimpleName() + "Width", editor.getWidth() + "");
				props.setProperty("Window" + editor.getClass().getSimpleName() + "Height", editor.getHeight() + "");
			}
		}
	}
}
