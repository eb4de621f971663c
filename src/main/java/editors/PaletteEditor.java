package editors;

import common.Properties;

import data.Palette;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class PaletteEditor extends JDialog {
	private static PaletteEditor editor;

	public static void open(JFrame parent, Palette[] palettes, int selected, String[] paletteNames, Properties properties) {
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
