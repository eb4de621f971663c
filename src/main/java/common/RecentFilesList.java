/*
 * Keeps recently used files as absolute paths, newest first, cut to a maximum count. Stores them
 * as numbered properties and turns them into radio menu items. add moves an existing entry to the
 * front instead of adding it twice. save and load use the same keys, name0 up to name(maxSize-1).
 * Each menu item asks the MenuItemActions callback whether it is selected and passes clicks to it
 * with its file.
 */
package common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JRadioButtonMenuItem;

/**
 * The most recently used files, the most recent first, each file once, at most a given count.
 */
public class RecentFilesList implements Iterable<File> {

	/**
	 * What the menu items of the list do.
	 */
	public interface MenuItemActions {
		boolean isSelected(File file);

		void actionPerformed(File file);
	}

	private final String name;
	private final int maxSize;
	private final MenuItemActions actions;
	private final LinkedList<File> files = new LinkedList<>();

	public RecentFilesList(String name, int maxSize, MenuItemActions actions) {
		this.name = name;
		this.maxSize = maxSize;
		this.actions = actions;
	}

	public void add(File file) {
		// Made absolute so the same file, named once relatively and once absolutely, matches in
		// remove.
		file = file.getAbsoluteFile();
		files.remove(file);
		files.addFirst(file);
		// Example: with maxSize 3, a fourth distinct file pushes the oldest off the end.
		while (files.size() > maxSize) {
			files.removeLast();
		}
	}

	public boolean isEmpty() {
		return files.isEmpty();
	}

	@Override
	public Iterator<File> iterator() {
		return files.iterator();
	}

	/**
	 * Stores the list as the properties <code>name0</code>, <code>name1</code>, ...
	 */
	public void save(Properties properties) {
		for (int i = 0; i < maxSize; i++) {
			if (i < files.size()) {
				properties.setProperty(name + i, files.get(i).getPath());
			} else {
				// Clearing the higher slots keeps entries of an earlier, longer list from being
				// loaded back.
				properties.remove(name + i);
			}
		}
	}

	public void load(Properties properties) {
		files.clear();
		for (int i = 0; i < maxSize; i++) {
			String path = properties.getProperty(name + i);
			// Missing slots are skipped rather than ending the loop, and repeated paths are
			// dropped.
			if (path != null && !files.contains(new File(path))) {
				files.add(new File(path));
			}
		}
	}

	public List<JRadioButtonMenuItem> generateMenuItems() {
		List<JRadioButtonMenuItem> items = new ArrayList<>();
		for (final File file : files) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(file.getPath(), actions.isSelected(file));
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					actions.actionPerformed(file);
				}
			});
			items.add(item);
		}
		return items;
	}
}
