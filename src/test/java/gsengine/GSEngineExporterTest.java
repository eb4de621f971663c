/*
 * Loads TestRom and selects level 0 through the private levelSelection combo box on the event
 * thread. The test calls the private exportCurrentLevel by reflection, first with null and then
 * with a temporary file, and checks the include written: the width define, palette, tile and meta
 * tile blocks, screen table and screen data.
 */
package gsengine;

import static org.junit.jupiter.api.Assertions.*;

import jalbenix.JalbeNixDataModel;
import jalbenix.JalbeNixEditorModel;
import jalbenix.TestRom;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class GSEngineExporterTest {

	@Test
	void exportWritesTheSelectedLevelAsAnInclude() throws Exception {
		JalbeNixEditorModel editorModel = new TestRom().load();
		Field selection = JalbeNixEditorModel.class.getDeclaredField("levelSelection");
		// The field and the method are private, so setAccessible is needed before they can be
		// used.
		selection.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JComboBox<?>) selection.get(editorModel)).setSelectedIndex(0);
			} catch (IllegalAccessException e) {
				// The lambda runs as a Runnable, which cannot throw the checked exception, so it
				// is wrapped.
				throw new IllegalStateException(e);
			}
		});
		Method export = JalbeNixEditorModel.class.getDeclaredMethod("exportCurrentLevel", File.class);
		export.setAccessible(true);
		// A cancelled chooser hands null on: nothing is written and nothing fails.
		export.invoke(editorModel, (File) null);

		// A colour the animation sets for a moment is not exported.
		((JalbeNixDataModel) editorModel.getDataModel()).getLevelPalettes()[0].setDirty(0, 0x25);
		File file = File.createTempFile("level01", ".inc");
		file.deleteOnExit();
		export.invoke(editorModel, file);
		// createTempFile adds its own characters to the name, so the label prefix is taken from
		// the real file name.
		String name = file.getName().replace(".inc", "");
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(".define " + name + "_WIDTH 3", lines.get(1));
		// Level 1's palette holds colour 0 in the ROM (TestRom), two lines of 16.
		int palette = lines.indexOf(name + "_Palette:");
		assertEquals(".db $00,$00,$00,$00,$00,$00,$00,$00,$00,$00,$00,$00,$00,$00,$00,$00", lines.get(palette + 1));
		assertEquals(name + "_Tiles:", lines.get(palette + 3));
		// 256 tiles of one line each; meta tile 3 is tile 3 four times.
		int metaTiles = lines.indexOf(name + "_MetaTiles:");
		// The Tiles label is at palette + 3, its 256 lines follow, and the MetaTiles label comes
		// right after them at palette + 4 + 256.
		assertEquals(palette + 4 + 256, metaTiles);
		// Label + 1 is meta tile 0, so label + 4 is meta tile 3.
		assertEquals(".dw $0003,$0003,$0003,$0003", lines.get(metaTiles + 4));
		int screens = lines.indexOf(name + "_Screens:");
		// The level has three screens in one row.
		assertEquals(".dw " + name + "_Screen_0_0, " + name + "_Screen_1_0, " + name + "_Screen_2_0", lines.get(screens + 1));
		assertEquals(".db $02,$02,$02,$02,$02,$02,$02,$02,$02,$02,$02,$02,$02,$02,$02,$02", lines.get(lines.indexOf(name + "_Screen_2_0:") + 1));
		// Screen 1: 96 times 1, then 0..6 repeated; 12 lines of 16.
		int screen = lines.indexOf(name + "_Screen_1_0:");
		assertEquals(".db $01,$01,$01,$01,$01,$01,$01,$01,$01,$01,$01,$01,$01,$01,$01,$01", lines.get(screen + 1));
		assertEquals(".db $00,$01,$02,$03,$04,$05,$06,$00,$01,$02,$03,$04,$05,$06,$00,$01", lines.get(screen + 7));
	}
}
