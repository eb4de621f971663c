package editors;

import common.Properties;

import data.CompressedTiles;
import data.NameTable;
import data.Palette;
import data.SpriteContainer;
import data.Tiles;
import data.Tileset;
import data.TitleScreen;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class TitleScreenEditor extends JDialog {
	private static TitleScreenEditor editor;

	public static void open(JFrame parent, TitleScreen titleScreen, Tileset tileset, Palette palette, NameTable[] nameTables, Tiles alexTiles, CompressedTiles jankenTiles, SpriteContainer[] sprites, Properties properties) {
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
