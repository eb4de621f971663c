/*
 * Runs a single, reusable dialog for editing tile name tables. A combo box picks the table, and a
 * tileset panel below it supplies tile numbers. Flip, palette, priority and flag controls edit the
 * selected cell's attribute byte. When a cell is selected, every control is synced back from that
 * cell. The static open, close, destroy and saveState methods manage the one shared instance, and
 * they store its window bounds in Properties keys built from the class name.
 */
package editors;

import changes.UndoRedoManager;

import common.ComponentWrapper;
import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.NameTable;
import data.Palette;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import jalbenix.JalbeNixEditorModel;

import panels.NameTablePanel;
import panels.TilesetPanel;

public class NameTableEditor extends JDialog {
	/**
	 * Shared instance: open builds it on the first call and reuses it afterwards, and destroy
	 * clears it so the next open rebuilds it.
	 */
	private static NameTableEditor editor;
	// References to GameData
	private NameTable[] nameTables;
	private Tileset[] tilesets;
	private Palette[] palettes;
	// Controls
	private final NameTablePanel nameTable;
	private final JComboBox<String> nameTableSelection;
	private final TilesetPanel tileset;
	/**
	 * Set only while the name table's listener moves the tileset selection, so that the tileset's
	 * own action event does not write the tile back into the cell.
	 */
	private boolean adjustingTilesetSelection;
	// Data
	private final int[] TILESETS = { // Name table indices to tileset indices
			0, 1, 1, 2, 3
	};

	/**
	 * All three data arrays must have an element 0, because the panels are first built from index
	 * 0.
	 */
	private NameTableEditor(NameTable[] nameTables, Tileset[] tilesets, Palette[] palettes, String[] nameTableNames) {
		this.setTitle(TextProvider.get("TitleNameTable"));

		// Tilesets
		this.nameTables = nameTables;
		this.tilesets = tilesets;
		this.palettes = palettes;

		// Initialize layout
		this.setLayout(new BorderLayout());

		// Menu
		JMenuBar menuBar = new JMenuBar();
		this.setJMenuBar(menuBar);
		menuBar.add(makeMenuEdit());

		// Components
		nameTableSelection = new JComboBox<>(nameTableNames);
		nameTable = new NameTablePanel(nameTables[0], tilesets[0], palettes[0]);
		nameTable.setBorder(BorderFactory.createLoweredBevelBorder());
		tileset = new TilesetPanel(tilesets[0], palettes[0]);
		tileset.setMatchParentWidth(true);
		nameTable.setScaleParent(tileset);
		tileset.setSelectionEnabled(true);

		// Listeners
		ActionListener nameTableSelected = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The combo may list more names than there are name tables, and choosing such an
				// entry changes nothing.
				if (nameTableSelection.getSelectedIndex() < NameTableEditor.this.nameTables.length) {
					try {
						// Every title-screen table maps to tileset number 0, and later tables
						// count up from there; for example, if getNumTitleScreenNameTables
						// returned 2, combo index 1 gives max(0, 0) = 0 and index 3 gives 2, which
						// TILESETS maps to slot 1.
						int tilesetNumber = Math.max(0, nameTableSelection.getSelectedIndex()
								- JalbeNixEditorModel.getNumTitleScreenNameTables() + 1);
						nameTable.setNameTable(NameTableEditor.this.nameTables[nameTableSelection.getSelectedIndex()],
								NameTableEditor.this.tilesets[TILESETS[tilesetNumber]],
								NameTableEditor.this.palettes[TILESETS[tilesetNumber]]);
						nameTable.setSelectedTile(0);
						tileset.setTileset(NameTableEditor.this.tilesets[TILESETS[tilesetNumber]],
								NameTableEditor.this.palettes[TILESETS[tilesetNumber]]);
						pack();
					} catch (Exception ex) {
						ex.printStackTrace();
						if (nameTableSelection.getSelectedIndex() > 0) {
							nameTableSelection.setSelectedIndex(nameTableSelection.getSelectedIndex() - 1);
						} else {
							nameTableSelection.setSelectedIndex(1);
						}
						actionPerformed(e);
					}
				}
			}
		};
		tileset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Showing a selected cell's tile in the tileset writes nothing back.
				if (!adjustingTilesetSelection) {
					// Picking a tile in the tileset stores it in the name table's selected cell.
					nameTable.setTile(tileset.getSelectedTile());
				}
			}
		});
		nameTableSelection.addActionListener(nameTableSelected);
		// The table chooser is shown only when more than one tileset exists, and open repeats this
		// check whenever new data is loaded.
		nameTableSelection.setVisible(tilesets.length > 1);

		// Panel with title screen selection
		JPanel top = new JPanel(new BorderLayout());
		this.add(top, BorderLayout.NORTH);
		top.add(nameTableSelection, BorderLayout.NORTH);

		// Panel with options
		JPanel bottom = new JPanel(new BorderLayout());
		// Four rows, added in order below: flip buttons, palette choice, priority, and flags.
		JPanel options = new JPanel(new GridLayout(4, 1));
		top.add(ComponentWrapper.wrapComponent(options), BorderLayout.SOUTH);

		// Options for flipping
		JButton flipH = new JButton(TextProvider.get("FlipH"));
		flipH.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				nameTable.flipH();
			}
		});
		JButton flipV = new JButton(TextProvider.get("FlipV"));
		flipV.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				nameTable.flipV();
			}
		});
		JPanel flipPanel = new JPanel(new FlowLayout());
		flipPanel.add(flipH);
		flipPanel.add(flipV);
		options.add(flipPanel);

		// Options for palette
		JPanel palettePanel = new JPanel(new GridLayout(1, 2));
		options.add(palettePanel);
		JRadioButton palette0 = new JRadioButton(TextProvider.get("Palette") + " 0");
		JRadioButton palette1 = new JRadioButton(TextProvider.get("Palette") + " 1");
		ButtonGroup group = new ButtonGroup();
		group.add(palette0);
		group.add(palette1);
		palettePanel.add(palette0);
		palettePanel.add(palette1);
		palette0.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				nameTable.setPalette(0);
			}
		});
		palette1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				nameTable.setPalette(1);
			}
		});

		// Options for priority
		JCheckBox priority = new JCheckBox(TextProvider.get("Foreground"));
		options.add(priority);
		priority.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				nameTable.setPriority(priority.isSelected());
			}
		});

		// Options for flags
		JPanel flagPanel = new JPanel();
		String[] flagStrings = new String[8];
		for (int i = 0; i < flagStrings.length; i++) {
			flagStrings[i] = TextProvider.get("Attribute" + i);
		}
		JComboBox<String> flags = new JComboBox<String>(flagStrings);
		flagPanel.add(flags);
		options.add(flagPanel);
		flags.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The eight flag entries become the top three bits of the attribute byte; for
				// example, index 3 gives 3 << 5 = 0x60.
				nameTable.setFlags(flags.getSelectedIndex() << 5);
			}
		});

		// Add components
		top.add(ComponentWrapper.wrapComponent(nameTable), BorderLayout.CENTER);
		this.add(tileset, BorderLayout.CENTER);
		this.add(bottom, BorderLayout.SOUTH);

		// Add listeners
		nameTable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Element 0 is the tile number and element 1 the attribute byte, with bit 3 (0x08)
				// for the palette, bit 4 (0x10) for priority and bits 5 to 7 for the flags; for
				// example, 0x78 selects palette 1, priority on and flag index 3.
				int[] selectedTile = nameTable.getSelectedTile();
				if ((selectedTile[1] & 0x08) != 0x00) {
					palette1.setSelected(true);
				} else {
					palette0.setSelected(true);
				}
				priority.setSelected((selectedTile[1] & 0x10) != 0x00);
				flags.setSelectedIndex(selectedTile[1] >> 5);
				// The guard flag has to be cleared straight after the call, or later tileset
				// clicks would stop writing tiles.
				adjustingTilesetSelection = true;
				tileset.setSelectedTile(selectedTile[0]);
				adjustingTilesetSelection = false;
			}
		});
		// Selects the first cell only after the listener above is attached, so the option controls
		// start out matching that cell.
		nameTable.setSelectedTile(0);
		nameTableSelection.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Pressing P in the chooser prints the selected table's getSource value in hex to
				// standard output.
				if (e.getKeyCode() == KeyEvent.VK_P
						&& nameTableSelection.getSelectedIndex() < NameTableEditor.this.nameTables.length) {
					System.out.println(Integer.toHexString(
							NameTableEditor.this.nameTables[nameTableSelection.getSelectedIndex()].getSource()));
				}
			}
		});
		this.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (e.getUnitsToScroll() < 0) {
					if (e.isAltDown()) {
						// Alt+wheel up rounds the scale up to the next whole step, for example 2.0
						// to 3 and 2.6 to 4.
						float scale = (int) (tileset.getScale() + 1.5f);
						scale = Math.max(1, scale);
						tileset.setPreferredScale(scale);
						// Width matching is turned off for pack, so the new preferred scale sets
						// the dialog size, and is then turned back on.
						tileset.setMatchParentWidth(false);
						pack();
						tileset.setMatchParentWidth(true);
					}
				} else if (e.getUnitsToScroll() > 0) {
					if (e.isAltDown()) {
						// Alt+wheel down truncates scale minus 0.5, for example 3.0 to 2, and the
						// Math.max call keeps the scale at least 1, so 1.2 gives 1, not 0.
						float scale = (int) (tileset.getScale() - 0.5f);
						scale = Math.max(1, scale);
						tileset.setPreferredScale(scale);
						tileset.setMatchParentWidth(false);
						pack();
						tileset.setMatchParentWidth(true);
					}
				}
				// The wheel event is consumed even without Alt, so plain scrolling does nothing
				// here.
				e.consume();
			}
		});
	}

	/**
	 * Create the menu "Edit"
	 */
	private JMenu makeMenuEdit() {
		// Edit
		JMenu editMenu = new JMenu(TextProvider.get("MenuEdit"));
		editMenu.setMnemonic('e');
		// Edit | Undo
		MenuItem editUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		editMenu.add(editUndo);
		editUndo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Undo and redo act on the history that UndoRedoManager keeps for the chosen
				// NameTable object, and only when the combo index points at a real table.
				if (nameTableSelection.getSelectedIndex() < nameTables.length) {
					UndoRedoManager.getInstance()
							.undo(nameTables[nameTableSelection.getSelectedIndex()]);
				}
			}
		});
		editUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		// Edit | Redo
		MenuItem editRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		editMenu.add(editRedo);
		editRedo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (nameTableSelection.getSelectedIndex() < nameTables.length) {
					UndoRedoManager.getInstance()
							.redo(nameTables[nameTableSelection.getSelectedIndex()]);
				}
			}
		});
		editRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		editMenu.addSeparator();
		// Edit | Copy
		MenuItem editCopy = new MenuItem(TextProvider.get("CopyNameTable"), 'c');
		editMenu.add(editCopy);
		editCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				nameTable.copyToClipboard();
			}
		});
		editCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		// Edit | Paste
		MenuItem editPaste = new MenuItem(TextProvider.get("PasteNameTable"), 'p');
		editMenu.add(editPaste);
		editPaste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				nameTable.pasteFromClipboard();
			}
		});
		editPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		// Menu state listener
		class MenuStateListener implements MenuListener {
			public void menuSelected(MenuEvent e) {
				// The menu listener enables undo, redo and paste only for as long as the menu is
				// open. The && short-circuits, so nameTables is not indexed when the selection is
				// out of range.
				boolean inRange = nameTableSelection.getSelectedIndex() < nameTables.length;
				editUndo.setEnabled(inRange && UndoRedoManager.getInstance().canUndo(
						nameTables[nameTableSelection.getSelectedIndex()]));
				editRedo.setEnabled(inRange && UndoRedoManager.getInstance().canRedo(
						nameTables[nameTableSelection.getSelectedIndex()]));
				editPaste.setEnabled(nameTable.canPasteFromClipboard());
			}

			public void menuDeselected(MenuEvent e) {
				// Re-enables the items once the menu closes, because a disabled Swing menu item
				// ignores its accelerator, which would otherwise block Ctrl+Z, Ctrl+Y and Ctrl+V.
				editUndo.setEnabled(true);
				editRedo.setEnabled(true);
				editPaste.setEnabled(true);
			}

			public void menuCanceled(MenuEvent e) {}
		}
		editMenu.addMenuListener(new MenuStateListener());
		// Return
		return editMenu;
	}

	/**
	 * Open name table editor
	 * 
	 * @param parent Parent frame
	 * @param nameTables name tables
	 * @param tilesets Tilesets
	 */
	public static void open(JFrame parent, NameTable[] nameTables, Tileset[] tilesets, Palette[] palettes, String[] nameTableNames,
			Properties properties) {
		// On the first call the dialog is built, and its location and size are read from the keys
		// that saveState writes.
		if (editor == null) {
			editor = new NameTableEditor(nameTables, tilesets, palettes, nameTableNames);
			// Window properties
			try {
				editor.setLocation(
						properties.getInt("Window" + editor.getClass().getSimpleName() + "X"),
						properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException ex) {
				// When getInt throws NumberFormatException for the position, the dialog is centred
				// on the parent instead; for the size, pack is used.
				editor.setLocationRelativeTo(parent);
			}
			try {
				editor.setSize(
						properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"),
						properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException ex) {
				editor.pack();
			}
		} else {
			// On later calls the existing dialog takes the new arrays, goes back to entry 0 and
			// repacks, keeping its listeners and controls.
			NameTableEditor.editor.tilesets = tilesets;
			NameTableEditor.editor.palettes = palettes;
			NameTableEditor.editor.nameTables = nameTables;
			NameTableEditor.editor.nameTableSelection.setSelectedIndex(0);
			NameTableEditor.editor.nameTableSelection.setVisible(tilesets.length > 1);
			NameTableEditor.editor.pack();
		}
		// If the dialog is not on any screen, it is moved back relative to the parent.
		if (ScreenUtilities.getScreen(editor) == null) {
			editor.setLocationRelativeTo(parent);
		}
		// The integer-scaling setting is read again on every open, so both panels follow the
		// current property value.
		editor.nameTable
				.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		editor.tileset
				.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		editor.setVisible(true);
	}

	/**
	 * Close name table editor
	 */
	public static void close() {
		if (editor != null) {
			// Only hides the dialog, so the instance and its state stay in place for the next
			// open.
			editor.setVisible(false);
		}
	}

	/**
	 * Dispose the name table editor
	 */
	public static void destroy() {
		// Dispose name table editor
		if (editor != null) {
			editor.dispose();
		}
		// Cleared even when no dialog existed, so the next open always builds a fresh dialog.
		editor = null;
	}

	/**
	 * Store position and size of windows
	 */
	public static void saveState(Properties properties) {
		if (editor != null) {
			// Keys have the form "Window" + class name + suffix, matching the keys open reads; the
			// Open flag records whether the dialog is visible.
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open",
					editor.isVisible() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X",
					editor.getX() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y",
					editor.getY() + "");
			// Width and height are stored only for a resizable dialog, so otherwise open falls
			// back to pack.
			if (editor.isResizable()) {
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width",
						editor.getWidth() + "");
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height",
						editor.getHeight() + "");
			}
		}
	}
}
