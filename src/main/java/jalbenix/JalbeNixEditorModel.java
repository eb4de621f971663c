/*
 * Connects the main editor window to the game's data model: it builds the level panel, meta-tile
 * palette, entity list and toolbar, wires keyboard and mouse-wheel shortcuts, and opens the many
 * data editors with the matching parts of that model. The host first calls createDataModel, then
 * updateUIcomponents builds or refreshes the panels for the level chosen in the level combo box,
 * which nearly every other helper reads. Arrays kept per level are indexed by combo position
 * (getSelectedLevelIndex), while meta-tilesets and full palettes are indexed by the data model's
 * level number (getSelectedLevelNumber). Editors record in the shared properties whether they were
 * open, so closeEditors followed by reopenEditors rebuilds them against changed data.
 * createAnimationUpdater runs the level's colour and tile code on an emulated Z80 and TMS9918A to
 * animate the displayed tiles.
 */
package jalbenix;

import changes.Change;
import changes.ChangeListener;

import common.MenuItem;
import common.Properties;

import data.CompressedTiles;
import data.Level;
import data.LevelPalette;
import data.LevelSpriteTileset;
import data.LevelTileset;
import data.NameTable;
import data.Palette;
import data.Shop;
import data.Sound;
import data.SpriteContainer;
import data.SpriteTileset;
import data.TextData;
import data.Tiles;
import data.Tileset;

import editor.Z80Factory;

import bralavel.GameDataModel;
import bralavel.GameEditorModel;
import bralavel.GameEditorModelManager;

import editors.BoxContentEditor;
import editors.FileChooser;
import editors.GameSettingsEditor;
import editors.JankenMatchEditor;
import editors.KiddEd;
import editors.LevelSettingsEditor;
import editors.MetaTilesetEditor;
import editors.ModifyEntityDialog;
import editors.NameTableEditor;
import editors.PaletteEditor;
import editors.PhysicsEditor;
import editors.RiddleEditor;
import editors.ShopEditor;
import editors.SoundEditor;
import editors.SpriteEditor;
import editors.SpriteTilesetEditor;
import editors.TextEditor;
import editors.TextProvider;
import editors.TileEditor;
import editors.TilesetEditor;
import editors.TitleScreenEditor;

import gsengine.GSEngineExporter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

import jalbenix.data.JalbeNixMetaTileset;

import panels.LevelPanel;
import panels.MetaTilesetPanel;

import rom.RomManager;

import transactions.TransactionManager;

import widgets.EntityList;
import widgets.MetaTileIcon;
import widgets.ScalableIcon;
import widgets.SpriteIcon;

/**
 * The ADDRESS_* constants come from the implemented JalbeNixAddresses interface. Static helpers
 * reach the live object through getInstance, which casts whatever model GameEditorModelManager
 * currently holds, so they work only while this class is the active model.
 */
public class JalbeNixEditorModel implements GameEditorModel, JalbeNixAddresses {


    /**
     * Main frame: the key, wheel and focus listeners watch it, every editor dialog is parented to
     * it, and the level panel (CENTER) and the east container are added to it.
     */
    private final JFrame window;

    /**
     * Null until createDataModel runs. Every menu handler, key shortcut and update method
     * dereferences it at the moment it fires, so none of them may run earlier.
     */
    private JalbeNixDataModel dataModel;

    /**
     * Created lazily by the first updateLevelPanel and only rebound afterwards. Key, wheel, menu
     * and toolbar handlers all call into it directly, so input arriving before the UI is built
     * throws.
     */
    private LevelPanel levelPanel;

    /**
     * Visible only in layout mode (mode 1). Its meta-tile selection and the level panel's
     * selection are kept in step in both directions by listeners set up in updateMetaTilesetPanel.
     */
    private MetaTilesetPanel metaTilesetPanel;

    /**
     * Visible only in entity mode (mode 0), the mirror image of metaTilesetPanel.
     */
    private EntityList entityList;


    /**
     * East-side container created by updateMetaTilesetPanel. metaTilesetPanel goes in its EAST
     * slot and entityList in its WEST slot, so updateEntityList must run after
     * updateMetaTilesetPanel or it adds to null.
     */
    private JPanel east;

    /**
     * Items are LEVEL_NAMES in order. Its selected index is the "level index" used throughout the
     * class and is mapped to a level number through the data model where needed.
     */
    private JComboBox<String> levelSelection;

    // toolbar buttons
    private JButton eraseButton;

    /**
     * The add and remove hidden-tile buttons are not in a ButtonGroup. Their listeners and the key
     * dispatcher clear one when the other is set, and both may be off at once, which disables
     * hidden-tile editing.
     */
    private JToggleButton addHiddenTilesButton;

    private JToggleButton removeHiddenTilesButton;

    /**
     * Together with buttonLayoutEditing in one ButtonGroup, so exactly one mode button is selected
     * after installToolBarButtons. The Tab shortcut toggles between them with doClick.
     */
    private JToggleButton buttonEntityEditing;

    private JToggleButton buttonLayoutEditing;

    /**
     * The NAME_ICON_* strings are the keys accepted by getIcon, which hands out derived copies of
     * the matching static icons.
     */
    public static final String NAME_ICON_LAYOUT_EDITING = "ICON_LAYOUT_EDITING";

    /**
     * The icons are static and shared by all instances. They are redrawn from the current level's
     * meta-tiles and sprites by updateIcons and by the level combo listener, so a level change
     * repaints the toolbar.
     */
    private static final MetaTileIcon ICON_LAYOUT_EDITING = new MetaTileIcon();

    public static final String NAME_ICON_ENTITY_EDITING = "ICON_ENTITY_EDITING";

    private static final SpriteIcon ICON_ENTITY_EDITING = new SpriteIcon();

    private static final MetaTileIcon ICON_ADD_HIDDEN_TILES = new MetaTileIcon();

    private static final MetaTileIcon ICON_REMOVE_HIDDEN_TILES = new MetaTileIcon();

    public static final String NAME_ICON_ERASE = "ICON_ERASE";

    private static final SpriteIcon ICON_ERASE = new SpriteIcon();


    /**
     * Combo labels indexed by level index. The array has 19 slots and is filled in the
     * constructor, so each new instance rewrites it with the current TextProvider strings.
     */
    public static final String[] LEVEL_NAMES = new String[19];


    /**
     * Only fills LEVEL_NAMES and registers input listeners. The data model and panels are created
     * later by createDataModel and updateUIcomponents.
     */
    public JalbeNixEditorModel(JFrame window) {
        this.window = window;

        // Slots 0 to 16 show a one-based hex number and the name from key "LevelName" plus the
        // index. For example index 10 becomes "Level 0B: " followed by the text for "LevelName10".
        for (int level = 0; level < 17; level++) {
            LEVEL_NAMES[level] = String.format("%s %02X: %s", TextProvider.get("Level"), level + 1, TextProvider.get("LevelName" + level));
        }
        // Slot 17 is the bonus label alone. Slot 18 joins the LevelName16 text with the bonus
        // label.
        LEVEL_NAMES[17] = TextProvider.get("LevelNameBonus");
        LEVEL_NAMES[18] = TextProvider.get("LevelName16") + " " + TextProvider.get("LevelNameBonus");

        // A plain KeyListener on the frame only receives keys while the frame itself owns focus.
        // That is one reason the level combo and the toolbar buttons are made non-focusable.
        window.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent event) {
                // Arrow keys step the visible screen by one in that direction, and Home returns to
                // the first screens.
                switch (event.getKeyCode()) {
                    case KeyEvent.VK_UP:
                        levelPanel.decreaseVerticalScreenNumber();
                        break;
                    case KeyEvent.VK_DOWN:
                        levelPanel.increaseVerticalScreenNumber();
                        break;
                    case KeyEvent.VK_LEFT:
                        levelPanel.decreaseHorizontalScreenNumber();
                        break;
                    case KeyEvent.VK_RIGHT:
                        levelPanel.increaseHorizontalScreenNumber();
                        break;
                    case KeyEvent.VK_HOME:
                        levelPanel.resetScreenNumbers();
                        break;
                    case KeyEvent.VK_DELETE:
                        // Shift+Delete removes the whole current screen, while plain Delete
                        // removes only the selected entity.
                        if ((event.getModifiers() & KeyEvent.SHIFT_MASK) != 0) {
                            levelPanel.removeCurrentScreen();
                        } else {
                            levelPanel.removeSelectedEntity();
                        }
                        break;
                    // E, P and the plain or Ctrl forms of L print diagnostic data from the level
                    // panel. Print is all they do.
                    case KeyEvent.VK_E:
                        levelPanel.printEntityData();
                        break;
                    case KeyEvent.VK_L:
                        // The masked comparison requires Ctrl, Alt and Shift all held; other
                        // modifiers such as Meta are not part of the mask and do not affect the
                        // match.
                        if ((event.getModifiers() & (KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK)) == (KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK)) {
                            // Copied to a final local so the anonymous Runnable can capture it.
                            final Level levels[] = dataModel.getLevels();
                            // The move runs inside TransactionManager.runTransaction, so it is
                            // carried out as a single transaction.
                            TransactionManager.getInstance().runTransaction(new Runnable() {

                                @Override
                                public void run() {
                                    // Moves the selected level's data to the address that
                                    // KiddEd.findFreeBlock returns; the level index comes from the
                                    // combo at the moment the transaction runs.
                                    levels[getSelectedLevelIndex()].moveTo(KiddEd.findFreeBlock(16384, true));
                                }
                            });
                        } else if ((event.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
                            // Ctrl+L prints the level data; L with no modifiers prints the level
                            // descriptor instead.
                            levelPanel.printLevelData();
                        } else {
                            levelPanel.printLevelDescriptor();
                        }
                        break;
                    case KeyEvent.VK_P:
                        levelPanel.printPointers();
                        break;
                    case KeyEvent.VK_T:
                        // Ctrl+Alt+Shift+T shrinks the first title-screen name table to 1x1, then
                        // resizes every other one to 31x24 and gives each the same destination
                        // address. Unlike the L and A shortcuts, this runs outside a transaction.
                        if ((event.getModifiers() & (KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK)) == (KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK)) {
                            NameTable nameTables[] = dataModel.getTitleScreenNameTables();
                            dataModel.resizeTitleScreenNameTable(0, 1, 1);
                            for (int i = 1; i < nameTables.length; i++) {
                                dataModel.resizeTitleScreenNameTable(i, 31, 24);
                                nameTables[i].setDestination(14338);
                            }
                        }
                        break;
                    case KeyEvent.VK_A:
                        // Ctrl+Alt+Shift+A adds one more additional tileset to the data model,
                        // wrapped in a transaction.
                        if ((event.getModifiers() & (KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK)) == (KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK)) {
                            TransactionManager.getInstance().runTransaction(new Runnable() {

                                @Override
                                public void run() {
                                    dataModel.addAdditionalTileset();
                                }
                            });
                        }
                        break;
                    case KeyEvent.VK_G:
                        if ((event.getModifiers() & (KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK)) == (KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK)) {
                            // Ctrl+Alt+Shift+G writes the first 17 palettes into a newly found ROM
                            // block in a wider word format and points the level palette table at
                            // the copies.
                            Palette palettes[] = dataModel.getPalettes();
                            for (int i = 0; i < 17; i++) {
                                Palette palette = palettes[i];
                                // Every one of the 17 palettes first gets its colour 0 passed back
                                // through setColor. This happens before the free-block check, so
                                // it takes effect even when the shortcut stops early below.
                                palette.setColor(0, palette.getColors()[0]);
                            }
                            // The block size equals 17 x 64, i.e. 64 bytes reserved per palette.
                            int address = KiddEd.findFreeBlock(1088);
                            // A negative address means no free block was found; the shortcut stops
                            // before any ROM byte is written.
                            if (address < 0) {
                                break;
                            }
                            // address / 16384 is the 16 KB page holding the block; for example
                            // 0x2C000 gives page 11.
                            RomManager.StaticAccess.writeByte(0x1100, address / 16384);
                            RomManager.StaticAccess.writeByte(0x110F, 64);
                            // The pointer table is rewritten from its start, one two-byte entry
                            // per palette.
                            int pointerToOffset = ADDRESS_LEVEL_PALETTES;
                            for (int i = 0; i < 17; i++) {
                                int offset = address;
                                for (int color: palettes[i].getColors()) {
                                    // Each 6-bit colour holds three 2-bit channels (bits 5-4, 3-2
                                    // and 1-0). Each channel is moved into its own nibble and
                                    // multiplied by 5, mapping 0..3 onto 0..15. Example: 0x3F
                                    // gives 0xF00|0xF0|0xF = 0xFFF, and 0x24 gives 0xA00|0x050|0 =
                                    // 0xA50.
                                    int rgb = ((color & 0x30) << 4) * 5 | ((color & 12) << 2) * 5 | (color & 3) * 5;
                                    RomManager.StaticAccess.writeWord(offset, rgb);
                                    // Two bytes per colour, so a palette's data ends at offset and
                                    // the next palette starts there.
                                    offset += 2;
                                }
                                // The table entry keeps the block's offset within its 16 KB page
                                // and sets bit 15. For example address 0x2C040 becomes
                                // 0x0040|0x8000 = 0x8040.
                                RomManager.StaticAccess.writeWord(pointerToOffset, (address & 0x3FFF) | 0x8000);
                                pointerToOffset += 2;
                                // The next palette is packed directly after this one, with no gap.
                                address = offset;
                            }
                        }
                        break;
                    case KeyEvent.VK_M:
                        // Ctrl+Alt+Shift+M calls relocateMapTiles directly, without a transaction.
                        if ((event.getModifiers() & (KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK)) == (KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK)) {
                            dataModel.relocateMapTiles();
                        }
                        break;
                }
            }

        });

        /*
         * Scale level panel and scroll through screens.
         */
        window.addMouseWheelListener(new MouseWheelListener() {

            @Override
            public void mouseWheelMoved(MouseWheelEvent event) {
                // A negative unit count (wheel turned away) zooms in or moves to lower screen
                // numbers; a positive count zooms out or moves to higher ones. A zero count
                // changes nothing, and the event is still consumed.
                if (event.getUnitsToScroll() < 0) {
                    if (event.isAltDown()) {
                        // Zoom in adds 1.5 and truncates, never below 1. Example: scale 2.0 gives
                        // 3.5, truncated to 3; scale 2.6 gives 4.1, truncated to 4. pack then
                        // resizes the window to the panel's new preferred size.
                        float newPreferredScale = Math.max(1, (int) (levelPanel.getScale() + 1.5F));
                        levelPanel.setPreferredScale(newPreferredScale);
                        window.pack();
                    } else if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
                        // scroll horizontally
                        if (event.isShiftDown()) {
                            // With Shift held the step is taken twice, so one notch moves two
                            // screens; the same holds in all four scroll branches.
                            levelPanel.decreaseHorizontalScreenNumber();
                        }
                        levelPanel.decreaseHorizontalScreenNumber();
                    } else {
                        // scroll vertically
                        if (event.isShiftDown()) {
                            levelPanel.decreaseVerticalScreenNumber();
                        }
                        levelPanel.decreaseVerticalScreenNumber();
                    }
                } else if (event.getUnitsToScroll() > 0) {
                    if (event.isAltDown()) {
                        // Zoom out subtracts 0.5 and truncates, clamped to at least 1. Example:
                        // 3.0 gives 2.5, truncated to 2; 1.2 gives 0.7, truncated to 0 and clamped
                        // to 1.
                        float newPreferredScale = Math.max(1, (int) (levelPanel.getScale() - 0.5F));
                        levelPanel.setPreferredScale(newPreferredScale);
                        window.pack();
                    } else if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
                        // scroll horizontally
                        if (event.isShiftDown()) {
                            levelPanel.increaseHorizontalScreenNumber();
                        }
                        levelPanel.increaseHorizontalScreenNumber();
                    } else {
                        // scroll vertically
                        if (event.isShiftDown()) {
                            levelPanel.increaseVerticalScreenNumber();
                        }
                        levelPanel.increaseVerticalScreenNumber();
                    }
                }
                // Marks the wheel event consumed once the panel has handled it.
                event.consume();
            }

        });

        /*
         * Toggle hidden tile editing with Ctrl/⌘ and Shift and switch between
         * layout and entity editing mode with Tab.
         */
        KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // A dispatcher on the global KeyboardFocusManager sees every key event in the application
        // before any component, including keys typed while focus sits in a child component. That
        // is why it first checks the frame's focus.
        keyboardFocusManager.addKeyEventDispatcher(new KeyEventDispatcher() {

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // ignore key presses and releases when the window is not focused
                if (!window.isFocused()) {
                    // Keys typed in other windows, such as open editor dialogs, keep their normal
                    // handling.
                    return false;
                }

                // Presses and releases of Ctrl and Shift both land here. The hidden-tile state is
                // recomputed each time from the modifiers carried by the event, so after a release
                // it reflects what is still held.
                if (event.getKeyCode() == KeyEvent.VK_CONTROL || event.getKeyCode() == KeyEvent.VK_SHIFT) {
                    // Shift switches between adding and removing while hidden tile editing is active
                    if (event.getKeyCode() == KeyEvent.VK_SHIFT) {
                        // A Shift event only switches direction when hidden-tile editing is
                        // already on: Shift held selects adding, Shift released selects removing.
                        // If editing is off, both buttons are cleared.
                        addHiddenTilesButton.setSelected(levelPanel.isEditHiddenTiles() && event.isShiftDown());
                        removeHiddenTilesButton.setSelected(levelPanel.isEditHiddenTiles() && !event.isShiftDown());
                    } else {
                        // A Ctrl event enables hidden-tile editing while the menu-shortcut
                        // modifier is held, adding if Shift is also held and removing otherwise.
                        // Example: Ctrl down selects remove; Shift then added selects add;
                        // releasing Ctrl clears both.
                        addHiddenTilesButton.setSelected(((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) && event.isShiftDown());
                        removeHiddenTilesButton.setSelected(((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) && !event.isShiftDown());
                    }
                    // The first argument turns hidden-tile editing on or off, and the second
                    // chooses adding (true) or removing (false).
                    levelPanel.setEditHiddenTiles(addHiddenTilesButton.isSelected() || removeHiddenTilesButton.isSelected(), addHiddenTilesButton.isSelected());
                }

                // Tab to switch between layout and entity editing mode
                if (event.getKeyCode() == KeyEvent.VK_TAB && event.getID() == KeyEvent.KEY_PRESSED) {
                    if (buttonEntityEditing.isSelected()) {
                        buttonLayoutEditing.doClick();
                    } else if (buttonLayoutEditing.isSelected()) {
                        buttonEntityEditing.doClick();
                    }
                }

                // Returning false lets normal dispatch continue, so the frame's key listener and
                // focused components still receive the same event.
                return false;
            }

        });
    }

    @Override
    public GameDataModel getDataModel() {
        return dataModel;
    }

    @Override
    public void createDataModel() {
        // Replaces the model. Panels built earlier keep showing the old model's objects until
        // updateUIcomponents rebinds them.
        dataModel = new JalbeNixDataModel();
    }

    @Override
    public List<MenuItem> getEditorMenuItems() {
        // Each listener reads the data model and the selected level when clicked, not when the
        // menu is built, so the items keep working after createDataModel replaces the model. The
        // character argument is the item's mnemonic.
        List<MenuItem> editorMenuItems = new ArrayList<>();

        // Palette Editor
        MenuItem menuItemPaletteEditor = new MenuItem(TextProvider.get("MenuPalette"), 'p');
        editorMenuItems.add(menuItemPaletteEditor);
        menuItemPaletteEditor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                openPaletteEditor(dataModel.getPalettes());
            }

        });

        // Tile Editor
        MenuItem menuItemTileEditor = new MenuItem(TextProvider.get("MenuTile"), 't');
        editorMenuItems.add(menuItemTileEditor);
        menuItemTileEditor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Opens every tile block, preselects the palette whose index is the selected level
                // number, and starts with a single selected tile at index 0.
                openTileEditor(window, dataModel.getTiles(), dataModel.getPalettes(), getSelectedLevelNumber(), new int[][] { new int[1] });
            }

        });

        // Tileset Editor
        MenuItem menuItemTilesetEditor = new MenuItem(TextProvider.get("MenuTileset"), 'i');
        editorMenuItems.add(menuItemTilesetEditor);
        menuItemTilesetEditor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                openTilesetEditor();
            }

        });

        // Sprite Tileset Editor
        MenuItem menuItemSpriteTilesetEditor = new MenuItem(TextProvider.get("MenuSpriteTileset"), 'r');
        editorMenuItems.add(menuItemSpriteTilesetEditor);
        menuItemSpriteTilesetEditor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                openSpriteTilesetEditor();
            }

        });

        // Meta Tileset Editor
        MenuItem menuItemMetaTilesetEditor = new MenuItem(TextProvider.get("MenuMetaTileset"), 'm');
        editorMenuItems.add(menuItemMetaTilesetEditor);
        menuItemMetaTilesetEditor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Hands over all meta-tilesets and level tilesets; the selected level number picks
                // which one is shown first.
                MetaTilesetEditor.open(window, dataModel.getMetaTilesets(), dataModel.getLevelTilesets(), dataModel.getPalettes(), getSelectedLevelNumber(), KiddEd.getProperties());
            }

        });

        // Sprite Editor
        MenuItem menuItemSpriteEditor = new MenuItem(TextProvider.get("MenuSprite"), 's');
        editorMenuItems.add(menuItemSpriteEditor);
        menuItemSpriteEditor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                openSpriteEditor();
            }

        });

        // BoxContent Editor
        MenuItem menuItemBoxContentEditor = new MenuItem(TextProvider.get("MenuBoxContent"), 'b');
        editorMenuItems.add(menuItemBoxContentEditor);
        menuItemBoxContentEditor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                Tileset levelTilesets[] = dataModel.getLevelTilesets();
                LevelPalette levelPalettes[] = dataModel.getLevelPalettes();
                // Odd slots (index * 2 + 1) of the level tileset array hold each level's sprite
                // tileset, hence the cast to LevelSpriteTileset; the even slot is the tile
                // tileset.
                BoxContentEditor.open(window, ADDRESS_QUESTIONMARK_BOX_CONTENTS, ADDRESS_LEVEL_QUESTIONMARK_BOX_INDEX, ADDRESS_UPDATE_ENTITIES, (LevelSpriteTileset) levelTilesets[getSelectedLevelIndex() * 2 + 1], levelPalettes[getSelectedLevelIndex()], getSelectedLevelNumber(), KiddEd.getProperties());
            }

        });

        // Game Settings Editor
        MenuItem menuItemGameSettingsEditor = new MenuItem(TextProvider.get("MenuGameSettings"), 'g');
        editorMenuItems.add(menuItemGameSettingsEditor);
        menuItemGameSettingsEditor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                GameSettingsEditor.open(window, dataModel.getInitialValues(), KiddEd.getProperties());
            }

        });

        // Level Settings Editor
        MenuItem menuItemLevelSettingsEditor = new MenuItem(TextProvider.get("MenuLevelSettings"), 'l');
        editorMenuItems.add(menuItemLevelSettingsEditor);
        menuItemLevelSettingsEditor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Level settings use the combo index, not the mapped level number, matching how
                // setSelectedLevel is updated from the level combo listener.
                LevelSettingsEditor.open(window, dataModel.getLevels(), dataModel.getShop(), dataModel.getSound(), getSelectedLevelIndex(), KiddEd.getProperties());
            }

        });

        // Name Table Editor
        MenuItem menuItemNameTableEditor = new MenuItem(TextProvider.get("MenuNameTable"), 'n');
        editorMenuItems.add(menuItemNameTableEditor);
        menuItemNameTableEditor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                openNameTableEditor(window, dataModel.getNameTables(), dataModel.getNameTableTilesets(), dataModel.getNameTablePalettes());
            }

        });

        // Title Screen Editor
        MenuItem menuItemTitleScreenEditor = new MenuItem(TextProvider.get("MenuTitleScreen"), 'c');
        editorMenuItems.add(menuItemTitleScreenEditor);
        menuItemTitleScreenEditor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                Tileset nameTableTilesets[] = dataModel.getNameTableTilesets();
                Palette nameTablePalettes[] = dataModel.getNameTablePalettes();
                Tiles tiles[] = dataModel.getTiles();
                CompressedTiles jankenMatchTiles[] = dataModel.getJankenMatchTiles();
                // Uses the first name-table tileset and palette, tiles[0], and janken match tile
                // block 1, together with every title-screen name table and all sprites.
                TitleScreenEditor.open(window, dataModel.getTitleScreen(), nameTableTilesets[0], nameTablePalettes[0], dataModel.getTitleScreenNameTables(), tiles[0], jankenMatchTiles[1], dataModel.getSprites(), KiddEd.getProperties());
            }

        });

        // Shop Editor
        MenuItem menuItemShopEditor = new MenuItem(TextProvider.get("MenuShop"), 'h');
        editorMenuItems.add(menuItemShopEditor);
        menuItemShopEditor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                Tileset nameTableTilesets[] = dataModel.getNameTableTilesets();
                Palette nameTablePalettes[] = dataModel.getNameTablePalettes();
                NameTable nameTables[] = dataModel.getNameTables();
                NameTable titleScreenNameTables[] = dataModel.getTitleScreenNameTables();
                Tiles tiles[] = dataModel.getTiles();
                // nameTables[titleScreenNameTables.length] is the first table after the
                // title-screen ones, which openNameTableEditor labels NameTableShop; with 3 title
                // tables that is index 3. tiles[2] is the block labelled Items.
                ShopEditor.open(window, dataModel.getShop(), nameTableTilesets[1], nameTablePalettes[1], nameTables[titleScreenNameTables.length], tiles[2], KiddEd.getProperties());
            }

        });

        // Janken Match Editor
        MenuItem menuItemJankenMatchEditor = new MenuItem(TextProvider.get("MenuJankenMatch"), 'j');
        editorMenuItems.add(menuItemJankenMatchEditor);
        menuItemJankenMatchEditor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                LevelPalette levelPalettes[] = dataModel.getLevelPalettes();
                // The janken editor is drawn with the selected level's palette and shares the text
                // data used by the Text Editor.
                JankenMatchEditor.open(window, dataModel.getJankenMatch(), dataModel.getJankenMatchTiles(), levelPalettes[getSelectedLevelIndex()], dataModel.getTextData(), ADDRESS_UPDATE_ENTITIES, KiddEd.getProperties());
            }

        });

        // Riddle Editor
        MenuItem menuItemRiddleEditor = new MenuItem(TextProvider.get("MenuRiddle"), 'd');
        editorMenuItems.add(menuItemRiddleEditor);
        menuItemRiddleEditor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                Tiles tiles[] = dataModel.getTiles();
                JalbeNixMetaTileset metaTilesets[] = dataModel.getMetaTilesets();
                Palette palettes[] = dataModel.getPalettes();
                // Fixed inputs: tiles[3], labelled Boxes in openTileEditor, plus meta-tileset 16
                // and palette 16, the last of the 17 level entries.
                RiddleEditor.open(window, dataModel.getRiddle(), tiles[3], metaTilesets[16], palettes[16], KiddEd.getProperties());
            }

        });

        // Text Editor
        MenuItem menuItemTextEditor = new MenuItem(TextProvider.get("MenuText"), 'x');
        editorMenuItems.add(menuItemTextEditor);
        menuItemTextEditor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                Tileset levelTilesets[] = dataModel.getLevelTilesets();
                LevelPalette levelPalettes[] = dataModel.getLevelPalettes();
                Tiles tiles[] = dataModel.getTiles();
                CompressedTiles levelMainTilesets[] = dataModel.getLevelMainTilesets();
                Tiles levelAdditionalTilesets[] = dataModel.getLevelAdditionalTilesets();
                // Tile index 7 + main + additional + 6 is the entry named Font in openTileEditor's
                // layout. With 5 main and 3 additional tilesets that is tiles[21].
                TextEditor.open(window, dataModel.getTextData(), levelTilesets[getSelectedLevelIndex() * 2], levelPalettes[getSelectedLevelIndex()], tiles[7 + levelMainTilesets.length + levelAdditionalTilesets.length + 6], KiddEd.getProperties());
            }

        });

        // Physics Editor
        MenuItem menuItemPhysicsEditor = new MenuItem(TextProvider.get("MenuPhysics"), 'y');
        editorMenuItems.add(menuItemPhysicsEditor);
        menuItemPhysicsEditor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                PhysicsEditor.open(window, dataModel.getPhysics(), KiddEd.getProperties());
            }

        });

        // Sound Editor
        MenuItem menuItemSoundEditor = new MenuItem(TextProvider.get("MenuSound"), 'o');
        editorMenuItems.add(menuItemSoundEditor);
        menuItemSoundEditor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                SoundEditor.open(window, dataModel.getSound(), ADDRESS_UPDATE_SOUND, KiddEd.getProperties());
            }
        });

        return editorMenuItems;
    }

    @Override
    public List<MenuItem> getRunInEmulatorMenuItems() {
        // Run ROM in emulator and start level
        MenuItem menuItemRunROMinEmulatorAndStartLevel = new MenuItem(TextProvider.get("MenuRunROMinEmulatorAndStartLevel"));
        menuItemRunROMinEmulatorAndStartLevel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                runInEmulatorAndStartLevel();
            }

        });
        menuItemRunROMinEmulatorAndStartLevel.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));

        return Arrays.asList(menuItemRunROMinEmulatorAndStartLevel);
    }

    @Override
    public List<MenuItem> getImportExportMenuItems() {
        MenuItem menuItemExportLevel = new MenuItem(TextProvider.get("MenuExportLevel") + "...");
        menuItemExportLevel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                try {
                    exportCurrentLevel(showExportLevelChooser(window));
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(window, TextProvider.get("MessageErrorSave") + ":\n" + e.getMessage(), TextProvider.get("TitleErrorSave"), JOptionPane.ERROR_MESSAGE);
                }
            }

        });
        return Arrays.asList(menuItemExportLevel);
    }

    @Override
    public void installEditMenuItems(JMenu editMenu) {
        //set start screen
        final MenuItem menuItemStartScreen = new MenuItem(TextProvider.get("MenuStartScreen"), 's');
        editMenu.add(menuItemStartScreen);
        menuItemStartScreen.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                levelPanel.setStartScreen();
            }

        });
        // Menu-shortcut+Home sets the start screen.
        menuItemStartScreen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        editMenu.addSeparator();

        // copy entity to clipboard
        final MenuItem menuItemCopyEntity = new MenuItem(TextProvider.get("MenuCopyEntity"), 'c');
        editMenu.add(menuItemCopyEntity);
        menuItemCopyEntity.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                levelPanel.copySelectedEntityToClipboard();
            }

        });
        menuItemCopyEntity.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        // paste entity from clipboard
        final MenuItem menuItemPasteEntity = new MenuItem(TextProvider.get("MenuPasteEntity"), 'p');
        editMenu.add(menuItemPasteEntity);
        menuItemPasteEntity.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                levelPanel.pasteEntityFromClipboard();
            }

        });
        menuItemPasteEntity.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        // remove entity
        final MenuItem menuItemRemoveEntity = new MenuItem(TextProvider.get("MenuRemoveEntity"), 'm');
        editMenu.add(menuItemRemoveEntity);
        menuItemRemoveEntity.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                levelPanel.removeSelectedEntity();
            }

        });
        // Backspace alone removes the selected entity; with the menu-shortcut key it removes the
        // current screen instead.
        menuItemRemoveEntity.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));

        editMenu.addSeparator();

        // copy layout to clipboard
        final MenuItem menuItemCopyLayout = new MenuItem(TextProvider.get("MenuCopyLayout"), 'y');
        editMenu.add(menuItemCopyLayout);
        menuItemCopyLayout.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                levelPanel.copyLayoutToClipboard();
            }

        });
        menuItemCopyLayout.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.ALT_DOWN_MASK));

        // paste layout from clipboard
        final MenuItem menuItemPasteLayout = new MenuItem(TextProvider.get("MenuPasteLayout"), 'l');
        editMenu.add(menuItemPasteLayout);
        menuItemPasteLayout.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                levelPanel.pasteLayoutFromClipboard();
            }

        });
        menuItemPasteLayout.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.ALT_DOWN_MASK));

        editMenu.addSeparator();

        // copy screen to clipboard
        final MenuItem menuItemCopyScreen = new MenuItem(TextProvider.get("MenuCopyScreen"), 'o');
        editMenu.add(menuItemCopyScreen);
        menuItemCopyScreen.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                levelPanel.copyCurrentScreenToClipboard();
            }

        });
        menuItemCopyScreen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_DOWN_MASK));

        // paste screen from clipboard
        final MenuItem menuItemPasteScreen = new MenuItem(TextProvider.get("MenuPasteScreen"), 's');
        editMenu.add(menuItemPasteScreen);
        menuItemPasteScreen.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                levelPanel.pasteScreenFromClipboard();
            }

        });
        menuItemPasteScreen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_DOWN_MASK));

        // add screen
        final MenuItem menuItemAddScreen = new MenuItem(TextProvider.get("MenuAddScreen"), 'a');
        editMenu.add(menuItemAddScreen);
        menuItemAddScreen.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                levelPanel.addScreen();
            }

        });
        menuItemAddScreen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        // remove screen
        final MenuItem menuItemRemoveScreen = new MenuItem(TextProvider.get("MenuRemoveScreen"), 'v');
        editMenu.add(menuItemRemoveScreen);
        menuItemRemoveScreen.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                levelPanel.removeCurrentScreen();
            }

        });
        menuItemRemoveScreen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        editMenu.addMenuListener(new MenuListener() {

            @Override
            public void menuSelected(MenuEvent event) {
                // Each item is enabled only if the level panel reports the action possible right
                // now, e.g. paste is off while the clipboard holds nothing usable.
                menuItemStartScreen.setEnabled(levelPanel.canSetStartScreen());
                menuItemCopyScreen.setEnabled(levelPanel.canCopyCurrentScreenToClipboard());
                menuItemPasteScreen.setEnabled(levelPanel.canPasteScreenFromClipboard());
                menuItemCopyLayout.setEnabled(levelPanel.canCopyLayoutToClipboard());
                menuItemPasteLayout.setEnabled(levelPanel.canPasteLayoutFromClipboard());
                menuItemAddScreen.setEnabled(levelPanel.canAddScreen());
                menuItemRemoveScreen.setEnabled(levelPanel.canRemoveCurrentScreen());
                menuItemCopyEntity.setEnabled(levelPanel.canCopySelectedEntity());
                menuItemPasteEntity.setEnabled(levelPanel.canPasteEntityFromClipboard());
                menuItemRemoveEntity.setEnabled(levelPanel.canRemoveSelectedEntity());
            }

            @Override
            public void menuDeselected(MenuEvent event) {
                // All items are re-enabled when the menu closes, so their accelerators stay active
                // while the menu is closed. The level panel methods then receive calls in states
                // the menu would have disabled.
                menuItemStartScreen.setEnabled(true);
                menuItemCopyScreen.setEnabled(true);
                menuItemPasteScreen.setEnabled(true);
                menuItemCopyLayout.setEnabled(true);
                menuItemPasteLayout.setEnabled(true);
                menuItemAddScreen.setEnabled(true);
                menuItemRemoveScreen.setEnabled(true);
                menuItemCopyEntity.setEnabled(true);
                menuItemPasteEntity.setEnabled(true);
                menuItemRemoveEntity.setEnabled(true);
            }

            @Override
            public void menuCanceled(MenuEvent event) {
            }

        });
    }

    /**
     * A null file is what showExportLevelChooser returns on cancel; nothing is written then.
     */
    private void exportCurrentLevel(File exportFile) throws IOException {
        if (exportFile == null) {
            return;
        }
        int levelNumber = getSelectedLevelIndex();
        LevelPalette palettes[] = dataModel.getLevelPalettes();
        Tileset tilesets[] = dataModel.getLevelTilesets();
        JalbeNixMetaTileset metaTilesets[] = dataModel.getMetaTilesets();
        Level levels[] = dataModel.getLevels();

        // The meta-tileset is chosen by mapped level number, while palette, tile tileset (even
        // slot) and level use the combo index.
        GSEngineExporter.export(exportFile, palettes[levelNumber], tilesets[levelNumber * 2], metaTilesets[dataModel.getLevelNumber(levelNumber)], levels[levelNumber]);
    }

    /**
     * Open Tile Editor with only the tiles that can be used by Alex.
     */
    public static void openAlexTileEditor(JFrame window, int selectedTiles[][], Palette palette) {
        // Shows only the first tile block with the one given palette, so palette index 0 is the
        // only valid selection.
        Tiles tiles[] = getInstance().dataModel.getTiles();
        openTileEditor(window, new Tiles[] { tiles[0] }, new Palette[] { palette }, 0, selectedTiles);
    }

    /**
     * Open Tile Editor with the tiles that the given sprite tileset is taken from.
     */
    public static void openSpriteTileEditor(JFrame window, Tileset spriteSet, int selectedTiles[][], Palette palette) {
        // Finds the tile block containing the sprite tileset's source address, using half-open
        // ranges [source, source + length). Checked in order: tiles[1], tiles[2], the janken match
        // blocks, then the block right after the level tilesets. If none matches, no editor opens.
        JalbeNixDataModel dataModel = getInstance().dataModel;

        Tiles tiles[] = dataModel.getTiles();
        CompressedTiles jankenMatchTiles[] = dataModel.getJankenMatchTiles();
        CompressedTiles levelMainTilesets[] = dataModel.getLevelMainTilesets();
        Tiles levelAdditionalTilesets[] = dataModel.getLevelAdditionalTilesets();
        if (spriteSet.getSource() >= tiles[1].getSource() && spriteSet.getSource() < tiles[1].getSource() + tiles[1].getLength()) {
            openTileEditor(window, new Tiles[] { tiles[1] }, new Palette[] { palette }, 0, spriteSet.getTiles(selectedTiles, tiles[1]));
        } else if (spriteSet.getSource() >= tiles[2].getSource() && spriteSet.getSource() < tiles[2].getSource() + tiles[2].getLength()) {
            openTileEditor(window, new Tiles[] { tiles[2] }, new Palette[] { palette }, 0, spriteSet.getTiles(selectedTiles, tiles[2]));
        } else {
            Tiles matchedTiles = null;
            // Several janken blocks may contain the address; the one with the highest start wins,
            // which is the block beginning closest below it. Example: blocks at 0x1000 (length
            // 0x800) and 0x1400 (length 0x200) both contain 0x1500, and 0x1400 is chosen.
            for (CompressedTiles t : jankenMatchTiles) {
                if (spriteSet.getSource() >= t.getSource() && spriteSet.getSource() < t.getSource() + t.getLength()) {
                    if (matchedTiles == null || t.getSource() > matchedTiles.getSource()) {
                        matchedTiles = t;
                    }
                }
            }
            if (matchedTiles != null) {
                openTileEditor(window, new Tiles[] { matchedTiles }, new Palette[] { palette }, 0, spriteSet.getTiles(selectedTiles, matchedTiles));
            } else if (spriteSet.getSource() >= tiles[7 + levelMainTilesets.length + levelAdditionalTilesets.length].getSource() && spriteSet.getSource() < tiles[7 + levelMainTilesets.length + levelAdditionalTilesets.length].getSource() + tiles[7 + levelMainTilesets.length + levelAdditionalTilesets.length].getLength()) {
                openTileEditor(window, new Tiles[] { tiles[7 + levelMainTilesets.length + levelAdditionalTilesets.length] }, new Palette[] { palette }, 0, spriteSet.getTiles(selectedTiles, tiles[7 + levelMainTilesets.length + levelAdditionalTilesets.length]));
            }
        }
    }

    /**
     * Open Tile Editor.
     */
    public static void openTileEditor(JFrame window, Tiles[] tiles, Palette[] palettes, int paletteSelected, int selectedTiles[][]) {
        // Name layout: 7 fixed blocks, then one per main tileset, one per additional tileset, 8
        // more named blocks and 6 janken blocks. With 4 main and 2 additional tilesets the array
        // has 7 + 4 + 2 + 14 = 27 entries, and the order must match the data model's tile array.
        String tileSetNames[] = new String[7 + getNumLevelMainTilesets() + getNumLevelAdditionalTilesets() + 8 + 6];
        tileSetNames[0] = TextProvider.get("AlexKidd");
        tileSetNames[1] = TextProvider.get("Sprites");
        tileSetNames[2] = TextProvider.get("Items");
        tileSetNames[3] = TextProvider.get("Boxes");
        tileSetNames[4] = TextProvider.get("Liquids");
        tileSetNames[5] = TextProvider.get("Digits");
        tileSetNames[6] = TextProvider.get("CloudAndCoinBag");
        for (int i = 0; i < getNumLevelMainTilesets(); i++) {
            tileSetNames[7 + i] = TextProvider.get("LevelMainTileset") + " " + (i + 1);
        }
        for (int i = 0; i < getNumLevelAdditionalTilesets(); i++) {
            tileSetNames[7 + getNumLevelMainTilesets() + i] = TextProvider.get("LevelAdditionalTileset") + " " + (i + 1);
        }
        tileSetNames[7 + getNumLevelMainTilesets() + getNumLevelAdditionalTilesets()] = TextProvider.get("AlexEating");
        tileSetNames[7 + getNumLevelMainTilesets() + getNumLevelAdditionalTilesets() + 1] = TextProvider.get("TilesScore");
        tileSetNames[7 + getNumLevelMainTilesets() + getNumLevelAdditionalTilesets() + 2] = TextProvider.get("HirottaStone");
        tileSetNames[7 + getNumLevelMainTilesets() + getNumLevelAdditionalTilesets() + 3] = TextProvider.get("Shop");
        tileSetNames[7 + getNumLevelMainTilesets() + getNumLevelAdditionalTilesets() + 4] = TextProvider.get("ShopExit");
        tileSetNames[7 + getNumLevelMainTilesets() + getNumLevelAdditionalTilesets() + 5] = TextProvider.get("Map");
        tileSetNames[7 + getNumLevelMainTilesets() + getNumLevelAdditionalTilesets() + 6] = TextProvider.get("Font");
        tileSetNames[7 + getNumLevelMainTilesets() + getNumLevelAdditionalTilesets() + 7] = TextProvider.get("TitleScreen");
        tileSetNames[7 + getNumLevelMainTilesets() + getNumLevelAdditionalTilesets() + 8] = TextProvider.get("JankenMatch");
        tileSetNames[7 + getNumLevelMainTilesets() + getNumLevelAdditionalTilesets() + 8 + 1] = TextProvider.get("Janken");
        tileSetNames[7 + getNumLevelMainTilesets() + getNumLevelAdditionalTilesets() + 8 + 2] = TextProvider.get("StoneHead");
        tileSetNames[7 + getNumLevelMainTilesets() + getNumLevelAdditionalTilesets() + 8 + 3] = TextProvider.get("ScissorsHead");
        tileSetNames[7 + getNumLevelMainTilesets() + getNumLevelAdditionalTilesets() + 8 + 4] = TextProvider.get("PaperHead");
        tileSetNames[7 + getNumLevelMainTilesets() + getNumLevelAdditionalTilesets() + 8 + 5] = TextProvider.get("JankenPetrified");

        // All 21 slots first get a level label with a one-based hex number (01 to 15). Slots 17 to
        // 20 are then overwritten, so only 0 to 16 keep level labels (01 to 11).
        String paletteNames[] = new String[21];
        for (int i = 0; i < paletteNames.length; i++) {
            paletteNames[i] = String.format("%s %02X %s", TextProvider.get("Level"), i + 1, TextProvider.get("Palette"));
        }
        paletteNames[17] = TextProvider.get("PaletteTitleScreen");
        paletteNames[18] = TextProvider.get("PaletteShop");
        paletteNames[19] = TextProvider.get("PaletteMap");
        paletteNames[20] = TextProvider.get("PaletteHirotta");

        TileEditor.open(window, tiles, palettes, paletteSelected, selectedTiles, tileSetNames, paletteNames, KiddEd.getProperties());
    }

    /**
     * Open NameTable Editor.
     */
    public static void openNameTableEditor(JFrame window, NameTable nameTables[], Tileset nameTableSets[], Palette nameTablePalettes[]) {
        // One name per title-screen table, from keys NameTableTitleScreen0 onward, followed by 4
        // fixed names. The order must match the nameTables array, e.g. with 3 title tables,
        // NameTableShop is index 3.
        String nameTableNames[] = new String[getNumTitleScreenNameTables() + 4];
        for (int i = 0; i < getNumTitleScreenNameTables(); i++) {
            nameTableNames[i] = TextProvider.get("NameTableTitleScreen" + i);
        }

        nameTableNames[getNumTitleScreenNameTables()] = TextProvider.get("NameTableShop");
        nameTableNames[getNumTitleScreenNameTables() + 1] = TextProvider.get("NameTableShopExit");
        nameTableNames[getNumTitleScreenNameTables() + 2] = TextProvider.get("NameTableMap");
        nameTableNames[getNumTitleScreenNameTables() + 3] = TextProvider.get("NameTableHirotta");

        NameTableEditor.open(window, nameTables, nameTableSets, nameTablePalettes, nameTableNames, KiddEd.getProperties());
    }

    /**
     * Open Sprite Editor.
     */
    private void openSpriteEditor() {
        // combineSpriteTilesets runs before the sprite tilesets are read, as it also does before
        // the Tileset and Sprite Tileset editors open.
        dataModel.combineSpriteTilesets();
        SpriteTileset spriteTilesets[] = dataModel.getSpriteTilesets();
        CompressedTiles jankenMatchTiles[] = dataModel.getJankenMatchTiles();
        Tiles tiles[] = dataModel.getTiles();
        CompressedTiles levelMainTilesets[] = dataModel.getLevelMainTilesets();
        Tiles levelAdditionalTilesets[] = dataModel.getLevelAdditionalTilesets();
        LevelPalette levelPalettes[] = dataModel.getLevelPalettes();

        // Length is sprite tilesets + janken blocks + 1. Janken block 0 gets no entry of its own,
        // and the petrified set and one tile block each take one. Example: 10 sprite tilesets and
        // 5 janken blocks give 16 entries: 0-9, 10-13, 14, 15.
        Tileset allSpriteSets[] = new Tileset[spriteTilesets.length + jankenMatchTiles.length - 1 + 1 + 1];
        for (int i = 0; i < spriteTilesets.length; i++) {
            allSpriteSets[i] = spriteTilesets[i];
        }
        for (int i = 1; i < jankenMatchTiles.length; i++) {
            // Each janken block from index 1 on becomes a tileset with block 0's tiles appended,
            // so block 0 serves as shared tiles for all the others.
            Tileset s = new Tileset(jankenMatchTiles[i]);
            s.addTiles(jankenMatchTiles[0]);
            allSpriteSets[spriteTilesets.length + i - 1] = s;
        }
        allSpriteSets[spriteTilesets.length + jankenMatchTiles.length - 1] = new Tileset(JalbeNixDataModel.createPetrifiedJankenTiles(false));
        allSpriteSets[spriteTilesets.length + jankenMatchTiles.length] = new Tileset(tiles[7 + levelMainTilesets.length + levelAdditionalTilesets.length]);
        SpriteEditor.open(window, dataModel.getSprites(), levelPalettes[getSelectedLevelIndex()], allSpriteSets, tiles[0], KiddEd.getProperties());
    }

    /**
     * Open Tileset Editor.
     */
    private void openTilesetEditor() {
        dataModel.combineSpriteTilesets();
        // Level tilesets are switched to per-level mode before the editor reads them.
        dataModel.enableLevelTilesetsPerLevel();
        TilesetEditor.open(window, dataModel.getTilesets(), dataModel.getLevelMainTilesets(), dataModel.getLevelAdditionalTilesets(), dataModel.getSpriteTilesets(), dataModel.getPalettes(), getSelectedLevelNumber(), KiddEd.getProperties());
    }

    /**
     * Open SpriteTileset Editor.
     */
    private void openSpriteTilesetEditor() {
        dataModel.combineSpriteTilesets();
        Palette palettes[] = dataModel.getPalettes();
        Tiles tiles[] = dataModel.getTiles();
        // Unlike the level panel, this editor picks its palette by mapped level number from the
        // full palette list.
        SpriteTilesetEditor.open(window, dataModel.getSpriteTilesets(), tiles[1], tiles[2], palettes[getSelectedLevelNumber()], KiddEd.getProperties());
    }

    /**
     * Passes the caller's arrays straight to the dialog, adding Level's top-priority slot, the
     * entity update routine address and the shared entity label provider.
     */
    public static void openModifyEntityDialog(JFrame window, int entityData[], int slot[], boolean usedSlots[], boolean octopusTentacle, LevelSpriteTileset spriteTileset, Palette palette) {
        ModifyEntityDialog.open(
            window,
            entityData,
            slot,
            usedSlots,
            Level.getTopPrioritySlot(),
            octopusTentacle,
            spriteTileset,
            palette,
            ADDRESS_UPDATE_ENTITIES,
            KiddEd.getEntityLabelProvider()
        );
    }

    /**
     * Open Palette Editor.
     */
    private void openPaletteEditor(Palette palettes[]) {
        // 24 names: 17 level palettes (01 to 11), four screen palettes and three palette cycles.
        // The order must match the palettes array; index 22, the water cycle, is the palette
        // watched by the animation updater.
        String paletteNames[] = new String[24];
        for (int i = 0; i < 17; i++) {
            paletteNames[i] = String.format("%s %02X %s", TextProvider.get("Level"), i + 1, TextProvider.get("Palette"));
        }
        paletteNames[17] = TextProvider.get("PaletteTitleScreen");
        paletteNames[18] = TextProvider.get("PaletteShop");
        paletteNames[19] = TextProvider.get("PaletteMap");
        paletteNames[20] = TextProvider.get("PaletteHirotta");
        paletteNames[21] = TextProvider.get("PaletteCycleTitleScreen");
        paletteNames[22] = TextProvider.get("PaletteCycleWater");
        paletteNames[23] = TextProvider.get("PaletteCycleInvincibility");

        PaletteEditor.open(window, palettes, getSelectedLevelNumber(), paletteNames, KiddEd.getProperties());
    }

    @Override
    public void reopenEditors() {
        // Arrays are fetched once up front. Each editor reopens only if property "Window" + its
        // simple class name + "Open" parses as true; a missing property parses as false and leaves
        // it closed.
        Palette palettes[] = dataModel.getPalettes();
        LevelPalette levelPalettes[] = dataModel.getLevelPalettes();
        Palette nameTablePalettes[] = dataModel.getNameTablePalettes();
        Tiles tiles[] = dataModel.getTiles();
        Tileset levelTilesets[] = dataModel.getLevelTilesets();
        JalbeNixMetaTileset metaTilesets[] = dataModel.getMetaTilesets();
        NameTable nameTables[] = dataModel.getNameTables();
        CompressedTiles jankenMatchTiles[] = dataModel.getJankenMatchTiles();
        Tileset nameTableTilesets[] = dataModel.getNameTableTilesets();
        CompressedTiles levelMainTilesets[] = dataModel.getLevelMainTilesets();
        Tiles levelAdditionalTilesets[] = dataModel.getLevelAdditionalTilesets();
        NameTable titleScreenNameTables[] = dataModel.getTitleScreenNameTables();
        SpriteContainer sprites[] = dataModel.getSprites();
        TextData textData = dataModel.getTextData();
        Shop shop = dataModel.getShop();
        Sound sound = dataModel.getSound();

        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + BoxContentEditor.class.getSimpleName() + "Open"))) {
            BoxContentEditor.open(window, ADDRESS_QUESTIONMARK_BOX_CONTENTS, ADDRESS_LEVEL_QUESTIONMARK_BOX_INDEX, ADDRESS_UPDATE_ENTITIES, (LevelSpriteTileset) levelTilesets[getSelectedLevelIndex() * 2 + 1], levelPalettes[getSelectedLevelIndex()], getSelectedLevelNumber(), KiddEd.getProperties());
        }
        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + GameSettingsEditor.class.getSimpleName() + "Open"))) {
            GameSettingsEditor.open(window, dataModel.getInitialValues(), KiddEd.getProperties());
        }
        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + JankenMatchEditor.class.getSimpleName() + "Open"))) {
            JankenMatchEditor.open(window, dataModel.getJankenMatch(), jankenMatchTiles, levelPalettes[getSelectedLevelIndex()], textData, ADDRESS_UPDATE_ENTITIES, KiddEd.getProperties());
        }
        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + LevelSettingsEditor.class.getSimpleName() + "Open"))) {
            LevelSettingsEditor.open(window, dataModel.getLevels(), shop, sound, getSelectedLevelIndex(), KiddEd.getProperties());
        }
        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + MetaTilesetEditor.class.getSimpleName() + "Open"))) {
            MetaTilesetEditor.open(window, metaTilesets, levelTilesets, palettes, getSelectedLevelNumber(), KiddEd.getProperties());
        }
        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + NameTableEditor.class.getSimpleName() + "Open"))) {
            openNameTableEditor(window, nameTables, nameTableTilesets, nameTablePalettes);
        }
        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + PaletteEditor.class.getSimpleName() + "Open"))) {
            openPaletteEditor(palettes);
        }
        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + PhysicsEditor.class.getSimpleName() + "Open"))) {
            PhysicsEditor.open(window, dataModel.getPhysics(), KiddEd.getProperties());
        }
        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + RiddleEditor.class.getSimpleName() + "Open"))) {
            RiddleEditor.open(window, dataModel.getRiddle(), tiles[3], metaTilesets[16], palettes[16], KiddEd.getProperties());
        }
        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + ShopEditor.class.getSimpleName() + "Open"))) {
            ShopEditor.open(window, shop, nameTableTilesets[1], nameTablePalettes[1], nameTables[titleScreenNameTables.length], tiles[2], KiddEd.getProperties());
        }
        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + SoundEditor.class.getSimpleName() + "Open"))) {
            SoundEditor.open(window, sound, ADDRESS_UPDATE_SOUND, KiddEd.getProperties());
        }
        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + SpriteEditor.class.getSimpleName() + "Open"))) {
            openSpriteEditor();
        }
        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + TextEditor.class.getSimpleName() + "Open"))) {
            TextEditor.open(window, textData, levelTilesets[getSelectedLevelIndex() * 2], levelPalettes[getSelectedLevelIndex()], tiles[7 + levelMainTilesets.length + levelAdditionalTilesets.length + 6], KiddEd.getProperties());
        }
        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + TileEditor.class.getSimpleName() + "Open"))) {
            openTileEditor(window, tiles, palettes, getSelectedLevelNumber(), new int[][] { new int[1] });
        }
        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + TilesetEditor.class.getSimpleName() + "Open"))) {
            openTilesetEditor();
        }
        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + SpriteTilesetEditor.class.getSimpleName() + "Open"))) {
            openSpriteTilesetEditor();
        }
        if (Boolean.parseBoolean(KiddEd.getProperties().getProperty("Window" + TitleScreenEditor.class.getSimpleName() + "Open"))) {
            TitleScreenEditor.open(window, dataModel.getTitleScreen(), nameTableTilesets[0], nameTablePalettes[0], titleScreenNameTables, tiles[0], jankenMatchTiles[1], sprites, KiddEd.getProperties());
        }
        // Shown last, after all editors that were open have been rebuilt.
        window.setVisible(true);
    }

    @Override
    public void destroyEditors() {
        // States are saved before any window goes away, so the open flags and settings that
        // reopenEditors reads are recorded first; closeEditors does the same.
        saveEditorStates();
        BoxContentEditor.destroy();
        GameSettingsEditor.destroy();
        JankenMatchEditor.destroy();
        LevelSettingsEditor.destroy();
        MetaTilesetEditor.destroy();
        NameTableEditor.destroy();
        PaletteEditor.destroy();
        PhysicsEditor.destroy();
        RiddleEditor.destroy();
        ShopEditor.destroy();
        SoundEditor.destroy();
        SpriteEditor.destroy();
        TextEditor.destroy();
        TileEditor.destroy();
        TilesetEditor.destroy();
        SpriteTilesetEditor.destroy();
        TitleScreenEditor.destroy();
    }

    @Override
    public void closeEditors() {
        saveEditorStates();
        BoxContentEditor.close();
        GameSettingsEditor.close();
        JankenMatchEditor.close();
        LevelSettingsEditor.close();
        MetaTilesetEditor.close();
        NameTableEditor.close();
        PaletteEditor.close();
        PhysicsEditor.close();
        RiddleEditor.close();
        ShopEditor.close();
        SoundEditor.close();
        SpriteEditor.close();
        TextEditor.close();
        TileEditor.close();
        TilesetEditor.close();
        SpriteTilesetEditor.close();
        TitleScreenEditor.close();
    }

    @Override
    public void saveEditorStates() {
        // Any exception ends the whole method quietly. The level panel mode and combo index are
        // read first, so if either is still null, no editor's state is saved.
        try {
            Properties properties = KiddEd.getProperties();

            // The mode is stored as decimal text (0 = entities, 1 = layout) and read back by
            // getPropertyLevelPanelMode.
            properties.setProperty("LevelPanelMode", levelPanel.getMode() + ""); //$NON-NLS-1$
            properties.setProperty("Level", getSelectedLevelIndex() + ""); //$NON-NLS-1$ //$NON-NLS-2$

            BoxContentEditor.saveState(properties);
            GameSettingsEditor.saveState(properties);
            JankenMatchEditor.saveState(properties);
            LevelSettingsEditor.saveState(properties);
            MetaTilesetEditor.saveState(properties);
            NameTableEditor.saveState(properties);
            PaletteEditor.saveState(properties);
            PhysicsEditor.saveState(properties);
            RiddleEditor.saveState(properties);
            ShopEditor.saveState(properties);
            SoundEditor.saveState(properties);
            SpriteEditor.saveState(properties);
            TextEditor.saveState(properties);
            TileEditor.saveState(properties);
            TilesetEditor.saveState(properties);
            SpriteTilesetEditor.saveState(properties);
            TitleScreenEditor.saveState(properties);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public Runnable createAnimationUpdater() {
        // The full 64 KB address space is held as one int per byte. The first 32 KB is copied from
        // ROM offset 0, and page 2 is loaded through loadBank2.
        final int memory[] = new int[64 * 1024];
        RomManager.StaticAccess.copyFromROM(0, memory, 0, 32768);
        RomManager.StaticAccess.loadBank2(memory, 2);
        memory[0xC220] = 1;
        memory[0xC225] = 1;
        final Z80 cpu = Z80Factory.create(memory);
        final TMS9918A vdp = new TMS9918A(262);
        // A write to port 0xffff selects the page that loadBank2 loads. Ports with port >> 6 equal
        // to 2, i.e. 0x80 to 0xBF, go to the video chip, and bit 0 picks one of its two ports
        // (0xBE gives 0, 0xBF gives 1). A negative value marks a read, answered through
        // cpu.setInput.
        cpu.addOutputListener(new OutputListener() {

            @Override
            public void outputAvailable(int port, int value, int t) {
                if (port == 0xffff) {
                    //ROM banking
                    RomManager.StaticAccess.loadBank2(memory, value);
                } else if (port >> 6 == 0x02) {
                    if (value < 0) {
                        cpu.setInput(vdp.readByte(port & 0x01, t));
                    } else {
                        vdp.processInput(port & 0x01, value, t);
                    }
                }
            }

        });
        // Port 2 reports a colour RAM write at value & 0x1f (0 to 31), and port 3 a video RAM
        // write at value & 0x3fff (0 to 16383). The changed entry is marked dirty in the selected
        // level's palette or tile tileset, looked up when the event fires.
        vdp.addOutputListener(new OutputListener() {

            @Override
            public void outputAvailable(int port, int value, int time) {
                LevelPalette levelPalettes[] = dataModel.getLevelPalettes();
                Tileset levelTilesets[] = dataModel.getLevelTilesets();

                if (port == 0x02) {
                    levelPalettes[getSelectedLevelIndex()].setDirty(value & 0x1f, vdp.getCRAM()[value & 0x1f]);
                } else if (port == 0x03) {
                    levelTilesets[getSelectedLevelIndex() * 2].setDirty(value & 0x3fff, vdp.getVRAM()[value & 0x3fff]);
                }
            }

        });
        return new Runnable() {

            // Set by either change listener. While it is set, each frame reloads the ROM-backed
            // half of memory and page 2, so edited liquid tiles or water cycle colours reach the
            // emulation.
            private boolean memoryDirty;

            // Watches tiles[4], the block labelled Liquids in the tile editor.
            private ChangeListener liquidsChangeListener = new ChangeListener() {

                @Override
                public void changeOccurred(Change change) {
                    memoryDirty = true;
                }

            };

            // Watches palettes[22], the water palette cycle in the palette editor's list.
            private ChangeListener waterPaletteCycleChangeListener = new ChangeListener() {

                @Override
                public void changeOccurred(Change change) {
                    memoryDirty = true;
                }

            };

            @Override
            public void run() {
                final Tiles tiles[] = dataModel.getTiles();
                final Palette palettes[] = dataModel.getPalettes();
                final Tileset levelTilesets[] = dataModel.getLevelTilesets();

                // The listeners are attached when the Runnable starts and removed when its loop
                // ends, so a later run registers them again.
                tiles[4].addChangeListener(liquidsChangeListener);
                palettes[22].addChangeListener(waterPaletteCycleChangeListener);
                try {
                    while (true) {
                        long t = System.currentTimeMillis();
                        // Any exception from emulation skips the rest of this frame but keeps the
                        // loop running for the next one.
                        try {
                            // run the level's routine from the ROM pointer table
                            cpu.execute(RomManager.StaticAccess.readWord(ADDRESS_CODE_POINTERS_UPDATE_LEVEL_COLORS + getSelectedLevelNumber() * 2));
                            // The level's tile-update code address is stored little-endian at
                            // 0xC223 (low byte) and 0xC224 (high byte) before the shared routine
                            // at ADDRESS_UPDATE_LEVEL_TILES runs. For example 0x1A2B is stored as
                            // 0x2B then 0x1A.
                            int updateLevelTilesCode = RomManager.StaticAccess.readWord(ADDRESS_CODE_POINTERS_UPDATE_LEVEL_TILES + getSelectedLevelNumber() * 2);
                            memory[0xC223] = updateLevelTilesCode & 0xff;
                            memory[0xC224] = updateLevelTilesCode >> 8;
                            // The reload comes after the colour code has run and before the tile
                            // code, so only the tile step sees fresh ROM data in this frame.
                            if (memoryDirty) {
                                RomManager.StaticAccess.copyFromROM(0, memory, 0, 32768);
                                RomManager.StaticAccess.loadBank2(memory, 2);
                            }

                            cpu.execute(ADDRESS_UPDATE_LEVEL_TILES);

                            //update tiles
                            levelTilesets[getSelectedLevelIndex() * 2].updateDirty();
                        } catch (Exception e) {
                            //ignore
                        }
                        // Frames are paced at 16 ms: a frame that took 5 ms sleeps 11 ms, and one
                        // that took 16 ms or more starts the next at once.
                        long elapsed = System.currentTimeMillis() - t;
                        if (elapsed < 16) {
                            Thread.sleep(16 - elapsed);
                        }
                    }
                } catch (InterruptedException e) {
                    // canceled
                }
                // Reached only after interruption during sleep ends the loop.
                palettes[22].removeChangeListener(waterPaletteCycleChangeListener);
                tiles[4].removeChangeListener(liquidsChangeListener);
            }

        };
    }

    /**
     * The first call builds the level combo, the level panel and its container and adds them to
     * the window centre. Later calls only point the existing panel at the selected level's data.
     */
    protected void updateLevelPanel() {
        final JalbeNixMetaTileset metaTilesets[] = dataModel.getMetaTilesets();
        Tileset levelTilesets[] = dataModel.getLevelTilesets();
        LevelPalette levelPalettes[] = dataModel.getLevelPalettes();
        SpriteContainer sprites[] = dataModel.getSprites();

        if (levelPanel == null) {
            Properties properties = KiddEd.getProperties();
            final Level levels[] = dataModel.getLevels();

            JPanel panel = new JPanel(new BorderLayout());
            levelSelection = new JComboBox<>(LEVEL_NAMES);

            // restore selected level
            int level = getPropertyLevel();
            // The stored level is restored only if it is below the item count and that level is
            // valid. Otherwise the combo keeps its first entry selected.
            if (level < levelSelection.getItemCount() && levels[level].isValid()) {
                levelSelection.setSelectedIndex(level);
            }

            panel.add(levelSelection, BorderLayout.NORTH);
            // Rebinds the level panel, meta-tile panel, entity list and toolbar icons to the newly
            // chosen level. The window icon is not touched here; updateIcons sets it.
            levelSelection.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    try {
                        JalbeNixMetaTileset metaTilesets[] = dataModel.getMetaTilesets();
                        Tileset levelTilesets[] = dataModel.getLevelTilesets();
                        SpriteTileset spriteTilesets[] = dataModel.getSpriteTilesets();
                        LevelPalette levelPalettes[] = dataModel.getLevelPalettes();
                        SpriteContainer sprites[] = dataModel.getSprites();

                        levelPanel.setLevel(
                            getSelectedLevel(),
                            metaTilesets[getSelectedLevelNumber()],
                            levelTilesets[getSelectedLevelIndex() * 2],
                            (LevelSpriteTileset) levelTilesets[getSelectedLevelIndex() * 2 + 1],
                            levelPalettes[getSelectedLevelIndex()],
                            sprites
                        );
                        metaTilesetPanel.setTileset(metaTilesets[getSelectedLevelNumber()], levelTilesets[getSelectedLevelIndex() * 2], levelPalettes[getSelectedLevelIndex()]);
                        entityList.setTileset((LevelSpriteTileset) levelTilesets[getSelectedLevelIndex() * 2 + 1], levelPalettes[getSelectedLevelIndex()], spriteTilesets, sprites);
                        ICON_LAYOUT_EDITING.setMetaTile(metaTilesets[getSelectedLevelNumber()].getMetaTile(3), levelTilesets[getSelectedLevelIndex() * 2], levelPalettes[getSelectedLevelIndex()]);
                        ICON_ADD_HIDDEN_TILES.setMetaTile(metaTilesets[getSelectedLevelNumber()].getMetaTile(4), levelTilesets[getSelectedLevelIndex() * 2], levelPalettes[getSelectedLevelIndex()]);
                        ICON_REMOVE_HIDDEN_TILES.setMetaTile(metaTilesets[getSelectedLevelNumber()].getMetaTile(8), levelTilesets[getSelectedLevelIndex() * 2], levelPalettes[getSelectedLevelIndex()]);
                        // The first sprite whose isAlexSprite is true becomes the entity-mode
                        // icon; sprites[20] is always drawn as the erase icon.
                        for (int i = 0; i < sprites.length; i++) {
                            if (sprites[i].isAlexSprite()) {
                                ICON_ENTITY_EDITING.setSprite(sprites[i], levelPalettes[getSelectedLevelIndex()], levelTilesets[getSelectedLevelIndex() * 2 + 1]);
                                break;
                            }
                        }
                        ICON_ERASE.setSprite(sprites[20], levelPalettes[getSelectedLevelIndex()], levelTilesets[getSelectedLevelIndex() * 2 + 1]);
                    } catch (Exception e) {
                        // fall back to a neighbouring level
                        e.printStackTrace();
                        // If rebinding throws, the combo steps back one entry, or moves to entry 1
                        // when entry 0 failed, and the handler runs again for that level.
                        if (getSelectedLevelIndex() > 0) {
                            levelSelection.setSelectedIndex(getSelectedLevelIndex() - 1);
                        } else {
                            levelSelection.setSelectedIndex(1);
                        }
                        actionPerformed(event);
                    }

                    // The level settings editor follows the combo index, whether the rebind
                    // succeeded or fell back.
                    LevelSettingsEditor.setSelectedLevel(getSelectedLevelIndex());
                }

            });
            // Keeping the combo out of keyboard focus lets arrow keys reach the frame's key
            // listener instead of changing the selected level.
            levelSelection.setFocusable(false);

            levelPanel = new LevelPanel(
                getSelectedLevel(),
                metaTilesets[getSelectedLevelNumber()],
                levelTilesets[getSelectedLevelIndex() * 2],
                (LevelSpriteTileset) levelTilesets[getSelectedLevelIndex() * 2 + 1],
                levelPalettes[getSelectedLevelIndex()],
                sprites,
                KiddEd.getEntityLabelProvider()
            );
            levelPanel.setAdditionalTransferHandler(window.getTransferHandler());
            levelPanel.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
            // The initial mode comes from properties, matching the toolbar buttons built by
            // installToolBarButtons.
            levelPanel.setMode(getPropertyLevelPanelMode());
            levelPanel.setShowTileAttributes(Boolean.parseBoolean(properties.getProperty("ShowTileAttributes")));
            panel.add(levelPanel, BorderLayout.CENTER);
            window.add(panel, BorderLayout.CENTER);
        } else {
            levelPanel.setLevel(
                getSelectedLevel(),
                metaTilesets[getSelectedLevelNumber()],
                levelTilesets[getSelectedLevelIndex() * 2],
                (LevelSpriteTileset) levelTilesets[getSelectedLevelIndex() * 2 + 1],
                levelPalettes[getSelectedLevelIndex()],
                sprites
            );
        }
    }

    /**
     * Uses levelPanel as its scale parent, so updateLevelPanel must run first. It also creates
     * east, which updateEntityList needs.
     */
    protected void updateMetaTilesetPanel() {
        if (east == null) {
            east = new JPanel(new BorderLayout());
            window.add(east, BorderLayout.EAST);
        }

        JalbeNixMetaTileset metaTilesets[] = dataModel.getMetaTilesets();
        LevelPalette levelPalettes[] = dataModel.getLevelPalettes();
        Tileset levelTilesets[] = dataModel.getLevelTilesets();

        if (metaTilesetPanel == null) {
            Properties properties = KiddEd.getProperties();

            metaTilesetPanel = new MetaTilesetPanel(
                metaTilesets[getSelectedLevelNumber()],
                levelTilesets[getSelectedLevelIndex() * 2],
                levelPalettes[getSelectedLevelIndex()]
            );
            metaTilesetPanel.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
            metaTilesetPanel.setScaleParent(levelPanel);
            metaTilesetPanel.setBorder(BorderFactory.createLoweredBevelBorder());
            // Picking a meta-tile in the palette makes it the tile the level panel paints with.
            metaTilesetPanel.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    levelPanel.setSelectedMetaTile(metaTilesetPanel.getSelectedMetaTileIndex());
                }

            });
            metaTilesetPanel.setShowTileAttributes(Boolean.parseBoolean(properties.getProperty("ShowTileAttributes")));
            // Syncs the level panel to the palette's initial selection once, before either
            // listener fires.
            levelPanel.setSelectedMetaTile(metaTilesetPanel.getSelectedMetaTileIndex());
            // The reverse direction: the level panel's selected tile is mirrored into the palette.
            levelPanel.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    metaTilesetPanel.setSelectedMetaTile(levelPanel.getSelectedTileMetaTile());
                }

            });
            metaTilesetPanel.setVisible(getPropertyLevelPanelMode() == 1);
            east.add(metaTilesetPanel, BorderLayout.EAST);

            try {
                // Window size and state are restored only when the panel is first created. A
                // missing or non-numeric value makes getInt throw NumberFormatException, and the
                // window falls back to pack.
                window.setSize(properties.getInt("WindowWidth"), properties.getInt("WindowHeight"));
                window.setExtendedState(properties.getInt("WindowExtendedState"));
            } catch (NumberFormatException e) {
                window.pack();
            }
        } else {
            metaTilesetPanel.setTileset(
                metaTilesets[getSelectedLevelNumber()],
                levelTilesets[getSelectedLevelIndex() * 2],
                levelPalettes[getSelectedLevelIndex()]
            );
        }
    }

    /**
     * Adds the list to east, so updateMetaTilesetPanel must have created that container first.
     * Later calls only rebind the list to the selected level's sprite data.
     */
    protected void updateEntityList() {
        Tileset levelTilesets[] = dataModel.getLevelTilesets();
        LevelPalette levelPalettes[] = dataModel.getLevelPalettes();
        SpriteTileset spriteTilesets[] = dataModel.getSpriteTilesets();
        SpriteContainer sprites[] = dataModel.getSprites();

        if (entityList == null) {
            entityList = new EntityList(
                (LevelSpriteTileset) levelTilesets[getSelectedLevelIndex() * 2 + 1],
                levelPalettes[getSelectedLevelIndex()],
                spriteTilesets,
                sprites,
                ADDRESS_UPDATE_ENTITIES,
                KiddEd.getEntityLabelProvider()
            );
            entityList.setScaleParent(levelPanel);
            entityList.setBackground(Color.LIGHT_GRAY);
            entityList.setVisible(getPropertyLevelPanelMode() == 0);
            east.add(entityList, BorderLayout.WEST);
        } else {
            entityList.setTileset((LevelSpriteTileset) levelTilesets[getSelectedLevelIndex() * 2 + 1], levelPalettes[getSelectedLevelIndex()], spriteTilesets, sprites);
        }
    }

    /**
     * Meta-tiles 3, 4 and 8 of the level's meta-tileset become the layout, add-hidden and
     * remove-hidden icons. All icons scale with the level panel, and the window icon follows the
     * entity-mode icon.
     */
    protected void updateIcons() {
        JalbeNixMetaTileset metaTilesets[] = dataModel.getMetaTilesets();
        Tileset levelTilesets[] = dataModel.getLevelTilesets();
        LevelPalette levelPalettes[] = dataModel.getLevelPalettes();
        SpriteContainer sprites[] = dataModel.getSprites();

        ICON_LAYOUT_EDITING.setMetaTile(metaTilesets[getSelectedLevelNumber()].getMetaTile(3), levelTilesets[getSelectedLevelIndex() * 2], levelPalettes[getSelectedLevelIndex()]);
        ICON_LAYOUT_EDITING.setScaleParent(levelPanel);
        ICON_ADD_HIDDEN_TILES.setMetaTile(metaTilesets[getSelectedLevelNumber()].getMetaTile(4), levelTilesets[getSelectedLevelIndex() * 2], levelPalettes[getSelectedLevelIndex()]);
        ICON_ADD_HIDDEN_TILES.setScaleParent(levelPanel);
        ICON_REMOVE_HIDDEN_TILES.setMetaTile(metaTilesets[getSelectedLevelNumber()].getMetaTile(8), levelTilesets[getSelectedLevelIndex() * 2], levelPalettes[getSelectedLevelIndex()]);
        ICON_REMOVE_HIDDEN_TILES.setScaleParent(levelPanel);
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].isAlexSprite()) {
                ICON_ENTITY_EDITING.setSprite(sprites[i], levelPalettes[getSelectedLevelIndex()], levelTilesets[getSelectedLevelIndex() * 2 + 1]);
                ICON_ENTITY_EDITING.setScaleParent(levelPanel);
                window.setIconImage(ICON_ENTITY_EDITING.getImage());
                break;
            }
        }
        ICON_ERASE.setSprite(sprites[20], levelPalettes[getSelectedLevelIndex()], levelTilesets[getSelectedLevelIndex() * 2 + 1]);
        ICON_ERASE.setScaleParent(levelPanel);
    }

    /**
     * Defaults to level index 0 when unset.
     */
    private static int getPropertyLevel() {
        return KiddEd.getProperties().getInt("Level", 0);
    }

    /**
     * Defaults to mode 0 (entity editing) when unset.
     */
    private static int getPropertyLevelPanelMode() {
        return KiddEd.getProperties().getInt("LevelPanelMode", 0);
    }

    @Override
    public void installToolBarButtons(JToolBar toolBar) {
        ButtonGroup buttonGroup = new ButtonGroup();

        // button for entity editing mode
        buttonEntityEditing = new JToggleButton(ICON_ENTITY_EDITING, getPropertyLevelPanelMode() == 0);
        ICON_ENTITY_EDITING.setOwner(buttonEntityEditing);
        buttonEntityEditing.setFocusable(false);
        buttonEntityEditing.setMargin(new Insets(0, 0, 0, 0));
        buttonEntityEditing.setToolTipText(TextProvider.get("ToolbarModeEntity"));
        buttonEntityEditing.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Mode 0 shows the entity list and the erase button; mode 1 (below) shows the
                // meta-tile palette and the two hidden-tile buttons instead.
                levelPanel.setMode(0);

                metaTilesetPanel.setVisible(false);
                entityList.setVisible(true);
                eraseButton.setVisible(true);
                addHiddenTilesButton.setVisible(false);
                removeHiddenTilesButton.setVisible(false);
            }
        });
        buttonGroup.add(buttonEntityEditing);
        toolBar.add(buttonEntityEditing);

        // button for tile layout editing mode
        buttonLayoutEditing = new JToggleButton(ICON_LAYOUT_EDITING, getPropertyLevelPanelMode() == 1);
        ICON_LAYOUT_EDITING.setOwner(buttonLayoutEditing);
        buttonLayoutEditing.setFocusable(false);
        buttonLayoutEditing.setMargin(new Insets(4, 0, 4, 0));
        buttonLayoutEditing.setToolTipText(TextProvider.get("ToolbarModeLayout"));
        buttonLayoutEditing.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                levelPanel.setMode(1);

                entityList.setVisible(false);
                metaTilesetPanel.setVisible(true);
                eraseButton.setVisible(false);
                addHiddenTilesButton.setVisible(true);
                removeHiddenTilesButton.setVisible(true);
            }
        });
        buttonGroup.add(buttonLayoutEditing);
        toolBar.add(buttonLayoutEditing);

        toolBar.addSeparator();

        // button for erasing entities
        eraseButton = new JButton(ICON_ERASE);
        ICON_ERASE.setOwner(eraseButton);
        eraseButton.setVisible(getPropertyLevelPanelMode() == 0);
        eraseButton.setFocusable(false);
        eraseButton.setMargin(new Insets(4, 0, 4, 0));
        eraseButton.setToolTipText(TextProvider.get("ToolbarDelete"));
        eraseButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                levelPanel.removeSelectedEntity();
            }

        });
        toolBar.add(eraseButton);

        // button for add hidden tiles mode
        addHiddenTilesButton = new JToggleButton(ICON_ADD_HIDDEN_TILES);
        ICON_ADD_HIDDEN_TILES.setOwner(addHiddenTilesButton);
        addHiddenTilesButton.setVisible(getPropertyLevelPanelMode() == 1);
        addHiddenTilesButton.setFocusable(false);
        addHiddenTilesButton.setMargin(new Insets(4, 0, 4, 0));
        addHiddenTilesButton.setToolTipText(TextProvider.get("ToolbarAddHiddenTiles"));
        addHiddenTilesButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Selecting add clears remove, and remove's listener clears add. Unselecting the
                // one that is set leaves both off, which disables hidden-tile editing.
                removeHiddenTilesButton.setSelected(false);
                levelPanel.setEditHiddenTiles(addHiddenTilesButton.isSelected() || removeHiddenTilesButton.isSelected(), addHiddenTilesButton.isSelected());
            }

        });
        toolBar.add(addHiddenTilesButton);

        // button for remove hidden tiles mode
        removeHiddenTilesButton = new JToggleButton(ICON_REMOVE_HIDDEN_TILES);
        ICON_REMOVE_HIDDEN_TILES.setOwner(removeHiddenTilesButton);
        removeHiddenTilesButton.setVisible(getPropertyLevelPanelMode() == 1);
        removeHiddenTilesButton.setFocusable(false);
        removeHiddenTilesButton.setMargin(new Insets(4, 0, 4, 0));
        removeHiddenTilesButton.setToolTipText(TextProvider.get("ToolbarRemoveHiddenTiles"));
        removeHiddenTilesButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                addHiddenTilesButton.setSelected(false);
                levelPanel.setEditHiddenTiles(addHiddenTilesButton.isSelected() || removeHiddenTilesButton.isSelected(), addHiddenTilesButton.isSelected());
            }

        });
        toolBar.add(removeHiddenTilesButton);
    }

    @Override
    public void settingChanged(String setting, boolean enabled) {
        // Open editors are closed before integer scaling changes and are not reopened here.
        // Settings other than these two are ignored.
        if ("IntegerScaling".equals(setting)) {
            closeEditors();
            levelPanel.setIntegerScaling(enabled);
            metaTilesetPanel.setIntegerScaling(enabled);
        } else if ("ShowTileAttributes".equals(setting)) {
            levelPanel.setShowTileAttributes(enabled);
            metaTilesetPanel.setShowTileAttributes(enabled);
        }
    }

    /**
     * Passes (address, value) pairs to KiddEd.runInEmulator. The start level is written one-based,
     * e.g. level number 4 is written as 5.
     */
    private static void runInEmulatorAndStartLevel() {
        // ROM patches as (address, value) pairs
        KiddEd.runInEmulator(new int[][] {
            new int[] { 0x003B, 0x0C },
            new int[] { 0x003C, 0x08 },
            new int[] { 0x0824, 0x0A },
            new int[] { 0x0828, getSelectedLevelNumber() + 1 }, // start selected level
            new int[] { 0x18E8, 0x0A },
            new int[] { 0x0099, 0 },
            new int[] { 0x009A, 0 },
            new int[] { 0x009B, 0 }
        });
    }

    /**
     * Plain combo position. It is only meaningful after updateLevelPanel has created the combo.
     */
    private int getSelectedLevelIndex() {
        return levelSelection.getSelectedIndex();
    }

    public static int getSelectedLevelNumber() {
        // Maps the combo position through the data model. Like the other selection helpers, it
        // needs levelSelection to have been built by updateLevelPanel.
        return getInstance().dataModel.getLevelNumber(getInstance().levelSelection.getSelectedIndex());
    }

    /**
     * Indexed by combo position, not by the mapped level number.
     */
    private Level getSelectedLevel() {
        return dataModel.getLevels()[levelSelection.getSelectedIndex()];
    }

    /**
     * Throws ClassCastException if GameEditorModelManager holds a different kind of model.
     */
    public static JalbeNixEditorModel getInstance() {
        return (JalbeNixEditorModel) GameEditorModelManager.getGameEditorModel();
    }

    public static boolean canSwapLevels(int i, int j) {
        return getInstance().dataModel.canSwapLevels(i, j);
    }

    public static boolean moveMetaTileset(int level, int address) {
        return getInstance().dataModel.moveMetaTileset(level, address);
    }

    /**
     * The main and additional tileset counts fix where the later named blocks sit in
     * openTileEditor's layout.
     */
    private static int getNumLevelMainTilesets() {
        return getInstance().dataModel.getLevelMainTilesets().length;
    }

    private static int getNumLevelAdditionalTilesets() {
        return getInstance().dataModel.getLevelAdditionalTilesets().length;
    }

    public static int getNumTitleScreenNameTables() {
        return getInstance().dataModel.getTitleScreenNameTables().length;
    }

    /**
     * Source addresses of tiles[1] and tiles[2], the two blocks openSpriteTileEditor checks first.
     */
    public static int getSourceOfSpriteTiles() {
        return getInstance().dataModel.getTiles()[1].getSource();
    }

    public static int getSourceOfItemTiles() {
        return getInstance().dataModel.getTiles()[2].getSource();
    }

    public static boolean isAlexWalkingToShopInGround() {
        return getInstance().dataModel.isAlexWalkingToShopInGround();
    }

    /**
     * Does nothing if the data model refuses the swap. Afterwards the combo selects index i, every
     * editor is closed and reopened so it binds to the swapped data, the scrollability hacks are
     * applied again and the change history is cleared.
     */
    public static void swapLevels(int i, int j) {
        if (canSwapLevels(i, j)) {
            JalbeNixEditorModel editorModel = (JalbeNixEditorModel) GameEditorModelManager.getGameEditorModel();

            editorModel.dataModel.swapLevels(i, j);

            if (editorModel.levelSelection != null) {
                editorModel.levelSelection.setSelectedIndex(i);
            }

            // update selected level (swapped level) in windows (even window
            // instances that are not active)
            editorModel.closeEditors();
            editorModel.reopenEditors();
            Level.applyScrollabilityHacks();
            KiddEd.clearChanges();
        }
    }

    /**
     * Order matters: the level panel creates the combo and is the scale parent for icons and
     * panels, and the meta-tile step creates the east container that the entity list is added to.
     */
    @Override
    public void updateUIcomponents() {
        updateLevelPanel();
        updateIcons();
        updateMetaTilesetPanel();
        updateEntityList();
    }

    /**
     * Starting folder, from lowest to highest priority: the ROM's folder, then the project file's
     * folder, then the most recent file's folder.
     */
    private File showExportLevelChooser(Component parent) {
        File romFile = KiddEd.getRomFile();
        File gameFile = KiddEd.getGameFile();
        File mostRecentFile = KiddEd.getMostRecentFile();
        // default directory is the ROM location
        File initialDirectory = romFile.getParentFile();
        // if a project is open, then use this directory instead
        if (gameFile != null) {
            initialDirectory = gameFile.getParentFile();
        }
        // if there is a most recent file, then use its directory
        if (mostRecentFile != null) {
            initialDirectory = mostRecentFile.getParentFile();
        }
        final JFileChooser fileChooser = new FileChooser(initialDirectory);
        fileChooser.setDialogTitle(TextProvider.get("TitleExportLevelAs") + "...");
        if (gameFile != null) {
            String gameFilePath = gameFile.getPath();
            int extensionDot = gameFilePath.lastIndexOf('.');
            // The project file's extension is replaced by a level suffix. Example:
            // "/games/proj.kid" with level index 2 suggests "/games/proj_level03.inc".
            fileChooser.setSelectedFile(new File(gameFilePath.substring(0, extensionDot) + String.format("_level%02X", getSelectedLevelIndex() + 1) + ".inc"));
        } else {
            fileChooser.setSelectedFile(new File(String.format("level%02X", getSelectedLevelIndex() + 1) + ".inc"));
        }
        if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            return fileChooser.getSelectedFile();
        }
        return null;
    }

    /**
     * Returns a derived copy of the named icon, so callers never share the toolbar instance; any
     * other name returns null.
     */
    public static ScalableIcon getIcon(String name) {
        if (NAME_ICON_LAYOUT_EDITING.equals(name)) {
            return ICON_LAYOUT_EDITING.derive();
        } else if (NAME_ICON_ENTITY_EDITING.equals(name)) {
            return ICON_ENTITY_EDITING.derive();
        } else if (NAME_ICON_ERASE.equals(name)) {
            return ICON_ERASE.derive();
        }

        return null;
    }

    /**
     * This and the remaining static methods forward to the active instance's data model, so they
     * too need getInstance to return this class with createDataModel already called.
     */
    public static void fixBonusLevelEntities() {
        getInstance().dataModel.fixBonusLevelEntities();
    }

    public static boolean isBonusLevelCompressed() {
        return getInstance().dataModel.isBonusLevelCompressed();
    }

    public static boolean relocateBonusLevel() {
        return getInstance().dataModel.relocateBonusLevel();
    }

    public static boolean isLevelMainTileset(Tiles tiles) {
        return getInstance().dataModel.isLevelMainTileset(tiles);
    }

    public static boolean moveEntityData() {
        return getInstance().dataModel.moveEntityData();
    }

    public static void relocateDataInRange(int lower, int upper, HashSet<Integer> updated) {
        getInstance().dataModel.relocateDataInRange(lower, upper, updated);
    }

    public static boolean moveMetaTilesets() {
        return getInstance().dataModel.moveMetaTilesets();
    }

    public static void relocateAssetsInBank(int page) {
        getInstance().dataModel.relocateAssetsInBank(page);
    }

    public static void addAdditionalTileset(LevelTileset tileset) {
        getInstance().dataModel.addAdditionalTileset(tileset);
    }

    public static boolean canAddClearTiles() {
        return getInstance().dataModel.canAddClearTiles();
    }

    public static void addClearTiles(LevelTileset tileset) {
        getInstance().dataModel.addClearTiles(tileset);
    }

    public static boolean canAddMainTileset() {
        return getInstance().dataModel.canAddMainTileset();
    }

    public static void addMainTileset(LevelTileset mainTileset) {
        getInstance().dataModel.addMainTileset(mainTileset);
    }

    public static boolean canAddAdditionalTileset() {
        return getInstance().dataModel.canAddAdditionalTileset();
    }

    public static void removeAdditionalTileset(LevelTileset tileset, int sourceTileAddress) {
        getInstance().dataModel.removeAdditionalTileset(tileset, sourceTileAddress);
    }

    public static void removeClearTiles(LevelTileset tileset) {
        getInstance().dataModel.removeClearTiles(tileset);
    }

    public static void removeMainTileset(LevelTileset tileset) {
        getInstance().dataModel.removeMainTileset(tileset);
    }

}
