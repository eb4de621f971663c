/*
 * Tests RecentFilesList and Properties. The first test checks most-recent-first order, the
 * capacity limit, a save and load round trip, and that a generated menu item opens its file. The
 * second checks getInt on defaults, missing keys and unparsable text.
 */
package common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRadioButtonMenuItem;

import org.junit.jupiter.api.Test;

class FoundationTest {

	private final List<File> opened = new ArrayList<>();
	/**
	 * Holds at most three files; opening a file from the menu records it in opened.
	 */
	private final RecentFilesList recent = new RecentFilesList("Recent", 3, new RecentFilesList.MenuItemActions() {
		@Override
		public boolean isSelected(File file) {
			return false;
		}

		@Override
		public void actionPerformed(File file) {
			opened.add(file);
		}
	});

	private List<File> list(Iterable<File> files) {
		List<File> result = new ArrayList<>();
		files.forEach(result::add);
		return result;
	}

	@Test
	void recentFilesKeepOrderLimitAndSurviveProperties() {
		File a = new File("a.sms").getAbsoluteFile(), b = new File("b.ips").getAbsoluteFile(),
				c = new File("c.sms").getAbsoluteFile(), d = new File("d.sms").getAbsoluteFile();
		recent.add(a);
		recent.add(b);
		recent.add(c);
		// Adding a again moves it to the front; d then pushes b, the oldest, out.
		recent.add(a);
		recent.add(d);
		assertEquals(List.of(d, a, c), list(recent));

		Properties properties = new Properties();
		recent.save(properties);
		// This list is only loaded and read, so it gets no actions.
		RecentFilesList loaded = new RecentFilesList("Recent", 3, null);
		loaded.load(properties);
		assertEquals(List.of(d, a, c), list(loaded));

		List<JRadioButtonMenuItem> items = recent.generateMenuItems();
		// Item 1 is a, the second most recent file.
		items.get(1).doClick();
		assertEquals(List.of(a), opened);
	}

	@Test
	void getIntThrowsOnMissingAndBadValues() {
		Properties defaults = new Properties();
		defaults.setProperty("Update", "-1");
		Properties properties = new Properties(defaults);
		properties.setProperty("WindowX", "x12");
		// The value comes from the defaults when the key is not set itself.
		assertEquals(-1, properties.getInt("Update"));
		assertThrows(NumberFormatException.class, () -> properties.getInt("WindowY"));
		assertThrows(NumberFormatException.class, () -> properties.getInt("WindowX"));
		// Expects the fallback when the stored text does not parse.
		assertEquals(7, properties.getInt("WindowX", 7));
	}
}
