/*
 * Runs one shared, modeless level settings dialog over the level array of the main window. open
 * builds the dialog or rebinds it to new data, and setLevels fills the combo boxes. Selecting a
 * level calls updateControls, which moves a change listener to that level and loads every control.
 * While it does so, the updating flag stops the control listeners from writing back. Each user
 * edit becomes one TransactionManager transaction on the shown level. The change listener then
 * reloads the controls after edits, undo and redo.
 */
package editors;

import changes.Change;
import changes.ChangeListener;
import changes.UndoRedoManager;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.BonusLevel;
import data.Level;
import data.Shop;
import data.Shop.ShopHandle;
import data.Sound;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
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

import jalbenix.JalbeNixEditorModel;

import transactions.TransactionManager;

import widgets.HexTextField;

/**
 * Level settings editor window: music, shop, scrolling, the colour and tile update code of a level,
 * and swapping two levels.
 */
public class LevelSettingsEditor extends JDialog {
	/**
	 * The scrolling modes Level.canConvertToScrollability knows
	 */
	private static final int SCROLLABILITIES[] = { 128, 129, 72, 40, 8, 4, 1 };
	
	/**
	 * Only start an editor instance
	 */
	private static LevelSettingsEditor editor;
	
	/**
	 * The data the combo boxes are built from, replaced as a whole by setLevels.
	 */
	private Level levels[];
	private Shop shop;
	private Sound sound;
	/**
	 * Shop handles in the order of the shop combo box, so a combo index picks its handle.
	 */
	private List<ShopHandle> shopHandles;
	
	/**
	 * Level shown; the change listener is registered with it
	 */
	private Level level;
	
	/**
	 * Scrolling modes in the order of the scrolling combo box
	 */
	private final List<Integer> scrollabilities = new ArrayList<Integer>();
	
	/**
	 * Set while the controls are loaded from the level, so their listeners write nothing
	 */
	private boolean updating;
	
	/**
	 * Picks the shown level; its index is also the first level of a swap.
	 */
	private final JComboBox<String> levelSelection = new JComboBox<String>();
	private final JComboBox<String> music = new JComboBox<String>();
	private final JComboBox<String> shopSelection = new JComboBox<String>();
	private final JComboBox<String> scrollability = new JComboBox<String>();
	/**
	 * The hex fields write nothing by themselves; only the apply action stores their values.
	 */
	private final HexTextField updateColorsCode = new HexTextField(2, 0);
	private final HexTextField updateLevelTilesCode = new HexTextField(2, 0);
	private final JButton apply = new JButton(TextProvider.get("ButtonApply"));
	/**
	 * The second level of a swap, reset to no selection whenever the controls are reloaded.
	 */
	private final JComboBox<String> swapSelection = new JComboBox<String>();
	private final JButton swap = new JButton(TextProvider.get("ButtonSwapLevels"));
	
	/**
	 * Fires on any change to the shown level, undo and redo included, so the controls always show
	 * the level's current data.
	 */
	private final ChangeListener changeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			updateControls();
		}
	};
	
	/**
	 * Built only by open; setLevels runs first so every combo model exists before the dialog is
	 * packed.
	 */
	private LevelSettingsEditor(JFrame parent, Level levels[], Shop shop, Sound sound, int selected) {
		super(parent);
		setTitle(TextProvider.get("TitleLevelSettings"));
		setLevels(levels, shop, sound);
		
		// Controls
		JPanel controls = new JPanel(new GridLayout(0, 2));
		// Two-column grid with each label beside its control; the last row pairs the second swap
		// level with the swap button.
		controls.add(new JLabel(TextProvider.get("Music")));
		controls.add(music);
		controls.add(new JLabel(TextProvider.get("Shop")));
		controls.add(shopSelection);
		controls.add(new JLabel(TextProvider.get("Scrollability")));
		controls.add(scrollability);
		controls.add(new JLabel(TextProvider.get("UpdateColorsCode")));
		controls.add(updateColorsCode);
		controls.add(new JLabel(TextProvider.get("UpdateLevelTilesCode")));
		controls.add(updateLevelTilesCode);
		controls.add(new JLabel());
		controls.add(apply);
		controls.add(swapSelection);
		controls.add(swap);
		add(levelSelection, BorderLayout.NORTH);
		add(controls, BorderLayout.CENTER);
		
		// Only reloads; updateControls returns at once while setLevels is swapping the models.
		levelSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				updateControls();
			}
		});
		music.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The index check skips the -1 selection that updateControls sets before it looks
				// for a match.
				if (!updating && music.getSelectedIndex() >= 0) {
					TransactionManager.getInstance().runTransaction(new Runnable() {
						@Override
						public void run() {
							// The combo index is turned back into a request ID, so the item order
							// must follow getMusicRequest.
							level.setSoundControlValue(getMusicRequest(music.getSelectedIndex()));
						}
					});
				}
			}
		});
		shopSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (!updating && shopSelection.getSelectedIndex() >= 0) {
					// The handle is read outside the transaction, from the combo index into
					// shopHandles.
					final ShopHandle shopHandle = shopHandles.get(shopSelection.getSelectedIndex());
					TransactionManager.getInstance().runTransaction(new Runnable() {
						@Override
						public void run() {
							// The second table at 0x1F89 holds the shop window's name table
							// description of each level.
							level.setShopDataAddresses(shop.getShopDataAddress(shopHandle), shop.getShopWindowNameTableDescAddress(shopHandle));
						}
					});
				}
			}
		});
		scrollability.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Choosing the mode the level already has writes nothing.
				if (!updating && scrollability.getSelectedIndex() >= 0 && scrollabilities.get(scrollability.getSelectedIndex()) != level.getScrollability()) {
					TransactionManager.getInstance().runTransaction(new Runnable() {
						@Override
						public void run() {
							// The present screen counts are kept.
							level.convertToScrollability(scrollabilities.get(scrollability.getSelectedIndex()), level.getMaxHorizontalScreenNumber() + 1, level.getMaxVerticalScreenNumber() + 1);
						}
					});
				}
			}
		});
		// Shared by the button and by Enter in either field, so both addresses are always written
		// in one transaction, even if only one field changed.
		ActionListener applyListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				TransactionManager.getInstance().runTransaction(new Runnable() {
					@Override
					public void run() {
						level.setUpdateColorsCodeAddress(updateColorsCode.getValue());
						level.setUpdateLevelTilesCodeAddress(updateLevelTilesCode.getValue());
					}
				});
			}
		};
		apply.addActionListener(applyListener);
		// WHEN_FOCUSED: Enter applies only while this field has the keyboard focus.
		updateColorsCode.registerKeyboardAction(applyListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), javax.swing.JComponent.WHEN_FOCUSED);
		updateLevelTilesCode.registerKeyboardAction(applyListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), javax.swing.JComponent.WHEN_FOCUSED);
		swapSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (!updating) {
					// The button is enabled only for a pair of levels the model allows to swap.
					swap.setEnabled(JalbeNixEditorModel.canSwapLevels(levelSelection.getSelectedIndex(), swapSelection.getSelectedIndex()));
				}
			}
		});
		swap.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Both indices are captured first, so the transaction swaps the pair shown when
				// the button was pressed.
				final int i = levelSelection.getSelectedIndex(), j = swapSelection.getSelectedIndex();
				TransactionManager.getInstance().runTransaction(new Runnable() {
					@Override
					public void run() {
						// Closes and reopens all editors and clears the change history
						JalbeNixEditorModel.swapLevels(i, j);
					}
				});
			}
		});
		// Stays disabled until an allowed second level is chosen.
		swap.setEnabled(false);
		
		// Create menu bar
		JMenuBar menu = new JMenuBar();
		setJMenuBar(menu);
		menu.add(makeMenuEdit());
		
		// Fires the level listener, which attaches the change listener and loads the controls.
		// Packing afterwards sizes the dialog to the loaded contents.
		levelSelection.setSelectedIndex(selected);
		pack();
	}
	
	/**
	 * Set the data and the names of the combo boxes built from it
	 */
	private void setLevels(Level levels[], Shop shop, Sound sound) {
		this.levels = levels;
		this.shop = shop;
		this.sound = sound;
		// Set while the models are replaced, so the selection events this causes write nothing to
		// a level.
		updating = true;
		String levelNames[] = new String[levels.length];
		for (int i = 0; i < levelNames.length; i++) {
			// Names come from the model's LEVEL_NAMES, one for each level in the array.
			levelNames[i] = JalbeNixEditorModel.LEVEL_NAMES[i];
		}
		// The old selection index is kept across the model swap. In the constructor it is -1,
		// because the combo box is still empty.
		int selected = levelSelection.getSelectedIndex();
		levelSelection.setModel(new DefaultComboBoxModel<String>(levelNames));
		swapSelection.setModel(new DefaultComboBoxModel<String>(levelNames));
		swapSelection.setSelectedIndex(-1);
		// Music names are built as in the sound editor.
		String musicNames[] = new String[sound.getSoundCount()];
		// Counts the unnamed entries below 48, so they are numbered 1, 2, ... in order.
		int emptyCount = 0;
		for (int i = 0; i < musicNames.length; i++) {
			String value;
			if (i >= 48) {
				// Example: index 48 becomes additional music 1, and index 50 becomes additional
				// music 3.
				value = TextProvider.get("AdditionalMusic") + " " + (i - 48 + 1);
			} else {
				value = TextProvider.get("SoundName" + i, true);
				if (value == null) {
					value = TextProvider.get("UnusedSoundEffect") + " " + (++emptyCount);
				}
			}
			// getMusicRequest sets bit 7, counts from 1 and skips three IDs after index 47. Index
			// 0 is shown as 81, 47 as B0 and 48 as B4.
			musicNames[i] = String.format("%02X %s", getMusicRequest(i), value);
		}
		music.setModel(new DefaultComboBoxModel<String>(musicNames));
		shopHandles = shop.getShopHandles();
		String shopNames[] = new String[shopHandles.size()];
		for (int i = 0; i < shopNames.length; i++) {
			// Each item shows its number from 1 and its shop data address in four hex digits.
			shopNames[i] = String.format("%s %d: %04X", TextProvider.get("Shop"), i + 1, shop.getShopDataAddress(shopHandles.get(i)));
		}
		shopSelection.setModel(new DefaultComboBoxModel<String>(shopNames));
		updating = false;
		// Reselecting fires updateControls now that updating is cleared, which loads the controls
		// from the new data.
		levelSelection.setSelectedIndex(selected);
	}
	
	/**
	 * @return The request ID of a sound, as the sound editor numbers them
	 */
	private static int getMusicRequest(int index) {
		// Three hidden entries lie before the additional music.
		return 0x80 | (index >= 48 ? index + 3 + 1 : index + 1);
	}
	
	/**
	 * Load the controls from the selected level
	 */
	private void updateControls() {
		// Skipped while the models are being replaced, or when no level is selected.
		if (updating || levelSelection.getSelectedIndex() < 0) {
			return;
		}
		// The listener moves only when the level object changes, so each shown level has it
		// registered once.
		if (level != levels[levelSelection.getSelectedIndex()]) {
			if (level != null) {
				level.removeChangeListener(changeListener);
			}
			level = levels[levelSelection.getSelectedIndex()];
			level.addChangeListener(changeListener);
		}
		// Set so that none of the selections below writes back to the level.
		updating = true;
		// Cleared first so a value with no matching entry shows as empty. If several entries
		// match, the last one wins.
		music.setSelectedIndex(-1);
		for (int i = 0; i < music.getItemCount(); i++) {
			if (getMusicRequest(i) == level.getSoundControlValue()) {
				music.setSelectedIndex(i);
			}
		}
		// Matched by shop data address, so a level whose address belongs to no handle shows no
		// shop.
		shopSelection.setSelectedIndex(-1);
		for (int i = 0; i < shopHandles.size(); i++) {
			if (shop.getShopDataAddress(shopHandles.get(i)) == level.getShopDataAddress()) {
				shopSelection.setSelectedIndex(i);
			}
		}
		// Only the present mode and those the level can be converted to are offered.
		scrollabilities.clear();
		scrollability.removeAllItems();
		for (int value : SCROLLABILITIES) {
			if (value == level.getScrollability() || level.canConvertToScrollability(value)) {
				scrollabilities.add(value);
				scrollability.addItem(String.format("%02X", value));
			}
		}
		// When the present mode is not in SCROLLABILITIES, indexOf gives -1 and nothing is
		// selected.
		scrollability.setSelectedIndex(scrollabilities.indexOf(level.getScrollability()));
		updateColorsCode.setValue(level.getUpdateColorsCodeAddress());
		updateLevelTilesCode.setValue(level.getUpdateLevelTilesCodeAddress());
		// Bonus levels take their settings from their parent level; only the music can be set.
		boolean editable = !(level instanceof BonusLevel);
		shopSelection.setEnabled(editable);
		scrollability.setEnabled(editable);
		updateColorsCode.setEnabled(editable);
		updateLevelTilesCode.setEnabled(editable);
		apply.setEnabled(editable);
		// A newly loaded level starts with no swap partner and a disabled swap button.
		swapSelection.setSelectedIndex(-1);
		swap.setEnabled(false);
		updating = false;
	}
	
	/**
	 * Generate edit menu
	 * @return Edit menu
	 */
	private JMenu makeMenuEdit() {
		// Undo and redo act on the history of whichever level is shown when the item fires.
		final JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		menu.setMnemonic('e');
		final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		menu.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().undo(level);
			}
		});
		// Z and Y with the platform's menu shortcut key, as the toolkit reports it.
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		menu.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().redo(level);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent event) {
				// The enabled states are refreshed only when the menu opens.
				menuItemUndo.setEnabled(UndoRedoManager.getInstance().canUndo(level));
				menuItemRedo.setEnabled(UndoRedoManager.getInstance().canRedo(level));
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
	 * Open a level settings editor
	 * @param parent Parent frame
	 * @param levels Level array, indexed like the level selection of the main window
	 * @param shop Shop
	 * @param sound Sound
	 * @param selected Selected level
	 * @param properties Properties
	 */
	public static void open(JFrame parent, Level levels[], Shop shop, Sound sound, int selected, Properties properties) {
		// Only the first call builds the single shared dialog; later calls reuse it.
		if (editor == null) {
			editor = new LevelSettingsEditor(parent, levels, shop, sound, selected);
			try {
				// X and Y come from saveState. A missing or non-numeric value throws, and the
				// dialog is centred on the parent instead.
				editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException exception) {
				editor.setLocationRelativeTo(parent);
			}
		} else {
			// The level is reloaded even if the selection stays, as the arrays may be new.
			editor.level.removeChangeListener(editor.changeListener);
			editor.level = null;
			editor.setLevels(levels, shop, sound);
			editor.levelSelection.setSelectedIndex(selected);
		}
		// A saved position that lies on no connected screen is replaced by a position centred on
		// the parent.
		if (ScreenUtilities.getScreen(editor) == null) {
			editor.setLocationRelativeTo(parent);
		}
		editor.setVisible(true);
	}
	
	/**
	 * Select a level; called on every level change of the main window, also before the editor was
	 * ever opened
	 * @param selected Selected level
	 */
	public static void setSelectedLevel(int selected) {
		// Before the first open there is nothing to select. Otherwise the selection listener
		// reloads the controls.
		if (editor != null) {
			editor.levelSelection.setSelectedIndex(selected);
		}
	}
	
	/**
	 * Close a level settings editor
	 */
	public static void close() {
		if (editor != null) {
			// Hiding keeps the instance, its data and its change listener for the next open.
			editor.setVisible(false);
		}
	}
	
	/**
	 * Destroy a level settings editor
	 */
	public static void destroy() {
		if (editor != null) {
			// The listener is detached before disposal so the level keeps no reference to the
			// dialog. Clearing the field makes the next open build a new dialog.
			editor.level.removeChangeListener(editor.changeListener);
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
			// Keys are "Window", the class name, and then Open, X or Y; open reads X and Y back.
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", "" + editor.isVisible());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", "" + editor.getX());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", "" + editor.getY());
		}
	}
}
