package editors;

import common.Properties;

import data.*;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class TilesetEditor extends JDialog {

	private static TilesetEditor editor;

	private TilesetEditor(JFrame parent) {
		super(parent);
	}

	public static void open(JFrame parent, LevelTileset[] tilesets, CompressedTiles[] mainTilesets, Tiles[] additionalTilesets, SpriteTileset[] spriteTilesets, Palette[] palettes, int level, Properties properties) {
		if (editor == null) {
			editor = new TilesetEditor(parent);
			editor.pack();
			editor.setLocationRelativeTo(parent);
		}
		editor.setVisible(true);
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
		if (editor != null) {
			properties.setProperty("Window" + TilesetEditor.class.getSimpleName() + "Open", Boolean.toString(editor.isVisible()));
		}
	}

}
