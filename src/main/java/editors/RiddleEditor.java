package editors;

import common.Properties;

import data.Palette;
import data.Riddle;
import data.Tiles;
import jalbenix.data.JalbeNixMetaTileset;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class RiddleEditor extends JDialog {
	private static RiddleEditor editor;

	public static void open(JFrame parent, Riddle riddle, Tiles boxes, JalbeNixMetaTileset metaTileset, Palette palette, Properties properties) {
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
