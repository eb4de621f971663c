/*
 * Rebuilds the recent-files menu each time it opens from the items KiddEd.recentFiles generates,
 * followed by a separator and a checkbox that stores the OpenMostRecentOnStartup property as true
 * or false.
 */
package editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class RecentFilesMenuListener implements MenuListener {
    private final JMenu menu;
    
    RecentFilesMenuListener(JMenu menu)
    {
        this.menu = menu;
    }
    
    public void menuSelected(MenuEvent event)
    {
        // Clearing first stops earlier entries from being duplicated on each opening.
        menu.removeAll();
        for (JRadioButtonMenuItem item : KiddEd.recentFiles.generateMenuItems())
        {
            menu.add(item);
        }
        menu.addSeparator();
        // An unset property parses as false, so the box starts unticked until the option is
        // chosen.
        final JCheckBoxMenuItem item = new JCheckBoxMenuItem(TextProvider.get("MenuOpenMostRecentOnStartup"), Boolean.parseBoolean(KiddEd.properties.getProperty("OpenMostRecentOnStartup")));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event)
            {
                KiddEd.properties.setProperty("OpenMostRecentOnStartup", "" + item.isSelected());
            }
        });
        menu.add(item);
    }
    public void menuDeselected(MenuEvent event)
    {}
    public void menuCanceled(MenuEvent event)
    {}
}
