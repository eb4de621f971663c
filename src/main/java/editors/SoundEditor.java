/*
 * A single shared Swing dialog edits one Sound's music and effects and previews them by emulating
 * a Z80 driving an SN76489 on a background thread. open() creates or reuses the dialog, moves its
 * change listener to the given Sound and refreshes every control, while close() and destroy() stop
 * playback by clearing the volatile playing flag. The player thread copies ROM into a fresh 64K
 * memory image, writes the request byte and calls the update routine once per frame until playing
 * drops and a short countdown expires. From list index 48 on, sound IDs skip three values, an
 * offset repeated in playback, naming and removal.
 */
package editors;

import changes.Change;
import changes.ChangeListener;

import common.ComponentWrapper;
import common.Properties;
import common.ScreenUtilities;

import data.Sound;

import editor.Z80Factory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import mastersystem.OutputListener;
import mastersystem.SN76489;
import mastersystem.SoundPlayer;
import mastersystem.Z80;

import rom.RomManager;

import transactions.TransactionManager;

public class SoundEditor extends JDialog {

	/**
	 * Addresses inside the emulated RAM; the two status addresses are matched against output ports
	 * in the player's listener, one lower when the sound cannot adjust tempo.
	 */
	private static final int PSGLIB_BANK_PSG = 0xC118;
	private static final int PSGLIB_BANK_PSG_SFX = 0xC119;
	private static final int PSGLIB_TEMPO_ADJUSTMENT = 0xC11A;
	private static final int PSGLIB_PSG_MUSIC_STATUS = 0xC11B;
	private static final int PSGLIB_PSG_SFX_STATUS = 0xC132;

	/**
	 * Created lazily by open() and cleared by destroy(), so at most one dialog exists at a time.
	 */
	private static SoundEditor instance;

	/**
	 * Replaced by open(), which also moves soundChangeListener from the old Sound to the new one.
	 */
	private Sound sound;
	/**
	 * Called through cpu.execute once per emulated frame; fixed when the dialog is built, since
	 * open() passes it only when creating the instance.
	 */
	private final int addressUpdateSound;
	/**
	 * Its selected index is the sound index every action uses; only playback and removal apply the
	 * skip of three IDs from 48 on.
	 */
	private final JComboBox<String> soundSelection;
	/**
	 * Index 0 means the original engine and 1 PSGlib; the apply button compares this choice with
	 * sound.isNativeEngine().
	 */
	private final JComboBox<String> engine = new JComboBox<>(new String[] { TextProvider.get("SoundEngineOriginal"),
			TextProvider.get("SoundEnginePSGlib") });

	private final JButton buttonImport = new JButton(TextProvider.get("ButtonSoundImport"));
	private final JButton buttonRemove = new JButton(TextProvider.get("ButtonSoundRemove"));
	private final JButton buttonRestore = new JButton(TextProvider.get("ButtonSoundRestore"));

	private final SoundPlayer soundPlayer = new SoundPlayer(44100, 200);
	/**
	 * Volatile because the event thread clears it (stop, selection change, close) while the player
	 * thread polls it each frame.
	 */
	private volatile boolean playing;
	/**
	 * Keeps the list entries in step with the sound count whenever the Sound reports a change.
	 */
	private final ChangeListener soundChangeListener = new ChangeListener() {

		@Override
		public void changeOccurred(Change change) {
			updateSoundNames();
		};
	};

	/**
	 * The icon reads playerThread while painting: a triangle when idle, a square while a playback
	 * thread exists, so every start or stop is followed by play.repaint().
	 */
	private final JButton play = new JButton(new Icon() {

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(c.getForeground());
			if (playerThread == null) {
				g.fillPolygon(new int[] { x + 2, x + 2, x + 14 }, new int[] { y + 2, y + 14, y + 8 }, 3);
			} else {
				g.fillRect(x + 2, y + 2, 12, 12);
			}
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}
	});
	private final JButton add = new JButton(new Icons.AddIcon(true));
	/**
	 * Non-null while a playback runs; set by the play button and cleared by the player thread
	 * itself when its loop ends.
	 */
	private Thread playerThread;

	/**
	 * One Runnable is shared by every playback thread, so shutdownCounter keeps its value between
	 * runs.
	 */
	private Runnable player = new Runnable() {

		// Frames still to emulate after PSGlib reports a stop; pre-decremented in the loop test,
		// so 30 allows 29 more frames, while a user stop leaves it at zero or below and ends the
		// loop at once.
		private int shutdownCounter;

		@Override
		public void run() {
			// Banks 0 to 2 (0x0000 to 0xBFFF) come from ROM; RAM from 0xC000 starts zeroed on
			// every run, so no state carries over.
			final int[] memory = new int[65536];
			RomManager.StaticAccess.copyFromROM(0, memory, 0, 3 * 16384);

			// Bank numbers for PSGlib music and sound effects
			memory[PSGLIB_BANK_PSG] = 1;
			memory[PSGLIB_BANK_PSG_SFX] = 1;

			// Request the selected sound
			if (soundSelection.getSelectedIndex() >= 48) {
				// From index 48 on, three IDs are skipped: index 48 gives 0x80 | 52 = 0xB4,
				// whereas index 47 gives 0x80 | 48 = 0xB0.
				memory[0xc110] = 0x80 | (soundSelection.getSelectedIndex() + 3 + 1);
			} else {
				memory[0xc110] = 0x80 | (soundSelection.getSelectedIndex() + 1);
			}

			// Set tempo adjustment, if available
			if (sound.canAdjustTempo()) {
				memory[PSGLIB_TEMPO_ADJUSTMENT] = 128;
			}

			final Z80 cpu = Z80Factory.create(memory);

			// A new PSG per run, reset and handed to the shared player, so no tone state leaks
			// between previews.
			final SN76489 psg = new SN76489(KiddEd.CYCLES_PER_SECOND, KiddEd.FRAMES_PER_SECOND);
			psg.reset();
			soundPlayer.setPSG(psg);

			soundPlayer.setSoundEnabled(true);
			// Writes to 0xfffe and 0xffff switch ROM banks in memory, writes at the status
			// addresses detect the end of a PSGlib sound, and ports 0x40 to 0x7F go to the PSG.
			cpu.addOutputListener(new OutputListener() {

				@Override
				public void outputAvailable(int port, int value, int cycles) {
					// Without tempo adjustment the status addresses are one lower
					int delay = sound.canAdjustTempo() ? 0 : 1;
					if (port == 0xfffe) {
						RomManager.StaticAccess.loadBank1(memory, value);
					} else if (port == 0xffff) {
						RomManager.StaticAccess.loadBank2(memory, value);
					} else if (port + delay == PSGLIB_PSG_MUSIC_STATUS || port + delay == PSGLIB_PSG_SFX_STATUS) {
						// Detect stop of music in PSGlib upgraded sounds
						if (value == 0) {
							if (!sound.isNativeEngine()) {
								playing = false;
								shutdownCounter = 30;
							}
						}
					} else if (port >> 6 == 1) {
						// Negative values are not passed to the PSG.
						if (value >= 0) {
							psg.processInput(port, value, cycles);
						}
					}
				}
			});
			playing = true;
			// Each pass emulates one frame: run the update routine, then let the player finish
			// that frame's audio.
			while (playing || --shutdownCounter > 0) {
				try {
					cpu.execute(addressUpdateSound);
				} catch (IllegalArgumentException ex) {
					playing = false;
				}
				soundPlayer.finishFrame();
			}
			soundPlayer.setSoundEnabled(false);
			// Cleared here so the next play click starts a new thread and the icon switches back
			// to the triangle.
			playerThread = null;
			play.repaint();
		}
	};

	/**
	 * Builds the engine row, tempo checkbox and sound row at the top, repeat, priority and play in
	 * the centre, and the 2x2 action buttons at the bottom, then sets initial visibility from the
	 * sound.
	 */
	private SoundEditor(Sound sound, int addressUpdateSound) {
		setTitle(TextProvider.get("TitleSound"));
		this.sound = sound;
		this.addressUpdateSound = addressUpdateSound;
		setLayout(new BorderLayout());
		final JButton apply = new JButton(TextProvider.get("ButtonApply"));

		final JPanel panel = new JPanel(new GridLayout(3, 1));
		JPanel row = new JPanel();
		final JPanel checkRow = new JPanel();
		final JCheckBox repeat = new JCheckBox(TextProvider.get("SoundRepeat"));

		final JPanel priority = new JPanel();
		Integer[] priorities = sound.getPriorities();
		// Priorities are listed in reverse order, e.g. [1, 2, 3] is shown as [3, 2, 1].
		Integer[] reversedPriorities = new Integer[priorities.length];
		for (int i = 0; i < priorities.length; i++) {
			reversedPriorities[i] = priorities[priorities.length - 1 - i];
		}
		final JComboBox<Integer> prioritySelection = new JComboBox<>(reversedPriorities);

		final JCheckBox adjustTempo = new JCheckBox(TextProvider.get("AdjustTempoOnPAL"), sound.isAdjustTempo());
		adjustTempo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				SoundEditor.this.sound.setAdjustTempo(adjustTempo.isSelected());
			}
		});
		final JPanel tempoAdjustment = ComponentWrapper.wrapComponent(adjustTempo);
		panel.add(row);

		engine.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Because == binds tighter than ^, apply is enabled only when the choice differs
				// from the current engine: native with PSGlib chosen, or PSGlib with original
				// chosen.
				apply.setEnabled(SoundEditor.this.sound.isNativeEngine() ^ engine.getSelectedIndex() == 0);
				// An upgradable PSGlib sound with PSGlib chosen turns apply into an enabled
				// upgrade button.
				if (engine.getSelectedIndex() != 0 && SoundEditor.this.sound.canUpgradePSGlibEngine()) {
					apply.setText(TextProvider.get("ButtonUpgrade"));
					apply.setEnabled(true);
				} else {
					apply.setText(TextProvider.get("ButtonApply"));
				}
				// Import and remove follow the sound's current engine, not the pending choice in
				// the combo box.
				buttonImport.setEnabled(!SoundEditor.this.sound.isNativeEngine());
				buttonRemove.setEnabled(buttonImport.isEnabled());
			}
		});
		row.add(engine);

		// Three paths: native goes to PSGlib directly, PSGlib with original chosen reverts in a
		// transaction after confirmation, and PSGlib with PSGlib chosen upgrades in a transaction;
		// all then refresh the controls.
		apply.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (SoundEditor.this.sound.isNativeEngine()) {
					try {
						SoundEditor.this.sound.replaceNativeEngineByPSGlib();
					} catch (final IOException ex) {
						JOptionPane.showMessageDialog(SoundEditor.this,
								TextProvider.get("MessageErrorLoadFile") + "\n" + ex.getMessage(),
								TextProvider.get("TitleErrorLoadFile"), JOptionPane.ERROR_MESSAGE);
						return;
					}
				} else {
					if (engine.getSelectedIndex() == 0) {
						if (JOptionPane.showConfirmDialog(SoundEditor.this,
								TextProvider.get("MessageWarningSoundReplace"), TextProvider.get("TitleWarning"),
								JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
							TransactionManager.getInstance().runTransaction(new Runnable() {

								@Override
								public void run() {
									SoundEditor.this.sound.replacePSGlibByNativeEngine();
								}
							});

						}
					} else {
						// Upgrade is handled as transaction
						TransactionManager.getInstance().runTransaction(new Runnable() {

							@Override
							public void run() {
								try {
									SoundEditor.this.sound.upgradePSGlibEngine();
								} catch (IOException ex) {
									JOptionPane.showMessageDialog(SoundEditor.this,
											TextProvider.get("MessageErrorLoadFile") + "\n" + ex.getMessage(),
											TextProvider.get("TitleErrorLoadFile"), JOptionPane.ERROR_MESSAGE);
									// Wrapped unchecked because Runnable.run cannot throw
									// IOException.
									throw new RuntimeException(ex);
								}
							}
						});
						// An upgrade counts as failed if the sound can still be upgraded
						// afterwards; the error is shown and the controls are left as they were.
						if (SoundEditor.this.sound.canUpgradePSGlibEngine()) {
							JOptionPane.showMessageDialog(SoundEditor.this,
									TextProvider.get("MessageErrorUpgradePSGlib"), TextProvider.get("TitleError"),
									JOptionPane.ERROR_MESSAGE);
							return;
						}
						apply.setText(TextProvider.get("ButtonApply"));
					}
				}
				// Same rule as the engine listener: enabled for a pending engine change or a
				// possible upgrade.
				apply.setEnabled(SoundEditor.this.sound.isNativeEngine() ^ engine.getSelectedIndex() == 0 || (engine
						.getSelectedIndex() != 0 && SoundEditor.this.sound.canUpgradePSGlibEngine()));
				buttonImport.setEnabled(!SoundEditor.this.sound.isNativeEngine());
				add.setEnabled(SoundEditor.this.sound.canAddSound());
				buttonRemove.setEnabled(buttonImport.isEnabled());
				repeat.setVisible(!SoundEditor.this.sound.isNativeEngine());
				priority.setVisible(SoundEditor.this.sound.hasPriority(soundSelection.getSelectedIndex()));
				if (priority.isVisible()) {
					prioritySelection.setSelectedItem(SoundEditor.this.sound.getPriority(soundSelection.getSelectedIndex()));
				}
				if (repeat.isVisible()) {
					repeat.setSelected(SoundEditor.this.sound.isRepeat(soundSelection.getSelectedIndex()));
				}
				tempoAdjustment.setVisible(SoundEditor.this.sound.canAdjustTempo());
				if (tempoAdjustment.isVisible()) {
					adjustTempo.setSelected(SoundEditor.this.sound.isAdjustTempo());
				}
				buttonRestore.setEnabled(SoundEditor.this.sound.canRestoreSound(soundSelection.getSelectedIndex()));
				pack();
			}
		});
		row.add(apply);

		row = new JPanel();
		// Assigned here, before updateSoundNames reads it; the listeners above use it only after
		// construction.
		soundSelection = new JComboBox<>();
		updateSoundNames();
		// The running thread read the selected index only at start, so a new selection stops
		// playback and refreshes the per-sound controls.
		soundSelection.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (playerThread != null) {
					playing = false;
				}
				buttonRestore.setEnabled(SoundEditor.this.sound.canRestoreSound(soundSelection.getSelectedIndex()));
				repeat.setVisible(!SoundEditor.this.sound.isNativeEngine());
				priority.setVisible(SoundEditor.this.sound.hasPriority(soundSelection.getSelectedIndex()));
				if (priority.isVisible()) {
					prioritySelection.setSelectedItem(SoundEditor.this.sound.getPriority(soundSelection.getSelectedIndex()));
				}
				if (repeat.isVisible()) {
					repeat.setSelected(SoundEditor.this.sound.isRepeat(soundSelection.getSelectedIndex()));
				}
				pack();
			}
		});
		row.add(soundSelection);

		row.add(add);
		add.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				TransactionManager.getInstance().runTransaction(new Runnable() {

					@Override
					public void run() {
						SoundEditor.this.sound.addSound();
					}
				});
				// Selects the last entry, which is the added sound once the list has grown to the
				// new count.
				soundSelection.setSelectedIndex(soundSelection.getItemCount() - 1);
			}
		});
		add.setDisabledIcon(new Icons.AddIcon(false));

		priority.add(new JLabel(TextProvider.get("Priority")));
		priority.add(prioritySelection);
		prioritySelection.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				TransactionManager.getInstance().runTransaction(new Runnable() {

					@Override
					public void run() {
						SoundEditor.this.sound.setPriority(soundSelection.getSelectedIndex(),
								(Integer) prioritySelection.getSelectedItem());
					}
				});
			}
		});

		panel.add(tempoAdjustment);
		panel.add(row);
		add(panel, BorderLayout.NORTH);

		// Checkbox for repeat
		checkRow.add(repeat);
		checkRow.add(priority);
		repeat.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				SoundEditor.this.sound.setRepeat(soundSelection.getSelectedIndex(), repeat.isSelected());
			}
		});

		// Play button
		row = new JPanel();
		// Toggles playback: starts a new thread when none exists, otherwise asks the running one
		// to stop by clearing playing.
		play.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (playerThread == null) {
					playerThread = new Thread(player, "Sound Player");
					playerThread.start();
				} else {
					playing = false;
				}
				play.repaint();
			}
		});
		row.add(play);
		final JPanel playerPanel = new JPanel(new BorderLayout());
		playerPanel.add(checkRow, BorderLayout.NORTH);
		playerPanel.add(row, BorderLayout.CENTER);
		add(playerPanel, BorderLayout.CENTER);

		// Button panel
		final JPanel buttons = new JPanel(new GridLayout(2, 2));
		buttons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		buttonImport.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				playing = false;
				final File file = KiddEd.showImportSoundChooser(SoundEditor.this);
				if (file != null) {
					TransactionManager.getInstance().runTransaction(new Runnable() {

						@Override
						public void run() {
							try {
								// A false return and an IOException both show the load error; the
								// second also shows the exception message.
								if (!SoundEditor.this.sound.replaceSound(soundSelection.getSelectedIndex(), file)) {
									JOptionPane.showMessageDialog(SoundEditor.this,
											TextProvider.get("MessageErrorLoadFile"),
											TextProvider.get("TitleErrorLoadFile"), JOptionPane.ERROR_MESSAGE);
								}
							} catch (final IOException ex) {
								JOptionPane.showMessageDialog(SoundEditor.this,
										TextProvider.get("MessageErrorLoadFile") + "\n" + ex.getMessage(),
										TextProvider.get("TitleErrorLoadFile"), JOptionPane.ERROR_MESSAGE);
							}
						}
					});
				}
			}
		});
		buttons.add(buttonImport);

		final JButton buttonExport = new JButton(TextProvider.get("ButtonSoundExport"));
		buttonExport.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				File file = KiddEd.showExportSoundChooser(SoundEditor.this,
						new File(soundSelection.getSelectedItem().toString().replaceAll("\\s", "_") + ".psg"));
				if (file != null) {
					SoundEditor.this.sound.exportSound(soundSelection.getSelectedIndex(), file);
				}
			}
		});
		buttons.add(buttonExport);

		buttonRemove.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (playerThread != null) {
					playing = false;
				}
				// Converts the list position to a sound ID slot, e.g. entry 48 becomes 51.
				int index = soundSelection.getSelectedIndex();
				// From index 48 on, three sound IDs are skipped
				if (index >= 48) {
					index += 3;
				}
				SoundEditor.this.sound.removeSound(index);
			}
		});
		buttons.add(buttonRemove);

		buttonRestore.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (playerThread != null) {
					playing = false;
				}
				TransactionManager.getInstance().runTransaction(new Runnable() {

					@Override
					public void run() {
						SoundEditor.this.sound.restoreSound(soundSelection.getSelectedIndex());
					}
				});
			}

		});
		buttons.add(buttonRestore);

		add(buttons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent arg0) {
				if (playerThread != null) {
					playing = false;
				}
			}
		});

		repeat.setVisible(!sound.isNativeEngine());
		priority.setVisible(sound.hasPriority(soundSelection.getSelectedIndex()));
		tempoAdjustment.setVisible(sound.canAdjustTempo());
		setResizable(false);
	}

	/**
	 * Rebuilds the entries only when the sound count changed, keeping the existing names for
	 * indices that remain.
	 */
	private void updateSoundNames() {
		int currentCount = soundSelection.getItemCount();
		if (sound.getSoundCount() == currentCount) {
			return;
		}
		String[] names = new String[sound.getSoundCount()];
		for (int i = 0; i < currentCount && i < names.length; i++) {
			names[i] = soundSelection.getItemAt(i);
		}
		int emptyCount = 0;
		for (int i = currentCount; i < names.length; i++) {
			String value;
			// New entries from 48 on are numbered additional music; below 48 a missing SoundName
			// text becomes an unused effect, counted only among names made in this call.
			if (i >= 48) {
				value = TextProvider.get("AdditionalMusic") + " " + (i - 48 + 1);
			} else {
				value = TextProvider.get("SoundName" + i, true);
				if (value == null) {
					value = TextProvider.get("UnusedSoundEffect") + " " + (++emptyCount);
				}
			}
			// Each name gets its two-digit hex ID with the same three-ID skip, e.g. index 48 gives
			// "B4".
			if (i >= 48) {
				names[i] = String.format("%02X %s", 0x80 | (i + 3 + 1), value);
			} else {
				names[i] = String.format("%02X %s", 0x80 | (i + 1), value);
			}
		}
		int index = soundSelection.getSelectedIndex();
		soundSelection.setModel(new JComboBox<String>(names).getModel());
		// Keeps the previous selection when it still exists, otherwise falls back to the first
		// entry.
		if (index < 0 || index >= soundSelection.getItemCount()) {
			index = 0;
		}
		soundSelection.setSelectedIndex(index);
	}

	/**
	 * Position and size are read only when the dialog is first created; every call rebinds it to
	 * the given Sound, refreshes the controls and shows it.
	 */
	public static void open(JFrame frame, Sound sound, int addressUpdateSound, Properties properties) {
		if (instance == null) {
			instance = new SoundEditor(sound, addressUpdateSound);

			// Location of window
			try {
				// Keys are built from the class name, e.g. "WindowSoundEditorX"; a value that
				// cannot be read as a number falls back to centring on the frame.
				instance.setLocation(
						properties.getInt("Window" + instance.getClass().getSimpleName() + "X"),
						properties.getInt("Window" + instance.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException ex) {
				instance.setLocationRelativeTo(frame);
			}

			// Size of window
			try {
				instance.setSize(
						properties.getInt("Window" + instance.getClass().getSimpleName() + "Width"),
						properties.getInt("Window" + instance.getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException ex) {
				instance.pack();
			}
		}

		// Ensure window is visible
		if (ScreenUtilities.getScreen(instance) == null) {
			instance.setLocationRelativeTo(frame);
		}

		// Detaches from the previous Sound so its changes no longer rebuild this list.
		if (instance.sound != null && instance.sound != sound) {
			instance.sound.removeChangeListener(instance.soundChangeListener);
		}

		// Update settings
		instance.sound = sound;
		instance.sound.addChangeListener(instance.soundChangeListener);
		instance.updateSoundNames();
		instance.engine.setSelectedIndex(sound.isNativeEngine() ? 0 : 1);
		instance.buttonImport.setEnabled(!instance.sound.isNativeEngine());
		instance.add.setEnabled(instance.sound.canAddSound());
		instance.buttonRemove.setEnabled(instance.buttonImport.isEnabled());
		instance.buttonRestore.setEnabled(sound.canRestoreSound(instance.soundSelection.getSelectedIndex()));

		// Show window
		instance.setVisible(true);
	}

	/**
	 * Hides the dialog but keeps it, so the next open() reuses its position and address.
	 */
	public static void close() {
		if (instance != null) {
			if (instance.playerThread != null) {
				instance.playing = false;
			}
			instance.setVisible(false);
		}
	}

	/**
	 * Disposes the dialog and clears the instance, so the next open() builds a new one.
	 */
	public static void destroy() {
		if (instance != null) {
			if (instance.playerThread != null) {
				instance.playing = false;
			}
			instance.dispose();
		}
		instance = null;
	}

	/**
	 * Width and height are written only for a resizable dialog, and the constructor makes this one
	 * non-resizable.
	 */
	public static void saveState(Properties properties) {
		if (instance != null) {
			properties.setProperty("Window" + instance.getClass().getSimpleName() + "Open",
					"" + instance.isVisible());
			properties.setProperty("Window" + instance.getClass().getSimpleName() + "X", "" + instance.getX());
			properties.setProperty("Window" + instance.getClass().getSimpleName() + "Y", "" + instance.getY());
			if (instance.isResizable()) {
				properties.setProperty("Window" + instance.getClass().getSimpleName() + "Width",
						"" + instance.getWidth());
				properties.setProperty("Window" + instance.getClass().getSimpleName() + "Height",
						"" + instance.getHeight());
			}
		}
	}
}
