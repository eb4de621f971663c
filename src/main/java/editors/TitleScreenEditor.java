package editors;

import changes.Change;
import changes.ChangeListener;
import changes.UndoRedoManager;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.CompressedTiles;
import data.NameTable;
import data.Palette;
import data.SpriteContainer;
import data.Tiles;
import data.Tileset;
import data.TitleScreen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import mastersystem.Renderer;

import transactions.TransactionManager;

/**
 * Shows the title screens as the game draws them, with the sprites of its entities. An entity is
 * dragged to a new place, and Edit > Remove entity removes the one pressed last.
 */
public class TitleScreenEditor extends JDialog {
	private static TitleScreenEditor editor;
	private TitleScreen titleScreen;
	private Tileset tileset;
	private Tileset spriteTileset;
	private Palette palette;
	private NameTable[] nameTables;
	private SpriteContainer[] sprites;
	private final JComboBox<Integer> screenSelection = new JComboBox<Integer>();
	private final BufferedImage image = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
	private int[] sat = new int[256];
	/** The entity pressed last, or -1. */
	private int selectedEntity = -1;
	private int pressX, pressY;
	private int[] entityData;

	private final ChangeListener changeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			update();
		}
	};

	private final JPanel screenPanel = new JPanel() {
		@Override
		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			graphics.drawImage(image, 0, 0, image.getWidth() * 2, image.getHeight() * 2, null);
		}
	};

	private TitleScreenEditor(JFrame parent) {
		super(parent, TextProvider.get("TitleTitleScreen"), false);

		screenSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				update();
			}
		});
		add(screenSelection, BorderLayout.NORTH);

		screenPanel.setPreferredSize(new Dimension(image.getWidth() * 2, image.getHeight() * 2));
		screenPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				pressX = event.getX() / 2;
				pressY = event.getY() / 2;
				selectedEntity = findEntity(pressX, pressY);
				if (selectedEntity >= 0) {
					entityData = titleScreen.getEntityData(selectedEntity);
					TransactionManager.getInstance().startTransaction();
					titleScreen.startMoving(selectedEntity);
				}
			}
		});
		screenPanel.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseDragged(MouseEvent event) {
				if (selectedEntity >= 0) {
					// The first commit records the bytes before the drag, so the whole drag is one
					// change.
					titleScreen.setEntityPosition(selectedEntity, entityData[2] + event.getX() / 2 - pressX, entityData[1] + event.getY() / 2 - pressY);
					TransactionManager.getInstance().commit();
				}
			}
		});
		add(screenPanel, BorderLayout.CENTER);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(makeMenuEdit());
		setJMenuBar(menuBar);

		setResizable(false);
	}

	/**
	 * Returns the entity whose sprite covers the given screen pixel, or -1. The SAT lists sprite Y
	 * from index 6 to the 0xD0 end mark, and X and character pairs from 0x80.
	 */
	private int findEntity(int x, int y) {
		for (int i = 6; i < 64 && sat[i] != 0xD0; i++) {
			int spriteY = sat[i] + 1;
			if (spriteY >= 240)
				spriteY -= 256;
			int spriteX = sat[0x80 | (i << 1)];
			if (x >= spriteX && x < spriteX + 8 && y >= spriteY && y < spriteY + 8)
				return titleScreen.getEntityIndex(i);
		}
		return -1;
	}

	private void setData(TitleScreen titleScreen, Tileset tileset, Palette palette, NameTable[] nameTables, Tiles alexTiles, CompressedTiles jankenMatchTiles, SpriteContainer[] sprites) {
		if (this.titleScreen != null) {
			this.titleScreen.removeChangeListener(changeListener);
			this.tileset.removeChangeListener(changeListener);
			this.spriteTileset.removeChangeListener(changeListener);
			this.palette.removeChangeListener(changeListener);
			for (NameTable nameTable : this.nameTables)
				nameTable.removeChangeListener(changeListener);
			for (SpriteContainer sprite : this.sprites)
				sprite.removeChangeListener(changeListener);
		}
		this.titleScreen = titleScreen;
		this.tileset = tileset;
		this.palette = palette;
		this.nameTables = nameTables;
		this.sprites = sprites;
		// The sprites take their patterns from the Alex Kidd tiles and the Janken tiles.
		spriteTileset = new Tileset(alexTiles);
		spriteTileset.addTiles(jankenMatchTiles);
		spriteTileset.addTilesListener(jankenMatchTiles);
		titleScreen.addChangeListener(changeListener);
		tileset.addChangeListener(changeListener);
		spriteTileset.addChangeListener(changeListener);
		palette.addChangeListener(changeListener);
		for (NameTable nameTable : nameTables)
			nameTable.addChangeListener(changeListener);
		// The game's entity code draws the sprites from these definitions.
		for (SpriteContainer sprite : sprites)
			sprite.addChangeListener(changeListener);

		Integer[] screens = new Integer[titleScreen.getNumberOfScreens()];
		for (int i = 0; i < screens.length; i++)
			screens[i] = i + 1;
		screenSelection.setModel(new javax.swing.DefaultComboBoxModel<Integer>(screens));
		// Selecting fires the combo's action, which draws the screens.
		screenSelection.setSelectedIndex(0);
	}

	/** Runs the game's title screen code for the chosen number of screens and draws the result. */
	private void update() {
		int[] vram = titleScreen.getVRAM((Integer) screenSelection.getSelectedItem());
		sat = titleScreen.getSAT().clone();
		int[] patterns = tileset.getVRAM();
		int[] paletteColors = palette.getColors();
		Color[] colors = new Color[paletteColors.length];
		for (int i = 0; i < colors.length; i++)
			colors[i] = new Color((paletteColors[i] & 3) * 255 / 3, ((paletteColors[i] & 12) >> 2) * 255 / 3, ((paletteColors[i] & 48) >> 4) * 255 / 3);

		Graphics2D g = image.createGraphics();
		for (int row = 0; row < image.getHeight() / 8; row++) {
			for (int col = 0; col < image.getWidth() / 8; col++) {
				// The name table starts at VRAM 0x3800 with two bytes per entry and 64 per row.
				int address = 0x3800 + ((row << 6) | (col << 1));
				Renderer.renderCharacter(patterns, (vram[address | 1] << 8) | vram[address], col * 8, row * 8, colors, g);
			}
		}
		g.dispose();

		int[] spritePatterns = spriteTileset.getVRAM();
		for (int i = 6; i < 64 && sat[i] != 0xD0; i++) {
			int y = sat[i] + 1;
			if (y >= 240)
				y -= 256;
			Renderer.renderSpriteCharacter(spritePatterns, sat[0x80 | (i << 1) | 1], sat[0x80 | (i << 1)], y, colors, image);
		}
		screenPanel.repaint();
	}

	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		menu.setMnemonic('e');

		final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		menu.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().undo(titleScreen);
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		menu.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().redo(titleScreen);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		menu.addSeparator();

		final MenuItem menuItemRemove = new MenuItem(TextProvider.get("MenuRemoveEntity"), 'e');
		menu.add(menuItemRemove);
		menuItemRemove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (selectedEntity >= 0) {
					TransactionManager.getInstance().runTransaction(new Runnable() {
						@Override
						public void run() {
							titleScreen.removeEntity(selectedEntity);
						}
					});
					selectedEntity = -1;
				}
			}
		});
		menuItemRemove.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent event) {
				menuItemUndo.setEnabled(UndoRedoManager.getInstance().canUndo(titleScreen));
				menuItemRedo.setEnabled(UndoRedoManager.getInstance().canRedo(titleScreen));
				menuItemRemove.setEnabled(selectedEntity >= 0);
			}

			@Override
			public void menuDeselected(MenuEvent event) {
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
				menuItemRemove.setEnabled(true);
			}

			@Override
			public void menuCanceled(MenuEvent event) {
			}
		});
		return menu;
	}

	public static void open(JFrame parent, TitleScreen titleScreen, Tileset tileset, Palette palette, NameTable[] nameTables, Tiles alexTiles, CompressedTiles jankenMatchTiles, SpriteContainer[] sprites, Properties properties) {
		if (editor == null) {
			editor = new TitleScreenEditor(parent);
			editor.setData(titleScreen, tileset, palette, nameTables, alexTiles, jankenMatchTiles, sprites);
			try {
				editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException exception) {
				editor.setLocationRelativeTo(parent);
			}
			editor.pack();
		} else {
			editor.setData(titleScreen, tileset, palette, nameTables, alexTiles, jankenMatchTiles, sprites);
		}

		if (ScreenUtilities.getScreen(editor) == null)
			editor.setLocationRelativeTo(parent);

		editor.setVisible(true);
	}

	public static void close() {
		if (editor != null)
			editor.setVisible(false);
	}

	public static void destroy() {
		if (editor != null)
			editor.dispose();
		editor = null;
	}

	public static void saveState(Properties properties) {
		if (editor != null) {
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", "" + editor.isVisible());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", "" + editor.getX());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", "" + editor.getY());
		}
	}
}
