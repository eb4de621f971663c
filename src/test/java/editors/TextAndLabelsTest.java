/*
 * Writes a language file zz.ini under the home directory and checks that TextProvider takes its
 * entries and falls back to English for the rest. The test also writes, and then cleans up, the
 * missing-translations file, and checks that an unknown language gives English. A second test
 * reads entity labels from a text file through FileEntityLabelProvider.
 */
package editors;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TextAndLabelsTest {

	private final File languageFile = new File(KiddEd.getHomeDirectory(), "lang/zz.ini");

	@AfterEach
	void cleanUp() {
		languageFile.delete();
		new File(KiddEd.getHomeDirectory(), "lang/zz-missing.txt").delete();
		// Switching back to "en" keeps later tests on English text.
		TextProvider.setLanguage("en");
	}

	@Test
	void languageFileFallsBackToEnglish() throws Exception {
		languageFile.getParentFile().mkdirs();
		Files.writeString(languageFile.toPath(), "MenuFile=Datei\n");
		TextProvider.setLanguage("zz");
		assertEquals("Datei", TextProvider.get("MenuFile"));
		assertEquals(TextProvider.get("MenuEdit"), "Edit");
		// A key that no language knows gives null.
		assertNull(TextProvider.get("NoSuchKey"));
		TextProvider.writeMissingTranslationsFile();
		File missing = new File(KiddEd.getHomeDirectory(), "lang/zz-missing.txt");
		assertTrue(Files.readString(missing.toPath()).contains("MenuEdit=Edit"));
		TextProvider.cleanUpOldLanguageFiles();
		// Cleaning up removes the missing-translations file written just before.
		assertFalse(missing.exists());
		TextProvider.setLanguage("xx");
		assertEquals("File", TextProvider.get("MenuFile"));
	}

	@Test
	void entityLabelsComeFromTheFile(@org.junit.jupiter.api.io.TempDir File dir) throws Exception {
		File file = new File(dir, "Entities.txt");
		// Keys are hex, with an optional "-" and a second number. A line whose key is not hex does
		// not stop the file from loading.
		Files.writeString(file.toPath(), "# labels\n1A Bat\n1A-03 Fast bat\nzz nothing\n");
		EntityLabelProvider labels = new FileEntityLabelProvider(file);
		assertEquals("Bat", labels.getLabel(0x1A, 0));
		// "1A-03" is looked up as 0x1A with 3.
		assertEquals("Fast bat", labels.getLabel(0x1A, 3));
		assertNull(labels.getLabel(0x1B, 0));
		// A file that does not exist gives null labels rather than an exception.
		assertNull(new FileEntityLabelProvider(new File(dir, "none.txt")).getLabel(0x1A, 0));
	}
}
