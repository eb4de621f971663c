/*
 * Main Swing window and static hub of a Master System ROM editor. It holds the loaded ROM as two
 * int arrays, current and pristine, that are shared with RomManager. main loads settings and
 * builds the frame on the event thread. openROM then picks a GameEditorModel from the ROM bytes
 * and rebuilds the model-dependent menus and toolbar, and openFile loads the working data from a
 * ROM or IPS file. Each load ends in parseData, which resets change history and recreates editors
 * and the animation thread. Edits flow through TransactionManager commits into the shared
 * ChangeWatcher, which drives undo and redo, the title asterisk and unsaved-changes prompts before
 * saving as a full ROM or an IPS patch. The class also hosts settings persistence, self-update,
 * emulator launching and a free-space allocator that editors use to place new data.
 */
package editors;

import changes.ChangeStateListener;
import changes.ChangeWatcher;
import changes.UndoRedoManager;

import common.MacUtilities;
import common.MenuItem;
import common.Properties;
import common.RecentFilesList;
import common.RestartRunnable;
import common.ScreenUtilities;
import common.SourceUtilities;
import common.UpdatableApplication;

import data.CompressedTiles;
import data.TextData;
import data.Tiles;

import editor.Z80Factory;

import bralavel.GameDataModel;
import bralavel.GameEditorModel;
import bralavel.GameEditorModelManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;

import mastersystem.OutputListener;
import mastersystem.Z80;

import patching.IPS;

import rom.RomManager;

import transactions.Transaction;
import transactions.TransactionListener;
import transactions.TransactionManager;

import util.io.IOUtilities;

public class KiddEd extends JFrame implements UpdatableApplication {
	
	/**
	 * Derived from the class name, so it also fixes the JAR name (TITLE + ".jar") that getJARfile
	 * looks for and the settings file name (TITLE + ".ini") used by getConfigFile.
	 */
	public static final String TITLE = KiddEd.class.getSimpleName();
	/**
	 * Compared with the "UpdateVersion" property to detect an already-downloaded update, and sent
	 * as the query parameter when asking the update server.
	 */
	public static final String VERSION = "0.4";
	
	public static final int CYCLES_PER_SECOND = 3579545;
	public static final int FRAMES_PER_SECOND = 60;

	/**
	 * Kept so RESTART_RUNNABLE can relaunch the program with the same command-line arguments.
	 */
	private static String[] args;
	
	
	/**
	 * Holds at most 10 entries; choosing one calls window.openFile, so it only works once main has
	 * created the window. isSelected always returns false, so no entry is ever shown checked.
	 */
	static RecentFilesList recentFiles = new RecentFilesList("Recent", 10, new RecentFilesList.MenuItemActions() {
		@Override
		public boolean isSelected(File file) {
			return false;
		}
		
		@Override
		public void actionPerformed(File file) {
			window.openFile(file);
		}
	});
	/**
	 * gameFile is the file last opened or saved by the user, and null means untitled; its
	 * extension decides whether Save writes a patch or a full ROM. romFile is the base ROM that
	 * IPS patches are created against and applied to.
	 */
	private static File gameFile, romFile;
	/**
	 * Read-only handle on the base ROM, kept open together with romLock for as long as that ROM is
	 * loaded; both are released in openROM before a new ROM is locked, and in exit.
	 */
	private static RandomAccessFile romRAF;
	private static FileLock romLock;
	/**
	 * Index 0 is the editable data and index 1 the pristine base ROM, each element one byte in
	 * 0..255. The outer array is given to RomManager once in the constructor, so later replacement
	 * of roms[0] or roms[1] is seen there without registering again.
	 */
	private int[][] roms = new int[2][];
	protected GameEditorModel gameEditorModel;
	protected GameDataModel gameDataModel;
	
	protected static KiddEd window;
	
	/**
	 * When true, findFreeBlock and ensureFreeBlocks expand the ROM without asking the user.
	 */
	protected static boolean expandAlways;
	
	/**
	 * Created during class loading, so getHomeDirectory runs before main and the labels come from
	 * Entities.txt next to the JAR, or from the working directory.
	 */
	private static final EntityLabelProvider entityLabelProvider = new FileEntityLabelProvider(new File(getHomeDirectory(), "Entities.txt"));
	
	// Disables change reporting for the next commit
	private static boolean shouldHideChanges;
	
	/**
	 * Bank numbers (ROM offset / 0x4000) that findFreeBlock refuses to use; filled only for the
	 * duration of runWithBlockedBank and cleared by parseData.
	 */
	protected HashSet<Integer> blockedBanks = new HashSet<Integer>();
	
	private final JToolBar toolBar;
	private final JMenu menuFile, menuEdit;
	/**
	 * Not final because updateMenuFile creates a new instance on every rebuild;
	 * updateMenuRunInEmulator then fills whichever instance is current.
	 */
	private JMenu menuRunInEmulator;
	
	/**
	 * Runs only when the JVM shuts down without going through exit(), which removes this hook
	 * first. Unsaved changes are written to shutdown.ips in the home directory, and
	 * openShutdownFileIfAvailable reloads that file on the next start.
	 */
	private static final Thread shutdownHook = new Thread(new Runnable() {
		@Override
		public void run() {
			if (window != null && changeWatcher.hasChanges()) {
				try {
					window.saveIPS(new File(KiddEd.getHomeDirectory(), "shutdown.ips"));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			saveSettings();
		}
	});
	
	/**
	 * Installed as a temporary shutdown hook by restart(); if no JAR can be located it falls back
	 * to TITLE.jar relative to the working directory.
	 */
	private static final Runnable RESTART_RUNNABLE = new RestartRunnable() {
		@Override
		protected File getJARFile() {
			File file = getJARfile();
			if (file == null) {
				file = new File(TITLE + ".jar");
			}
			
			return file;
		}
		
		@Override
		protected String[] getArgs() {
			return args;
		}
	};
	
	/**
	 * Single change history shared by undo/redo, the title asterisk and every unsaved-changes
	 * prompt in this class.
	 */
	protected static final ChangeWatcher changeWatcher = new ChangeWatcher(64);
	
	/**
	 * updateThread is the running animation thread or null; the wrapper in createAnimationUpdater
	 * sets it back to null when the thread ends. updater must be set by createAnimationUpdater
	 * before startAnimationUpdater is called.
	 */
	private static Thread updateThread;
	private static Runnable updater;
	
	protected static final Properties properties;
	
	static {
		// Fallback values used when the settings file lacks a key. The default RomFile points at a
		// path that does not exist, so on first launch openROM returns false and main falls
		// through to the ROM chooser. An "Update" of -1 makes main show the update dialog once.
		Properties defaults = new Properties();
		defaults.setProperty("RomFile", "."+File.separator+"doesnotexist");
		defaults.setProperty("PatchDir", ".");
		defaults.setProperty("SoundDir", ".");
		defaults.setProperty("Animations", "true");
		defaults.setProperty("ShowTileAttributes", "false");
		defaults.setProperty("ExpandToPowerOf2", "true");
		defaults.setProperty("OpenMostRecentOnStartup", "true");
		defaults.setProperty("CompressPSG", "true");
		defaults.setProperty("Update", "-1");
		defaults.setProperty("PhysicsUnit", "0");
		
		properties = new Properties(defaults);
		
		// Refreshes the title whenever the changed state flips, which is how the leading asterisk
		// follows unsaved changes.
		changeWatcher.addChangeStateListener(new ChangeStateListener() {
			@Override
			public void changeStateChanged() {
				updateTitle();
			}
		});
		
		// Gives undo/redo the same watcher, so undoing moves the same history that the menus and
		// title read.
		UndoRedoManager.getInstance().setChangeWatcher(changeWatcher);
		
		TransactionManager.getInstance().addTransactionListener(new TransactionListener() {
			@Override
			public void transactionStarted() {
				// Resetting here means a clearChanges call only affects the transaction that is
				// currently running, never a later one.
				shouldHideChanges = false;
			}
			
			@Override
			public void transactionRolledBack(Exception e) {
				e.printStackTrace();
			}
			
			@Override
			public void transactionCommitted(Transaction transaction, boolean isChange) {
				// Each change commit records its first change, then checks every address (element
				// 0 of each old-data entry) against fixed protected ranges. An exception is thrown
				// for addresses below 0x168 other than 0x3b and 0x3c, for 0x6bef, for
				// 0x85e9..0x8610 and for 0x10000..0x1005f; for example 0x3c passes and 0x3d
				// throws. findFreeBlock likewise never starts a block below 0x168.
				if (isChange) {
					changeWatcher.addChange(transaction.getFirst());
					
					int[][] oldData = transaction.getFirst().getOldData();
					for (int i = 0; i < oldData.length; i++) {
						int address = oldData[i][0];
						if (address < 0x168 && (address < 0x3b || address > 0x3c) || address == 0x6bef)
							throw new IllegalArgumentException("Address " + Integer.toHexString(address) + " is write protected.");
						if (address >= 0x85e9 && address < 0x8611)
							throw new IllegalArgumentException("Address " + Integer.toHexString(address) + " is write protected.");
						if (address >= 0x10000 && address < 0x10060)
							throw new IllegalArgumentException("Address " + Integer.toHexString(address) + " is write protected.");
					}
				}
				
				// Applies a clearChanges request made during this transaction, then resets the
				// flag so it cannot leak into the next commit.
				if (shouldHideChanges) {
					changeWatcher.hideChanges();
				}
				
				shouldHideChanges = false;
			}
		});
	}
	
	/**
	 * The frame never closes by itself; exit() decides after prompting about unsaved changes. The
	 * File and Edit menus are only empty shells here and are filled by the update methods once
	 * openROM has chosen a game model, because their items come from that model.
	 */
	protected KiddEd() {
		super(TextProvider.get("Title"));
		
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		// Registers the shared ROM arrays before anything reads ROM bytes through RomManager.
		RomManager.StaticAccess.setRom(roms);
		
		JMenuBar menubar = new JMenuBar();
		setJMenuBar(menubar);
		menubar.add(menuFile = makeMenuFile());
		menubar.add(menuEdit = makeMenuEdit());
		menubar.add(makeMenuView());
		menubar.add(makeMenuEditors());
		menubar.add(makeMenuSettings());
		menubar.add(makeMenuHacks());
		menubar.add(makeMenuHelp());
		
		add(toolBar = makeToolBar(), BorderLayout.PAGE_START);
		
		addWindowListener(new WindowAdapter() {
			// Remembers which owned dialogs were showing when the frame was minimized, so
			// restoring shows exactly those again; the map is cleared after each restore.
			private final HashMap<Window, Boolean> visible = new HashMap<>();
			
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
			
			@Override
			public void windowIconified(WindowEvent e) {
				// Minimizing the main frame hides every JDialog owned by any top-level window of
				// the application.
				for (Window win : getOwnerlessWindows()) {
					for (Window ownedWin : win.getOwnedWindows()) {
						if (ownedWin instanceof JDialog) {
							visible.put(ownedWin, ownedWin.isVisible());
							ownedWin.setVisible(false);
						}
					}
				}
			}
			
			@Override
			public void windowDeiconified(WindowEvent e) {
				for (Window win : getOwnerlessWindows()) {
					for (Window ownedWin : win.getOwnedWindows()) {
						if (ownedWin instanceof JDialog) {
							// A dialog missing from the map, for example one created while
							// minimized, stays hidden.
							ownedWin.setVisible(visible.containsKey(ownedWin) && visible.get(ownedWin));
						}
					}
				}
				visible.clear();
				
				toFront();
				requestFocus();
			}
		});
		
		addFocusListener(new FocusListener() {
			// Set when focus arrives from outside the application while the frame is not
			// maximized; it lets the next focus loss to one of the application's own windows raise
			// the frame once again. It is reset after that single use.
			private boolean toFront;
			
			@Override
			public void focusLost(FocusEvent e) {
				if (toFront && e.getOppositeComponent() != null) {
					toFront();
					requestFocus();
				}
				toFront = false;
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				// The owned dialogs are brought forward so they are not buried under the frame;
				// the frame then loses focus to one of them, and focusLost raises the frame back
				// on top.
				toFront = (getExtendedState() & MAXIMIZED_BOTH) == 0 && e.getOppositeComponent() == null;
				
				// Not maximized, and focus gained from the operating system rather than from another window
				if (toFront) {
					for (Window win : getOwnerlessWindows()) {
						for (Window ownedWin : win.getOwnedWindows()) {
							if (ownedWin instanceof JDialog && ownedWin.isVisible()) {
								ownedWin.toFront();
							}
						}
					}
				}
			}
		});
		
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Hidden developer shortcuts, active only while the frame itself holds focus.
				// Ctrl+Alt+Shift+C prints the IPS difference between the current data and romFile,
				// Ctrl+Alt+Shift+P reparses, plain R prints resources, and Ctrl+Alt+W writes
				// missing translations, or the English language file with Shift.
				switch (e.getKeyCode()) {
				case KeyEvent.VK_C:
					if (e.isControlDown() && e.isAltDown() && e.isShiftDown()) {
						try {
							System.out.println(new IPS(roms[0], KiddEd.romFile));
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					break;
				case KeyEvent.VK_P:
					if (e.isControlDown() && e.isAltDown() && e.isShiftDown()) {
						parseData();
					}
					break;
				case KeyEvent.VK_R:
					gameDataModel.printResources();
					break;
				case KeyEvent.VK_W:
					if (e.isControlDown() && e.isAltDown()) {
						if (e.isShiftDown()) {
							TextProvider.writeEnglishLanguageFile();
						} else {
							TextProvider.writeMissingTranslationsFile();
						}
					}
					break;
					
				}
			}
		});
		setFocusable(true);
		
		try {
			// Restores the saved position; if parsing throws NumberFormatException the default
			// placement is kept.
			setLocation(properties.getInt("WindowX"), properties.getInt("WindowY"));
		} catch (NumberFormatException e) {}
		// A saved position that lies on no current screen is replaced by platform placement, so
		// the window cannot open off-screen.
		if (ScreenUtilities.getScreen(this) == null)
			setLocationByPlatform(true);

		// Accepts only drops of file lists, and of a multi-file drop only the first file is
		// opened.
		setTransferHandler(new TransferHandler() {
			@Override
			public boolean canImport(TransferSupport support) {
				if (support.isDrop() && support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					return true;
				}
				
				return false;
			}
			
			@Override
			public boolean importData(TransferSupport support) {
				if (!canImport(support)) {
					return false;
				}
				
				Transferable transferable = support.getTransferable();
				try {
					@SuppressWarnings("rawtypes")
					List files = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);
					
					if (files == null || files.isEmpty()) {
						return false;
					} else {
						openFile((File) files.get(0));
						
						return true;
					}
				} catch (UnsupportedFlavorException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
						
				return false;
			}
		});
	}

	private static JToolBar makeToolBar() {
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		
		return toolbar;
	}
	
	/**
	 * Rebuilt on every ROM load because the buttons come from the current game model.
	 */
	private void updateToolBar() {
		toolBar.removeAll();
		
		gameEditorModel.installToolBarButtons(toolBar);
	}
	
	private static JMenu makeMenuFile() {
		JMenu menuFile = new JMenu(TextProvider.get("MenuFile"));
		menuFile.setMnemonic('f');
		
		return menuFile;
	}
	
	/**
	 * Called from openROM after the model is chosen. It replaces every item, including
	 * import/export entries supplied by the model, and creates a fresh Run in Emulator submenu.
	 */
	private void updateMenuFile() {
		menuFile.removeAll();

		MenuItem menuItemNew = new MenuItem(TextProvider.get("MenuNew"), 'n');
		menuFile.add(menuItemNew);
		menuItemNew.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reloads the base ROM with a full reset: after the unsaved-changes prompt,
				// current edits are discarded and gameFile becomes null.
				openROM(romFile, false, true);
			}
		});
		
		menuFile.addSeparator();
		
		MenuItem menuItemOpen = new MenuItem(TextProvider.get("MenuOpen") + "...", 'o');
		menuFile.add(menuItemOpen);
		menuItemOpen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showOpenGameFileChooser(window);
			}
		});
		menuItemOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		menuFile.add(makeMenuOpenRecent());
		
		MenuItem menuItemApplyPatch = new MenuItem(TextProvider.get("MenuApplyPatch") + "...", 'p');
		menuFile.add(menuItemApplyPatch);
		menuItemApplyPatch.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showPatchFileChooser(window);
			}
		});

		menuFile.addSeparator();
		
		MenuItem menuItemSave = new MenuItem(TextProvider.get("MenuSave"), 's');
		menuFile.add(menuItemSave);
		menuItemSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// No file yet leads to the Save As dialog; an .ips name writes only the
					// differences against the base ROM, and any other name writes the whole ROM.
					if (gameFile == null) {
						showSaveGameFileChooser(window);
					} else {
						if (gameFile.getName().toLowerCase().endsWith(".ips")) {
							saveIPS(gameFile);
						} else {
							saveROM(gameFile, false);
						}
					}
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(window, TextProvider.get("MessageErrorSave") + ":\n" + e1.getMessage(),
							TextProvider.get("TitleErrorSave"),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		menuItemSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		MenuItem menuItemSaveAs = new MenuItem(TextProvider.get("MenuSaveAs") + "...", 'a');
		menuFile.add(menuItemSaveAs);
		menuItemSaveAs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					showSaveGameFileChooser(window);
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(window, TextProvider.get("MessageErrorSave") + ":\n" + e1.getMessage(),
							TextProvider.get("TitleErrorSave"),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		menuFile.addSeparator();
		
		java.util.List<MenuItem> menuItems = gameEditorModel.getImportExportMenuItems();
		
		if (!menuItems.isEmpty()) {
			for (MenuItem menuItem : menuItems) {
				menuFile.add(menuItem);
			}
			menuFile.addSeparator();
		}
		
		// Targets are counted in 0x4000-byte banks: 16 banks are 256K, 32 are 512K and 64 are 1M.
		final MenuItem menuItemExpand256K = new MenuItem(TextProvider.get("MenuExpand") + " 256K");
		menuFile.add(menuItemExpand256K);
		menuItemExpand256K.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				RomManager.StaticAccess.expandTo(16);
			}
		});
		
		final MenuItem menuItemExpand512K = new MenuItem(TextProvider.get("MenuExpand") + " 512K");
		menuFile.add(menuItemExpand512K);
		menuItemExpand512K.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				RomManager.StaticAccess.expandTo(32);
			}
		});
		
		final MenuItem menuItemExpand1M = new MenuItem(TextProvider.get("MenuExpand") + " 1M");
		menuFile.add(menuItemExpand1M);
		menuItemExpand1M.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				RomManager.StaticAccess.expandTo(64);
			}
		});
		
		menuFile.addSeparator();
		
		menuFile.add(menuRunInEmulator = makeMenuRunInEmulator());
		
		menuFile.addSeparator();
		
		MenuItem menuItemSetROM = new MenuItem(TextProvider.get("MenuSelectROM") + "...");
		menuFile.add(menuItemSetROM);
		menuItemSetROM.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showROMFileChooser(window);
			}
		});
		
		menuFile.addSeparator();

		MenuItem menuItemExit = new MenuItem(TextProvider.get("MenuExit"), 'x');
		menuFile.add(menuItemExit);
		menuItemExit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		
		menuFile.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				// Each target is enabled only if the ROM is still smaller. A 0x40000-byte ROM has
				// 16 banks, so 256K is disabled while 512K and 1M stay enabled. Everything is
				// re-enabled when the menu closes.
				int length = RomManager.StaticAccess.getRomLength();
				menuItemExpand256K.setEnabled(length/0x4000 < 16);
				menuItemExpand512K.setEnabled(length/0x4000 < 32);
				menuItemExpand1M.setEnabled(length/0x4000 < 64);
			}
			
			@Override
			public void menuDeselected(MenuEvent e) {
				menuItemExpand256K.setEnabled(true);
				menuItemExpand512K.setEnabled(true);
				menuItemExpand1M.setEnabled(true);
			}
			
			@Override
			public void menuCanceled(MenuEvent e) {}
		});
	}
	
	/**
	 * Disabled if the list is empty when the menu is built; RecentFilesMenuListener manages the
	 * entries when the menu is opened.
	 */
	private static JMenu makeMenuOpenRecent() {
		final JMenu menuOpenRecent = new JMenu(TextProvider.get("MenuOpenRecent"));
		menuOpenRecent.setMnemonic('r');
		
		menuOpenRecent.addMenuListener(new RecentFilesMenuListener(menuOpenRecent));
		
		if (recentFiles.isEmpty()) {
			menuOpenRecent.setEnabled(false);
		}
		
		return menuOpenRecent;
	}
	
	private static JMenu makeMenuRunInEmulator() {
		JMenu menuRunInEmulator = new JMenu(TextProvider.get("MenuRunInEmulator"));
		menuRunInEmulator.setMnemonic('e');
		
		return menuRunInEmulator;
	}
	
	/**
	 * Rebuilt together with the File menu: F1 runs the whole ROM, the model may add its own run
	 * entries, and the last item picks the emulator.
	 */
	private void updateMenuRunInEmulator() {
		menuRunInEmulator.removeAll();
		
		MenuItem menuItemRunROM = new MenuItem(TextProvider.get("MenuRunROMinEmulator"));
		menuRunInEmulator.add(menuItemRunROM);
		menuItemRunROM.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				runInEmulator();
			}
		});
		menuItemRunROM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		
		for (MenuItem menuItem : gameEditorModel.getRunInEmulatorMenuItems()) {
			menuRunInEmulator.add(menuItem);
		}
		
		menuRunInEmulator.addSeparator();
		
		MenuItem menuItemSetEmulator = new MenuItem(TextProvider.get("MenuSelectEmulator") + "...");
		menuRunInEmulator.add(menuItemSetEmulator);
		menuItemSetEmulator.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showEmulatorFileChooser();
			}
		});
	}
	
	private static JMenu makeMenuEdit() {
		JMenu menuEdit = new JMenu(TextProvider.get("MenuEdit"));
		menuEdit.setMnemonic('e');
		
		return menuEdit;
	}
		
	/**
	 * Undo and Redo are enabled and labelled with the change name only while the menu is open.
	 * Re-enabling them on close keeps their Ctrl+Z/Ctrl+Y accelerators working, since Swing
	 * ignores accelerators of disabled items.
	 */
	private void updateMenuEdit() {
		menuEdit.removeAll();

		final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		menuEdit.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeWatcher.undo();
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		menuEdit.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeWatcher.redo();
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		menuEdit.addSeparator();
		
		// Model-specific edit actions are appended after the separator on every rebuild.
		gameEditorModel.installEditMenuItems(menuEdit);
		
		menuEdit.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				menuItemUndo.setEnabled(changeWatcher.canUndo());
				menuItemRedo.setEnabled(changeWatcher.canRedo());
				
				if (menuItemUndo.isEnabled()) {
					menuItemUndo.setText(TextProvider.get("MenuUndo") + " " + changeWatcher.getUndoChangeName());
				}
				if (menuItemRedo.isEnabled()) {
					menuItemRedo.setText(TextProvider.get("MenuRedo") + " " + changeWatcher.getRedoChangeName());
				}
			}
			
			@Override
			public void menuDeselected(MenuEvent e) {
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
			}
			
			@Override
			public void menuCanceled(MenuEvent e) {}
		});
	}
	
	private JMenu makeMenuView() {
		JMenu menu = new JMenu(TextProvider.get("MenuView"));
		menu.setMnemonic('v');
		
		final JCheckBoxMenuItem menuItemAnimations = new JCheckBoxMenuItem(TextProvider.get("MenuAnimations"), 
				Boolean.parseBoolean(properties.getProperty("Animations")));
		menuItemAnimations.setMnemonic('a');
		menu.add(menuItemAnimations);
		menuItemAnimations.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Stores the new state. Turning animations on interrupts any running thread before
				// starting a new one; turning them off interrupts the current thread. Starting
				// relies on updater having been set by createAnimationUpdater.
				properties.setProperty("Animations", menuItemAnimations.isSelected()+"");
				
				if (menuItemAnimations.isSelected()) {
					if (updateThread != null) {
						updateThread.interrupt();
					}
					startAnimationUpdater();
				} else {
					updateThread.interrupt();
				}
			}
		});
		
		JCheckBoxMenuItem menuItemShowTileAttributes = makeSettingsMenuItem("ShowTileAttributes", 't');
		menu.add(menuItemShowTileAttributes);
		// Plain A without modifiers toggles tile attributes.
		menuItemShowTileAttributes.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, 0));

		menu.add(makeSettingsMenuItem("IntegerScaling", 'i'));
		
		return menu;
	}
	
	private JMenu makeMenuEditors() {
		final JMenu menu = new JMenu(TextProvider.get("MenuEditors"));
		menu.setMnemonic('t');
		// Rebuilt on every opening, so the list always reflects the current game model.
		menu.addMenuListener(new MenuListener() {	
			@Override
			public void menuSelected(MenuEvent e) {
				menu.removeAll();
				for (MenuItem menuItem : gameEditorModel.getEditorMenuItems()) {
					menu.add(menuItem);
				}
			}
			
			@Override
			public void menuDeselected(MenuEvent e) {}
			
			@Override
			public void menuCanceled(MenuEvent e) {}
		});

		return menu;
	}
	
	private JMenu makeMenuSettings() {
		JMenu menuSettings = new JMenu(TextProvider.get("MenuSettings"));
		menuSettings.setMnemonic('s');

		menuSettings.add(makeMenuLanguage());

		menuSettings.add(makeSettingsMenuItem("ExpandToPowerOf2", 'e'));

		return menuSettings;
	}
	
	/**
	 * The label key is "Settings" plus the setting name, and the state is stored as the string
	 * "true" or "false" under the setting name itself. Each toggle is passed on to the game model
	 * through settingChanged.
	 */
	private JCheckBoxMenuItem makeSettingsMenuItem(final String setting, char mnemonic) {
		final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(TextProvider.get("Settings" + setting), 
				Boolean.parseBoolean(KiddEd.properties.getProperty(setting)));
		menuItem.setMnemonic(mnemonic);
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				properties.setProperty(setting, menuItem.isSelected()+"");
				settingChanged(setting, Boolean.parseBoolean(KiddEd.properties.getProperty(setting)));
			}
		});
		
		return menuItem;
	}
	
	private void settingChanged(String setting, boolean enabled) {
		gameEditorModel.settingChanged(setting, enabled);
	}
	
	private static JMenu makeMenuLanguage() {
		final JMenu menuLanguages = new JMenu(TextProvider.get("MenuLanguage"));
		menuLanguages.setMnemonic('l');
		
		menuLanguages.addMenuListener(new LanguageMenuListener(menuLanguages));
		
		return menuLanguages;
	}
	
	private static JMenu makeMenuHacks() {
		JMenu menuHacks = new JMenu(TextProvider.get("MenuHacks"));
		menuHacks.setMnemonic('a');
		menuHacks.addMenuListener(new HacksMenuListener(menuHacks));
		
		return menuHacks;
	}
	
	private static JMenu makeMenuHelp() {
		final JMenu menuHelp = new JMenu(TextProvider.get("MenuHelp"));
		menuHelp.setMnemonic('h');
		
		// Browser and mail entries are added only when the platform Desktop supports those
		// actions; the update settings entry is always present.
		if (Desktop.isDesktopSupported()) {
			final Desktop desktop = Desktop.getDesktop();
			
			if (desktop.isSupported(Desktop.Action.BROWSE)) {
				MenuItem menuItemVisitHomepage = new MenuItem(TextProvider.get("MenuVisitHomepage"), 'h');
				menuHelp.add(menuItemVisitHomepage);
				menuItemVisitHomepage.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							desktop.browse(new URL("https://kidded.editorsite.example").toURI());
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});
				
				MenuItem menuItemJoinCommunity = new MenuItem(TextProvider.get("MenuJoinCommunity"), 'c');
				menuHelp.add(menuItemJoinCommunity);
				
				menuItemJoinCommunity.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							desktop.browse(new URL("https://discord.gg/INVITE_CODE").toURI());
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});
				
				MenuItem menuItemContact = new MenuItem(TextProvider.get("MenuContactAuthor"), 'a');
				menuHelp.add(menuItemContact);
				
				menuItemContact.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							desktop.browse(new URL("https://editorsite.example/?page_id=129").toURI());
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});
			}
			
			if (desktop.isSupported(Desktop.Action.MAIL)) {
				MenuItem menuItemReportBug = new MenuItem(TextProvider.get("MenuReportBug"), 'b');
				menuHelp.add(menuItemReportBug);
				menuItemReportBug.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							desktop.mail(new URI("mailto",
									"kidded@editorsite.example?BODY="
									+ "Operating System(choose one, delete others): Windows/Linux/Mac OS(X)\n"
									+ "Editor the bug occurred with:\n"
									+ "Bug description:",
									null));
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});
			}
		}
		
		MenuItem menuItemCheckUpdates = new MenuItem(TextProvider.get("MenuConfigureUpdates") + "...", 'u');
		menuHelp.add(menuItemCheckUpdates);
		menuItemCheckUpdates.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog result is stored as "Update"; main treats a negative value as not yet
				// asked, 1 or more as check at startup, and 2 or more as install without asking.
				int update = new CheckUpdatesDialog(window, window, properties.getInt("Update")).getResult();
				properties.setProperty("Update", update + "");
			}
		});
		
		return menuHelp;
	}
	
	/**
	 * The directory of an accepted file is remembered as SoundDir for the next import; null is
	 * returned when the dialog is cancelled. The first filter added is the one selected initially.
	 */
	public static File showImportSoundChooser(Component c) {
		JFileChooser chooser = new JFileChooser(new File(properties.getProperty("SoundDir")));
		chooser.setDialogTitle(TextProvider.get("TitleSelectSound") + "...");
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return TextProvider.get("FilterSoundAllSupported") + " (*.vgm;*.vgz;*.psg;*.psgc)";
			}
			
			@Override
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".vgm") || f.getName().toLowerCase().endsWith(".vgz")
						|| f.getName().toLowerCase().endsWith(".psg") || f.getName().toLowerCase().endsWith(".psgc")
						|| f.isDirectory()) {
					return true;
				}
				return false;
			}
		});
		chooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return TextProvider.get("FilterPSG") + " (*.psg;*.psgc)";
			}
			
			@Override
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".psg") || f.getName().toLowerCase().endsWith(".psgc")
						|| f.isDirectory())
					return true;
				return false;
			}
		});
		chooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return TextProvider.get("FilterVGM") + " (*.vgm;*.vgz)";
			}
			
			@Override
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".vgm") || f.getName().toLowerCase().endsWith(".vgz")
						|| f.isDirectory())
					return true;
				return false;
			}
		});
		int option = chooser.showOpenDialog(c);
		if (option == JFileChooser.APPROVE_OPTION) {
			properties.setProperty("SoundDir", chooser.getSelectedFile().getParent());
			return chooser.getSelectedFile();
		} else {
			return null;
		}
	}
	
	/**
	 * Uses the FileChooser subclass and pre-selects the suggested file; unlike import, it does not
	 * update SoundDir.
	 */
	public static File showExportSoundChooser(Component c, File suggestion) {
		JFileChooser chooser = new FileChooser(new File(properties.getProperty("SoundDir")));
		chooser.setDialogTitle(TextProvider.get("TitleExportSoundAs") + "...");
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return TextProvider.get("FilterPSG") + " (*.psg)";
			}
			
			@Override
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".psg") || f.isDirectory())
					return true;
				return false;
			}
		});
		chooser.setSelectedFile(suggestion);
		int option = chooser.showSaveDialog(c);
		if (option == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile();
		} else {
			return null;
		}
	}
	
	/**
	 * Starts in the folder of the last used ROM. The chosen file is loaded with messages and a
	 * full reset, and openROM's result is returned.
	 */
	private boolean showROMFileChooser(Component c) {
		JFileChooser chooser = new JFileChooser(new File(properties.getProperty("RomFile")).getParentFile());
		chooser.setDialogTitle(TextProvider.get("TitleSelectROM") + "...");
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return TextProvider.get("FilterROM") + " (*.sms)";
			}
			
			@Override
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".sms") || f.isDirectory())
					return true;
				return false;
			}
		});
		int option = chooser.showOpenDialog(c);
		if (option == JFileChooser.APPROVE_OPTION) {
			return openROM(chooser.getSelectedFile(), true, true);
		}
		
		return false;
	}

	private void showSaveGameFileChooser(Component c) throws IOException {
		// Start folder precedence: the base ROM's folder, replaced by gameFile's folder, replaced
		// again by the most recent file's folder because that assignment comes last.
		// showOpenGameFileChooser uses the reverse order, so there gameFile wins.
		File dir = romFile.getParentFile();
		if (gameFile != null) {
			dir = gameFile.getParentFile();
		}
		if (!recentFiles.isEmpty()) {
			dir = recentFiles.iterator().next().getParentFile();
		}
		
		JFileChooser chooser = new FileChooser(dir);
		chooser.setDialogTitle(TextProvider.get("TitleSaveGameAs") + "...");
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return TextProvider.get("FilterAllSupported") + " (*.sms;*.ips)";
			}
			
			@Override
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".sms") || f.getName().toLowerCase().endsWith(".ips") || f.isDirectory())
					return true;
				
				return false;
			}
		});
		
		int option;
		if (gameFile != null) {
			chooser.setSelectedFile(gameFile);
			option = chooser.showSaveDialog(c);
		} else {
			chooser.setSelectedFile(new File("Untitled.ips"));
			option = chooser.showSaveDialog(c);
		}
		if (option == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			String fileName = f.getName();
			// A new name without any dot gets ".ips" appended, so "hack" becomes "hack.ips" and is
			// saved as a patch, while "hack.sms" is saved as a full ROM.
			if (!f.exists() && fileName.indexOf('.') < 0)
				f = new File(f.getParentFile(), fileName + ".ips");
			if (f.getName().toLowerCase().endsWith(".ips")) {
				saveIPS(f);
			} else {
				saveROM(f, false);
			}
		}
	}

	private void showOpenGameFileChooser(Component c) {
		File dir = romFile.getParentFile();
		if (!recentFiles.isEmpty()) {
			dir = recentFiles.iterator().next().getParentFile();
		}
		if (gameFile != null) {
			dir = gameFile.getParentFile();
		}
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setDialogTitle(TextProvider.get("TitleOpenGame") + "...");
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return TextProvider.get("FilterAllSupported") + " (*.sms;*.ips)";
			}
			
			@Override
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".sms") || f.getName().toLowerCase().endsWith(".ips")
						|| f.isDirectory())
					return true;
				return false;
			}
		});
		int option = chooser.showOpenDialog(c);
		if (option == JFileChooser.APPROVE_OPTION) {
			openFile(chooser.getSelectedFile());
		}
	}
	
	private void showPatchFileChooser(Component c) {
		JFileChooser chooser = new JFileChooser(new File(properties.getProperty("PatchDir")));
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return TextProvider.get("FilterIPS") + " (*.ips)";
			}
			
			@Override
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".ips") || f.isDirectory())
					return true;
				return false;
			}
		});
		
		int option = chooser.showOpenDialog(c);
		if (option == JFileChooser.APPROVE_OPTION) {
			// The patch folder is remembered before applying, so it is kept even if the patch
			// fails to load.
			properties.setProperty("PatchDir", chooser.getSelectedFile().getParent());
			applyPatch(chooser.getSelectedFile());
		}
	}
	
	/**
	 * Starts in the stored emulator's folder, or the working directory if none is stored; an
	 * accepted choice is stored as the full path in "Emulator".
	 */
	private static File showEmulatorFileChooser() {
		String emulator = properties.getProperty("Emulator");
		
		File currentDir = new File(".");
		if (emulator != null) {
			currentDir = new File(emulator).getParentFile();
		}
		
		JFileChooser chooser = new JFileChooser(currentDir);
		chooser.setDialogTitle(TextProvider.get("TitleSelectEmulator") + "...");
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return TextProvider.get("FilterExecutable") + " (*.jar;*.exe;*.app)";
			}
			
			@Override
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".jar") || f.getName().toLowerCase().endsWith(".exe")
						|| f.getName().toLowerCase().endsWith(".app") || f.isDirectory())
					return true;
				return false;
			}
		});
		int option = chooser.showOpenDialog(window);
		if (option == JFileChooser.APPROVE_OPTION) {
			properties.setProperty("Emulator", chooser.getSelectedFile().getPath());
			return chooser.getSelectedFile();
		} else {
			return null;
		}
	}
	
	/**
	 * Removes the shutdown hook first so it cannot write shutdown.ips after the user has decided.
	 * Cancel, closing the prompt or a failed save return without exiting; No discards the changes.
	 * The temporary emulator ROM is deleted, settings are saved and the ROM lock is released
	 * before the JVM stops.
	 */
	private static void exit() {
		try {
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		} catch (IllegalStateException e) {} // Shutdown is already in progress
		
		if (changeWatcher.hasChanges()) {
			int option = JOptionPane.showConfirmDialog(window, TextProvider.get("MessageUnsavedChanges"));
			if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
				return;
			} else if (option == JOptionPane.YES_OPTION) {
				try {
					if (gameFile == null) {
						window.showSaveGameFileChooser(window);
					} else if (gameFile.getName().toLowerCase().endsWith(".ips")) {
						window.saveIPS(gameFile);
					} else {
						window.saveROM(gameFile, false);
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(window, TextProvider.get("MessageErrorSave") + ":\n" + e.getMessage(),
							TextProvider.get("TitleErrorSave"),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		}

		new File(getHomeDirectory(), "temp.sms").delete();

		saveSettings();
		
		try {
			if (romRAF != null) {
				romLock.release();
				romRAF.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.exit(0);
	}
	
	/**
	 * Does nothing unless the window is showing. Writes the recent list, window geometry and
	 * state, and the editors' states into the properties before storing them to the settings file.
	 */
	private static void saveSettings() {
		if (!window.isVisible())
			return;
		
		try {
			recentFiles.save(properties);
			
			properties.setProperty("WindowWidth", window.getWidth()+"");
			properties.setProperty("WindowHeight", window.getHeight()+"");
			
			properties.setProperty("WindowX", window.getX()+"");
			properties.setProperty("WindowY", window.getY()+"");
			
			properties.setProperty("WindowExtendedState", window.getExtendedState()+"");

			if (window.gameEditorModel != null)
				window.gameEditorModel.saveEditorStates();
			
			FileOutputStream fos = new FileOutputStream(KiddEd.getConfigFile());
			properties.store(fos, TITLE + " settings file");
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing settings file is normal on first run and leaves the defaults in effect. main calls
	 * this before creating the window, so the chosen language is set before any menu text is
	 * built.
	 */
	private static void loadSettings() {
		try {
			FileInputStream fis = new FileInputStream(getConfigFile());
			properties.load(fis);
			fis.close();
		} catch (FileNotFoundException e) {
			// this is fine
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		recentFiles.load(properties);
		
		TextProvider.setLanguage(properties.getProperty("Language"));
	}

	@Override
	public String getApplicationTitle() {
		return TITLE;
	}

	/**
	 * Runs in a SwingWorker: progress is 0 while checking, 1 once the download starts, and up to
	 * 100 while each zip entry is written. For example, after 50000 bytes of a 100000-byte entry
	 * progress is 1 + 50000*99/100000 = 50; progress starts again for each entry.
	 */
	@Override
	public void checkUpdates(final boolean autoInstall, final boolean checkVersion) {
		final ProgressMonitor monitor = new ProgressMonitor(window,
				TextProvider.get("MonitorUpdating") + " " + getApplicationTitle() + "...", "", 0, 100);

		SwingWorker<Boolean, Void> doUpdateWorker = new SwingWorker<Boolean, Void>() {
			private boolean update;

			@Override
			protected Boolean doInBackground() throws Exception {
				Boolean success = false;
				
				setProgress(0);
				
				// When no update is available the "UpdateVersion" marker is removed. If the server
				// check throws, update stays false and done returns before reading the result.
				if (isUpdateAvailable()) {
					if (!autoInstall) {
						update = JOptionPane.showConfirmDialog(window,
								TextProvider.get("MessageUpdateAvailable").replace("{}", getApplicationTitle()),
								getApplicationTitle() + " " + TextProvider.get("TitleUpdateAvailable"),
								JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
					} else {
						update = true;
					}
				} else {
					properties.remove("UpdateVersion");
				}
				
				if (update) {
					// With checkVersion, a marker equal to VERSION means this version has already
					// downloaded an update, so nothing is downloaded again.
					if (checkVersion && VERSION.equals(properties.getProperty("UpdateVersion"))) {
						// This version was already updated
						return success;
					}
					
					File jarFile = getJARfile();
					if (jarFile == null || !jarFile.exists()) {
						// Not running as JAR file
						return success;
					}
					
					// Mark the version as updated before the download is complete
					properties.setProperty("UpdateVersion", VERSION);
					
					setProgress(1);

					try {
						if (gameEditorModel != null)
							gameEditorModel.closeEditors();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try {
						byte[] buffer = new byte[8192];
						ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new URL("https://editorsite.example/?wpdmact=process&did=NS5ob3RsaW5r").openStream()));
						
						// The trailing separator keeps the prefix test from matching a sibling
						// folder whose name merely starts with the home folder's name.
						String homePath = getHomeDirectory().getCanonicalPath() + File.separator;
						ZipEntry zipEntry = zipInputStream.getNextEntry();
						while (zipEntry != null) {
							File outFile = new File(getHomeDirectory(), zipEntry.getName());
							// Skip entries that would be written outside the home directory
							if (!outFile.getCanonicalPath().startsWith(homePath)) {
								zipEntry = zipInputStream.getNextEntry();
								continue;
							}
							if (outFile.getParentFile() != null)
								outFile.getParentFile().mkdirs();
							
							FileOutputStream fileOutputStream = new FileOutputStream(outFile);
							
							long fileLength = zipEntry.getSize();
							int progressRead = 0;
							int read = zipInputStream.read(buffer);
							while (read > 0) {
								fileOutputStream.write(buffer, 0, read);

								// Progress is reported only for entries larger than the 8192-byte
								// buffer. An unknown size, which ZipEntry reports as -1, also
								// skips progress.
								if (fileLength > buffer.length) {
									progressRead += read;
									
									setProgress(1 + (int) (progressRead * 99 / fileLength));
								}
								
								read = zipInputStream.read(buffer);
							}
							fileOutputStream.close();
							
							zipEntry = zipInputStream.getNextEntry();
						}
						zipInputStream.close();
						
						success = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return success;
			}
			
			@Override
			protected void done() {
				// Nothing is shown when no update was accepted. On success the user is informed
				// and the program restarts; otherwise the monitor closes and an error is shown.
				if (!update) return;
				
				try {
					Boolean success = get();
					if (success) {
						JOptionPane.showMessageDialog(window,
								TextProvider.get("MessageUpdateSuccessful"));
						
						restart();
					} else {
						monitor.close();
						JOptionPane.showMessageDialog(window,
								TextProvider.get("MessageUpdateFailed").replace("{}", getApplicationTitle()),
								getApplicationTitle() + " " + TextProvider.get("TitleUpdateFailed"),
								JOptionPane.ERROR_MESSAGE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		doUpdateWorker.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if ("progress".equals(evt.getPropertyName())) {
					int progress = (Integer) evt.getNewValue();
					monitor.setProgress(progress);
					monitor.setNote(TextProvider.get("MonitorCompleted") + " " + progress + "%");
				}
			}
		});
		doUpdateWorker.execute();
	}

	/**
	 * The server answers 410 when VERSION is outdated and 200 when it is current; any other status
	 * throws.
	 */
	@Override
	public boolean isUpdateAvailable() throws MalformedURLException, IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://www.editorsite.example/update-kidded.php?version=" + VERSION).openConnection();
		connection.setRequestMethod("GET");
		if (connection.getResponseCode() == 410) {
			return true;
		} else if (connection.getResponseCode() == 200) {
			return false;
		} else {
			throw new RuntimeException( "Failed to connect to update server: " + connection.getResponseMessage());
		}
	}
	
	public static boolean shouldCompressPSG() {
		return Boolean.parseBoolean(properties.getProperty("CompressPSG"));
	}
	
	/**
	 * Load a new ROM file
	 */
	protected boolean openROM(File romFile, boolean showMessages, boolean createIfNeeded) {
		// createIfNeeded controls both the unsaved-changes prompt and the full reset (parseData,
		// gameFile cleared, RomFile remembered). With false only the bytes, model, menus and lock
		// are loaded, and the caller must parse; openFile and startup rely on that.
		if (createIfNeeded && changeWatcher.hasChanges()) {
			int option = JOptionPane.showConfirmDialog(window, TextProvider.get("MessageUnsavedChanges"));
			if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
				return false;
			} else if (option == JOptionPane.YES_OPTION) {
				try {
					if (gameFile == null) {
						showSaveGameFileChooser(window);
					} else if (gameFile.getName().toLowerCase().endsWith(".ips")) {
						saveIPS(gameFile);
					} else {
						saveROM(gameFile, false);
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(window, TextProvider.get("MessageErrorSave") + ":\n" + e.getMessage(),
							TextProvider.get("TitleErrorSave"),
							JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}
		
		// A null argument means the ROM remembered in the settings; a missing file returns false
		// without any message.
		if (romFile == null) {
			romFile = new File(properties.getProperty("RomFile"));
		}
		
		if (!romFile.exists()) return false;
		
		// Snapshot of the current data read through RomManager, used to restore the previous state
		// if loading fails with anything other than an IOException.
		int[] oldROM = null;
		if (roms[0] != null) {
			oldROM = RomManager.StaticAccess.readBytes(new int[roms[0].length], 0);
		}
		
		try {
			byte[] data = IOUtilities.toByteArray(new FileInputStream(romFile));
			// The model is chosen from the raw bytes and is null when the ROM is not recognised.
			// With messages, YES lets the user choose another ROM and NO or Cancel return false.
			gameEditorModel = GameEditorModelManager.createGameEditorModel(data, window);
			
			gameDataModel = gameEditorModel == null ? null : gameEditorModel.getDataModel();
			
			if (showMessages && gameDataModel == null) {
				int option = JOptionPane.showConfirmDialog(window, TextProvider.get("MessageWarningLoadROM"),
						TextProvider.get("TitleWarningLoadROM"), JOptionPane.YES_NO_OPTION);
				if (option == JOptionPane.YES_OPTION) {
					return showROMFileChooser(window);	
				} else if (option == JOptionPane.CANCEL_OPTION) {
					return false;
				} else if (option == JOptionPane.NO_OPTION) {
					return false;
				}
			}
			
			updateMenuFile();
			updateMenuEdit();
			updateMenuRunInEmulator();
			updateToolBar();
			
			// Bytes are stored unsigned (0..255), and index 1 receives a separate copy as the
			// pristine base for runWithOriginalROM and similar uses.
			roms[0] = new int[data.length];
			for (int i = 0; i < data.length; i++)
				roms[0][i] = data[i] & 0xff;
			roms[1] = Arrays.copyOf(roms[0], roms[0].length);
			
			KiddEd.romFile = romFile;

			try {
				if (romRAF != null) {
					romLock.release();
					romRAF.close();
				}

				romRAF = new RandomAccessFile(romFile, "r");
				// Shared lock over the whole file, matching the read-only handle; any failure to
				// lock is printed and loading continues.
				romLock = romRAF.getChannel().lock(0, Long.MAX_VALUE, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (!createIfNeeded) return true;
			
			parseData();
			
			gameFile = null;
			updateTitle();
			
			properties.setProperty("RomFile", romFile.getAbsolutePath());
			
			return true;
		} catch (IOException e) {
			// An IOException only prints and returns false. Other exceptions restore the previous
			// data, or clear both arrays if there was none, before showing an error.
			e.printStackTrace();
		} catch (Exception e) {
			roms[0] = oldROM;
			if (roms[0] == null) {
				roms[1] = null;
			} else {
				roms[1] = Arrays.copyOf(roms[0], roms[0].length);

				parseData();
			}
			
			e.printStackTrace();
			JOptionPane.showMessageDialog(window, TextProvider.get("MessageErrorLoadROM"),
					TextProvider.get("TitleErrorLoadROM"), JOptionPane.ERROR_MESSAGE);
		}
		
		return false;
	}
	
	protected boolean openFile(File f) {
		return openFile(f, true);
	}

	/**
	 * A non-IPS file replaces roms[0] wholesale while roms[1] keeps the base ROM. An IPS file
	 * first reloads the base ROM through openROM without a reset and then applies the patch to
	 * that fresh copy, so patches are always relative to the base ROM. changeRecent is false for
	 * shutdown.ips, which leaves the recent list and gameFile alone.
	 */
	private boolean openFile(File f, boolean changeRecent) {
		if (changeWatcher.hasChanges()) {
			int option = JOptionPane.showConfirmDialog(window, TextProvider.get("MessageUnsavedChanges"));
			if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
				return false;
			} else if (option == JOptionPane.YES_OPTION) {
				try {
					if (gameFile == null) {
						showSaveGameFileChooser(window);
					} else if (gameFile.getName().toLowerCase().endsWith(".ips")) {
						saveIPS(gameFile);
					} else {
						saveROM(gameFile, false);
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(window, TextProvider.get("MessageErrorSave") + ":\n" + e.getMessage(),
							TextProvider.get("TitleErrorSave"),
							JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}
		
		int[] oldROM = null;
		if (roms[0] != null) {
			oldROM = RomManager.StaticAccess.readBytes(new int[roms[0].length], 0);
		}
		try {
			if (!f.getAbsolutePath().toLowerCase().endsWith(".ips")) {
				byte[] data = IOUtilities.toByteArray(new FileInputStream(f));
				roms[0] = new int[data.length];
				for (int i = 0; i < data.length; i++)
					roms[0][i] = data[i] & 0xff;
			} else {
				openROM(romFile, false, false);
				IPS ips = new IPS(f);
				roms[0] = ips.apply(roms[0]);
			}
			
			parseData();
			
			if (changeRecent) {
				recentFiles.add(f);

				gameFile = f;
				updateTitle();
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();

			// Failure puts back the previous data and reparses it, so editors never stay on
			// partially loaded data.
			roms[0] = oldROM;
			
			parseData();

			JOptionPane.showMessageDialog(window, TextProvider.get("MessageErrorLoadFile"),
					TextProvider.get("TitleErrorLoadFile"), JOptionPane.ERROR_MESSAGE);
		}
		
		return false;
	}
	
	private void applyPatch(File file) {
		try {
			IPS ips = new IPS(file);

			// Patches whose calculated size exceeds 2048 need confirmation, and only an explicit
			// No cancels.
			if (ips.calculateSize() > 2048 && JOptionPane.showConfirmDialog(window, TextProvider.get("MessageWarningBigPatch"),
					TextProvider.get("TitleWarningBigPatch"), JOptionPane.YES_NO_OPTION) 
					== JOptionPane.NO_OPTION) {
				return;
			}
			
			int[] oldROM = window.roms[0];
			
			applyPatch(ips);
			try {
				parseData();
				
				changeWatcher.hideChanges();
			} catch (Exception e) {
				e.printStackTrace();
				window.roms[0] = oldROM;
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(window, TextProvider.get("MessageErrorLoadFile")
					+":\n" + e.getMessage(),
					TextProvider.get("TitleErrorLoadFile"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Applies a patch to the current ROM and hides the changes
	 * 
	 * @param ips the IPS file to be applied
	 */
	public static void applyPatch(IPS ips) {
		window.roms[0] = ips.apply(window.roms[0]);
		
		changeWatcher.hideChanges();
	}
	
	/**
	 * Runs a {@link Runnable} command using the original ROM
	 * 
	 * @param command the code you want to run
	 */
	public static void runWithOriginalROM(Runnable command) {
		// The animation thread is stopped first so it never reads data while roms[0] points at the
		// pristine copy. The finally block restores the current data even if the command throws,
		// and the thread is restarted only if it had been running.
		boolean hadUpdateThread = stopAnimationUpdater();
		
		int[] current = window.roms[0];
		window.roms[0] = window.roms[1];
		
		try {
			command.run();
		} finally {
			window.roms[0] = current;
			
			if (hadUpdateThread) {
				startAnimationUpdater();
			}
		}
	}
	
	/**
	 * The game model writes pending data, then the checksum from calcSEGAchecksum is written as a
	 * word at 0x7ffa. If nothing had changed before, the changes flag is cleared so saving alone
	 * never marks the file dirty.
	 */
	private void prepareSave() {
		final boolean hasChanges = changeWatcher.hasChanges();

		gameDataModel.prepareSave();
		
		try {
			RomManager.StaticAccess.writeWord(0x7ffa, calcSEGAchecksum());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// There was no change from the user's perspective,
		// so changes made while preparing the save are not reported
		if (!hasChanges) {
			changeWatcher.clearChangesFlag();
		}
	}
	
	/**
	 * Save the ROM either as a separate file or as the current ROM
	 * 
	 * @param file the file to write
	 * @param test if the file saved is a test run or not
	 * @throws IOException if saving failed
	 */
	private void saveROM(File file, boolean test) throws IOException {
		// test is true for the temporary emulator ROM, which then leaves the recent list, gameFile
		// and the changes flag untouched. Bytes are read through RomManager, so the length
		// reflects any expansion.
		prepareSave();
		
		OutputStream out = new FileOutputStream(file);
		byte[] data = new byte[RomManager.StaticAccess.getRomLength()];
		
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) RomManager.StaticAccess.readByte(i);
		}
		
		out.write(data);
		out.close();
		
		if (!test) {
			recentFiles.add(file);
			
			gameFile = file;

			changeWatcher.clearChangesFlag();
			
			updateTitle();
		}
	}
	
	/**
	 * Save changes as an IPS patch
	 * 
	 * @param file the file to write
	 */
	private void saveIPS(File file) throws IOException {
		prepareSave();
		
		// The patch records the differences between the current data and the base ROM file on
		// disk.
		IPS ips = new IPS(roms[0], romFile);
		ips.writeToFile(file);
		
		recentFiles.add(file);
		
		gameFile = file;
		
		changeWatcher.clearChangesFlag();
		
		updateTitle();
	}
	
	/**
	 * Builds a 64K Z80 memory image with the first 0x8000 ROM bytes at 0 and bank 2 loaded through
	 * loadBank2. Writes to port 0xffff load another bank, so the routine from the checksum.sms
	 * resource, copied to 0xc700 and run there, can reach the whole ROM. A nonzero byte at 0xc000
	 * marks success; the result is little-endian at 0xc210, so 0x34 and 0x12 give 0x1234.
	 */
	private static int calcSEGAchecksum() throws IOException {
		int[] mem = new int[0x10000];
		RomManager.StaticAccess.copyFromROM(0, mem, 0, 0x8000);
		RomManager.StaticAccess.loadBank2(mem, 2);
		
		Z80 z80 = Z80Factory.create(mem);
		z80.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(int port, int value, int cycles) {
				if (port == 0xffff) {
					RomManager.StaticAccess.loadBank2(mem, value);
				}
			}
		});
		
		byte[] segaChkSum = IOUtilities.toByteArray(Thread.currentThread().getContextClassLoader().getResourceAsStream("checksum.sms"));
		for (int i = 0; i < segaChkSum.length; i++) {
			mem[0xc700 + i] = segaChkSum[i]&0xff;
		}
		z80.execute(0xc700);
		
		if (mem[0xc000] > 0) {
			return mem[0xc210] | (mem[0xc211] << 8);
		}
		
		throw new IOException("Failed to detect ROM Header.");
	}
	
	/**
	 * The order matters: animation stops before the model reparses data it reads; transactions and
	 * change history reset so freshly loaded data counts as unchanged; blocked banks clear; then
	 * editors are destroyed, the animation updater is recreated (and started if enabled) and
	 * editors reopen on the new data.
	 */
	private void parseData() {
		stopAnimationUpdater();
		
		gameDataModel.parseData();
		
		TransactionManager.getInstance().reset();
		changeWatcher.reset();
		
		blockedBanks.clear();
		
		updateUIcomponents();
		
		destroyEditors();
		createAnimationUpdater();
		reopenEditors();
	}
	
	protected void updateUIcomponents() {
		gameEditorModel.updateUIcomponents();
	}
	
	/**
	 * Wraps the model's updater so updateThread returns to null however the thread ends, which
	 * stopAnimationUpdater waits for.
	 */
	protected void createAnimationUpdater() {
		final Runnable animationUpdater = gameEditorModel.createAnimationUpdater();
		
		// Wrapper to unset updateThread whenever the run method exits, also by an exception
		updater = new Runnable() {
			@Override
			public void run() {
				try {
					animationUpdater.run();
				} finally {
					updateThread = null;
				}
			}
		};
		
		if (Boolean.parseBoolean(properties.getProperty("Animations"))) {
			startAnimationUpdater();
		}
	}
	
	/**
	 * Stops the animations updater
	 * 
	 * @return {@code true} if the updater was running
	 */
	public static boolean stopAnimationUpdater() {
		if (updateThread == null) {
			return false;
		}
		
		Thread thread;
		
		while ((thread = updateThread) != null) {
			thread.interrupt();
		}
		
		return true;
	}
	
	/**
	 * Starts the animations updater
	 */
	public static void startAnimationUpdater() {
		updateThread = new Thread(updater, "Updater");
		updateThread.start();
	}
	
	protected void reopenEditors() {
		if (gameEditorModel != null)
			gameEditorModel.reopenEditors();
	}
	
	protected void destroyEditors() {
		if (gameEditorModel != null) {
			// Editors are dropped and a garbage collection is requested before new editors are
			// created.
			gameEditorModel.destroyEditors();
			
			System.gc();
		}
	}
	
	/**
	 * Runs a {@link Runnable} while "blocking" a bank, so that {@link #findFreeBlock(int, int, boolean)}
	 * skips that bank when searching for free space.
	 * 
	 * @param bank the bank to block
	 * @param r the code to run
	 */
	public static void runWithBlockedBank(int bank, final Runnable r) {
		// Only unblock the bank afterwards if it was not blocked already
		boolean isNewBank = window.blockedBanks.add(bank);
		
		try {
			r.run();
		} finally {
			if (isNewBank) {
				window.blockedBanks.remove(bank);
			}
		}
	}

	/**
	 * @param from the first address to check
	 * @param to the end of the search range (exclusive)
	 * @return the address where an RLE pattern begins, or {@code -1} if none was found
	 */
	public static int findRLEpattern(int from, int to) {
		for (int i = from; i < to; i++) {
			int length = 0;
			while ((RomManager.StaticAccess.readByte(i+length) & 0x80) != 0
					&& ((i+length) & 0x3fff) >= (i & 0x3fff)) {
				length += (RomManager.StaticAccess.readByte(i+length) & 0x7f) + 1;
			}
			if (length > 0 && i+length < to && RomManager.StaticAccess.readByte(i+length) == 0) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Decodes lengths until a 0 byte or at least 0x4000. A byte with the high bit set adds (b &
	 * 0x7f) and skips that many following bytes, while any other byte adds its value and skips one
	 * byte. For example 0x83 a b c 0x05 x 0x00 gives 3 + 5 = 8.
	 */
	public static int getRLElength(int address) {
		int length = 0;
		int i = 0;
		while (length < 0x4000 && RomManager.StaticAccess.readByte(address+i) > 0) {
			int skip = RomManager.StaticAccess.readByte(address+i) & 0x7f;
			length += skip;
			if ((RomManager.StaticAccess.readByte(address+i) & 0x80) != 0) {
				i += skip;
			} else {
				i++;
			}
			i++;
		}
		return length;
	}
	
	public static int getRunLengthAt(int address) {
		return getRunLength(RomManager.StaticAccess.readByte(address));
	}
	
	/**
	 * Maps a byte to 1..128: 0x01 gives 1, 0x7f gives 127, and both 0x80 and 0x00 give 128 because
	 * (0 - 1) & 0x7f is 127.
	 */
	public static int getRunLength(int b) {
		return (((b-0x01) & 0x7f) +1);
	}
	
	/**
	 * Grows to the next power of two or by one bank, depending on the ExpandToPowerOf2 setting.
	 */
	private static void expand() {
		if (Boolean.parseBoolean(properties.getProperty("ExpandToPowerOf2"))) {
			RomManager.StaticAccess.expandToNextPowerOf2();
		} else {
			RomManager.StaticAccess.addBanks(1);
		}
	}
	
	/**
	 * Finds a free block of the size specified
	 * 
	 * @param size the minimum number of bytes to be free, greater than 0 and at most 0x4000
	 * @return the offset (i.e. address in the ROM) where the block begins, or a negative value if none was found
	 * @see #findFreeBlock(int, boolean)
	 * @see #findFreeBlock(int, int)
	 * @see #findFreeBlock(int, int, boolean)
	 */
	public static int findFreeBlock(int size) {
		// Searches without expanding first; only if that fails and the ROM can grow does it
		// expand, after asking unless expandAlways is set.
		int blockStart = findFreeBlock(size, false);

		if (blockStart < 0 && RomManager.StaticAccess.canExpand()) {
			if (expandAlways || JOptionPane.showConfirmDialog(window, TextProvider.get("MessageExpand"),
					TextProvider.get("TitleExpand"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				return findFreeBlock(size, true);
			}
		}
		
		return blockStart;
	}
	
	public static int findFreeBlock(int size, int blockHint) {
		return findFreeBlock(size, blockHint, false);
	}
	
	public static int findFreeBlock(int size, boolean shouldExpand) {
		return findFreeBlock(size, 0, shouldExpand);
	}

	/**
	 * Finds a free block to insert data with the size specified
	 * 
	 * @param size the size of the block in bytes, greater than 0 and at most 0x4000
	 * @param blockHint the bank to search in, or a value below 1 to search the whole ROM
	 * @param shouldExpand whether or not to expand the ROM if needed
	 * @return the offset (i.e. address in the ROM) where the block begins, or a negative value if none was found
	 */
	public static int findFreeBlock(int size, int blockHint, boolean shouldExpand) {
		// A block never crosses a 0x4000 bank boundary, so larger sizes are rejected.
		if (size <= 0 || size > 0x4000) {
			throw new IllegalArgumentException("Size must be greater than 0 and at most the size of a bank but was: " + size);
		}
		
		int from = 0;
		int to = RomManager.StaticAccess.getRomLength();
		
		// A hint of 1 or more limits the search to that single bank and disables expansion.
		if (blockHint >= 1) {
			from = 0x4000 * blockHint;
			to = from + 0x4000;
			
			shouldExpand = false;
		}
		
		if (from < 0x168) {
			from = 0x168;
		}
		// Requests smaller than 4 bytes are treated as 4, so the returned block always has at
		// least 4 free bytes.
		if (size < 4) // minimum size of free data block
			size = 4;
		
		TextData textData = window.gameDataModel.getTextData();
		Tiles[] tiles = window.gameDataModel.getTiles();
		
		int lastEndingByte = textData.getLastByteOfEndingSequence();
		
		int nextBlockSearchFlag = -1;
		int cntNull = 0;
		int i = from;
		while (shouldExpand || i + size <= to) {

			if (shouldExpand) {
				if (i + size >= to) {
					expand();
					if (RomManager.StaticAccess.getRomLength() == to) {
						return -1;
					}
					to = RomManager.StaticAccess.getRomLength();
				}
			}
			
			// If the last byte of the candidate window is not free, no window starting between i
			// and that byte can be entirely free, so the search jumps ahead by size.
			if (i + size <= to && RomManager.StaticAccess.readByte(i + size - 1) != 0xff) {
				i += size;
			}
			
			if (i == lastEndingByte)
				i++;
			
			// Skip if it would cross banks or is part of a blocked bank
			int bank = i / 0x4000;
			// Moves to the next bank start while the block would cross a bank, e.g. i = 0x3ffe
			// with size 4 reaches 0x4002 and jumps to 0x4000, or while the bank is blocked. The
			// blocked test is skipped for the bank already accepted in the previous iteration.
			while (i + size <= to && (((i & 0x3fff) + size > 0x4000) || (bank != nextBlockSearchFlag && window.blockedBanks.contains(bank)))) {
				i = (i & ~0x3fff) + 0x4000;
				bank++;
			}
			
			nextBlockSearchFlag = bank;
			
			// Free bytes are 0xff, checked in pairs from both ends inward until (size-1)/2+1 pairs
			// match; the count is then doubled to mark the whole window free. For size 5 that is 3
			// pairs, giving 6, which is at least 5.
			while (i + size <= to && RomManager.StaticAccess.readByte(i+cntNull) == 0xff 
					&& RomManager.StaticAccess.readByte(i + size - 1 - cntNull) == 0xff
					&& (i & 0x3fff) + size <= 0x4000) {
				cntNull++;
				if (cntNull >= (size-1)/2 + 1) {
					cntNull *= 2;
					break;
				}
			}
			// A free-looking window may still overlap tile data in the same bank. Compressed tiles
			// span their RLE length plus the control bytes, times BPP; for example length 254 at 4
			// BPP spans (254 + 1 + 1 + 1) * 4 = 1028 bytes. On overlap the search restarts just
			// past the tiles.
			if (cntNull >= size) {
				if (tiles!=null) {
					for (Tiles e : tiles) {
						if (i / 0x4000 == e.getSource() / 0x4000) {
							if (e instanceof CompressedTiles) {
								int length = getRLElength(e.getSource()); 
								length = (length + (length-1)/0x7f + 1 + 1)*e.getBPP();
								if (e.getSource() < i + cntNull 
										&& (e.getSource() >= i || e.getSource() + length > i)) {
									i = e.getSource() + length - 1;
									// next run
									cntNull = 0;
									break;
								}
							} else {
								if (e.getSource() < i + cntNull 
										&& (e.getSource() >= i || e.getSource() + e.getSize() > i)) {
									i = e.getSource() + e.getSize() - 1;
									// next run
									cntNull = 0;
									break;
								}
							}
						}
					}
				}
				if (cntNull >= size)
					return i;
			}
			
			i += Math.max(1, cntNull);
			cntNull = 0;
		}
		
		// For a hinted bank with no free space, the game model's makeSpace result is returned
		// instead.
		if (blockHint >= 1) {
			return window.gameDataModel.makeSpace(size, blockHint);
		}
		
		return -1;
	}

	/**
	 * Attempt to find free blocks for data blocks with the sizes specified
	 * <p>
	 * Entries in {@code blockSizes} that are not greater than 0 are skipped.
	 * The order of the returned array matches the order in {@code blockSizes}.
	 * 
	 * @param blockSizes the sizes of the blocks to find
	 * @return A new array containing the block locations or {@code null} if no blank areas of the given sizes were found 
	 * @see #ensureFreeBlocks(int[])
	 */
	public static int[] findFreeBlocks(int[] blockSizes) {
		// Unlike findFreeBlock this always asks before expanding, even when expandAlways is set.
		int[] blockLocations = findFreeBlocks(blockSizes, false);
		
		if (blockLocations == null && RomManager.StaticAccess.canExpand()) {
			if (JOptionPane.showConfirmDialog(window, TextProvider.get("MessageExpand"),
					TextProvider.get("TitleExpand"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				blockLocations = findFreeBlocks(blockSizes, true);
			}
		}
		return blockLocations;
	}
	
	/**
	 * Attempt to find free blocks for data blocks with the sizes specified, all within one bank
	 * 
	 * @param blockSizes the sizes of the blocks to find
	 * @param shouldExpand whether or not to expand the ROM if needed
	 * @return An array containing the block locations or {@code null} if no blank areas of the given sizes were found
	 * @see #ensureFreeBlocks(int[])
	 * @see #findFreeBlocks(int[])
	 */
	public static int[] findFreeBlocks(int[] blockSizes, boolean shouldExpand) {
		// Tries each bank from 1 upward, so bank 0 is never used and all blocks share one bank.
		// With expansion it grows the ROM when b reaches the bank count and gives up if growing
		// changes nothing.
		for (int b = 1; shouldExpand || b < RomManager.StaticAccess.getRomLength()/0x4000; b++) {
			if (shouldExpand && b >= window.roms[0].length / 0x4000) {
				int oldRomLength = window.roms[0].length;
				expand();
				if (window.roms[0].length == oldRomLength) {
					return null;
				}
			}
			int[] blockLocations = findFreeBlocks(blockSizes, b);

			if (blockLocations != null) {
				return blockLocations;
			}
		}

		return null;
	}
	
	/**
	 * Attempt to find free blocks for data blocks with the sizes specified.
	 * Expands the ROM if needed.
	 * 
	 * @param blockSizes the sizes of the blocks to find
	 * @return {@code true} if free blocks were found or the ROM was expanded
	 * @see #findFreeBlocks(int[])
	 */
	public static boolean ensureFreeBlocks(int[] blockSizes) {
		// Hint -1 searches the whole ROM, so blocks may land in different banks. If none fit, one
		// expansion is done, after asking unless expandAlways is set, and true is returned without
		// searching again.
		int[] blockLocations = findFreeBlocks(blockSizes, -1);
		
		if (blockLocations == null && RomManager.StaticAccess.canExpand()) {
			if (expandAlways || JOptionPane.showConfirmDialog(window, TextProvider.get("MessageExpand"),
					TextProvider.get("TitleExpand"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				expand();
				return true;
			}
		}
		
		if (blockLocations != null) {
			return true;
		}
		return false;
	}

	public static int[] findFreeBlocks(int[] blockSizes, int blockHint) {
		int[] blockLocations = new int[blockSizes.length];
		Arrays.fill(blockLocations, -1);
		
		for (int i = 0; i < blockLocations.length; i++) {
			if (blockSizes[i] > 0) {
				blockLocations[i] = findFreeBlock(blockSizes[i], blockHint, false);
				if (blockLocations[i] < 0) {
					break;
				}
				// Each found block is filled with 0 for the rest of the call so later sizes cannot
				// land on the same bytes. The second loop fills them back with 0xff, so the ROM's
				// free bytes end up as before. Entries with size 0 or less stay -1; for example
				// {16, 0, 8} gives {a, -1, b}.
				RomManager.StaticAccess.fill(blockLocations[i], blockLocations[i] + blockSizes[i], 0);
			}
		}
		for (int i = 0; i < blockLocations.length; i++) {
			if (blockLocations[i] >= 0) {
				RomManager.StaticAccess.fill(blockLocations[i], blockLocations[i] + blockSizes[i], 0xff);
			}
		}
		
		for (int i = 0; i < blockLocations.length; i++) {
			if (blockSizes[i] > 0 && blockLocations[i] < 0) {
				return null;
			}
		}
		return blockLocations;
	}
	
	/**
	 * Hides the changes of the current transaction once it is committed.
	 * The flag is cleared automatically after the commit.
	 */
	public static void clearChanges() {
		// Must be called after the transaction has started, since transactionStarted resets the
		// flag.
		shouldHideChanges = true;
	}
	
	/**
	 * Writes each (offset, value) pair straight into roms[0], bypassing transactions, runs the
	 * emulator, and then restores the old values. The temporary ROM is written before
	 * runInEmulator returns, so the restore does not affect the running emulator.
	 */
	public static void runInEmulator(int[][] data) {
		int[] rom = window.roms[0];
		int[] oldData = new int[data.length];
		for (int i = 0; i < oldData.length; i++) {
			int offset = data[i][0];
			int value = data[i][1];
			oldData[i] = RomManager.StaticAccess.readByte(offset);
			rom[offset] = value;
		}
		
		window.runInEmulator();
		
		for (int i = 0; i < oldData.length; i++) {
			rom[data[i][0]] = oldData[i];
		}
	}
	
	/**
	 * Uses the stored emulator, or asks for one when it is missing. A .jar runs under this JVM's
	 * java with -jar, a .app starts through "open -a", and anything else is executed directly;
	 * every process runs in the emulator's folder with the temporary ROM as its last argument.
	 */
	private void runInEmulator() {
		File emulatorFile = null;
		
		String emulator = properties.getProperty("Emulator");
		if (emulator != null) {
			emulatorFile = new File(emulator);
		}
		if (emulatorFile == null || !emulatorFile.exists()) {
			emulatorFile = showEmulatorFileChooser();
		}
		if (emulatorFile == null) {
			return;
		}
		
		final File tempFile = new File(getHomeDirectory(), "temp.sms");
		
		Process emulatorProcess = null;
		if (emulatorFile.getName().endsWith(".jar")) {
			File javaBin = new File(new File(System.getProperty("java.home")), "bin");
			if (javaBin.exists()) {
				try {
					saveROM(tempFile, true);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(window, TextProvider.get("MessageErrorSave") + ":\n" + e.getMessage().replace("{}", e.getMessage()),
							TextProvider.get("TitleErrorSave"),
							JOptionPane.ERROR_MESSAGE);
					return;
				}

				String[] args = new String[] {new File(javaBin, "java").getPath(), "-jar", null, tempFile.getAbsolutePath()};
				try {
					args[2] = emulatorFile.getPath();
					emulatorProcess = Runtime.getRuntime().exec(args, null, emulatorFile.getParentFile());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				saveROM(tempFile, true);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(window, TextProvider.get("MessageErrorSave") + ":\n" + e.getMessage(),
						TextProvider.get("TitleErrorSave"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			boolean macApp = emulatorFile.getName().endsWith(".app");

			String[] args = new String[macApp ? 4 : 2];
			if (macApp) {
				args[0] = "open";
				args[1] = "-a";
			}
			args[args.length-2] = emulatorFile.getPath();
			args[args.length-1] = tempFile.getAbsolutePath();

			try {
				emulatorProcess = Runtime.getRuntime().exec(args, null, emulatorFile.getParentFile());
			} catch (IOException e) {
				e.printStackTrace();
			}
			// For .app the process handle is dropped, so no output readers start and temp.sms is
			// only deleted by exit.
			if (macApp) {
				emulatorProcess = null;
			}
		}
		
		if (emulatorProcess != null) {
			final Process proc = emulatorProcess;
			// log output
			new Thread(new Runnable() {
				@Override
				public void run() {
					BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
					String line;
					try {
						while ((line = reader.readLine()) != null) {
							System.out.println(line);
						}
						reader.close();

						// The temporary ROM is deleted once the emulator's standard output closes.
						tempFile.delete();
					} catch (IOException e) {
						e.printStackTrace();
					}				
				}
			}, "Emulator Output Reader").start();

			// log error
			new Thread(new Runnable() {
				@Override
				public void run() {
					BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
					String line;
					try {
						while ((line = reader.readLine()) != null) {
							System.err.println(line);
						}
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}				
				}
			}, "Emulator Error Reader").start();
		}
	}
	
	/**
	 * If exit returns because the user cancelled, the restart hook is removed so a later exit does
	 * not relaunch the program.
	 */
	static void restart() {
		Thread restartThread = new Thread(RESTART_RUNNABLE);
		Runtime.getRuntime().addShutdownHook(restartThread);
		exit();
		Runtime.getRuntime().removeShutdownHook(restartThread);
	}
	
	/**
	 * @return the ROM data. Index {@code 0} is current data, index {@code 1} is original data
	 */
	protected int[][] getROM() {
		return window.roms;
	}
	
	@Override
	public void setIconImage(Image image) {
		super.setIconImage(image);
		
		// Also sets the macOS dock icon; failure on other platforms is ignored.
		try {
			MacUtilities.setDockIconImage(image);
		} catch (Exception e) {
			// no dock to set icon to
		}
	}
	
	/**
	 * The JAR's folder when running from a JAR, otherwise the working directory; shutdown.ips,
	 * temp.sms, Entities.txt and update files all live here.
	 */
	public static File getHomeDirectory() {
		File jar = getJARfile();
		if (jar != null && jar.exists()) {
			return jar.getParentFile();
		}
		return new File(".");
	}
	
	/**
	 * Prefers TITLE.jar in the working directory, then the location this class was loaded from if
	 * it is a .jar, and otherwise returns null.
	 */
	private static File getJARfile() {
		// JAR file in the working directory
		File jar = new File(TITLE + ".jar");
		if (jar.exists()) {
			return jar;
		}
		// Otherwise the location this class was loaded from
		jar = SourceUtilities.getLocation(KiddEd.class);
		if (jar.getName().endsWith(".jar")) {
			return jar;
		}
		return null;
	}
	
	/**
	 * A settings file in the working directory takes precedence, and saveSettings writes back to
	 * the same file that was chosen here.
	 */
	private static File getConfigFile() {
		File config = new File(TITLE + ".ini");
		if (config.exists()) {
			return config;
		}
		return new File(KiddEd.getHomeDirectory(), TITLE + ".ini");
	}
	
	public static File getRomFile() {
		return romFile;
	}
	
	public static File getGameFile() {
		return gameFile;
	}
	
	/**
	 * The most recent file is the first entry in the list's iteration order.
	 */
	public static File getMostRecentFile() {
		if (recentFiles.isEmpty())
			return null;
		return recentFiles.iterator().next();
	}
	
	/**
	 * Attempts to open the {@code &lt;KiddEd home dir&gt;/shutdown.ips} file which is saved
	 * automatically upon shutdown of KiddEd if any changes have been done.
	 * <br>
	 * If the file does not exist, this method does nothing and simply returns {@code false}.
	 * 
	 * @return {@code true} if the file was opened, {@code false} otherwise
	 */
	private static boolean openShutdownFileIfAvailable() {
		// The file is deleted after one attempt whether or not it opened, so a broken file cannot
		// block every later start. Opening it goes through openFile, so it applies on top of the
		// base ROM.
		File shutdownFile = new File(getHomeDirectory(), "shutdown.ips");
		
		boolean shutdownFileFound = false;
		
		if (shutdownFile.exists()) {
			shutdownFileFound = window.openFile(shutdownFile, false);
			shutdownFile.delete();
			
			changeWatcher.hideChanges();
		}
		
		return shutdownFileFound;
	}
	
	private static void installQuitHandlerOnMacOS() {
		try {
			// Only when os.name is exactly "Mac OS X" is the application menu's Quit routed
			// through exit().
			if (!"Mac OS X".equals(System.getProperty("os.name"))) {
				return;
			}
			
			MacUtilities.setQuitHandler(new Runnable() {
				@Override
				public void run() {
					exit();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		KiddEd.args = args;
		
		// Registered first so an abnormal shutdown still saves edits. The look and feel is set
		// before the frame exists and settings are loaded before the event-thread startup code
		// runs.
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		// native PLAF
		try {
			// set it before the creation of the JFrame
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("apple.eawt.quitStrategy", "CLOSE_ALL_WINDOWS");
			installQuitHandlerOnMacOS();
			System.setProperty("com.apple.mrj.application.apple.menu.about.name", TITLE);     
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
				new KeyEventDispatcher() {
					@Override
					public boolean dispatchKeyEvent(KeyEvent e) {
						// While the window is focused, releasing Alt is consumed and pressing Alt
						// clears any menu selection, so a lone Alt press does not leave the menu
						// bar selected.
						if (!window.isFocused()) {
							return false;
						}
						
						if (e.getKeyCode() == KeyEvent.VK_ALT) {
							if (e.getID() == KeyEvent.KEY_RELEASED) {
								return true;
							} else {
								MenuSelectionManager.defaultManager().clearSelectedPath();
							}
						}
						
						return false;
					}
				});
		
		loadSettings();
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				window = new KiddEd();

				TextProvider.cleanUpOldLanguageFiles();
				
				int updateOption = properties.getInt("Update");
				if (updateOption < 0) {
					updateOption = new CheckUpdatesDialog(window, window).getResult();
					properties.setProperty("Update", updateOption + "");
				}
				// A marker left by a different version is removed, so after switching versions
				// updates can be downloaded again.
				if (!VERSION.equals(properties.getProperty("UpdateVersion"))) {
					properties.remove("UpdateVersion");
				}
				if (updateOption >= 1) {
					window.checkUpdates(updateOption >= 2, true);
				}
				
				// A file named on the command line is opened on top of the remembered base ROM,
				// loaded without a reset since openFile parses afterwards.
				if (args.length > 0 && window.openROM(new File(properties.getProperty("RomFile")), true, false)) {
					File file = new File(args[0]);
					if (file.exists()) {
						if (window.openFile(file)) {
						    window.setVisible(true);
						    return;
						}
					}
				}
				
				// Otherwise the first recent file that still exists and opens is used, with
				// shutdown.ips applied over it.
				if (Boolean.parseBoolean(properties.getProperty("OpenMostRecentOnStartup")) && 
						window.openROM(new File(properties.getProperty("RomFile")), true, false)) {
					for (File file : recentFiles) {
						if (file.exists() && window.openFile(file)) {
							openShutdownFileIfAvailable();
							
							window.setVisible(true);
							return;
						}
					}
				}
				
				// Last resort: a full load of the remembered ROM or the chooser; if no ROM data
				// exists afterwards the program ends.
				if (!window.openROM(new File(properties.getProperty("RomFile")), true, true)) {
					window.showROMFileChooser(window);
				}
				
				if (window.roms[0] == null) {
					System.exit(0);
				}
				
				openShutdownFileIfAvailable();
				
				window.setVisible(true);
			}
		});
	}
	
	/**
	 * Updates the title of the window to show the filename of the file
	 */
	private static final void updateTitle() {
		if (window == null) {
			return;
		}
		
		String fileName = "Untitled.ips";
		if (gameFile != null)
			fileName = gameFile.getName();
		window.setTitle((changeWatcher.hasChanges() ? "*" : "") + fileName + " - " + TITLE);
	}
	
	public static Properties getProperties() {
		return properties;
	}
	
	public static EntityLabelProvider getEntityLabelProvider() {
		return entityLabelProvider;
	}
}
