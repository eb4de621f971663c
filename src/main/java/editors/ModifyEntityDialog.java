/*
 * Shows a modal editor for one level entity, with a live preview panel and label, hex fields for
 * type, extra data and position, and a priority combo built from the slot-usage flags. The
 * caller's arrays act as in/out parameters: entityData holds type, vertical position, horizontal
 * position and extra data at indices 0 to 3, and slot[0] holds the sprite slot. Each edit
 * re-renders the preview through EntityPanel.setEntityType and enables OK only while the panel
 * reports the entity valid. Only OK writes values back, so Cancel or closing leaves entityData and
 * slot as they were.
 */
package editors;

import common.ComponentWrapper;

import data.LevelSpriteTileset;
import data.Palette;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import panels.EntityPanel;

import widgets.HexTextField;

@SuppressWarnings("serial")
public class ModifyEntityDialog extends JDialog
{
	/**
	 * Builds and shows the dialog; because it is modal, the final setVisible call blocks until OK,
	 * Cancel or closing disposes it.
	 */
	private ModifyEntityDialog(JFrame parent, int[] entityData, int[] slot, boolean[] usedSlots, int topPrioritySlot, boolean octopusTentacle, LevelSpriteTileset sprites, Palette palette, final int addressUpdateEntities, final EntityLabelProvider entityLabelProvider)
	{
		super(parent, TextProvider.get("TitleModifyEntity"), true);

		setLayout(new BorderLayout());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Working copies kept in fields so every listener below reads and updates the same type,
		// extra data and slot.
		type = entityData[0];
		extraData = entityData[3];
		this.slot = slot[0];
		final JButton ok = new JButton(TextProvider.get("ButtonOK"));
		final EntityPanel entityPanel = new EntityPanel(type, extraData, this.slot, sprites, palette, addressUpdateEntities);
		entityPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		final JLabel entityLabel = new JLabel(entityLabelProvider.getLabel(type, extraData));
		// This local HexTextField shadows the type field, which is why the listeners reach the
		// field through ModifyEntityDialog.this.
		final HexTextField type = new HexTextField(1, entityData[0], new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						int newType = ((HexTextField)event.getSource()).getValue();
						ModifyEntityDialog.this.type = newType;
						entityPanel.setEntityType(newType, extraData, ModifyEntityDialog.this.slot, sprites, palette);
						ok.setEnabled(entityPanel.isValid());
						entityLabel.setText(entityLabelProvider.getLabel(ModifyEntityDialog.this.type, extraData));
						pack();
					}
				});
		type.selectAll();
		// Up steps the type one hex value at a time until the panel reports a valid entity or 0x63
		// is reached; from 0x10, if 0x11 is invalid and 0x12 valid, it ends on 0x12.
		type.registerKeyboardAction(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						int typeInt = type.getValue();
						if(typeInt < 0x63)
						{
							do
							{
								++typeInt;
								type.setText(Integer.toHexString(typeInt));
							}
							while(typeInt < 0x63 && !entityPanel.isValid());
						}
					}
				}, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
		// Down mirrors the Up key with a floor of 0x01, stopping at the first lower value the
		// panel accepts.
		type.registerKeyboardAction(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						int typeInt = type.getValue();
						if(typeInt > 0x01)
						{
							do
							{
								--typeInt;
								type.setText(Integer.toHexString(typeInt));
							}
							while(typeInt > 0x01 && !entityPanel.isValid());
						}
					}
				}, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);
		final HexTextField vPos = new HexTextField(1, entityData[1], null);
		final HexTextField hPos = new HexTextField(1, entityData[2], null);
		final HexTextField extra = new HexTextField(1, entityData[3], new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						int newExtra = ((HexTextField)event.getSource()).getValue();
						extraData = newExtra;
						entityPanel.setEntityType(ModifyEntityDialog.this.type, newExtra, ModifyEntityDialog.this.slot, sprites, palette);
						ok.setEnabled(entityPanel.isValid());
						pack();
					}
				});
		// Same stepping for extra data over the full byte range, with a ceiling of 0xFF here and a
		// floor of 0x00 below.
		extra.registerKeyboardAction(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						int extraDataInt = extra.getValue();
						if(extraDataInt < 0xFF)
						{
							do
							{
								++extraDataInt;
								extra.setText(Integer.toHexString(extraDataInt));
							}
							while(extraDataInt < 0xFF && !entityPanel.isValid());
						}
					}
				}, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
		extra.registerKeyboardAction(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						int extraDataInt = extra.getValue();
						if(extraDataInt > 0x00)
						{
							do
							{
								--extraDataInt;
								extra.setText(Integer.toHexString(extraDataInt));
							}
							while(extraDataInt > 0x00 && !entityPanel.isValid());
						}
					}
				}, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);

		//Slot 6 is not counted as used for octopus tentacles
		if(octopusTentacle)
			usedSlots[6] = false;

		// Counts combo entries: "Top" and "Top A" always, one per used numbered slot 6 to 15, then
		// optional extras below.
		int numSlots = 2;
		for(int i = 6; i < 16; i++)
		{
			if(usedSlots[i])
				++numSlots;
		}

		// A separate "Top B" entry appears when another entity already holds the second-to-last
		// slot.
		if(slot[0] != usedSlots.length - 2 && usedSlots[usedSlots.length - 2])
			++numSlots;

		// An entity currently at top priority takes no numbered slot, so one extra free numbered
		// entry is offered for it to move into.
		if(slot[0] == 5 || slot[0] >= topPrioritySlot)
			++numSlots;

		String[] slotNames = new String[numSlots];
		int actualSlot = 0;
		int selectedIndex = -1;
		// selectedIndex is set just before the matching name is stored, so it equals that entry's
		// combo index.
		if(slot[0] == 5)
			selectedIndex = actualSlot;
		slotNames[actualSlot++] = TextProvider.get("PriorityTop");
		if(slot[0] == usedSlots.length - 2)
			selectedIndex = actualSlot;
		slotNames[actualSlot++] = TextProvider.get("PriorityTop") + " A";
		if(slot[0] == usedSlots.length - 1)
			selectedIndex = actualSlot;
		if(slot[0] != usedSlots.length - 2 && usedSlots[usedSlots.length - 2])
		{
			slotNames[actualSlot++] = TextProvider.get("PriorityTop") + " B";
		}
		// Index of the first numbered entry, 2 or 3 depending on whether "Top B" was added.
		final int offset = actualSlot;
		int lastUsedSlot = octopusTentacle ? 13 : 5;
		for(int i = 6; i < usedSlots.length - 2 && actualSlot < slotNames.length; ++i)
		{
			if(i == slot[0])
				selectedIndex = actualSlot;
			if(usedSlots[i])
			{
				// Labels count down from slot 6: slot 6 shows "9", slot 7 "8", slot 15 "0".
				slotNames[actualSlot++] = "" + (9 - (i - 6));
				lastUsedSlot = i;
			}
		}
		// Fills any remaining entries with free slots after the last used one; the bound on
		// slotNames keeps the table from overflowing.
		for(int i = lastUsedSlot + 1; i < usedSlots.length - 2 && actualSlot < slotNames.length; ++i)
		{
			slotNames[actualSlot++] = "" + (9 - (i - 6));
		}

		final JComboBox priority = new JComboBox(slotNames);
		priority.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent arg0)
					{
						// Entries past the fixed ones map back by index: with offset 2, entry 4
						// gives 2 + 6 = slot 8, or 2 + 14 = 16 for octopus tentacles.
						ModifyEntityDialog.this.slot = priority.getSelectedIndex() - offset;
						if(ModifyEntityDialog.this.slot < 0)
						{
							if(priority.getSelectedIndex() == 0)
								ModifyEntityDialog.this.slot = 5;
							else
							{
								ModifyEntityDialog.this.slot = topPrioritySlot;
								// Only the "Top B" entry, the one just before offset, maps to
								// topPrioritySlot + 1.
								if(slot[0] != usedSlots.length - 2 && usedSlots[usedSlots.length - 2] && priority.getSelectedIndex() == offset - 1)
									++ModifyEntityDialog.this.slot;
							}
						}
						else
						{
							if(octopusTentacle)
								ModifyEntityDialog.this.slot += 14;
							else
								ModifyEntityDialog.this.slot += 6;
						}
						entityPanel.setEntityType(ModifyEntityDialog.this.type, extraData, ModifyEntityDialog.this.slot, sprites, palette);
						ok.setEnabled(entityPanel.isValid());
						pack();
					}
				});
		// Preselects the entry found for slot[0]; selectedIndex stays -1 if no entry matched.
		priority.setSelectedIndex(selectedIndex);

		// Type 0x01 cannot be retyped here, and its priority controls are left out below.
		if(entityData[0] == 0x01)
			type.setEnabled(false);

		JPanel imagePanel = new JPanel(new BorderLayout());
		imagePanel.add(ComponentWrapper.wrapComponent(entityPanel), BorderLayout.CENTER);
		imagePanel.add(ComponentWrapper.wrapComponent(entityLabel), BorderLayout.SOUTH);
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(imagePanel, BorderLayout.NORTH);
		add(buttonPanel, BorderLayout.CENTER);

		if(entityData[0] != 0x01)
		{
			JPanel priorityPanel = new JPanel();
			buttonPanel.add(priorityPanel, BorderLayout.NORTH);
			priorityPanel.add(new JLabel(TextProvider.get("Priority")));
			priorityPanel.add(priority);
		}

		// Two rows of label and field pairs.
		JPanel optionsPanel = new JPanel(new GridLayout(2, 4, 4, 4));
		buttonPanel.add(optionsPanel, BorderLayout.CENTER);
		optionsPanel.add(new JLabel(TextProvider.get("Type")));
		optionsPanel.add(type);
		optionsPanel.add(new JLabel(TextProvider.get("ExtraData")));
		optionsPanel.add(extra);
		optionsPanel.add(new JLabel(TextProvider.get("HorizontalPosition")));
		optionsPanel.add(hPos);
		optionsPanel.add(new JLabel(TextProvider.get("VerticalPosition")));
		optionsPanel.add(vPos);

		JPanel panel1 = new JPanel(new FlowLayout());

		ok.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// The only place results reach the caller; the arrays are filled before dispose so
				// open's caller sees them once the modal call returns.
				slot[0] = ModifyEntityDialog.this.slot;
				entityData[0] = type.getValue();
				entityData[1] = vPos.getValue();
				entityData[2] = hPos.getValue();
				entityData[3] = extra.getValue();
				dispose();
			}
		});
		JButton cancel = new JButton(TextProvider.get("ButtonCancel"));
		cancel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				dispose();
			}
		});

		panel1.add(ok);
		panel1.add(cancel);
		add(panel1, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);
		// Enter anywhere in the dialog triggers OK.
		getRootPane().setDefaultButton(ok);
		setVisible(true);
	}

	/**
	 * Static entry point; it returns only after the dialog closes, and the caller then reads
	 * entityData and slot[0].
	 */
	public static void open(JFrame parent, int[] entityData, int[] slot, boolean[] usedSlots, int topPrioritySlot, boolean octopusTentacle, LevelSpriteTileset sprites, Palette palette, final int addressUpdateEntities, final EntityLabelProvider entityLabelProvider)
	{
		new ModifyEntityDialog(parent, entityData, slot, usedSlots, topPrioritySlot, octopusTentacle, sprites, palette, addressUpdateEntities, entityLabelProvider);
	}

	/**
	 * Current type, extra data and slot shown in the preview, updated by the listeners.
	 */
	private int type;
	private int extraData;
	private int slot;
}
