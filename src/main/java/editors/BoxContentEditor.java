/*
 * Shows a single reusable dialog for editing a 72-byte ROM table, one entity type per box, laid
 * out as 6 rows of 12 with an entity preview above each hex field. A combo box picks one of 17
 * levels, and each level's byte at addressBoxIndices plus its index names the highlighted box;
 * clicking another box rewrites that byte at once. Entity type edits stay in the fields until OK
 * writes all 72 back starting at address. The static open, close, destroy and saveState methods
 * act on the one shared instance.
 */
package editors;

import common.Properties;
import common.ScreenUtilities;

import data.LevelSpriteTileset;
import data.Palette;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import panels.EntityPanel;

import rom.RomManager;

import widgets.HexTextField;

public class BoxContentEditor extends JDialog
{
	/**
	 * Null until the first open and again after destroy, so the next open builds a new dialog with
	 * the addresses then given.
	 */
	private static BoxContentEditor editor = null;
	
	/**
	 * Parallel arrays: index i holds the field and preview for the byte at address + i.
	 */
	private final HexTextField[] textFields = new HexTextField[72];
	private final EntityPanel[] entityPanels = new EntityPanel[72];
  /**
   * Index into entityPanels of the highlighted box; each listener clears the old highlight before
   * setting the new one, so at most one panel is selected.
   */
  private int selectedBox;
  
  /**
   * Not final because open swaps them on a reused dialog; the field listeners read them through
   * BoxContentEditor.this, so previews use the current ones.
   */
  private LevelSpriteTileset tileset;
  private Palette palette;
  
  private final JComboBox<String> levelSelection;
	
	private BoxContentEditor(final int address, final int addressBoxIndices, final int addressUpdateEntities,
                           final LevelSpriteTileset tileset, final Palette palette, final int selectedLevel)
	{
		setTitle(TextProvider.get("TitleBoxContent"));
    
    this.tileset = tileset;
    this.palette = palette;
		setLayout(new BorderLayout());
		
		{
			// The {} placeholder gets 1 + i in upper-case hex, so the 17 entries are numbered 1
			// through 11 hex.
			final String[] s = new String[17];
			for (int i =0; i < s.length; i++)
				s[i] = TextProvider.get("BoxIndex").replace("{}", Integer.toHexString(1 + i).toUpperCase());
		
			levelSelection = new JComboBox<>(s);
			// Added after the combo is filled, so building it fires nothing before any panel
			// exists; open later triggers it through setSelectedIndex.
			levelSelection.addActionListener(new ActionListener() {        
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          entityPanels[selectedBox].setSelected(false);
          // Example: selecting index 3 reads the byte at addressBoxIndices + 3, and a value of 10
          // highlights the eleventh box; the byte must be below 72 to index the array.
          selectedBox = RomManager.StaticAccess.readByte(addressBoxIndices + levelSelection.getSelectedIndex());
          entityPanels[selectedBox].setSelected(true);        
        }
      });
			add(levelSelection, BorderLayout.NORTH);
		}
		
		{
			final JPanel panel = new JPanel(new GridLayout(6, 12, 4, 4));
			add(panel, BorderLayout.CENTER);
			
			for (int i =0; i < textFields.length; i++)
			{
				final JPanel entry = new JPanel(new BorderLayout());
				// The preview starts from the same ROM byte as the field below it.
				final EntityPanel entityPanel = new EntityPanel(RomManager.StaticAccess.readByte(address + i), 0, 20, tileset, palette, addressUpdateEntities);
				entityPanel.setMaximumSize(new Dimension(32, 32));
				final int index = i;
				entityPanels[index] = entityPanel;
        entityPanel.addActionListener(new ActionListener() {          
          @Override
          public void actionPerformed(final ActionEvent e)
          {
            entityPanels[selectedBox].setSelected(false);
            // Writes to the ROM immediately, not on OK, so Cancel does not undo a changed box
            // choice.
            RomManager.StaticAccess.writeByte(addressBoxIndices + levelSelection.getSelectedIndex(), index);
            selectedBox = index;
            entityPanels[selectedBox].setSelected(true);        
          }
        });
				entry.add(entityPanel, BorderLayout.CENTER);
				// Size 1 means one byte shown as two hex digits; the listener redraws the preview
				// with the field's value.
				entry.add(textFields[i] = createHexTextField(1, RomManager.StaticAccess.readByte(address + i), new ActionListener() {          
          @Override
          public void actionPerformed(final ActionEvent e)
          {
            final HexTextField field = (HexTextField) e.getSource();
            entityPanel.setEntityType(field.getValue(), 0, 20, BoxContentEditor.this.tileset,
                                      BoxContentEditor.this.palette);
          }
        }), BorderLayout.SOUTH);
				
				// Up raises the value one step at a time until the preview reports valid or the
				// value reaches 99 decimal; a value already at 99 or above is left alone.
				textFields[i].registerKeyboardAction(new ActionListener() {        
          @Override
          public void actionPerformed(final ActionEvent e)
          {
            int i = textFields[index].getValue();
            if (i < 99)
              do
              {
                textFields[index].setText(Integer.toHexString(++i));
              } while (i < 99 && !entityPanel.isValid());
          }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
				// Down lowers it the same way, stopping at 16 decimal; a value of 16 or less is
				// left alone.
				textFields[i].registerKeyboardAction(new ActionListener() {        
          @Override
          public void actionPerformed(final ActionEvent e)
          {
            int i = textFields[index].getValue();
            if (i > 16)
              do
              {
                textFields[index].setText(Integer.toHexString(--i));
              } while (i > 16 && !entityPanel.isValid());
          }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);
				
				entry.setBorder(BorderFactory.createEtchedBorder());
				panel.add(entry);
			}
		}
		
		{
			final JPanel panel = new JPanel(new FlowLayout());
			final JButton okButton = new JButton(TextProvider.get("ButtonOK"));
			okButton.addActionListener(new ActionListener() {        
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          // Writes all 72 field values, whether or not they changed.
          for (int i = 0; i < textFields.length; i++)
            RomManager.StaticAccess.writeByte(address + i, textFields[i].getValue());
          setVisible(false);
        }
      });
			final JButton cancelButton = new JButton(TextProvider.get("ButtonCancel"));
			cancelButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          // Only hides; unsaved field edits are replaced when open reloads the fields from ROM.
          setVisible(false);
        }
      });
			
			panel.add(okButton);
			panel.add(cancelButton);
			add(panel, BorderLayout.SOUTH);
			
			setResizable(false);
		}
	}
	
	private static HexTextField createHexTextField(final int size, final int value, final ActionListener l)
	{
		final HexTextField field = new HexTextField(size, value, l);
		
		field.addFocusListener(new FocusAdapter() {
      @Override
			public void focusLost(final FocusEvent e)
			{
				final HexTextField field = (HexTextField) e.getComponent();
				int value = field.getValue();
				
				// On focus loss the value is clamped to 2..99 decimal and reprinted with size * 2
				// hex digits, e.g. 0x70 (112) becomes 63 and 1 becomes 02.
				if (value < 2)
					value = 2;
				else if (value > 99)
					value = 99;
				
				field.setText(String.format("%0" + (size * 2) + "X", value));
			}
		});
		
		return field;
	}
	
	public static void open(final JFrame mainFrame, final int address, final int addressBoxIndices, final int addressUpdateEntities,
                       	  final LevelSpriteTileset tileset, final Palette palette,
                       	  final int selectedLevel, final Properties properties)
	{
		// A reused dialog reloads its values and swaps tileset and palette. The listeners keep the
		// address, addressBoxIndices and addressUpdateEntities given when it was first built.
		if (editor != null)
		{
      editor.tileset = tileset;
      editor.palette = palette;
      for (int i = 0; i < editor.entityPanels.length; i++)
        editor.textFields[i].setValue(RomManager.StaticAccess.readByte(address + i));
		}
		else
		{
			editor = new BoxContentEditor(address, addressBoxIndices, addressUpdateEntities, tileset, palette, selectedLevel);
			
			try
			{
				// A missing or unreadable saved position, signalled by NumberFormatException,
				// falls back to centring on the main window.
				editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"),
						               properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			}
			catch (final NumberFormatException e)
			{
				editor.setLocationRelativeTo(mainFrame);
			}

			try
			{
				// saveState stores Width and Height only for resizable dialogs, and the
				// constructor makes this one non-resizable, so this normally falls through to
				// pack.
				editor.setSize(properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"),
						           properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
			}
			catch (final NumberFormatException e)
			{
				editor.pack();
			}
		}
		
		// JComboBox fires its action event even when the index is unchanged, so this re-reads the
		// level's box byte and moves the highlight.
		editor.levelSelection.setSelectedIndex(selectedLevel);
		
		// Recentres a restored position for which getScreen finds no screen.
		if (ScreenUtilities.getScreen(editor) == null)
			editor.setLocationRelativeTo(mainFrame);
		
		editor.setVisible(true);
	}
	
	public static void close()
  {
    // Keeps the instance and its listeners, so the next open reuses it.
    if (editor != null)
      editor.setVisible(false);
  }
	
	public static void destroy()
	{
		if (editor != null)
			editor.dispose();
		
		editor = null;
	}
	
	public static void saveState(final Properties properties)
	{
		if (editor != null)
		{
			// Keys are Window plus the class's simple name plus a suffix, matching the ones open
			// reads; Open records whether the dialog was showing.
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", "" + editor.isVisible());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", "" + editor.getX());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", "" + editor.getY());
			
			if (editor.isResizable())
			{
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width", "" + editor.getWidth());
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height", "" + editor.getHeight());
			}
		}
	}
}
