/*
 * Rebuilds the language menu each time it opens: a system-default entry, English, and one entry
 * per .ini file in the lang folder under the home directory, with the current choice ticked.
 * Choosing an entry sets or removes the Language property and then asks whether to restart now.
 */
package editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class LanguageMenuListener implements MenuListener {
    private final JMenu menu;
    
    LanguageMenuListener(JMenu menu)
    {
        this.menu = menu;
    }
    
    public void menuSelected(MenuEvent event)
    {
        menu.removeAll();
        
        // A linked set keeps insertion order, so en comes first, and drops duplicates such as an
        // en.ini file.
        HashSet<String> languages = new LinkedHashSet<String>();
        languages.add("en");
        
        String menuString = TextProvider.get("MenuLanguageSystem");
        JCheckBoxMenuItem item;
        // The system entry is ticked only when no Language property is set.
        item = new JCheckBoxMenuItem(menuString, KiddEd.properties.getProperty("Language") == null);
        menu.add(item);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event)
            {
                KiddEd.properties.remove("Language");
                int chosenOption = JOptionPane.showConfirmDialog(KiddEd.window, TextProvider.get("MessageLanguageRestart"), TextProvider.get("TitleLanguageRestart"), JOptionPane.YES_NO_OPTION);
                if (chosenOption == JOptionPane.YES_OPTION)
                    KiddEd.restart();
            }
        });
        
        File langDirectory = new File(KiddEd.getHomeDirectory(), "lang");
        if (langDirectory.isDirectory())
            for (File file : langDirectory.listFiles())
            {
                // The extension check ignores case, so FR.INI is accepted; the code keeps the file
                // name's original case.
                if (file.getName().toLowerCase().endsWith(".ini"))
                    languages.add(file.getName().substring(0, file.getName().lastIndexOf('.')));
            }
        for (final String language : languages)
        {
            // Builds a label key by capitalising the first letter, e.g. fr → MenuLanguageFr, and
            // shows the raw code when TextProvider returns null.
            menuString = TextProvider.get("MenuLanguage" + Character.toUpperCase(language.charAt(0)) + language.substring(1));
            if (menuString == null)
                menuString = language;
            // Ticked only when this code equals the stored Language property.
            item = new JCheckBoxMenuItem(menuString, language.equals(KiddEd.properties.getProperty("Language")));
            menu.add(item);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event)
                {
                    KiddEd.properties.setProperty("Language", language);
                    int chosenOption = JOptionPane.showConfirmDialog(KiddEd.window, TextProvider.get("MessageLanguageRestart"), TextProvider.get("TitleLanguageRestart"), JOptionPane.YES_NO_OPTION);
                    if (chosenOption == JOptionPane.YES_OPTION)
                        KiddEd.restart();
                }
            });
        }
    }
    public void menuDeselected(MenuEvent event)
    {}
    public void menuCanceled(MenuEvent event)
    {}
}
