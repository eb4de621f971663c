package editors;

import changes.UndoRedoManager;

import common.ComponentWrapper;
import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.MetaTileset;
import data.Palette;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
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

import panels.MetaTilePanel;
import panels.MetaTilesetPanel;
import panels.TilesetPanel;

import widgets.TriStateCheckBox;

/**
 * Meta-tileset editor window
 */
public class MetaTilesetEditor extends JDialog {
	/**
	 * Only start an editor instance
	 */
	private static MetaTilesetEditor editor;
	
	/**
	 * Meta-tileset array
	 */
	private MetaTileset metaTilesets[];
	
	/**
	 * Tileset array
	 */
	private Tileset tilesets[];
	
	/**
	 * Palette array
	 */
	private Palette palettes[];
	
	/**
	 * Meta-tileset
	 */
	private final MetaTilesetPanel metaTileset;
	
	/**
	 * Meta-tileset selection
	 */
	private final JComboBox<String> metaTilesetSelection;
	
	/**
	 * Tileset
	 */
	private final TilesetPanel tileset;
	
	/**
	 * Tile flags
	 */
	private final JComboBox<String> flags;
	
	/**
	 * First palette
	 */
	private final JRadioButton palette0;
	
	/**
	 * Second palette
	 */
	private final JRadioButton palette1;
	
	/**
	 * Show tile attributes menu item
	 */
	private final JCheckBoxMenuItem menuItemShowTileAttributes = new JCheckBoxMenuItem(TextProvider.get("SettingsShowTileAttributes"));
	
	/**
	 * Constructor
	 * @param owner Parent frame
	 * @param metaTilesets Meta-tileset array
	 * @param tilesets Tileset array
	 * @param palettes Palette array
	 * @param selectedIndex Selected meta-tileset
	 */
	private MetaTilesetEditor(final JFrame owner, MetaTileset metaTilesets[], Tileset tilesets[], Palette palettes[], final int selectedIndex) {
		// Set title
		setTitle(TextProvider.get("TitleMetaTileset"));
		
		// Set fields
		this.metaTilesets = metaTilesets;
		// Meta-tileset i pairs with palettes[i] and tilesets[2 * i]. The tileset array must
		// therefore hold at least 2 * metaTilesets.length - 1 entries, and only even entries are
		// used here.
		this.tilesets = tilesets;
		this.palettes = palettes;
		
		// Set layout
		setLayout(new BorderLayout());
		
		// Get selection names
		String selection[] = new String[metaTilesets.length];
		// Names are numbered from 1 in two hexadecimal digits, so index 9 is shown as "0A".
		for (int fileIndex = 0; fileIndex < selection.length; fileIndex++) {
			// Set selection name
			selection[fileIndex] = String.format("%s %02X %s", TextProvider.get("Level"), fileIndex + 1, TextProvider.get("MetaTileset"));
		}
		
		// Create selection field
		metaTilesetSelection = new JComboBox<String>(selection);
		
		// Create meta-tileset panel
		metaTileset = new MetaTilesetPanel(metaTilesets[selectedIndex], tilesets[2 * selectedIndex], palettes[selectedIndex]);
		
		// Enable selecting unusable meta-tiles
		metaTileset.setSelectUnusableEnabled(true);
		
		// Create meta-tile panel
		final MetaTilePanel metaTile = new MetaTilePanel(0, metaTilesets[selectedIndex], tilesets[2 * selectedIndex], palettes[selectedIndex]);
		
		// Set borders
		metaTileset.setBorder(BorderFactory.createLoweredBevelBorder());
		metaTile.setBorder(BorderFactory.createLoweredBevelBorder());
		
		// Create tileset panel
		tileset = new TilesetPanel(tilesets[2 * selectedIndex], palettes[selectedIndex]);
		
		// Set scale parent
		tileset.setScaleParent(metaTileset);
		
		// Link tileset to meta-tileset
		tileset.addActionListener(new ActionListener() {
			// Picking a tile writes it into the meta-tile sub-tile that is currently selected.
			@Override
			public void actionPerformed(ActionEvent event) {
				// Change meta-tileset subtile
				metaTileset.setSubTile(tileset.getSelectedTile());
			}
		});
		
		// Set selection
		metaTilesetSelection.setSelectedIndex(selectedIndex);
		
		// Link select to meta-tileset
		metaTilesetSelection.addActionListener(new ActionListener() {
			// Fields are read through MetaTilesetEditor.this on every call, so arrays later
			// replaced by open() take effect here. All three panels are switched to the same index
			// together.
			@Override
			public void actionPerformed(ActionEvent event) {
				// Switch meta-tileset
				metaTileset.setTileset(MetaTilesetEditor.this.metaTilesets[metaTilesetSelection.getSelectedIndex()], MetaTilesetEditor.this.tilesets[2 * metaTilesetSelection.getSelectedIndex()], MetaTilesetEditor.this.palettes[metaTilesetSelection.getSelectedIndex()]);
				
				// Switch meta-tile
				metaTile.setMetaTileset(MetaTilesetEditor.this.metaTilesets[metaTilesetSelection.getSelectedIndex()], MetaTilesetEditor.this.tilesets[2 * metaTilesetSelection.getSelectedIndex()], MetaTilesetEditor.this.palettes[metaTilesetSelection.getSelectedIndex()]);
				
				// Switch tileset
				tileset.setTileset(MetaTilesetEditor.this.tilesets[2 * metaTilesetSelection.getSelectedIndex()], MetaTilesetEditor.this.palettes[metaTilesetSelection.getSelectedIndex()]);
			}
		});
		
		// Add to form
		add(metaTilesetSelection, BorderLayout.NORTH);
		add(metaTileset, BorderLayout.CENTER);
		
		// Create east panel
		JPanel east = new JPanel(new BorderLayout());
		
		// Create controls panel
		JPanel controlsPanel = new JPanel(new GridLayout(4, 1));
		
		// Add to east panel
		east.add(ComponentWrapper.wrapComponent(controlsPanel), BorderLayout.CENTER);
		
		// Create horizontal flip button
		JButton flipH = new JButton(TextProvider.get("FlipH"));
		
		// Add horizontal flip button behavior
		flipH.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Flip H
				metaTileset.flipH();
			}
		});
		
		// Create vertical flip button
		JButton flipV = new JButton(TextProvider.get("FlipV"));
		
		// Add vertical flip button behavior
		flipV.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Flip V
				metaTileset.flipV();
			}
		});
		
		// Create flip panel
		JPanel flip = new JPanel(new FlowLayout());
		
		// Add to flip panel
		flip.add(flipH);
		flip.add(flipV);
		
		// Add to controls panel
		controlsPanel.add(flip);
		
		// Create palette row panel
		JPanel paletteRow = new JPanel(new GridLayout(1, 2));
		
		// Add to controls panel
		controlsPanel.add(paletteRow);
		
		// Create palette selection
		palette0 = new JRadioButton(TextProvider.get("Palette") + " 0");
		palette1 = new JRadioButton(TextProvider.get("Palette") + " 1");
		
		// Create palette group
		final ButtonGroup palette = new ButtonGroup();
		// The group keeps the two palettes exclusive. clearSelection on it is used to show a mixed
		// palette.
		palette.add(palette0);
		palette.add(palette1);
		
		// Add to row panel
		paletteRow.add(palette0);
		paletteRow.add(palette1);
		
		// Add palette selection behavior
		palette0.addActionListener(new ActionListener() {
			// After the palette changes, the tileset's highlighted attributes are recomputed to
			// match.
			@Override
			public void actionPerformed(ActionEvent event) {
				// Set palette 0
				metaTileset.setPalette(0);
				
				// Update tileset attributes
				updateTilesetAttributes();
			}
		});
		palette1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Set palette 1
				metaTileset.setPalette(1);
				
				// Update tileset attributes
				updateTilesetAttributes();
			}
		});
		
		// Create priority selection
		final TriStateCheckBox priority = new TriStateCheckBox(TextProvider.get("Foreground"));
		
		// Add to controls panel
		controlsPanel.add(priority);
		
		// Add priority selection behavior
		priority.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Set priority
				metaTileset.setPriority(priority.isSelected());
			}
		});
		
		// Create flags panel
		JPanel flagsPanel = new JPanel();
		
		// Create flag selection
		String attributes[] = new String[8];
		for (int attributeIndex = 0; attributeIndex < attributes.length; attributeIndex++) {
			// There are eight labels because the flag field has 3 bits (values 0 to 7).
			attributes[attributeIndex] = TextProvider.get("Attribute" + attributeIndex);
		}
		flags = new JComboBox<String>(attributes);
		
		// Add to flags panel
		flagsPanel.add(flags);

		// Add to controls panel
		controlsPanel.add(flagsPanel);

		// Add flag selection behavior
		flags.addActionListener(new ActionListener() {
			// Setting index -1 to show mixed flags also runs this listener, and the check keeps
			// that empty selection from being written. The index goes into bits 5 to 7, so index 3
			// becomes 0x60.
			@Override
			public void actionPerformed(ActionEvent event) {
				// Check selection
				if (flags.getSelectedIndex() >= 0) {
					// Set flags
					metaTileset.setFlags(flags.getSelectedIndex() << 5);
					
					// Update tileset attributes
					updateTilesetAttributes();
				}
			}
		});
		
		// Create north panel
		JPanel north = new JPanel(new FlowLayout());
		
		// Add to east panel
		east.add(north, BorderLayout.NORTH);
		
		// Add to north panel
		north.add(metaTile, BorderLayout.CENTER);
		
		// Add to east panel
		east.add(tileset, BorderLayout.SOUTH);
		
		// Add east panel
		add(east, BorderLayout.EAST);
		
		// Add behavior to meta-tileset
		metaTileset.addActionListener(new ActionListener() {
			// The selected array holds four (tile, attribute) pairs: even entries are tile numbers
			// and odd entries are attributes. In an attribute, bit 8 is the palette, bit 16 is the
			// priority and bits 0xE0 are a 3-bit flag index. Each control shows the shared value,
			// or a cleared or semi-checked state when the four sub-tiles disagree.
			@Override
			public void actionPerformed(ActionEvent event) {
				// Get selected meta-tile
				int selected[] = metaTileset.getSelectedMetaTile();
				
				// Check for palette
				if (((selected[1] & 8) == (selected[3] & 8)) && ((selected[3] & 8) == (selected[5] & 8)) && ((selected[5] & 8) == (selected[7] & 8))) {
					// Check for palette 1
					if ((selected[1] & 8) != 0) {
						// Select palette 1
						palette1.setSelected(true);
					} else {
						// Select palette 0
						palette0.setSelected(true);
					}
				} else {
					// Clear selection
					palette.clearSelection();
				}
				
				// Check for priority
				if (((selected[1] & 16) == (selected[3] & 16)) && ((selected[3] & 16) == (selected[5] & 16)) && ((selected[5] & 16) == (selected[7] & 16))) {
					// Set priority
					priority.setSelected((selected[1] & 16) != 0);
				} else {
					// Semi-checked
					priority.setSemiChecked();
				}
				
				// Check for flags
				if (((selected[1] & 0xe0) == (selected[3] & 0xe0)) && ((selected[3] & 0xe0) == (selected[5] & 0xe0)) && ((selected[5] & 0xe0) == (selected[7] & 0xe0))) {
					// Set flag
					flags.setSelectedIndex(selected[1] >> 5);
				} else {
					// Clear selection
					flags.setSelectedIndex(-1);
				}
				
				// Set selected meta-tile
				metaTile.setMetaTile(metaTileset.getSelectedMetaTileIndex());
				
				// Clear tile selection
				tileset.setSelectedTile(-1);
				
				// Set selection enabled
				tileset.setSelectionEnabled(false);
				
				// Check for edit
				if (metaTileset.isEditRequested()) {
					// Check all tiles for being the same sub-tiles
					Tiles tiles0 = MetaTilesetEditor.this.tilesets[metaTilesetSelection.getSelectedIndex() * 2].getTilesAt(selected[0] * 32);
					// All four sub-tiles must resolve to the very same Tiles object (compared by
					// reference), so that a single tile editor can show them together. Tile
					// numbers are multiplied by 32 to get the address passed to getTilesAt.
					Tiles tiles1 = MetaTilesetEditor.this.tilesets[metaTilesetSelection.getSelectedIndex() * 2].getTilesAt(selected[2] * 32);
					Tiles tiles2 = MetaTilesetEditor.this.tilesets[metaTilesetSelection.getSelectedIndex() * 2].getTilesAt(selected[4] * 32);
					Tiles tiles3 = MetaTilesetEditor.this.tilesets[metaTilesetSelection.getSelectedIndex() * 2].getTilesAt(selected[6] * 32);
					
					// Check tiles for existence
					if ((tiles0 != null) && (tiles0 == tiles1) && (tiles1 == tiles2) && (tiles2 == tiles3)) {
						// Set offset
						int offset[][] = new int[2][2];
						// This builds a 2 by 2 grid, one entry per sub-tile, in the same order as
						// the meta-tile.
						for (int y = 0; y < offset.length; y++) {
							for (int x = 0; x < offset[y].length; x++) {
								// The offset grid is row-major over the four sub-tiles, so entry
								// [y][x] reads tile number selected[(y * 2 + x) * 2]. The
								// destination is divided by 32 to turn it into a tile number,
								// matching the "* 32" used when looking the tiles up. For example,
								// a destination of 0x400 is tile 32, so sub-tile 34 gets offset 2.
								offset[y][x] = (selected[(y * offset[y].length + x) * 2] - tiles0.getDestination() / 32);
							}
						}
						
						// Open tile editor
						JalbeNixEditorModel.openTileEditor(owner, new Tiles[]{tiles0}, new Palette[]{MetaTilesetEditor.this.palettes[metaTilesetSelection.getSelectedIndex()]}, 0, offset);
						
						// Quit
						return;
					}
				}
			}
		});
		
		// Add selection behavior to meta-tile
		metaTile.addActionListener(new ActionListener() {
			// A negative index means the whole meta-tile is selected, so the mixed-state rules
			// apply. Otherwise index 0 to 3 picks one sub-tile, whose attribute is at 2 * index +
			// 1. Its values are shown directly and tileset selection is enabled.
			@Override
			public void actionPerformed(ActionEvent event) {
				// Get selected index
				int index = metaTile.getSelectedTile();
				
				// Get selected meta-tiles
				int selected[] = metaTileset.getSelectedMetaTile();
				
				// Set selected meta sub-tile
				metaTileset.setSelectedMetaSubTile(index);

				// Check for tile selection
				if (index >= 0) {
					// Check for palette
					if ((selected[2 * index + 1] & 8) != 0) {
						// Select palette 1
						palette1.setSelected(true);
					} else {
						// Select palette 0
						palette0.setSelected(true);
					}
					
					// Set priority
					priority.setSelected((selected[2 * index + 1] & 16) != 0);
					
					// Set attribute
					flags.setSelectedIndex(selected[2 * index + 1] >> 5);
					
					// Set tile selection
					tileset.setSelectedTile(selected[2 * index]);
					
					// Set selection enabled
					tileset.setSelectionEnabled(true);
				} else {
					// Check for palette
					if (((selected[1] & 8) == (selected[3] & 8)) && ((selected[3] & 8) == (selected[5] & 8)) && ((selected[5] & 8) == (selected[7] & 8))) {
						// Check for palette 1
						if ((selected[1] & 8) != 0) {
							// Select palette 1
							palette1.setSelected(true);
						} else {
							// Select palette 0
							palette0.setSelected(true);
						}
					} else {
						// Clear selection
						palette.clearSelection();
					}
					
					// Check for priority
					if (((selected[1] & 16) == (selected[3] & 16)) && ((selected[3] & 16) == (selected[5] & 16)) && ((selected[5] & 16) == (selected[7] & 16))) {
						// Set priority
						priority.setSelected((selected[1] & 16) != 0);
					} else {
						// Semi-checked
						priority.setSemiChecked();
					}
					
					// Check for flags
					if (((selected[1] & 0xe0) == (selected[3] & 0xe0)) && ((selected[3] & 0xe0) == (selected[5] & 0xe0)) && ((selected[5] & 0xe0) == (selected[7] & 0xe0))) {
						// Set flag
						flags.setSelectedIndex(selected[1] >> 5);
					} else {
						// Clear selection
						flags.setSelectedIndex(-1);
					}
				}
			}
		});
		
		// Select first meta-tile
		metaTileset.setSelectedMetaTile(0);
		
		// Create menu bar
		JMenuBar menu = new JMenuBar();
		
		// Add to window
		setJMenuBar(menu);
		
		// Add edit menu
		menu.add(makeMenuEdit());
		
		// Add view menu
		menu.add(makeMenuView());
		
		// Add mouse wheel listener
		addMouseWheelListener(new MouseWheelListener() {
			// Alt plus wheel changes the scale in whole steps and never goes below 1. Wheel up
			// gives (int)(scale + 1.5), so 2.0 becomes 3 and 2.6 becomes 4. Wheel down gives
			// (int)(scale - 0.5), so 2.0 becomes 1 and 2.6 becomes 2. The event is consumed even
			// without Alt.
			@Override
			public void mouseWheelMoved(MouseWheelEvent event) {
				// Check for mouse wheel up
				if (event.getUnitsToScroll() < 0) {
					// Check for ALT button
					if (event.isAltDown()) {
						// Increase scale
						float scale = Math.max(1, (int) (metaTileset.getScale() + 1.5f));
						
						// Set new scale
						metaTileset.setPreferredScale(scale);
						
						// Pack
						pack();
					}
				} else
				// Check for mouse wheel down
				if (event.getUnitsToScroll() > 0) {
					// Check for ALT button
					if (event.isAltDown()) {
						// Decrease scale
						float scale = Math.max(1, (int) (metaTileset.getScale() - 0.5f));
						
						// Set new scale
						metaTileset.setPreferredScale(scale);
						
						// Pack
						pack();
					}
				}
				
				// Consume event
				event.consume();
			}
		});
	}
	
	/**
	 * Generate edit menu
	 * @return Edit menu
	 */
	private JMenu makeMenuEdit() {
		// Create menu
		final JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		
		// Set mnemonic
		menu.setMnemonic('e');
		
		// Create undo controls
		final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		
		// Add to menu
		menu.add(menuItemUndo);
		
		// Add undo behavior
		menuItemUndo.addActionListener(new ActionListener() {
			// Undo history is kept per meta-tileset object, so only the one currently selected is
			// affected.
			@Override
			public void actionPerformed(ActionEvent event) {
				// Undo
				UndoRedoManager.getInstance().undo(metaTilesets[metaTilesetSelection.getSelectedIndex()]);
			}
		});
		
		// Add key stroke
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		// Create redo controls
		final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		
		// Add to menu
		menu.add(menuItemRedo);
		
		// Add redo behavior
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Redo
				UndoRedoManager.getInstance().redo(metaTilesets[metaTilesetSelection.getSelectedIndex()]);
			}
		});
		
		// Add key stroke
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		// Add separator
		menu.addSeparator();
		
		// Create meta-tile copy item
		MenuItem copyMetaTileItem = new MenuItem(TextProvider.get("CopyMetaTile"), 'c');
		
		// Add to menu
		menu.add(copyMetaTileItem);
		
		// Add copy behavior
		copyMetaTileItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Copy meta-tile
				metaTileset.copySelectedMetaTileToClipboard();
			}
		});
		
		// Add key stroke
		copyMetaTileItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		// Create meta-tileset copy controls
		MenuItem copyMetaTilesetItem = new MenuItem(TextProvider.get("CopyMetaTileset"), 'y');
		
		// Add to menu
		menu.add(copyMetaTilesetItem);
		
		// Add copy behavior
		copyMetaTilesetItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Copy meta-tileset
				metaTileset.copyToClipboard();
			}
		});
		
		// Add key stroke
		copyMetaTilesetItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
		
		// Create meta-tile paste item
		final MenuItem menuItemPaste = new MenuItem(TextProvider.get("PasteMetaTile"), 'p');
		
		// Add to menu
		menu.add(menuItemPaste);
		
		// Add paste behavior
		menuItemPaste.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Paste meta-tile
				metaTileset.pasteMetaTileFromClipboard();
			}
		});
		
		// Add key stroke
		menuItemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		// Create meta-tileset paste controls
		final MenuItem menuItemPasteAll = new MenuItem(TextProvider.get("PasteMetaTileset"), 'a');
		
		// Add to menu
		menu.add(menuItemPasteAll);
		
		// Add paste behavior
		menuItemPasteAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Paste all
				metaTileset.pasteFromClipboard();
			}
		});
		
		// Add key stroke
		menuItemPasteAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
		
		// Add menu behavior
		menu.addMenuListener(new MenuListener() {
			// Undo, redo and paste availability are checked against the meta-tileset selected at
			// the moment the menu opens.
			@Override
			public void menuSelected(MenuEvent event) {
				// Check undo status
				menuItemUndo.setEnabled(UndoRedoManager.getInstance().canUndo(metaTilesets[metaTilesetSelection.getSelectedIndex()]));
				
				// Check redo status
				menuItemRedo.setEnabled(UndoRedoManager.getInstance().canRedo(metaTilesets[metaTilesetSelection.getSelectedIndex()]));
				
				// Check meta-tile paste status
				menuItemPaste.setEnabled(metaTileset.canPasteMetaTileFromClipboard());
				
				// Check meta-tileset paste status
				menuItemPasteAll.setEnabled(metaTileset.canPasteFromClipboard());
			}
			
			// Items are enabled again when the menu closes, so their keyboard shortcuts stay
			// usable. Their real state is worked out again each time the menu opens.
			@Override
			public void menuDeselected(MenuEvent event) {
				// Enable controls
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
				menuItemPaste.setEnabled(true);
				menuItemPasteAll.setEnabled(true);
			}
			
			@Override
			public void menuCanceled(MenuEvent event) {
			}
		});
		
		// Return menu
		return menu;
	}

	/**
	 * Generate view menu
	 * @return View menu
	 */
	private JMenu makeMenuView() {
		// Create menu
		JMenu menu = new JMenu(TextProvider.get("MenuView"));
		
		// Set mnemonic
		menu.setMnemonic('v');
		
		// Create show tile attributes item
		menuItemShowTileAttributes.setMnemonic('a');
		
		// Add to menu
		menu.add(menuItemShowTileAttributes);
		
		// Add behavior
		menuItemShowTileAttributes.addActionListener(new ActionListener() {
			// The tileset highlight depends on this setting, so it is recomputed afterwards.
			@Override
			public void actionPerformed(ActionEvent event) {
				// Set show tile attributes
				metaTileset.setShowTileAttributes(menuItemShowTileAttributes.isSelected());
				
				// Update tileset attributes
				updateTilesetAttributes();
			}
		});
		
		// Add key stroke
		menuItemShowTileAttributes.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, 0));
		
		// Return menu
		return menu;
	}

	/**
	 * Update tileset attributes
	 */
	private void updateTilesetAttributes() {
		// Set tileset attributes
		tileset.setAttributes(((metaTileset.isShowTileAttributes() && ((flags.getSelectedIndex() == 3) || (flags.getSelectedIndex() == 5))) ? flags.getSelectedIndex() << 5 : 0) | (palette1.isSelected() ? 8 : 0));
	}
	
	/**
	 * Open a meta-tileset editor
	 * @param frame Parent frame
	 * @param metaTilesets Meta-tileset array
	 * @param tilesets Tileset array
	 * @param palettes Palette array
	 * @param selectedIndex Selected meta-tileset
	 * @param properties Properties
	 */
	public static void open(JFrame frame, MetaTileset metaTilesets[], Tileset tilesets[], Palette palettes[], int selectedIndex, Properties properties) {
		// Check for editor
		if (editor == null) {
			// Create editor
			editor = new MetaTilesetEditor(frame, metaTilesets, tilesets, palettes, selectedIndex);
			
			// Set editor location
			try {
				// If the stored position can't be read as numbers, the editor is centred on the
				// owner instead.
				editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException exception) {
				// Set editor location
				editor.setLocationRelativeTo(frame);
			}
			
			// Set editor size
			try {
				// If the stored size can't be read as numbers, the window is sized to its
				// contents.
				editor.setSize(properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException exception) {
				// Pack
				editor.pack();
			}
		} else {
			// Update fields
			editor.metaTilesets = metaTilesets;
			// The arrays are replaced before the selection is set, so the selection listener reads
			// the new arrays.
			editor.tilesets = tilesets;
			editor.palettes = palettes;
			
			// Set selected meta-tileset
			editor.metaTilesetSelection.setSelectedIndex(selectedIndex);
		}
		
		// Check editor location
		if (ScreenUtilities.getScreen(editor) == null) {
			// Set editor location
			editor.setLocationRelativeTo(frame);
		}
		
		// Set editor properties
		editor.metaTileset.setShowTileAttributes(Boolean.parseBoolean(properties.getProperty("ShowTileAttributes")));
		// A missing property parses as false, so both panels then use non-integer scaling.
		editor.metaTileset.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		editor.tileset.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		// The check item is set to match the panel's tile-attribute setting.
		editor.menuItemShowTileAttributes.setSelected(Boolean.parseBoolean(properties.getProperty("ShowTileAttributes")));
		
		// Set editor visibility
		editor.setVisible(true);
	}
	
	/**
	 * Close a meta-tileset editor
	 */
	public static void close() {
		// Check editor
		if (editor != null) {
			// Close editor
			editor.setVisible(false);
		}
	}

	/**
	 * Destroy a meta-tileset editor
	 */
	public static void destroy() {
		// Check editor
		if (editor != null) {
			// Destroy editor
			editor.dispose();
		}
		
		// Clear editor
		editor = null;
	}
	
	/**
	 * Save screen properties
	 * @param properties Properties
	 */
	public static void saveState(Properties properties) {
		// Check editor
		if (editor != null) {
			// Set window open
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", "" + editor.isVisible());
			
			// Get editor location
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", "" + editor.getX());
			// These keys are the same ones open() reads back.
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", "" + editor.getY());
			
			// Check editor size
			if (editor.isResizable()) {
				// Get editor size
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width", "" + editor.getWidth());
				// Size is only stored while the window can be resized.
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height", "" + editor.getHeight());
			}
		}
	}
}
