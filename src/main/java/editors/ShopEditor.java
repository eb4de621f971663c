package editors;

import common.Properties;

import data.NameTable;
import data.Palette;
import data.Shop;
import data.Tiles;
import data.Tileset;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class ShopEditor extends JDialog {
	private static ShopEditor editor;

	public static void open(JFrame parent, Shop shop, Tileset tileset, Palette palette, NameTable nameTable, Tiles items, Properties properties) {
	}

	public static void close() {
		if (editor != null) {
			editor.setVisible(false);
		}
	}

	public static void destroy() {
		if (editor != null) {
			editor.dispose();
			editor = null;
		}
	}

	public static void saveState(Properties properties) {
	}
}
