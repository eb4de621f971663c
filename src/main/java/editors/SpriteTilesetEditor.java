package editors;

import common.Properties;

import data.*;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class SpriteTilesetEditor extends JDialog {

	private static SpriteTilesetEditor editor;

	private SpriteTilesetEditor(JFrame parent) {
		super(parent);
	}

	public static void open(JFrame parent, SpriteTileset[] spriteTilesets, Tiles sprites, Tiles items, Palette palette, Properties properties) {
		if (editor == null) {
			editor = new SpriteTilesetEditor(parent);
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
			properties.setProperty("Window" + SpriteTilesetEditor.class.getSimpleName() + "Open", Boolean.toString(editor.isVisible()));
		}
	}

}
