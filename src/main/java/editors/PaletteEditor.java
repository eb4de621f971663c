/*
 * Runs one shared, modeless palette dialog. A combo box chooses a palette from the array given to
 * open, and a row of buttons shows its colours with one slot marked as selected. A fixed grid of
 * 64 buttons writes a colour value into the selected slot through a transaction. setPalette
 * rebuilds the slot buttons and moves a change listener onto the shown palette. That listener
 * repaints the slots after edits, undo and redo.
 */
package editors;

import changes.Change;
import changes.ChangeListener;
import changes.UndoRedoManager;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.Palette;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import transactions.TransactionManager;

/**
 * Shows the colours of one palette and sets the selected colour to one of the 64 Master System
 * colours.
 */
public class PaletteEditor extends JDialog {
	/**
	 * Created by the first open and cleared by destroy.
	 */
	private static PaletteEditor editor;
	/**
	 * Indexed like the combo items; open replaces the array and the names together.
	 */
	private Palette[] palettes;
	private Palette palette;
	private final JComboBox<String> paletteSelection = new JComboBox<String>();
	private final JPanel colorPanel = new JPanel(new GridLayout(0, 16));
	/**
	 * Empty until a palette is shown, so selectColor and updateColors have nothing to touch before
	 * then.
	 */
	private JButton[] colorButtons = new JButton[0];
	/**
	 * The slot the picker writes, reset to 0 whenever a palette is shown.
	 */
	private int selectedColor;

	private final ChangeListener paletteChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			updateColors();
		}
	};

	private PaletteEditor(JFrame parent) {
		super(parent, TextProvider.get("TitlePalette"), false);

		// Every selection, including the one open makes, rebuilds the slot buttons and packs the
		// dialog.
		paletteSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				setPalette(palettes[paletteSelection.getSelectedIndex()]);
			}
		});
		add(paletteSelection, BorderLayout.NORTH);
		add(colorPanel, BorderLayout.CENTER);

		// The 64 colours hold 2 bits each of red, green and blue.
		JPanel pickerPanel = new JPanel(new GridLayout(4, 16));
		// Button n shows and writes value n, from 0 to 63, in four rows of 16.
		for (int color = 0; color < 64; color++) {
			final int value = color;
			JButton button = createColorButton(value);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Skips the write when the shown palette has no slot at that index, e.g. a
					// palette of size 0.
					if (selectedColor < palette.getSize()) {
						TransactionManager.getInstance().runTransaction(new Runnable() {
							@Override
							public void run() {
								// Only the value is written; the slot buttons change colour
								// through the change listener.
								palette.setColor(selectedColor, value);
							}
						});
					}
				}
			});
			pickerPanel.add(button);
		}
		// An empty top border separates the picker from the slots.
		pickerPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
		add(pickerPanel, BorderLayout.SOUTH);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(makeMenuEdit());
		setJMenuBar(menuBar);

		setResizable(false);
	}

	/**
	 * Fixed 20 by 20 size, and not focusable, so clicking one moves no keyboard focus.
	 */
	private static JButton createColorButton(int color) {
		JButton button = new JButton();
		button.setPreferredSize(new Dimension(20, 20));
		button.setFocusable(false);
		button.setBackground(toColor(color));
		return button;
	}

	private static Color toColor(int color) {
		// Each 2-bit channel is scaled to 0, 85, 170 or 255. Value 57 (binary 111001) gives red
		// 85, green 170 and blue 255.
		return new Color((color & 3) * 255 / 3, ((color & 12) >> 2) * 255 / 3, ((color & 48) >> 4) * 255 / 3);
	}

	/**
	 * Shows the given palette, moving the change listener to it and building one button per colour.
	 */
	private void setPalette(Palette palette) {
		// Only the previously shown palette loses the listener, so edits to other palettes no
		// longer repaint this dialog.
		if (this.palette != null && this.palette != palette)
			this.palette.removeChangeListener(paletteChangeListener);
		this.palette = palette;
		palette.addChangeListener(paletteChangeListener);

		colorPanel.removeAll();
		// Slot buttons are rebuilt because palettes can differ in size. They start black until
		// updateColors paints them.
		colorButtons = new JButton[palette.getSize()];
		for (int i = 0; i < colorButtons.length; i++) {
			final int index = i;
			colorButtons[i] = createColorButton(0);
			colorButtons[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					selectColor(index);
				}
			});
			colorPanel.add(colorButtons[i]);
		}
		// Must run after the buttons exist, as it sets their borders.
		selectColor(0);
		updateColors();
		// Packed because the number of slot rows can change.
		pack();
	}

	private void selectColor(int index) {
		selectedColor = index;
		// Red 2-pixel border on the selected slot, grey on the others.
		for (int i = 0; i < colorButtons.length; i++)
			colorButtons[i].setBorder(BorderFactory.createLineBorder(i == index ? Color.RED : Color.GRAY, 2));
	}

	private void updateColors() {
		int[] colors = palette.getColors();
		// Stops at the shorter of the two, so extra buttons keep their old colour.
		for (int i = 0; i < colorButtons.length && i < colors.length; i++)
			colorButtons[i].setBackground(toColor(colors[i]));
	}

	/**
	 * Undo and redo act on whichever palette is shown when the item fires.
	 */
	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		menu.setMnemonic('e');

		final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		menu.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().undo(palette);
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		menu.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().redo(palette);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent event) {
				menuItemUndo.setEnabled(UndoRedoManager.getInstance().canUndo(palette));
				menuItemRedo.setEnabled(UndoRedoManager.getInstance().canRedo(palette));
			}

			@Override
			public void menuDeselected(MenuEvent event) {
				// Re-enabled when the menu closes, so the Z and Y shortcuts still fire while it is
				// shut.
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
	 * Only the first call builds and positions the dialog. Every call installs the palettes and
	 * names and shows the chosen palette.
	 */
	public static void open(JFrame parent, Palette[] palettes, int selected, String[] paletteNames, Properties properties) {
		if (editor == null) {
			editor = new PaletteEditor(parent);
			try {
				// A missing or non-numeric saved coordinate makes getInt throw, and the dialog is
				// centred on the parent instead.
				editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException exception) {
				editor.setLocationRelativeTo(parent);
			}
		}
		editor.palettes = palettes;
		// The names must line up with palettes, since the combo index picks the array entry.
		editor.paletteSelection.setModel(new DefaultComboBoxModel<String>(paletteNames));
		// Selecting fires the combo's action, which shows the palette and packs the dialog.
		editor.paletteSelection.setSelectedIndex(selected);

		// Recentred when the saved position lies on no screen.
		if (ScreenUtilities.getScreen(editor) == null)
			editor.setLocationRelativeTo(parent);

		editor.setVisible(true);
	}

	public static void close() {
		if (editor != null)
			editor.setVisible(false);
	}

	/**
	 * Clearing the instance makes the next open build a new dialog.
	 */
	public static void destroy() {
		if (editor != null)
			editor.dispose();
		editor = null;
	}

	/**
	 * Writes the window keys; open reads X and Y back.
	 */
	public static void saveState(Properties properties) {
		if (editor != null) {
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", "" + editor.isVisible());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", "" + editor.getX());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", "" + editor.getY());
		}
	}
}
