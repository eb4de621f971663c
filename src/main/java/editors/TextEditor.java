/*
 * Shows a text as the game draws it and edits it. textData runs the game's routine for the
 * selected text and scroll position and returns its VRAM. draw combines that name table with the
 * font and with the level tileset, or with blank patterns for texts on black, and the preview
 * shows the result stretched to its size. A change of the text data renders again and reloads the
 * raw text, while a change of the tileset, palette or font only draws again from the VRAM kept.
 * Apply writes the raw text in a transaction and shows any error below it.
 */
package editors;

import changes.Change;
import changes.ChangeListener;
import changes.UndoRedoManager;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.LevelPalette;
import data.TextData;
import data.TextData.TextHandle;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import mastersystem.Renderer;

import transactions.TransactionManager;

/**
 * Text editor window: shows a message as the game draws it and edits its text.
 */
public class TextEditor extends JDialog {
	/**
	 * Only start an editor instance
	 */
	private static TextEditor editor;
	
	private TextData textData;
	private Tileset tileset;
	/**
	 * draw reads the first 32 colours of this palette.
	 */
	private LevelPalette palette;
	private Tiles font;
	
	/**
	 * VRAM of the message as the game's routine wrote it
	 */
	private int textVRAM[];
	
	/**
	 * Set while the scroll bar is set from the text, so it does not render again
	 */
	private boolean updating;
	
	private final JComboBox<TextHandle> textSelection = new JComboBox<TextHandle>();
	private final BufferedImage image = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
	/**
	 * Starts with range 0 to 1 and one visible unit, so only value 0; render widens it once the
	 * text's scroll range is known.
	 */
	private final JScrollBar scroll = new JScrollBar(JScrollBar.VERTICAL, 0, 1, 0, 1);
	/**
	 * 8 rows by 32 columns.
	 */
	private final JTextArea rawText = new JTextArea(8, 32);
	/**
	 * A single space keeps the label's height while there is no message.
	 */
	private final JLabel error = new JLabel(" ");
	private final JPanel preview = new JPanel() {
		@Override
		protected void paintComponent(Graphics g) {
			// The image is stretched to whatever size the panel has, so resizing the window scales
			// the preview.
			g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
		}
		
		@Override
		public Dimension getPreferredSize() {
			// Twice the image size is asked for.
			return new Dimension(image.getWidth() * 2, image.getHeight() * 2);
		}
	};
	
	/**
	 * Renders the text again when the text changes
	 */
	private final ChangeListener textListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			updateText();
		}
	};
	
	/**
	 * Draws again when the font, tileset or palette changes
	 */
	private final ChangeListener drawListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			draw();
		}
	};
	
	private TextEditor(JFrame parent) {
		super(parent);
		setTitle(TextProvider.get("TitleText"));
		add(textSelection, BorderLayout.NORTH);
		JPanel previewPanel = new JPanel(new BorderLayout());
		previewPanel.add(preview, BorderLayout.CENTER);
		previewPanel.add(scroll, BorderLayout.EAST);
		add(previewPanel, BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		south.add(new JScrollPane(rawText), BorderLayout.CENTER);
		JButton apply = new JButton(TextProvider.get("ButtonApply"));
		south.add(apply, BorderLayout.EAST);
		south.add(error, BorderLayout.SOUTH);
		add(south, BorderLayout.SOUTH);
		error.setForeground(Color.RED);
		
		textSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// A new text starts at the top; the flag stops this reset from rendering, since
				// updateText renders next anyway.
				updating = true;
				scroll.setValue(0);
				updating = false;
				// The previous text's error is cleared.
				error.setText(" ");
				updateText();
			}
		});
		scroll.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent event) {
				// Only scrolling by the user renders; changes that render makes itself are muted
				// by the flag.
				if (!updating) {
					render();
				}
			}
		});
		apply.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				apply();
			}
		});
		
		JMenuBar menu = new JMenuBar();
		setJMenuBar(menu);
		menu.add(makeMenuEdit());
	}
	
	/**
	 * Set the data and register the listeners with it
	 */
	private void setData(TextData textData, Tileset tileset, LevelPalette palette, Tiles font) {
		// Listeners come off the previous data; this is skipped on the first call.
		if (this.textData != null) {
			this.textData.removeChangeListener(textListener);
			this.tileset.removeChangeListener(drawListener);
			this.palette.removeChangeListener(drawListener);
			this.font.removeChangeListener(drawListener);
		}
		this.textData = textData;
		this.tileset = tileset;
		this.palette = palette;
		this.font = font;
		textData.addChangeListener(textListener);
		tileset.addChangeListener(drawListener);
		palette.addChangeListener(drawListener);
		font.addChangeListener(drawListener);
		// The selected index is kept and clamped to the new list; setting it fires the combo box's
		// action, which loads the text.
		int selected = Math.max(0, textSelection.getSelectedIndex());
		textSelection.setModel(new DefaultComboBoxModel<TextHandle>(textData.getTextHandles()));
		textSelection.setSelectedIndex(Math.min(selected, textSelection.getItemCount() - 1));
	}
	
	/**
	 * Render the selected text and load its raw text
	 */
	private void updateText() {
		TextHandle textHandle = (TextHandle) textSelection.getSelectedItem();
		render();
		String text;
		try {
			text = textData.getRawText(textHandle);
			// Texts without raw text are edited character by character in place.
			if (text == null) {
				text = textData.getText();
			}
		} catch (RuntimeException exception) {
			// A text the data class can't read is shown by its message.
			error.setText(exception.getMessage());
			text = "";
		}
		rawText.setText(text);
		// The name is taken from the latest rendering, which is this text's.
		textHandle.updateName();
		// Repainted so the combo box shows the updated name.
		textSelection.repaint();
	}
	
	/**
	 * Run the game's routine for the selected text at the scroll position
	 */
	private void render() {
		// The VRAM is kept so the draw listener can draw again without running the routine.
		textVRAM = textData.getVRAM((TextHandle) textSelection.getSelectedItem(), scroll.getValue());
		updating = true;
		// The maximum is maxTextScroll plus the one-unit extent, so values run from 0 to
		// maxTextScroll: with 3 the bar offers four positions. The flag keeps any clamping of the
		// value from rendering again.
		scroll.setMaximum(textData.getMaxTextScroll() + 1);
		// Hidden when the text does not scroll.
		scroll.setVisible(textData.getMaxTextScroll() > 0);
		updating = false;
		draw();
	}
	
	/**
	 * Draw the name table of the text with the level's tiles and the font
	 */
	private void draw() {
		boolean blackBackground = textData.hasBlackBackground((TextHandle) textSelection.getSelectedItem());
		// Texts on black get an all-zero pattern array of 0x4000 entries, so only the font's tiles
		// show; otherwise the tileset's VRAM is cloned, so writing the font into it leaves the
		// tileset's own array unchanged.
		int patterns[] = blackBackground ? new int[0x4000] : tileset.getVRAM().clone();
		// The font's bytes go in at the same address they have in the font's own VRAM.
		System.arraycopy(font.getVRAM(), font.getDestination(), patterns, font.getDestination(), font.getLength());
		// Two palettes of 16; the first entry of each is set to black below for texts on black.
		Color colors[] = new Color[32];
		for (int i = 0; i < colors.length; i++) {
			int rgb = palette.getColors()[i];
			// Two bits per channel, red lowest, each scaled from 0 to 3 up to 0 to 255: 0x3F gives
			// 255, 255, 255.
			colors[i] = new Color((rgb & 0x3) * 255 / 3, ((rgb & 0xC) >> 2) * 255 / 3, ((rgb & 0x30) >> 4) * 255 / 3);
		}
		if (blackBackground) {
			colors[0] = Color.BLACK;
			colors[16] = Color.BLACK;
		}
		Graphics2D g = image.createGraphics();
		for (int row = 0; row < 24; row++) {
			for (int column = 0; column < 32; column++) {
				// The name table has 28 rows; the vertical scroll picks the first one shown.
				int index = 0x3800 + (((row + textData.getVerticalScroll() / 8) % 28) * 32 + column) * 2;
				// Low byte first; the mask keeps only the low 12 bits of the entry.
				Renderer.renderCharacter(patterns, ((textVRAM[index + 1] << 8) | textVRAM[index]) & 0xFFF, column * 8, row * 8, colors, g);
			}
		}
		g.dispose();
		preview.repaint();
	}
	
	/**
	 * Write the edited text; the data class's error message is shown instead of thrown
	 */
	private void apply() {
		final TextHandle textHandle = (TextHandle) textSelection.getSelectedItem();
		final String text = rawText.getText();
		// For texts that don't take control codes, a backslash is refused before anything is
		// written.
		if (!textData.supportsControlCodes(textHandle) && text.indexOf('\\') >= 0) {
			error.setText(TextProvider.get("MessageControlCodesNotSupported"));
			return;
		}
		// A one-element array lets the anonymous runnable pass the message out, since it can only
		// capture final locals.
		final String message[] = new String[1];
		TransactionManager.getInstance().runTransaction(new Runnable() {
			@Override
			public void run() {
				try {
					// Texts that have raw text are written in that form, others through setText.
					if (textData.getRawText(textHandle) != null) {
						textData.setRawText(textHandle, text);
					} else {
						textData.setText(text, -1);
					}
				} catch (RuntimeException exception) {
					// Thrown on, so the transaction is rolled back
					message[0] = exception.getMessage();
					throw exception;
				}
			}
		});
		// Without an error the label is cleared to a single space.
		error.setText(message[0] != null ? message[0] : " ");
	}
	
	/**
	 * Generate edit menu
	 * @return Edit menu
	 */
	private JMenu makeMenuEdit() {
		// Undo and redo act only on changes recorded for the text data.
		final JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		menu.setMnemonic('e');
		final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		menu.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().undo(textData);
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		menu.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().redo(textData);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent event) {
				// Opening the menu enables each item only when the text data has something to undo
				// or redo.
				menuItemUndo.setEnabled(UndoRedoManager.getInstance().canUndo(textData));
				menuItemRedo.setEnabled(UndoRedoManager.getInstance().canRedo(textData));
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
	 * Open a text editor
	 * @param parent Parent frame
	 * @param textData Text data
	 * @param tileset Tileset of the level the text is shown in
	 * @param palette Palette of that level
	 * @param font Font tiles
	 * @param properties Properties
	 */
	public static void open(JFrame parent, TextData textData, Tileset tileset, LevelPalette palette, Tiles font, Properties properties) {
		// The first call builds the editor, sets its data and restores its saved place and size;
		// later calls only hand it new data, keeping its place, its size and, where it fits, the
		// selection.
		if (editor == null) {
			editor = new TextEditor(parent);
			editor.setData(textData, tileset, palette, font);
			try {
				// A missing or unparsable saved coordinate throws NumberFormatException, and the
				// editor is centred on the parent instead.
				editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException exception) {
				editor.setLocationRelativeTo(parent);
			}
			try {
				// A saved size is used as it is; the editor is packed to its preferred size only
				// when there is none.
				editor.setSize(properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException exception) {
				editor.pack();
			}
		} else {
			editor.setData(textData, tileset, palette, font);
		}
		// A saved place that lies on no screen is replaced by centring on the parent.
		if (ScreenUtilities.getScreen(editor) == null) {
			editor.setLocationRelativeTo(parent);
		}
		editor.setVisible(true);
	}
	
	/**
	 * Close a text editor
	 */
	public static void close() {
		if (editor != null) {
			editor.setVisible(false);
		}
	}
	
	/**
	 * Destroy a text editor
	 */
	public static void destroy() {
		// All four listeners come off, so the data no longer calls into the disposed editor.
		if (editor != null) {
			editor.textData.removeChangeListener(editor.textListener);
			editor.tileset.removeChangeListener(editor.drawListener);
			editor.palette.removeChangeListener(editor.drawListener);
			editor.font.removeChangeListener(editor.drawListener);
			editor.dispose();
		}
		editor = null;
	}
	
	/**
	 * Save screen properties
	 * @param properties Properties
	 */
	public static void saveState(Properties properties) {
		// The size is saved along with the position, because this editor can be resized and open
		// restores both.
		if (editor != null) {
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", "" + editor.isVisible());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", "" + editor.getX());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", "" + editor.getY());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width", "" + editor.getWidth());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height", "" + editor.getHeight());
		}
	}
}
