/*
 * Rebuilds the hacks menu from the game data model each time the menu opens, with one checkbox per
 * hack, ticked when that hack is applied. Toggling an item runs a transaction that registers the
 * hack's changeable object and then applies or unapplies the hack to match the new tick.
 */
package editors;

import hacks.Hack;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import transactions.TransactionManager;

class HacksMenuListener implements MenuListener {
    private final JMenu menu;
    
    HacksMenuListener(JMenu menu)
    {
        this.menu = menu;
    }
    
    public void menuSelected(MenuEvent event)
    {
        // Clearing first stops items from piling up, because the list is regenerated on every
        // opening.
        this.menu.removeAll();
        Hack[] hacks = KiddEd.window.gameDataModel.getHacks();
        JCheckBoxMenuItem item;
        for (Hack hack : hacks)
        {
            item = new JCheckBoxMenuItem(hack.toString());
            final JCheckBoxMenuItem fItem = item;
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event)
                {
                    TransactionManager.getInstance().runTransaction(new Runnable() {
                        public void run()
                        {
                            // The changeable is added before apply or unapply runs, so it is part
                            // of the transaction before the hack alters it.
                            TransactionManager.getInstance().addTransactionObject(hack.getChangable(), 0);
                            if (fItem.isSelected())
                                hack.apply();
                            else
                                hack.unapply();
                        }
                    });
                }
            });
            menu.add(item);
        }
        // Ticks are set only after every item is added; item i matches hacks[i] because the menu
        // was emptied and filled in the same order.
        for (int i = 0; i < hacks.length; i++)
            menu.getItem(i).setSelected(hacks[i].isApplied());
    }
    public void menuDeselected(MenuEvent event)
    {}
    public void menuCanceled(MenuEvent event)
    {}
}
