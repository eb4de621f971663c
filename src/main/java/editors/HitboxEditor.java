/*
 * Builds a non-modal dialog for the 54 four-byte hitbox records stored in ROM at ADDRESS_HITBOXES,
 * each holding x, width, y and height. Picking a record in the combo box loads its bytes into four
 * integer fields, and saveChanges writes those fields back to the record named by prevSelection.
 * Saving runs when the selection changes, when the window is closed and in close(), so
 * prevSelection must keep pointing at the record the fields show until after each save. A
 * read-only text area lists, for each hitbox index, the places given in usedHitboxes.
 */
package editors;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jalbenix.JalbeNixAddresses;

import rom.RomManager;

import widgets.IntegerTextField;

/** Editor for the hitboxes. */
public class HitboxEditor extends JDialog {
	
	/** The singleton editor. */
	private static HitboxEditor editor;
	
	/** The previously selected hitbox. */
	private int prevSelection;
	
	/** The text fields for editing hitbox values. */
	private final IntegerTextField[] textFields = new IntegerTextField[4];
	
	/** Creates a HitboxEditor instance. */
	private HitboxEditor(JFrame parent, List<?>[] usedHitboxes) {
		super(parent, TextProvider.get("TitleHitbox"), false);
		
		// Record i starts at ADDRESS_HITBOXES + i * 4; for example, record 3 starts 12 bytes past
		// the base.
		String[] hitboxes = new String[54];
		for (int i = 0; i < hitboxes.length; i++) {
			int baseAddress = JalbeNixAddresses.ADDRESS_HITBOXES + i * 4;
			// Casting x and y to byte makes them signed offsets, so a stored 0xF8 shows as -8,
			// while width and height stay as read.
			int x       = (byte) RomManager.StaticAccess.readByte(baseAddress + 0);
			int width   =            RomManager.StaticAccess.readByte(baseAddress + 1);
			int y       = (byte) RomManager.StaticAccess.readByte(baseAddress + 2);
			int height  =            RomManager.StaticAccess.readByte(baseAddress + 3);
			
			hitboxes[i] = String.format("%02X: ", i) + TextProvider.get("Hitbox") + ": [" + x + ", " + width + ", " + y + ", " + height + "]";
		}
		
		addWindowListener(new WindowAdapter() {
			
			@Override public void windowClosing(WindowEvent we) {
				// Closing from the window frame stores the record currently shown before the
				// dialog goes away.
				saveChanges();
			}
			
		});
		
		final JComboBox hitboxSelection = new JComboBox(hitboxes);
		hitboxSelection.addActionListener(new ActionListener() {

			@Override public void actionPerformed(ActionEvent ae) {
				// Saving must come before the new record is read, because prevSelection still
				// names the record whose values are in the fields; it is only moved to the new
				// index at the end of this handler.
				saveChanges();
				
				byte x = (byte) RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES + hitboxSelection.getSelectedIndex() * 4 + 0);
				
				int width   =  RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES + hitboxSelection.getSelectedIndex() * 4 + 1);
				
				byte y = (byte) RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES + hitboxSelection.getSelectedIndex() * 4 + 2);
				int height  = RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES + hitboxSelection.getSelectedIndex() * 4 + 3);

				textFields[0].setValue(x);
				textFields[1].setValue(width);
				textFields[2].setValue(y);
				textFields[3].setValue(height);

				prevSelection = hitboxSelection.getSelectedIndex();
			}
			
		});
		
		hitboxSelection.addKeyListener(new KeyAdapter() {
			
			@Override public void keyPressed(KeyEvent ke) {
				switch (ke.getKeyCode()) {
					// Pressing P prints the ROM address of the selected record in hex to standard
					// output.
					case KeyEvent.VK_P: System.out.println(Integer.toHexString(JalbeNixAddresses.ADDRESS_HITBOXES + hitboxSelection.getSelectedIndex() * 4)); break;
				}
			}
			
		});
		
		setLayout(new BorderLayout());
		add(hitboxSelection, BorderLayout.NORTH);
		
		JPanel panel = new JPanel(new GridLayout(2, 4, 4, 4));
		// The even-indexed fields, x and y, get true as the third argument, and the odd ones,
		// width and height, get false, matching which bytes are read as signed.
		for (int i = 0; i < textFields.length; i++) textFields[i] = new IntegerTextField(1, 0, ((i & 1) == 0));
		
		// Show the values of the initially selected hitbox
		textFields[0].setValue((byte) RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES + 0));
		// These values come from record 0, matching the combo box's first entry and
		// prevSelection's default of 0.
		textFields[1].setValue(RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES + 1));
		textFields[2].setValue((byte) RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES + 2));
		textFields[3].setValue(RomManager.StaticAccess.readByte(JalbeNixAddresses.ADDRESS_HITBOXES + 3));
		
		panel.add(new JLabel("X:"));
		panel.add(textFields[0]);
		panel.add(new JLabel(TextProvider.get("Width") + ":"));
		panel.add(textFields[1]);
		panel.add(new JLabel("Y:"));
		panel.add(textFields[2]);
		panel.add(new JLabel(TextProvider.get("Height") + ":"));
		panel.add(textFields[3]);
		
		add(panel, BorderLayout.CENTER);
		
		// Fixed preferred viewport size for the list of used hitboxes
		@SuppressWarnings("serial")
		JTextArea textArea = new JTextArea() {
			// The fixed 600 by 400 viewport keeps pack() from sizing the dialog to the whole text.
			@Override public Dimension getPreferredScrollableViewportSize() {
				int width = 600, height = 400;
				return new Dimension(width, height);
			}
		};
		
		textArea.setEditable(false);
		// Each index gets one line with a hex prefix; a null list leaves just the prefix, and no
		// newline follows the last line.
		for (int i = 0; i < usedHitboxes.length; i++) {
			textArea.append(String.format("%02X: ", i));
			
			if (usedHitboxes[i] != null) {
				boolean firstRun = true;
				for (Object obj : usedHitboxes[i]) {
					if (!firstRun) textArea.append(", ");
					
					textArea.append(obj.toString());
					
					firstRun = false;
				}
			}
			
			if (i < usedHitboxes.length - 1) textArea.append("\n");
		}
		// Moving the caret to 0 makes the scroll pane start at the top rather than at the end of
		// the appended text.
		textArea.setCaretPosition(0);
		
		add(new JScrollPane(textArea), BorderLayout.SOUTH);
		
		pack();
		setLocationRelativeTo(parent);
	}

	/** Saves any changes made by the user. */
	private void saveChanges() {
		RomManager.StaticAccess.writeByte(JalbeNixAddresses.ADDRESS_HITBOXES + prevSelection * 4 + 0, textFields[0].getValue());
		RomManager.StaticAccess.writeByte(JalbeNixAddresses.ADDRESS_HITBOXES + prevSelection * 4 + 1, textFields[1].getValue());
		RomManager.StaticAccess.writeByte(JalbeNixAddresses.ADDRESS_HITBOXES + prevSelection * 4 + 2, textFields[2].getValue());
		RomManager.StaticAccess.writeByte(JalbeNixAddresses.ADDRESS_HITBOXES + prevSelection * 4 + 3, textFields[3].getValue());
	}
	
	/** Closes the HitboxEditor. */
	public static void close() {
		if (editor != null) {
			// Unlike destroy, this saves first and then drops the reference without disposing, so
			// the next open builds a fresh dialog from current ROM bytes.
			editor.saveChanges();
			editor.setVisible(false);
			editor = null;
		}
	}
	
	/** Destroys the hitbox editor. */
	public static void destroy() {
		if (editor != null) editor.dispose();
		editor = null;
	}
	
	/**
	 * Opens the HitboxEditor, creating it if necessary.
	 * @param parentWindow   The parent window.
	 * @param usedHitboxes   An array of lists of the places where each hitbox is used.
	 */
	public static void open(JFrame parentWindow, List<?>[] usedHitboxes) {
		// usedHitboxes is only read at construction; reopening a live editor ignores the new
		// argument.
		if (editor == null) editor = new HitboxEditor(parentWindow, usedHitboxes);
		editor.setVisible(true);
	}
	
}
