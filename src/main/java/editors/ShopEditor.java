package editors;

import changes.Change;
import changes.ChangeListener;
import changes.UndoRedoManager;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.NameTable;
import data.Palette;
import data.Shop;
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
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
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
 * Shows the window of a shop as the game draws it. A click selects one of its three item places,
 * and Up/Down or the mouse wheel switch that place to the next or previous free item.
 */
public class ShopEditor extends JDialog {
	private static ShopEditor editor;
	private final JFrame parent;
	private Shop shop;
	private Tileset tileset;
	private Palette palette;
	private NameTable nameTable;
	private Vector<Shop.ShopHandle> shopHandles = new Vector<Shop.ShopHandle>();
	private final JComboBox<String> shopSelection = new JComboBox<String>();
	private final BufferedImage image = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
	private int selectedSlot;

	private final ChangeListener changeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			update();
		}
	};

	/** Draws the window image at twice its size with a frame around each item place. */
	private final JPanel windowPanel = new JPanel() {
		@Override
		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			graphics.drawImage(image, 0, 0, image.getWidth() * 2, image.getHeight() * 2, null);
			for (int slot = 0; slot < 3; slot++) {
				graphics.setColor(slot == selectedSlot ? Color.RED : Color.WHITE);
				graphics.drawRect(shop.getItemX(slot) * 16, shop.getItemY(slot) * 16, 32, 32);
			}
		}
	};

	private ShopEditor(JFrame parent) {
		super(parent, TextProvider.get("TitleShop"), false);
		this.parent = parent;

		shopSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				update();
			}
		});
		add(shopSelection, BorderLayout.NORTH);

		windowPanel.setPreferredSize(new Dimension(image.getWidth() * 2, image.getHeight() * 2));
		windowPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				for (int slot = 0; slot < 3; slot++) {
					int x = event.getX() / 16 - shop.getItemX(slot);
					int y = event.getY() / 16 - shop.getItemY(slot);
					if (x >= 0 && x < 2 && y >= 0 && y < 2) {
						selectedSlot = slot;
						windowPanel.repaint();
					}
				}
			}
		});
		add(windowPanel, BorderLayout.CENTER);

		windowPanel.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				changeItem(true);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		windowPanel.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				changeItem(false);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		windowPanel.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent event) {
				if (event.getUnitsToScroll() != 0)
					changeItem(event.getUnitsToScroll() < 0);
				event.consume();
			}
		});

		JButton itemsButton = new JButton(TextProvider.get("ButtonItemPrices"));
		itemsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				ItemEditor.open(ShopEditor.this.parent, shop, tileset, palette, tileset.getVRAM());
			}
		});
		add(itemsButton, BorderLayout.SOUTH);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(makeMenuEdit());
		setJMenuBar(menuBar);

		setResizable(false);
	}

	private void setData(Shop shop, Tileset tileset, Palette palette, NameTable nameTable) {
		if (this.shop != null) {
			this.shop.removeChangeListener(changeListener);
			this.tileset.removeChangeListener(changeListener);
			this.palette.removeChangeListener(changeListener);
			this.nameTable.removeChangeListener(changeListener);
		}
		this.shop = shop;
		this.tileset = tileset;
		this.palette = palette;
		this.nameTable = nameTable;
		shop.addChangeListener(changeListener);
		tileset.addChangeListener(changeListener);
		palette.addChangeListener(changeListener);
		nameTable.addChangeListener(changeListener);

		shopHandles = new Vector<Shop.ShopHandle>();
		Vector<String> shopNames = new Vector<String>();
		for (Shop.ShopHandle shopHandle : shop.getShopHandles()) {
			if (shop.isValid(shopHandle)) {
				shopHandles.add(shopHandle);
				shopNames.add(TextProvider.get("Shop") + " " + shopHandles.size());
			}
		}
		shopSelection.setModel(new javax.swing.DefaultComboBoxModel<String>(shopNames));
		// Selecting fires the combo's action, which draws the shop. The item changes act on the
		// shop drawn last.
		shopSelection.setSelectedIndex(0);
	}

	private void changeItem(final boolean next) {
		TransactionManager.getInstance().runTransaction(new Runnable() {
			@Override
			public void run() {
				if (next)
					shop.nextItem(selectedSlot);
				else
					shop.prevItem(selectedSlot);
			}
		});
	}

	/** Runs the game's window code for the selected shop and draws its name table. */
	private void update() {
		int[] vram = shop.getVRAM(shopHandles.get(shopSelection.getSelectedIndex()));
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
		windowPanel.repaint();
	}

	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		menu.setMnemonic('e');

		final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		menu.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().undo(shop);
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		menu.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().redo(shop);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent event) {
				menuItemUndo.setEnabled(UndoRedoManager.getInstance().canUndo(shop));
				menuItemRedo.setEnabled(UndoRedoManager.getInstance().canRedo(shop));
			}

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

	public static void open(JFrame parent, Shop shop, Tileset tileset, Palette palette, NameTable nameTable, Tiles items, Properties properties) {
		if (editor == null) {
			editor = new ShopEditor(parent);
			editor.setData(shop, tileset, palette, nameTable);
			try {
				editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException exception) {
				editor.setLocationRelativeTo(parent);
			}
			editor.pack();
		} else {
			editor.setData(shop, tileset, palette, nameTable);
		}

		if (ScreenUtilities.getScreen(editor) == null)
			editor.setLocationRelativeTo(parent);

		editor.setVisible(true);
	}

	/** Hides this editor and the item editor it opened. */
	public static void close() {
		ItemEditor.close();
		if (editor != null)
			editor.setVisible(false);
	}

	public static void destroy() {
		ItemEditor.destroy();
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
