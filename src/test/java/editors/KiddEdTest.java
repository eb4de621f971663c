/*
 * Drives the main KiddEd window on the image TestRom loads, checking saving, checksums, patches,
 * expansion, undo, hacks, emulator runs and shutdown recovery against RomManager's bytes. Private
 * methods are called through reflection on KiddEd.window, and menu items are clicked through the
 * real menu bar. Each test starts from load(), which reloads the image and writes the header the
 * checksum needs. Any dialog a call opens must be answered by answer() before that call, because
 * the modal dialog blocks the caller until it closes.
 */
package editors;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.spi.ToolProvider;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import jalbenix.JalbeNixDataModel;
import jalbenix.TestRom;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import patching.IPS;
import rom.RomManager;
import transactions.TransactionManager;

/** KiddEd's jobs, run through its own methods on the model's test image. */
class KiddEdTest {

	@TempDir
	File dir;

	/**
	 * Matches on name and argument count, then on the first argument's type; a primitive first
	 * parameter never matches. With no arguments, any method of that name taking none is used.
	 */
	private static Object call(String name, Object... args) throws Exception {
		for (Method method : KiddEd.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length
					&& (args.length == 0 || !method.getParameterTypes()[0].isPrimitive() && method.getParameterTypes()[0].isInstance(args[0]))) {
				method.setAccessible(true);
				// Exceptions from the method arrive wrapped in InvocationTargetException.
				return method.invoke(KiddEd.window, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static int[] rom() {
		// Copies the whole current ROM into a new array, for exact before-and-after comparisons.
		return RomManager.StaticAccess.readBytes(new int[RomManager.StaticAccess.getRomLength()], 0);
	}

	private static JalbeNixDataModel load() {
		JalbeNixDataModel model = (JalbeNixDataModel) new TestRom().load().getDataModel();
		// A save needs the standard header, which the checksum program looks for.
		int[] header = new int[16];
		// "TMR SEGA" fills bytes 0x7FF0 to 0x7FF7; only byte 15 of the rest is set.
		for (int i = 0; i < 8; i++)
			header[i] = "TMR SEGA".charAt(i);
		header[15] = 0x4F;
		RomManager.StaticAccess.writeBytes(header, 0x7FF0);
		return model;
	}

	private static void changePalette(JalbeNixDataModel model, int color) {
		// A transaction, so the program's change watcher records the edit; the tests read this
		// colour back at 0x1C001.
		TransactionManager.getInstance().runTransaction(() -> model.getLevelPalettes()[0].setColor(1, color));
	}

	/** Clicks the button with the given text in the next dialog that shows. */
	private static void answer(String button) {
		// Polls up to 200 times at 50 ms, about ten seconds, for a showing dialog with that
		// button, then clicks it on the event thread and ends.
		Thread thread = new Thread(() -> {
			for (int tries = 0; tries < 200; tries++) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						AbstractButton found = find(window, button);
						if (found != null) {
							javax.swing.SwingUtilities.invokeLater(found::doClick);
							return;
						}
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon thread, so one still waiting for a dialog that never comes does not keep the
		// JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Depth-first search that returns the first button with exactly that text, or null.
	 */
	private static AbstractButton find(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()))
				return (AbstractButton) component;
			if (component instanceof Container) {
				AbstractButton found = find((Container) component, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static List<JMenuItem> items(JMenu menu) {
		// Notifies the menu's first listener as opening the menu would, so items built or updated
		// there are current before they are read.
		menu.getMenuListeners()[0].menuSelected(null);
		JMenuItem[] items = new JMenuItem[menu.getItemCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = menu.getItem(i);
		return Arrays.asList(items);
	}

	private static JMenu menu(String key) {
		for (int i = 0; i < KiddEd.window.getJMenuBar().getMenuCount(); i++)
			if (TextProvider.get(key).equals(KiddEd.window.getJMenuBar().getMenu(i).getText()))
				return KiddEd.window.getJMenuBar().getMenu(i);
		// Menus are matched by their localized text, so an unknown key fails the test.
		throw new AssertionError(key);
	}

	private static JMenuItem item(JMenu menu, String text) {
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText()))
				return menu.getItem(i);
		throw new AssertionError(text);
	}

	@Test
	void savesAnIpsWithTheChecksumAndOpensItAgain() throws Exception {
		JalbeNixDataModel model = load();
		changePalette(model, 0x2A);
		File patch = new File(dir, "game.ips");
		call("saveIPS", patch);
		// The save wrote a checksum word at 0x7FFA, which must come back when the patch is
		// reopened.
		int checksum = RomManager.StaticAccess.readWord(0x7FFA);
		assertNotEquals(0, checksum);

		// Reloading gives the unpatched image again, so the old colour shows.
		load();
		assertNotEquals(0x2A, RomManager.StaticAccess.readByte(0x1C001));
		JMenu recent = (JMenu) item(menu("MenuFile"), TextProvider.get("MenuOpenRecent"));
		// The patch just saved is first in the recent list; opening it applies it to the loaded
		// image.
		items(recent).get(0).doClick();
		assertEquals(0x2A, ((JalbeNixDataModel) KiddEd.window.gameDataModel).getLevelPalettes()[0].getColors()[1]);
		assertEquals(checksum, RomManager.StaticAccess.readWord(0x7FFA));
		assertEquals(patch.getAbsoluteFile(), KiddEd.getMostRecentFile());
	}

	@Test
	void savesTheRomWithItsChecksum() throws Exception {
		load();
		File file = new File(dir, "game.sms");
		call("saveROM", file, false);
		byte[] saved = Files.readAllBytes(file.toPath());
		// Sums every byte outside the header at 0x7FF0 to 0x7FFF; the low 16 bits must equal the
		// little-endian word at 0x7FFA.
		int sum = 0;
		for (int i = 0; i < saved.length; i++)
			if (i < 0x7FF0 || i > 0x7FFF)
				sum += saved[i] & 0xFF;
		assertEquals(sum & 0xFFFF, (saved[0x7FFA] & 0xFF) | (saved[0x7FFB] & 0xFF) << 8);
	}

	@Test
	void expandsTheRomFromTheFileMenu() {
		load();
		// 512K is 0x80000 bytes.
		item(menu("MenuFile"), TextProvider.get("MenuExpand") + " 512K").doClick();
		assertEquals(0x80000, RomManager.StaticAccess.getRomLength());
		// Refreshes the enabled states: sizes at or below the new length are disabled, larger ones
		// stay enabled.
		items(menu("MenuFile"));
		assertFalse(item(menu("MenuFile"), TextProvider.get("MenuExpand") + " 256K").isEnabled());
		assertTrue(item(menu("MenuFile"), TextProvider.get("MenuExpand") + " 1M").isEnabled());
	}

	@Test
	void appliesPatchesAndWarnsOfBigOnes() throws Exception {
		load();
		File small = new File(dir, "small.ips"), big = new File(dir, "big.ips");
		// IPS records: small writes 1 byte, 0x55, at offset 0x007000. In big, a size of 0 marks a
		// run of 0x1000 bytes of 0x66 at 0x7100, through 0x80FF.
		Files.write(small.toPath(), new byte[] {'P', 'A', 'T', 'C', 'H', 0, 0x70, 0, 0, 1, 0x55, 'E', 'O', 'F'});
		Files.write(big.toPath(), new byte[] {'P', 'A', 'T', 'C', 'H', 0, 0x71, 0, 0, 0, 0x10, 0, 0x66, 'E', 'O', 'F'});
		call("applyPatch", small);
		assertEquals(0x55, RomManager.StaticAccess.readByte(0x7000));
		// Declining the warning about the large patch leaves 0x7100 untouched.
		answer("No");
		call("applyPatch", big);
		assertNotEquals(0x66, RomManager.StaticAccess.readByte(0x7100));
		answer("Yes");
		call("applyPatch", big);
		assertEquals(0x66, RomManager.StaticAccess.readByte(0x7100 + 0xFFF));
	}

	@Test
	void newReloadsTheRomAfterAskingAboutChanges() {
		JalbeNixDataModel model = load();
		int before = RomManager.StaticAccess.readByte(0x1C001);
		changePalette(model, 0x3C);
		// Answers the question about saving changes, so New discards the palette edit and reloads.
		answer("No");
		item(menu("MenuFile"), TextProvider.get("MenuNew")).doClick();
		assertEquals(before, RomManager.StaticAccess.readByte(0x1C001));
		assertFalse(KiddEd.changeWatcher.hasChanges());
	}

	@Test
	void viewSettingsAreStored() {
		load();
		boolean before = Boolean.parseBoolean(KiddEd.properties.getProperty("ShowTileAttributes"));
		item(menu("MenuView"), TextProvider.get("SettingsShowTileAttributes")).doClick();
		assertEquals(!before, Boolean.parseBoolean(KiddEd.properties.getProperty("ShowTileAttributes")));
		// Clicked a second time to restore the shared setting for later tests.
		item(menu("MenuView"), TextProvider.get("SettingsShowTileAttributes")).doClick();
	}

	@Test
	void undoesAndRedoesAChange() throws Exception {
		JalbeNixDataModel model = load();
		int before = RomManager.StaticAccess.readByte(0x1C001);
		changePalette(model, 0x15);
		assertTrue(KiddEd.changeWatcher.hasChanges());
		KiddEd.changeWatcher.undo();
		assertEquals(before, RomManager.StaticAccess.readByte(0x1C001));
		KiddEd.changeWatcher.redo();
		assertEquals(0x15, RomManager.StaticAccess.readByte(0x1C001));
		// Undone below the saved state, the ROM differs from the file again.
		call("saveIPS", new File(dir, "saved.ips"));
		KiddEd.changeWatcher.undo();
		assertTrue(KiddEd.changeWatcher.hasChanges());
	}

	@Test
	void aPatchThatCannotBeReadLeavesTheRomAsItWas() throws Exception {
		load();
		RomManager.StaticAccess.writeByte(0x7000, 0x55);
		File notAPatch = new File(dir, "broken.ips");
		// Two bytes are not a readable patch; the error dialog is closed with OK, and openFile
		// reports failure.
		Files.write(notAPatch.toPath(), new byte[] {'P', 'A'});
		answer("OK");
		assertFalse((Boolean) call("openFile", notAPatch));
		assertEquals(0x55, RomManager.StaticAccess.readByte(0x7000));
	}

	@Test
	void appliesAndRemovesAHackFromTheHacksMenu() {
		load();
		int[] before = rom();
		JMenuItem hack = items(menu("MenuHacks")).get(0);
		assertEquals(TextProvider.get("HackSkipMapOnLevelTransition"), hack.getText());
		// Applying the hack changes the ROM and checks its menu item; clicking the item again must
		// restore every byte.
		hack.doClick();
		assertFalse(Arrays.equals(before, rom()));
		assertTrue(items(menu("MenuHacks")).get(0).isSelected());
		items(menu("MenuHacks")).get(0).doClick();
		assertArrayEquals(before, rom());
	}

	@Test
	void asksForAnotherRomWhenTheChecksumIsUnknown() throws Exception {
		load();
		File other = new File(dir, "other.sms");
		// 32 KB of zeros, whose checksum the program does not know; answering No to the question
		// declines it, so openROM returns false.
		Files.write(other.toPath(), new byte[0x8000]);
		answer("No");
		assertFalse((Boolean) call("openROM", other, true, true));
	}

	@Test
	void runsTheRomInTheChosenEmulator() throws Exception {
		load();
		File classes = new File(dir, "emulator"), jar = new File(dir, "Emulator.jar");
		// Builds a stub emulator jar from stubs/Emulator.java, a path taken from the working
		// directory, with Emulator as its entry point.
		assertEquals(0, ToolProvider.findFirst("javac").get().run(System.out, System.err, "-d", classes.getPath(), "stubs/Emulator.java"));
		assertEquals(0, ToolProvider.findFirst("jar").get().run(System.out, System.err, "cfe", jar.getPath(), "Emulator", "-C", classes.getPath(), "."));
		KiddEd.properties.setProperty("Emulator", jar.getPath());
		// The ROM is written to temp.sms in the home directory for the emulator to read.
		File temp = new File(KiddEd.getHomeDirectory(), "temp.sms");
		JMenu run = (JMenu) item(menu("MenuFile"), TextProvider.get("MenuRunInEmulator"));
		int[] before = rom();
		for (String key : new String[] {"MenuRunROMinEmulator", "MenuRunROMinEmulatorAndStartLevel"}) {
			item(run, TextProvider.get(key)).doClick();
			assertTrue(temp.exists());
			// The emulator's output ends when it has read the ROM, and then the file goes.
			for (int i = 0; i < 200 && temp.exists(); i++)
				Thread.sleep(50);
			assertFalse(temp.exists());
		}
		// Only the checksum that each save writes differs.
		int[] after = rom();
		after[0x7FFA] = before[0x7FFA];
		after[0x7FFB] = before[0x7FFB];
		assertArrayEquals(before, after);
	}

	@Test
	void keepsUnsavedChangesOnShutdownAndReopensThem() throws Exception {
		JalbeNixDataModel model = load();
		changePalette(model, 0x33);
		File shutdown = new File(KiddEd.getHomeDirectory(), "shutdown.ips");
		try {
			// The hook is run directly on this thread; it must save the unsaved palette edit into
			// shutdown.ips.
			java.lang.reflect.Field hook = KiddEd.class.getDeclaredField("shutdownHook");
			hook.setAccessible(true);
			((Thread) hook.get(null)).run();
			assertTrue(new IPS(shutdown).calculateSize() > 0);
			load();
			// Reopening restores the edit and removes the file.
			call("openShutdownFileIfAvailable");
			assertEquals(0x33, RomManager.StaticAccess.readByte(0x1C001));
			assertFalse(shutdown.exists());
		} finally {
			// Deleted either way, so a later run starts without a shutdown file or stored
			// settings.
			shutdown.delete();
			new File(KiddEd.getHomeDirectory(), KiddEd.TITLE + ".ini").delete();
		}
	}

	@Test
	void exitAsksAboutUnsavedChangesAndCancelKeepsRunning() throws Exception {
		JalbeNixDataModel model = load();
		changePalette(model, 0x21);
		// Cancel on the unsaved-changes question makes exit return with the program still running.
		answer("Cancel");
		call("exit");
		assertTrue(KiddEd.changeWatcher.hasChanges());
	}

	@Test
	void languageAndRecentFilesMenusStoreTheirSettings() throws Exception {
		load();
		JMenu settings = menu("MenuSettings");
		// The first Settings item is the language submenu; No answers the question that changing
		// it asks.
		JMenu language = (JMenu) settings.getItem(0);
		answer("No");
		items(language).get(1).doClick();
		assertEquals("en", KiddEd.properties.getProperty("Language"));

		JMenu recent = (JMenu) item(menu("MenuFile"), TextProvider.get("MenuOpenRecent"));
		List<JMenuItem> recentItems = items(recent);
		// The last entry of the recent menu toggles opening the most recent file on startup.
		JMenuItem openMostRecent = recentItems.get(recentItems.size() - 1);
		boolean before = Boolean.parseBoolean(KiddEd.properties.getProperty("OpenMostRecentOnStartup"));
		openMostRecent.doClick();
		assertEquals(!before, Boolean.parseBoolean(KiddEd.properties.getProperty("OpenMostRecentOnStartup")));
		// Removed so these settings do not carry into other tests.
		KiddEd.properties.remove("Language");
		KiddEd.properties.remove("OpenMostRecentOnStartup");
	}
}
