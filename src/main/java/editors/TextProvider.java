/*
 * Keeps the program's texts in two Properties tables: English, loaded from the classpath when the
 * class initializes, and the current language, which setLanguage swaps in from the home directory
 * or resets to English. get reads the current table, falls back to English and, while another
 * language is active, records the non-optional keys it lacked. writeMissingTranslationsFile dumps
 * those keys with their English texts for translators.
 */
package editors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The texts of the program. English ships as the resource <code>lang/en.ini</code>; another language
 * is read from <code>&lt;home&gt;/lang/&lt;code&gt;.ini</code>, and a key it lacks falls back to English.
 */
public class TextProvider {

	private static final String MISSING_SUFFIX = "-missing.txt";

	private static final Properties english = new Properties();
	private static Properties current = english;
	private static String language = "en";
	/**
	 * Sorted set of keys that were looked up but absent from the current language; each
	 * setLanguage call clears it.
	 */
	private static final TreeSet<String> missing = new TreeSet<String>();

	static {
		try {
			// getResourceAsStream gives null when the resource is absent, and load turns that into
			// an IOException; English then stays empty and get returns null for every key.
			load(english, TextProvider.class.getResourceAsStream("/lang/en.ini"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void load(Properties properties, InputStream input) throws IOException {
		if (input == null) {
			throw new IOException("Language file missing");
		}
		// Reading through a UTF-8 reader avoids the ISO-8859-1 decoding that Properties.load uses
		// on a raw stream.
		try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
	}

	private static File getLanguageDirectory() {
		return new File(KiddEd.getHomeDirectory(), "lang");
	}

	/**
	 * Sets the language by its code, e.g. "de"; null means the system's language. A language without
	 * a file gives English.
	 */
	public static void setLanguage(String code) {
		if (code == null) {
			code = Locale.getDefault().getLanguage();
		}
		File file = new File(getLanguageDirectory(), code + ".ini");
		// State is reset to English before the file is tried, so a file that fails to load leaves
		// English active. "en" is never read from disk, so a written en.ini template cannot
		// override the shipped texts.
		current = english;
		language = "en";
		missing.clear();
		if (!code.equals("en") && file.isFile()) {
			Properties properties = new Properties();
			try {
				load(properties, new FileInputStream(file));
				current = properties;
				language = code;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String get(String key) {
		return get(key, false);
	}

	/**
	 * Returns the text of the key in the current language, else in English, else null. An optional key
	 * that is missing is not recorded as a missing translation.
	 */
	public static String get(String key, boolean optional) {
		String text = current.getProperty(key);
		if (text == null) {
			text = english.getProperty(key);
			if (!optional && current != english) {
				missing.add(key);
			}
		}
		return text;
	}

	/**
	 * Writes the English texts to <code>&lt;home&gt;/lang/en.ini</code> as a template for a translation.
	 */
	public static void writeEnglishLanguageFile() {
		write(new File(getLanguageDirectory(), "en.ini"), english.stringPropertyNames());
	}

	/**
	 * Writes the keys the current language lacked so far, with their English texts.
	 */
	public static void writeMissingTranslationsFile() {
		write(new File(getLanguageDirectory(), language + MISSING_SUFFIX), missing);
	}

	private static void write(File file, java.util.Collection<String> keys) {
		file.getParentFile().mkdirs();
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			for (String key : new TreeSet<String>(keys)) {
				// Each value is the English text on one line, with its line breaks written as the
				// two characters \n, so a text with a break between A and B becomes A\nB. Keys
				// absent from English get an empty value.
				writer.write(key + "=" + english.getProperty(key, "").replace("\n", "\\n") + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the missing-translation files that earlier runs wrote.
	 */
	public static void cleanUpOldLanguageFiles() {
		// listFiles gives null when the directory does not exist, and then nothing is deleted.
		File[] files = getLanguageDirectory().listFiles();
		if (files != null) {
			for (File file : files) {
				// Matches names such as de-missing.txt, which writeMissingTranslationsFile builds
				// from the language code.
				if (file.getName().endsWith(MISSING_SUFFIX)) {
					file.delete();
				}
			}
		}
	}
}
