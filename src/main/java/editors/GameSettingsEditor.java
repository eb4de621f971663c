package editors;

import common.Properties;
import common.ScreenUtilities;

import data.GameSettings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import transactions.TransactionManager;

import widgets.BCDTextField;
import widgets.HexTextField;

/** Editor to edit various in-game settings. */
public class GameSettingsEditor extends JDialog {
	
	/** The singleton editor. */
	private static GameSettingsEditor editor;
	
	/** The text field for the score. */
	private final HexTextField score;
	
	/** The text field for the level. */
	private final HexTextField level;
	
	/** The text field for the lives. */
	private final HexTextField lives;
	
	/** The text field for the money. */
	private final HexTextField money;
	
	/** The text field for the number of continue lives. */
	private final HexTextField continueLives;
	
	/** The text field for the cost to continue. */
	private final HexTextField continueCost;

	/** Creates a GameSettingsEditor instance. */
	private GameSettingsEditor(final GameSettings settings) {
		super();
		
		setTitle(TextProvider.get("TitleGameSettings"));
		setLayout(new BorderLayout());
		
		// Three rows of four cells hold two label/field pairs per row, which fits exactly the six
		// settings added below.
		JPanel panel = new JPanel(new GridLayout(3, 4, 4, 4));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		HexTextField temp = new BCDTextField(3, settings.getScore(), true);
		score = temp;
		
		temp = new HexTextField(1, settings.getLevel());
		level = temp;
		
		temp = new BCDTextField(1, settings.getLives(), false);
		lives = temp;
		
		temp = new BCDTextField(3, settings.getMoney(), true);
		money = temp;
		
		temp = new BCDTextField(1, settings.getContinueLives(), false);
		continueLives = temp;
		
		// Throws an exception if there is no option for messing with the continue cost 
		try {
			temp = new BCDTextField(3, settings.getContinueCost(), true);
		}
		catch (IllegalStateException ise) {
			temp = new BCDTextField(1, 0, false);
			temp.setText("");
			temp.setEnabled(false);
		}
		continueCost = temp;
		
		add(panel, BorderLayout.CENTER);
		
		panel.add(new JLabel(TextProvider.get("Score")));
		panel.add(score);
		
		panel.add(new JLabel(TextProvider.get("StartingLevel")));
		panel.add(level);
		
		panel.add(new JLabel(TextProvider.get("Money")));
		panel.add(money);
		
		panel.add(new JLabel(TextProvider.get("Lives")));
		panel.add(lives);
		
		panel.add(new JLabel(TextProvider.get("ContinueCost")));
		panel.add(continueCost);
		
		panel.add(new JLabel(TextProvider.get("ContinueLives")));
		panel.add(continueLives);
		
		JPanel buttonPanel = new JPanel(new FlowLayout());
		
		JButton ok = new JButton(TextProvider.get("ButtonOK"));
		ok.addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent ae) {
				// The level is read once, so the value checked is the same value that gets
				// written.
				final int levelNumber = level.getValue();
				
				// Only levels 1 through 0x11 inclusive are accepted. Any other value shows an
				// error, writes nothing and leaves the dialog open.
				if (levelNumber < 1 || levelNumber > 0x11) {
					JOptionPane.showMessageDialog(
						GameSettingsEditor.this,
						TextProvider.get("MessageStartingLevelInvalid"),
						TextProvider.get("TitleStartingLevelInvalid"),
						JOptionPane.ERROR_MESSAGE
					);
				}
				else {
					// All six setters run inside one runTransaction call rather than six separate
					// ones.
					TransactionManager.getInstance().runTransaction(new Runnable() {
						
						@Override public void run() {
							settings.setScore(score.getValue());
							settings.setLevel(levelNumber);
							settings.setLives(lives.getValue());
							settings.setMoney(money.getValue());
							settings.setContinueLives(continueLives.getValue()); 
							settings.setContinueCost(continueCost.getValue());
						}
						
					});
					
					// The dialog hides only after a valid save. The instance is kept, so open can
					// reuse it.
					setVisible(false);
				}
			}
			
		});
		
		JButton cancel = new JButton(TextProvider.get("ButtonCancel"));
		cancel.addActionListener(new ActionListener() {
			
			@Override public void actionPerformed(ActionEvent ae) {
				setVisible(false);
			}
			
		});
		
		buttonPanel.add(ok);
		buttonPanel.add(cancel);
		
		add(buttonPanel, BorderLayout.SOUTH);

		setResizable(false);
		
		// Pressing Enter in the dialog triggers OK, so it goes through the same level check.
		getRootPane().setDefaultButton(ok);
	}

	/**
	 * Closes the game settings editor.
	 * @see #open(JFrame, GameSettings, Properties)
	 */
	public static void close() {
		// This only hides the editor. The instance and its fields survive until destroy is called.
		if (editor != null) editor.setVisible(false);
	}

	/** Destroys the game settings editor. */
	public static void destroy() {
		// The reference is cleared, so the next open builds a new editor from the settings passed
		// then.
		if (editor != null) editor.dispose();
		editor = null;
	}

	/**
	 * Opens the game settings editor, creating it if necessary.
	 * @param parentWindow   The parent window associated with the editor.
	 * @param settings       The GameSettings to work with.
	 * @param properties     The Properties instance that contains editor states.
	 */
	public static void open(JFrame parentWindow, GameSettings settings, Properties properties) {
		if (editor == null) {
			// The settings are passed to the constructor only here, on first creation. Later opens
			// take the else branch and just reload the fields.
			editor = new GameSettingsEditor(settings);
			
			// The saved position is used only when both coordinates parse as ints. Otherwise the
			// editor is centred on the parent.
			try {
				editor.setLocation(
					properties.getInt("Window" + editor.getClass().getSimpleName() + "X"),
					properties.getInt("Window" + editor.getClass().getSimpleName() + "Y")
				);
			}
			catch (NumberFormatException nfe) {
				editor.setLocationRelativeTo(parentWindow);
			}
			
			// saveState writes width and height only for a resizable editor, and this one is not,
			// so the size normally falls back to pack.
			try {
				editor.setSize(
					properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"),
					properties.getInt("Window" + editor.getClass().getSimpleName() + "Height")
				);
			}
			catch (NumberFormatException nfe) {
				editor.pack();
			}
		}
		else {
			editor.score.setValue(settings.getScore());
			editor.level.setValue(settings.getLevel());
			editor.lives.setValue(settings.getLives());
			editor.money.setValue(settings.getMoney());
			editor.continueLives.setValue(settings.getContinueLives());
			
			// Throws an exception if there is no option for messing with the continue cost
			try {
				// A missing continue cost blanks and disables the field again on each reopen.
				editor.continueCost.setValue(settings.getContinueCost());
			}
			catch (IllegalStateException ise) {
				editor.continueCost.setText("");
				editor.continueCost.setEnabled(false);
			}
		}
		
		// A restored position that lies on no screen is replaced by centring on the parent.
		if (ScreenUtilities.getScreen(editor) == null) editor.setLocationRelativeTo(parentWindow);
		editor.setVisible(true);
	}

	/**
	 * Saves the current state of the game settings editor to a Properties instance.
	 * @param properties   The Properties instance in which to store the editor's state.
	 */
	public static void saveState(Properties properties) {
		if (editor != null) {
			// Each value is stored as a string, built by concatenating with "".
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", editor.isVisible() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", editor.getX() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", editor.getY() + "");
			if (editor.isResizable()) {
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width", editor.getWidth() + "");
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height", editor.getHeight() + "");
			}
		}
	}
	
}
