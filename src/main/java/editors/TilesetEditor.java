/*
 * Edits, in one shared dialog, which main tiles and additional tiles each level loads and which
 * sprite tilesets its sprite tileset includes. open builds the dialog once and afterwards only
 * calls setData. setData refills the level and main-tileset choices, rebuilds the sprite
 * checkboxes and calls showLevel. showLevel moves the change listener to the selected level's
 * tilesets and calls updateControls, which loads every control while the updating flag is set.
 * Every edit runs inside a TransactionManager transaction on those tilesets, and any change they
 * report comes back to updateControls through the listener, so the controls are reloaded from the
 * data after each edit.
 */
package editors;

import changes.Change;
import changes.ChangeListener;
import changes.Changable;
import changes.UndoRedoManager;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.CompressedTiles;
import data.LevelSpriteTileset;
import data.LevelTileset;
import data.Palette;
import data.SpriteTileset;
import data.Tiles;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import jalbenix.JalbeNixDataModel;
import jalbenix.JalbeNixEditorModel;

import panels.TilesetPanel;

import transactions.TransactionManager;

/**
 * Tileset editor window: the main, additional and clear tiles a level loads, where they go in the
 * VRAM, and the sprite tilesets it loads.
 */
public class TilesetEditor extends JDialog {
	/**
	 * Only start an editor instance
	 */
	private static TilesetEditor editor;
	
	/**
	 * Background tilesets and palettes are indexed by level number; the other arrays are the lists
	 * the controls offer. setData replaces all of them together.
	 */
	private LevelTileset tilesets[];
	private CompressedTiles mainTilesets[];
	private Tiles additionalTilesets[];
	private SpriteTileset spriteTilesets[];
	private Palette palettes[];
	
	/**
	 * Tilesets of the shown level; the change listener is registered with them
	 */
	private LevelTileset tileset;
	private LevelSpriteTileset spriteTileset;
	
	/**
	 * Set while the controls are loaded, so their listeners write nothing
	 */
	private boolean updating;
	
	private final JComboBox<String> levelSelection = new JComboBox<String>();
	private final TilesetPanel tilesetPanel;
	private final JComboBox<Tiles> mainTileset = new JComboBox<Tiles>();
	private final JPanel additionalPanel = new JPanel(new GridLayout(0, 2));
	private final JPanel spritePanel = new JPanel(new GridLayout(0, 4));
	/**
	 * One combo per additional tileset address of the shown level. When this is null,
	 * updateControls rebuilds the combos.
	 */
	private JComboBox<Tiles> additionalSelections[];
	/**
	 * One checkbox per entry of spriteTilesets, in the same order.
	 */
	private JCheckBox subTilesets[];
	
	/**
	 * Registered only with the shown level's tileset and sprite tileset; every change they report
	 * reloads the controls.
	 */
	private final ChangeListener changeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			updateControls();
		}
	};
	
	private TilesetEditor(JFrame parent, LevelTileset tilesets[], CompressedTiles mainTilesets[], Tiles additionalTilesets[], SpriteTileset spriteTilesets[], Palette palettes[], int level) {
		super(parent);
		setTitle(TextProvider.get("TitleTileset"));
		// The panel starts on the given level; setData below sets it again through showLevel.
		tilesetPanel = new TilesetPanel(tilesets[level], palettes[level]);
		tilesetPanel.setEditable(true);
		tilesetPanel.setPreferredScale(2);
		add(levelSelection, BorderLayout.NORTH);
		add(tilesetPanel, BorderLayout.CENTER);
		JPanel controls = new JPanel(new BorderLayout());
		JPanel mainPanel = new JPanel(new GridLayout(0, 2));
		mainPanel.add(new JLabel(TextProvider.get("LevelMainTileset")));
		mainPanel.add(mainTileset);
		controls.add(mainPanel, BorderLayout.NORTH);
		controls.add(additionalPanel, BorderLayout.CENTER);
		controls.add(spritePanel, BorderLayout.SOUTH);
		add(controls, BorderLayout.SOUTH);
		// setData runs before the listeners below are added, so its selections here cause no edit
		// and no level switch. Later setData calls from open rely on the updating flag instead.
		setData(tilesets, mainTilesets, additionalTilesets, spriteTilesets, palettes, level);
		
		levelSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (!updating) {
					showLevel();
				}
			}
		});
		mainTileset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// A selection of -1 is ignored, so no null main tileset is written.
				if (!updating && mainTileset.getSelectedIndex() >= 0) {
					// The write runs inside a TransactionManager transaction, like every edit in
					// this dialog; the tileset's resulting change reaches updateControls through
					// changeListener.
					TransactionManager.getInstance().runTransaction(new Runnable() {
						@Override
						public void run() {
							tileset.setMainTileset((Tiles) mainTileset.getSelectedItem());
						}
					});
				}
			}
		});
		
		JMenuBar menu = new JMenuBar();
		setJMenuBar(menu);
		menu.add(makeMenuEdit());
	}
	
	/**
	 * Set the data and the names of the levels and sprite tilesets
	 */
	private void setData(LevelTileset tilesets[], CompressedTiles mainTilesets[], Tiles additionalTilesets[], SpriteTileset spriteTilesets[], Palette palettes[], int level) {
		this.tilesets = tilesets;
		this.mainTilesets = mainTilesets;
		this.additionalTilesets = additionalTilesets;
		this.spriteTilesets = spriteTilesets;
		this.palettes = palettes;
		// updating stays set while the combos are refilled, because removeAllItems and the first
		// addItem fire the combos' action listeners.
		updating = true;
		levelSelection.removeAllItems();
		for (int i = 0; i < tilesets.length; i++) {
			// Level names come from JalbeNixEditorModel.LEVEL_NAMES, which needs an entry for
			// every tileset index.
			levelSelection.addItem(JalbeNixEditorModel.LEVEL_NAMES[i]);
		}
		levelSelection.setSelectedIndex(level);
		mainTileset.removeAllItems();
		for (Tiles tiles : mainTilesets) {
			mainTileset.addItem(tiles);
		}
		// The old checkboxes are dropped together with their listeners. A new set is built because
		// the sprite tileset list may have a different length.
		spritePanel.removeAll();
		subTilesets = new JCheckBox[spriteTilesets.length];
		for (int i = 0; i < spriteTilesets.length; i++) {
			final int index = i;
			// Sprite tilesets are numbered from 1 in two hex digits, e.g. index 9 gives 0A.
			subTilesets[i] = new JCheckBox(String.format("%s %02X", TextProvider.get("SpriteTileset"), i + 1));
			spritePanel.add(subTilesets[i]);
			// No updating check is needed here: setSelected in updateControls fires item events
			// but no action events, so only a user click reaches this listener.
			subTilesets[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					TransactionManager.getInstance().runTransaction(new Runnable() {
						@Override
						public void run() {
							// The box's state after the click decides whether the sprite tileset
							// is added to or removed from the level's sprite tileset.
							if (subTilesets[index].isSelected()) {
								spriteTileset.addSubTileset(TilesetEditor.this.spriteTilesets[index]);
							} else {
								spriteTileset.removeSubTileset(TilesetEditor.this.spriteTilesets[index]);
							}
						}
					});
				}
			});
			// Hovering shows where the sprite tileset's tiles go.
			subTilesets[i].addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent event) {
					tilesetPanel.showSubTileset(TilesetEditor.this.spriteTilesets[index]);
				}
				
				@Override
				public void mouseExited(MouseEvent event) {
					tilesetPanel.hideSubTileset();
				}
			});
		}
		updating = false;
		// showLevel reads the level just selected in levelSelection, attaches the listener to it
		// and loads the controls.
		showLevel();
	}
	
	/**
	 * Show the tileset of the selected level
	 */
	private void showLevel() {
		// The listener is detached from the previous level's tilesets first, so their later
		// changes no longer reload this view.
		if (tileset != null) {
			tileset.removeChangeListener(changeListener);
		}
		if (spriteTileset != null) {
			spriteTileset.removeChangeListener(changeListener);
		}
		// The sprite tileset is read from the data model's level tileset list at index 2 * level +
		// 1, e.g. index 7 for level 3. It is left null when no sprite tilesets are offered.
		int level = levelSelection.getSelectedIndex();
		tileset = tilesets[level];
		tileset.addChangeListener(changeListener);
		// The level's sprite tileset is the one the main window shows next to its background
		// tileset; it is only needed to tick sprite tilesets.
		spriteTileset = spriteTilesets.length == 0 ? null : (LevelSpriteTileset) ((JalbeNixDataModel) JalbeNixEditorModel.getInstance().getDataModel()).getLevelTilesets()[2 * level + 1];
		if (spriteTileset != null) {
			spriteTileset.addChangeListener(changeListener);
		}
		tilesetPanel.setTileset(tileset, palettes[level]);
		// Dropping the combos makes updateControls rebuild them from the current
		// additionalTilesets array, which setData may have replaced.
		additionalSelections = null;
		updateControls();
	}
	
	/**
	 * Load the controls from the level's tilesets
	 */
	@SuppressWarnings("unchecked")
	private void updateControls() {
		updating = true;
		// Clearing first leaves nothing selected when no main tileset's address matches; when
		// several match, the last one wins.
		mainTileset.setSelectedIndex(-1);
		for (int i = 0; i < mainTilesets.length; i++) {
			// A tileset's source is matched by keeping its low 14 bits and setting bit 15, e.g.
			// source 0x1C123 gives 0x8123, which is compared with the level's main tileset
			// address.
			if ((0x8000 | (mainTilesets[i].getSource() & 0x3FFF)) == tileset.getMainTilesetAddress()) {
				mainTileset.setSelectedIndex(i);
			}
		}
		// Without a main tileset the combo is disabled, and Edit > Add main tileset becomes the
		// way to add one.
		mainTileset.setEnabled(tileset.hasMainTileset());
		// One choice per additional tileset the level's code loads; rebuilt when their count
		// changes.
		int addresses[] = tileset.getAdditionalTilesetAddresses();
		// Rebuilding only when the count changes keeps the existing combos when an edit only
		// changes an address.
		if (additionalSelections == null || additionalSelections.length != addresses.length) {
			additionalPanel.removeAll();
			additionalSelections = new JComboBox[addresses.length];
			for (int i = 0; i < addresses.length; i++) {
				final int index = i;
				// Every combo lists the same additionalTilesets array, so combo index j means
				// additionalTilesets[j] in the matching loop below.
				additionalSelections[i] = new JComboBox<Tiles>(additionalTilesets);
				JButton remove = new JButton(TextProvider.get("ButtonRemove"));
				JPanel row = new JPanel(new BorderLayout());
				row.add(additionalSelections[i], BorderLayout.CENTER);
				row.add(remove, BorderLayout.EAST);
				additionalPanel.add(new JLabel(TextProvider.get("LevelAdditionalTileset") + " " + (i + 1)));
				additionalPanel.add(row);
				additionalSelections[i].addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						if (!updating && additionalSelections[index].getSelectedIndex() >= 0) {
							TransactionManager.getInstance().runTransaction(new Runnable() {
								@Override
								public void run() {
									tileset.setAdditionalTileset(index, (Tiles) additionalSelections[index].getSelectedItem());
								}
							});
						}
					}
				});
				remove.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						TransactionManager.getInstance().runTransaction(new Runnable() {
							@Override
							public void run() {
								// The address is read at click time, so the row's current address
								// is removed even after other edits changed the addresses.
								JalbeNixEditorModel.removeAdditionalTileset(tileset, tileset.getAdditionalTilesetAddresses()[index]);
							}
						});
					}
				});
			}
			// pack resizes the dialog to fit the new number of rows.
			pack();
		}
		// Each row uses the same address match as the main tileset.
		for (int i = 0; i < addresses.length; i++) {
			additionalSelections[i].setSelectedIndex(-1);
			for (int j = 0; j < additionalTilesets.length; j++) {
				if ((0x8000 | (additionalTilesets[j].getSource() & 0x3FFF)) == addresses[i]) {
					additionalSelections[i].setSelectedIndex(j);
				}
			}
		}
		for (int i = 0; i < subTilesets.length; i++) {
			subTilesets[i].setSelected(spriteTileset.isSubTileset(spriteTilesets[i]));
			// A ticked box stays enabled so it can be unticked; an unticked box is enabled only
			// while the sprite tileset can take more.
			subTilesets[i].setEnabled(subTilesets[i].isSelected() || spriteTileset.canAddMoreTilesets());
		}
		updating = false;
	}
	
	/**
	 * @return The level's tileset with the latest change, for undo and redo
	 */
	private Changable getChangable(boolean undo) {
		// Only the background tileset's history is checked. It is chosen whenever it can undo (or
		// redo), or when no sprite tileset exists, so the sprite tileset's changes are reached
		// only once the background tileset has none left.
		if (spriteTileset == null || (undo ? UndoRedoManager.getInstance().canUndo(tileset) : UndoRedoManager.getInstance().canRedo(tileset))) {
			return tileset;
		}
		return spriteTileset;
	}
	
	/**
	 * Generate edit menu
	 * @return Edit menu
	 */
	private JMenu makeMenuEdit() {
		final JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		menu.setMnemonic('e');
		final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		menu.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().undo(getChangable(true));
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		menu.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().redo(getChangable(false));
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menu.addSeparator();
		
		// Adding and removing tiles changes the level's loading code through the data model.
		final MenuItem menuItemAddMain = new MenuItem(TextProvider.get("MenuAddMainTileset"), 'm');
		menu.add(menuItemAddMain);
		menuItemAddMain.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				TransactionManager.getInstance().runTransaction(new Runnable() {
					@Override
					public void run() {
						JalbeNixEditorModel.addMainTileset(tileset);
					}
				});
			}
		});
		final MenuItem menuItemRemoveMain = new MenuItem(TextProvider.get("MenuRemoveMainTileset"), 'n');
		menu.add(menuItemRemoveMain);
		menuItemRemoveMain.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				TransactionManager.getInstance().runTransaction(new Runnable() {
					@Override
					public void run() {
						JalbeNixEditorModel.removeMainTileset(tileset);
					}
				});
			}
		});
		final MenuItem menuItemAddAdditional = new MenuItem(TextProvider.get("MenuAddAdditionalTileset"), 'a');
		menu.add(menuItemAddAdditional);
		menuItemAddAdditional.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				TransactionManager.getInstance().runTransaction(new Runnable() {
					@Override
					public void run() {
						JalbeNixEditorModel.addAdditionalTileset(tileset);
					}
				});
			}
		});
		final MenuItem menuItemAddClear = new MenuItem(TextProvider.get("MenuAddClearTiles"), 'c');
		menu.add(menuItemAddClear);
		menuItemAddClear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				TransactionManager.getInstance().runTransaction(new Runnable() {
					@Override
					public void run() {
						JalbeNixEditorModel.addClearTiles(tileset);
					}
				});
			}
		});
		final MenuItem menuItemRemoveClear = new MenuItem(TextProvider.get("MenuRemoveClearTiles"), 'l');
		menu.add(menuItemRemoveClear);
		menuItemRemoveClear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				TransactionManager.getInstance().runTransaction(new Runnable() {
					@Override
					public void run() {
						JalbeNixEditorModel.removeClearTiles(tileset);
					}
				});
			}
		});
		
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent event) {
				// Each item's state is computed when the menu opens, from the shown level's
				// tileset and the data model's limits.
				menuItemUndo.setEnabled(UndoRedoManager.getInstance().canUndo(getChangable(true)));
				menuItemRedo.setEnabled(UndoRedoManager.getInstance().canRedo(getChangable(false)));
				menuItemAddMain.setEnabled(!tileset.hasMainTileset() && JalbeNixEditorModel.canAddMainTileset());
				menuItemRemoveMain.setEnabled(tileset.canRemoveMainTileset());
				menuItemAddAdditional.setEnabled(JalbeNixEditorModel.canAddAdditionalTileset());
				menuItemAddClear.setEnabled(!tileset.hasClearTiles() && JalbeNixEditorModel.canAddClearTiles());
				menuItemRemoveClear.setEnabled(tileset.canRemoveClearTiles());
			}
			
			// Undo and redo are enabled again so the shortcuts keep working while the menu is
			// closed.
			@Override
			public void menuDeselected(MenuEvent event) {
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
			}
			
			@Override
			public void menuCanceled(MenuEvent event) {
			}
		});
		return menu;
	}
	
	/**
	 * Open a tileset editor
	 * @param parent Parent frame
	 * @param tilesets Background tileset of each level, by level number
	 * @param mainTilesets Main tilesets of the levels
	 * @param additionalTilesets Additional tilesets of the levels
	 * @param spriteTilesets Sprite tilesets
	 * @param palettes Palettes, by level number
	 * @param level Selected level number
	 * @param properties Properties
	 */
	public static void open(JFrame parent, LevelTileset tilesets[], CompressedTiles mainTilesets[], Tiles additionalTilesets[], SpriteTileset spriteTilesets[], Palette palettes[], int level, Properties properties) {
		// Only one dialog exists; a later call reloads it through setData and keeps its position.
		if (editor == null) {
			editor = new TilesetEditor(parent, tilesets, mainTilesets, additionalTilesets, spriteTilesets, palettes, level);
			try {
				// Keys are built from the class name, e.g. WindowTilesetEditorX, to match the keys
				// saveState writes. When getInt throws NumberFormatException, the dialog is
				// centred on the parent instead.
				editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException exception) {
				editor.setLocationRelativeTo(parent);
			}
		} else {
			editor.setData(tilesets, mainTilesets, additionalTilesets, spriteTilesets, palettes, level);
		}
		// When ScreenUtilities finds no screen for the dialog's position, the dialog is centred on
		// the parent again.
		if (ScreenUtilities.getScreen(editor) == null) {
			editor.setLocationRelativeTo(parent);
		}
		// Boolean.parseBoolean gives false when the property is unset.
		editor.tilesetPanel.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		editor.setVisible(true);
	}
	
	/**
	 * Close a tileset editor
	 */
	public static void close() {
		// Hiding keeps the dialog and its listeners, so open can show it again.
		if (editor != null) {
			editor.setVisible(false);
		}
	}
	
	/**
	 * Destroy a tileset editor
	 */
	public static void destroy() {
		if (editor != null) {
			// showLevel sets tileset during construction, so it is non-null here. The listeners
			// are detached before dispose so later changes no longer reach this dialog.
			editor.tileset.removeChangeListener(editor.changeListener);
			if (editor.spriteTileset != null) {
				editor.spriteTileset.removeChangeListener(editor.changeListener);
			}
			editor.dispose();
		}
		// Cleared so the next open builds a new dialog.
		editor = null;
	}
	
	/**
	 * Save screen properties
	 * @param properties Properties
	 */
	public static void saveState(Properties properties) {
		if (editor != null) {
			// Written for a hidden dialog too, so the Open key then records false.
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", "" + editor.isVisible());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", "" + editor.getX());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", "" + editor.getY());
		}
	}
}
