/*
 * Runs one shared, modeless dialog over the riddle's ten pieces. Each piece is drawn by a
 * MetaTilePanel from the meta tileset, box tiles and palette, with its hex value shown below it. A
 * click selects a piece, and keys and the wheel go through changePiece, which writes the riddle in
 * a transaction. A change listener on the riddle then calls updatePieces, so the display follows
 * edits, undo and redo alike. open either builds the dialog or rebinds it to a new riddle and new
 * tile data.
 */
package editors;

import changes.Change;
import changes.ChangeListener;
import changes.UndoRedoManager;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.Palette;
import data.Riddle;
import data.Tiles;
import data.Tileset;

import jalbenix.data.JalbeNixMetaTileset;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.MetaTilePanel;

import transactions.TransactionManager;

/**
 * Shows the ten pieces of the riddle as meta tiles. Up/Down or the mouse wheel step the selected
 * piece through the 256 meta tiles, and each step writes all ten pieces.
 */
public class RiddleEditor extends JDialog {
	private static RiddleEditor editor;
	private Riddle riddle;
	/**
	 * The values last read from the riddle; its length sets the grid size.
	 */
	private int[] pieces;
	/**
	 * Index into piecePanels, starting at 0.
	 */
	private int selectedPiece;
	/**
	 * Fixed at ten, the two rows of five built in the constructor.
	 */
	private final MetaTilePanel[] piecePanels = new MetaTilePanel[10];
	private final JLabel[] pieceLabels = new JLabel[10];

	private final ChangeListener riddleChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			updatePieces();
		}
	};

	/**
	 * setRiddle must come first, since pieces gives the grid its size and the panels their first
	 * values.
	 */
	private RiddleEditor(JFrame parent, Riddle riddle, Tiles boxes, JalbeNixMetaTileset metaTileset, Palette palette) {
		super(parent, TextProvider.get("TitleRiddle"), false);

		setRiddle(riddle);
		// One Tileset over the boxes, shared by all ten panels.
		Tileset tileset = new Tileset(boxes);

		// Ten pieces give two rows of five.
		JPanel piecesPanel = new JPanel(new GridLayout(2, pieces.length / 2));
		for (int i = 0; i < pieces.length; i++) {
			final int index = i;
			JPanel piecePanel = new JPanel(new BorderLayout());
			piecePanels[i] = new MetaTilePanel(pieces[i], metaTileset, tileset, palette);
			// Pressing only selects; values change only through keys or the wheel.
			piecePanels[i].addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent event) {
					selectPiece(index);
				}
			});
			piecePanel.add(piecePanels[i], BorderLayout.CENTER);
			pieceLabels[i] = new JLabel("", SwingConstants.CENTER);
			piecePanel.add(pieceLabels[i], BorderLayout.SOUTH);
			piecePanel.setBorder(BorderFactory.createEtchedBorder());
			piecesPanel.add(piecePanel);
		}
		add(piecesPanel, BorderLayout.CENTER);
		// Fills the labels, which start empty, before the first piece is marked.
		updatePieces();
		// selectPiece unmarks the old index first, so selectedPiece must already point at a built
		// panel; it starts at 0.
		selectPiece(0);

		// WHEN_IN_FOCUSED_WINDOW lets Up and Down work wherever the focus lies in the dialog.
		piecesPanel.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				changePiece(1);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		piecesPanel.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				changePiece(-1);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent event) {
				// Each wheel event moves one step, whatever its size. Rolling away (negative
				// units) adds 1, and rolling towards the user subtracts 1.
				if (event.getUnitsToScroll() != 0)
					changePiece(event.getUnitsToScroll() < 0 ? 1 : -1);
				// Consumed so the wheel event goes no further.
				event.consume();
			}
		});

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(makeMenuEdit());
		setJMenuBar(menuBar);

		setResizable(false);
	}

	private void setRiddle(Riddle riddle) {
		// Only a different riddle loses the listener, so an old riddle stops redrawing this
		// dialog.
		if (this.riddle != null && this.riddle != riddle)
			this.riddle.removeChangeListener(riddleChangeListener);
		this.riddle = riddle;
		riddle.addChangeListener(riddleChangeListener);
		// Read here so the constructor can size the grid before any panel exists.
		pieces = riddle.getPieces();
	}

	private void selectPiece(int index) {
		// Unmarks the old panel before marking the new one, so only one panel shows as selected.
		piecePanels[selectedPiece].setSelected(false);
		selectedPiece = index;
		piecePanels[selectedPiece].setSelected(true);
	}

	/**
	 * Steps the selected piece by the given amount, wrapping within the 256 meta tiles, and writes
	 * all ten pieces.
	 */
	private void changePiece(int step) {
		// A fresh array from the riddle is changed rather than the cached pieces, so the write is
		// based on the riddle's current values.
		final int[] newPieces = riddle.getPieces();
		// Example: 0xFF + 1 wraps to 0x00, and 0x00 - 1 wraps to 0xFF.
		newPieces[selectedPiece] = (newPieces[selectedPiece] + step) & 0xFF;
		TransactionManager.getInstance().runTransaction(new Runnable() {
			@Override
			public void run() {
				// The display is not touched here; the change listener redraws it.
				riddle.setPieces(newPieces);
			}
		});
	}

	private void updatePieces() {
		// Reread so values from undo, redo or a new riddle are shown.
		pieces = riddle.getPieces();
		for (int i = 0; i < pieces.length; i++) {
			piecePanels[i].setMetaTile(pieces[i]);
			pieceLabels[i].setText(String.format("%02X", pieces[i]));
		}
		// Marks the selected panel again once every panel has been redrawn.
		piecePanels[selectedPiece].setSelected(true);
	}

	/**
	 * Undo and redo act on whichever riddle is shown when the item fires.
	 */
	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		menu.setMnemonic('e');

		final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		menu.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().undo(riddle);
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		menu.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().redo(riddle);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent event) {
				menuItemUndo.setEnabled(UndoRedoManager.getInstance().canUndo(riddle));
				menuItemRedo.setEnabled(UndoRedoManager.getInstance().canRedo(riddle));
			}

			@Override
			public void menuDeselected(MenuEvent event) {
				// Re-enabled on closing so the Z and Y shortcuts keep firing while the menu is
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
	 * The first call builds, positions and packs the dialog. Later calls rebind it to the given
	 * riddle and give every panel the new meta tileset, tileset and palette before redrawing.
	 */
	public static void open(JFrame parent, Riddle riddle, Tiles boxes, JalbeNixMetaTileset metaTileset, Palette palette, Properties properties) {
		if (editor == null) {
			editor = new RiddleEditor(parent, riddle, boxes, metaTileset, palette);
			try {
				// A missing or non-numeric saved coordinate makes getInt throw, and the dialog is
				// centred on the parent instead.
				editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException exception) {
				editor.setLocationRelativeTo(parent);
			}
			// Packed after placing, so the ten panels set the dialog's size.
			editor.pack();
		} else {
			editor.setRiddle(riddle);
			// A new Tileset is built from the new boxes, as in the constructor.
			Tileset tileset = new Tileset(boxes);
			for (MetaTilePanel piecePanel : editor.piecePanels)
				piecePanel.setMetaTileset(metaTileset, tileset, palette);
			editor.updatePieces();
		}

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
