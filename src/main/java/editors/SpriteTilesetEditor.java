/*
 * Edits the sprite tilesets. A combo box picks one, a tileset panel shows and edits its tiles, and
 * a grid gets one row per data source with its number, source address, length, loader function and
 * the bank the source lies in. showTileset moves the change listener to the picked tileset and
 * rebuilds the rows. updateValues loads the rows from the tileset, and any change of the tileset
 * loads them again. Writes go through transactions, and the updating flag keeps the controls' own
 * listeners from writing or rebuilding while they are loaded.
 */
package editors;

import changes.Change;
import changes.ChangeListener;
import changes.UndoRedoManager;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.Palette;
import data.SpriteTileset;
import data.Tiles;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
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

import jalbenix.JalbeNixAddresses;

import panels.TilesetPanel;

import transactions.TransactionManager;

import widgets.HexTextField;
import widgets.IntegerTextField;

/**
 * Sprite tileset editor window: the source, length, function and destination of each data source
 * of a sprite tileset's loader code.
 */
public class SpriteTilesetEditor extends JDialog {
	/**
	 * Loader routines: tiles, mirrored tiles, invisible
	 */
	private static final int FUNCTIONS[] = { JalbeNixAddresses.ADDRESS_LOAD_TILES, JalbeNixAddresses.ADDRESS_LOAD_TILES_MIRRORED, JalbeNixAddresses.ADDRESS_WRITE_L_TO_VRAM };
	
	/**
	 * Only start an editor instance
	 */
	private static SpriteTilesetEditor editor;
	
	/**
	 * All sprite tilesets, indexed by the combo box's selection.
	 */
	private SpriteTileset spriteTilesets[];
	/**
	 * The sprite tiles, one of the two sets the bank label measures a source against.
	 */
	private Tiles sprites;
	private Tiles items;
	private Palette palette;
	
	/**
	 * Sprite tileset shown; the change listener is registered with it
	 */
	private SpriteTileset spriteTileset;
	
	/**
	 * Set while the controls are loaded, so their listeners write nothing
	 */
	private boolean updating;
	
	private final JComboBox<String> tilesetSelection = new JComboBox<String>();
	private final TilesetPanel tilesetPanel;
	/**
	 * Five cells per row, with as many rows as data sources.
	 */
	private final JPanel sourcesPanel = new JPanel(new GridLayout(0, 5));
	/**
	 * Parallel arrays indexed by data source, replaced each time showTileset builds the rows.
	 */
	private HexTextField sources[];
	private IntegerTextField lengths[];
	private JComboBox<String> functions[];
	private JLabel banks[];
	
	private final ChangeListener changeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			updateValues();
		}
	};
	
	private SpriteTilesetEditor(JFrame parent, SpriteTileset spriteTilesets[], Tiles sprites, Tiles items, Palette palette) {
		super(parent);
		setTitle(TextProvider.get("TitleSpriteTileset"));
		// The panel starts on the first tileset; showTileset, called from setData, switches it to
		// the selected one.
		tilesetPanel = new TilesetPanel(spriteTilesets[0], palette);
		tilesetPanel.setEditable(true);
		tilesetPanel.setPreferredScale(2);
		add(tilesetSelection, BorderLayout.NORTH);
		add(tilesetPanel, BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		south.add(sourcesPanel, BorderLayout.CENTER);
		JButton apply = new JButton(TextProvider.get("ButtonApply"));
		south.add(apply, BorderLayout.SOUTH);
		add(south, BorderLayout.SOUTH);
		// Runs before the combo box's listener is added, and setData shows the selected tileset
		// itself.
		setData(spriteTilesets, sprites, items, palette);
		
		tilesetSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (!updating) {
					showTileset();
				}
			}
		});
		// Only rows whose length field is enabled, that is where canEditTiles held at the last
		// load, are written, and all written sources and lengths go into one transaction.
		apply.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				TransactionManager.getInstance().runTransaction(new Runnable() {
					@Override
					public void run() {
						for (int index = 0; index < sources.length; index++) {
							if (lengths[index].isEnabled()) {
								spriteTileset.setTilesSource(index, sources[index].getValue());
								spriteTileset.setTilesLength(index, lengths[index].getValue());
							}
						}
					}
				});
			}
		});
		
		JMenuBar menu = new JMenuBar();
		setJMenuBar(menu);
		menu.add(makeMenuEdit());
	}
	
	/**
	 * Set the data and the names of the sprite tilesets
	 */
	private void setData(SpriteTileset spriteTilesets[], Tiles sprites, Tiles items, Palette palette) {
		this.spriteTilesets = spriteTilesets;
		this.sprites = sprites;
		this.items = items;
		this.palette = palette;
		// The previous selection is kept, with no selection taken as 0, and then clamped to the
		// new list: index 5 with three tilesets becomes 2, and an empty list gives -1, which
		// leaves nothing selected.
		int selected = Math.max(0, tilesetSelection.getSelectedIndex());
		updating = true;
		tilesetSelection.removeAllItems();
		for (int i = 0; i < spriteTilesets.length; i++) {
			// Names count from 1 in two hex digits, so the tenth tileset is shown as 0A.
			tilesetSelection.addItem(String.format("%s %02X", TextProvider.get("SpriteTileset"), i + 1));
		}
		tilesetSelection.setSelectedIndex(Math.min(selected, spriteTilesets.length - 1));
		// The flag is cleared before showTileset, which sets it again while it loads the controls.
		updating = false;
		showTileset();
	}
	
	/**
	 * Show the selected sprite tileset and build a row of controls per data source
	 */
	@SuppressWarnings("unchecked")
	private void showTileset() {
		// With an empty list nothing is selected, and nothing new is shown.
		if (tilesetSelection.getSelectedIndex() < 0) {
			return;
		}
		// The listener leaves the tileset shown before, so edits of a tileset no longer shown do
		// not reload these rows.
		if (spriteTileset != null) {
			spriteTileset.removeChangeListener(changeListener);
		}
		spriteTileset = spriteTilesets[tilesetSelection.getSelectedIndex()];
		spriteTileset.addChangeListener(changeListener);
		tilesetPanel.setTileset(spriteTileset, palette);
		
		int count = spriteTileset.countDataSources();
		sources = new HexTextField[count];
		lengths = new IntegerTextField[count];
		// A generic array can't be created directly, hence the raw array and the suppressed
		// warning.
		functions = new JComboBox[count];
		banks = new JLabel[count];
		sourcesPanel.removeAll();
		String functionNames[] = { TextProvider.get("FunctionTiles"), TextProvider.get("FunctionMirroredTiles"), TextProvider.get("FunctionInvisible") };
		for (int index = 0; index < count; index++) {
			// A final copy of the index, for the listener to capture.
			final int dataSource = index;
			sources[index] = new HexTextField(2, 0);
			lengths[index] = new IntegerTextField(2, 0, false);
			functions[index] = new JComboBox<String>(functionNames);
			banks[index] = new JLabel();
			// The row number counts from 1 in hex, like the tileset names.
			sourcesPanel.add(new JLabel(String.format("%02X", index + 1)));
			sourcesPanel.add(sources[index]);
			sourcesPanel.add(lengths[index]);
			sourcesPanel.add(functions[index]);
			sourcesPanel.add(banks[index]);
			functions[index].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					if (updating) {
						return;
					}
					// The combo box's index picks the routine from FUNCTIONS, whose order matches
					// functionNames.
					final int function = FUNCTIONS[functions[dataSource].getSelectedIndex()];
					// A function the tileset refuses runs no transaction at all.
					if (spriteTileset.canSetFunction(dataSource, function)) {
						TransactionManager.getInstance().runTransaction(new Runnable() {
							@Override
							public void run() {
								spriteTileset.setFunction(dataSource, function);
							}
						});
					}
					// A function that can't be set is shown as it was.
					updateValues();
				}
			});
		}
		updateValues();
		// Packed again because the number of rows changes with the tileset.
		pack();
	}
	
	/**
	 * Load the controls from the sprite tileset
	 */
	private void updateValues() {
		// Setting a function combo box's index fires its action listener, which returns at once
		// while this flag is set.
		updating = true;
		for (int index = 0; index < sources.length; index++) {
			boolean editable = spriteTileset.canEditTiles(index);
			sources[index].setValue(spriteTileset.getTilesSource(index));
			lengths[index].setValue(spriteTileset.getTilesLength(index));
			// A data source that is none of the three gets -1 and shows no function; its source
			// field then counts as below 2 and stays enabled if the row is editable.
			functions[index].setSelectedIndex(spriteTileset.isTiles(index) ? 0 : spriteTileset.isMirroredTiles(index) ? 1 : spriteTileset.isInvisible(index) ? 2 : -1);
			// Only tiles and mirrored tiles have a source.
			sources[index].setEnabled(editable && functions[index].getSelectedIndex() < 2);
			// Rows that can't be edited still show their values but take no input, and apply skips
			// them.
			lengths[index].setEnabled(editable);
			functions[index].setEnabled(editable);
			// The bank tells which tiles the source lies in, shown with its first tile.
			Tiles tiles = spriteTileset.isItemTiles(index) ? items : spriteTileset.isSpriteTiles(index) ? sprites : null;
			// The bank's tiles have their source cut to its low 14 bits and placed at 0x8000, the
			// form the data source's address is compared in, and the offset is divided by 32 bytes
			// per tile: tiles at 0x14000 start at 0x8000, so a source of 0x8040 is tile 2.
			banks[index].setText(tiles == null ? "" : String.format("%s %d", TextProvider.get(tiles == items ? "Items" : "Sprites"), (spriteTileset.getTilesSource(index) - (0x8000 | (tiles.getSource() & 0x3FFF))) / 32));
		}
		updating = false;
	}
	
	/**
	 * Generate edit menu
	 * @return Edit menu
	 */
	private JMenu makeMenuEdit() {
		// Undo and redo act on the tileset shown, so switching tilesets also switches which
		// changes they reach.
		final JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		menu.setMnemonic('e');
		final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		menu.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().undo(spriteTileset);
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		menu.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().redo(spriteTileset);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent event) {
				// Opening the menu enables each item only if the shown tileset has something to
				// undo or redo.
				menuItemUndo.setEnabled(UndoRedoManager.getInstance().canUndo(spriteTileset));
				menuItemRedo.setEnabled(UndoRedoManager.getInstance().canRedo(spriteTileset));
			}
			
			// Enabled again so the shortcuts keep working while the menu is closed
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
	 * Open a sprite tileset editor
	 * @param parent Parent frame
	 * @param spriteTilesets Sprite tilesets
	 * @param sprites Sprite tiles
	 * @param items Item tiles
	 * @param palette Palette
	 * @param properties Properties
	 */
	public static void open(JFrame parent, SpriteTileset spriteTilesets[], Tiles sprites, Tiles items, Palette palette, Properties properties) {
		// The first call builds the editor with the data, which also packs it through showTileset;
		// later calls hand it new data and keep the selection where it still fits.
		if (editor == null) {
			editor = new SpriteTilesetEditor(parent, spriteTilesets, sprites, items, palette);
			try {
				// A missing or unparsable saved coordinate throws NumberFormatException, and the
				// editor is centred on the parent instead.
				editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException exception) {
				editor.setLocationRelativeTo(parent);
			}
		} else {
			editor.setData(spriteTilesets, sprites, items, palette);
		}
		// A saved place that lies on no screen is replaced by centring on the parent.
		if (ScreenUtilities.getScreen(editor) == null) {
			editor.setLocationRelativeTo(parent);
		}
		// Read on every open; a missing property parses as false.
		editor.tilesetPanel.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		editor.setVisible(true);
	}
	
	/**
	 * Close a sprite tileset editor
	 */
	public static void close() {
		if (editor != null) {
			editor.setVisible(false);
		}
	}
	
	/**
	 * Destroy a sprite tileset editor
	 */
	public static void destroy() {
		if (editor != null) {
			// The listener comes off the tileset shown, so that tileset stops calling into the
			// disposed editor.
			editor.spriteTileset.removeChangeListener(editor.changeListener);
			editor.dispose();
		}
		editor = null;
	}
	
	/**
	 * Save screen properties
	 * @param properties Properties
	 */
	public static void saveState(Properties properties) {
		if (editor != null) {
			// Same keys as open reads, built from the class name, such as
			// WindowSpriteTilesetEditorX.
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", "" + editor.isVisible());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", "" + editor.getX());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", "" + editor.getY());
		}
	}
}
