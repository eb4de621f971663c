package editors;

import data.Palette;
import data.Shop;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import panels.ItemPanel;

import transactions.TransactionManager;

import widgets.BCDTextField;

/** Editor for shop items. */
public class ItemEditor extends JDialog {
	
	/** The singleton editor. */
	private static ItemEditor editor;
	
	/** The panels displaying each item. */
	private final ItemPanel[] itemPanels;
	
	/** The text fields for editing item prices. */
	private final BCDTextField[] textFields;
	
	/** Creates a ItemEditor instance. */
	private ItemEditor(JFrame parent, final Shop shop, Tileset stageTileset, Palette palette, int[] vram) {
		super(parent, TextProvider.get("TitleItem"), false);
		
		LinkedList<Shop.ItemHandle> itemHandles = shop.getItemHandles();
		
		itemPanels = new ItemPanel[itemHandles.size()];
		textFields = new BCDTextField[itemPanels.length];
		
		// A nonzero row count fixes the rows, and GridLayout derives the columns from it. So 8
		// items give 2x4 and 6 items give 1x6, while fewer than 4 items give 0 rows and lay out in
		// 4 columns.
		setLayout(new GridLayout(itemPanels.length / 4, 4));
		
		int index = 0;
		for (final Shop.ItemHandle item : itemHandles) {
			JPanel panel = new JPanel(new BorderLayout());
			
			itemPanels[index] = new ItemPanel(vram, shop, item, stageTileset, palette);
			
			panel.add(itemPanels[index], BorderLayout.CENTER);
			
			// Each price field commits only its own item, in its own transaction, when its action
			// fires.
			textFields[index] = new BCDTextField(1, shop.getItemPrice(item), true, new ActionListener() {
				
				@Override public void actionPerformed(ActionEvent ae) {
					final BCDTextField textField = (BCDTextField) ae.getSource();
					
					TransactionManager.getInstance().runTransaction(new Runnable() {
						
						@Override public void run() {
							shop.setItemPrice(item, textField.getValue());
						}
						
					});
				}
				
			});
			
			panel.add(textFields[index], BorderLayout.SOUTH);
			
			panel.setBorder(BorderFactory.createEtchedBorder());
			
			add(panel);
			
			index++;
		}
		
		setResizable(false);
		pack();
		
		setLocationRelativeTo(parent);
	}

	/** Closes the ItemEditor. */
	public static void close() {
		if (editor != null) editor.setVisible(false);
	}

	/** Destroys the item editor. */
	public static void destroy() {
		if (editor != null) editor.dispose();
		editor = null;
	}

	/**
	 * Opens the ItemEditor, creating it if necessary.
	 * @param parentWindow   The parent window.
	 * @param shop           The Shop to use for the editor.
	 * @param stageTileset   The Tileset associated with the current stage.
	 * @param palette        The Palette to use for rendering the items.
	 * @param vram           The VRAM contents the items are drawn from.
	 */
	public static void open(JFrame parentWindow, Shop shop, Tileset stageTileset, Palette palette, int[] vram) {
		if (editor != null) {
			int index = 0;
			// Prices are refilled in handle order, which assumes the same number and order of
			// items as at creation. The item panels keep the shop, tileset and palette given then.
			for (Shop.ItemHandle item : shop.getItemHandles()) editor.textFields[index++].setValue(shop.getItemPrice(item));
		}
		else {
			editor = new ItemEditor(parentWindow, shop, stageTileset, palette, vram);
		}
		
		editor.setVisible(true);
	}
	
}
