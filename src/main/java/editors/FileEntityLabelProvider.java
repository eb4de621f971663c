/*
 * Parses the label file once, in the constructor, into a map whose keys are "type-extra" decimal
 * strings, with -1 standing for the type alone. getLabel looks up the exact key and falls back to
 * the type key. A line whose id is not hex is ignored. A read error prints its trace and keeps the
 * labels read until then.
 */
package editors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Reads entity labels from a text file, one a line: the type in hex, optionally followed by a "-" and
 * the extra data in hex, then a space and the label, e.g. "1A Bat" or "1A-03 Fast bat". A label with
 * extra data comes before the one of its type alone. Empty lines and lines starting with "#" are skipped.
 * A missing file gives no labels.
 */
public class FileEntityLabelProvider implements EntityLabelProvider {

	private final HashMap<String, String> labels = new HashMap<String, String>();

	public FileEntityLabelProvider(File file) {
		if (!file.isFile()) {
			return;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null;) {
				line = line.trim();
				// A line needs a space to carry a label, so this also skips empty lines.
				int space = line.indexOf(' ');
				if (line.startsWith("#") || space < 0) {
					continue;
				}
				String[] id = line.substring(0, space).split("-");
				try {
					// Example: "1A-03 Fast bat" is stored under "26-3", and "1A Bat" under
					// "26--1".
					labels.put(key(Integer.parseInt(id[0], 16), id.length > 1 ? Integer.parseInt(id[1], 16) : -1), line.substring(space + 1).trim());
				} catch (NumberFormatException e) {
					// not an entity line
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String key(int type, int extraData) {
		return type + "-" + extraData;
	}

	@Override
	public String getLabel(int type, int extraData) {
		String label = labels.get(key(type, extraData));
		// Example: getLabel(0x1A, 5) finds no "26-5" and returns the label stored under "26--1",
		// or null when there is none.
		return label != null ? label : labels.get(key(type, -1));
	}
}
