/*
 * A Swing menu item whose programmatic clicks run without a press delay, because doClick always
 * forwards a press time of zero. The constructors only pass through to JMenuItem.
 */
package common;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Modifizierter Menüeintrag, dessen programmatisch ausgelöste Klicks ohne Verzögerung
 * ausgeführt werden.
 */
@SuppressWarnings("serial")
public class MenuItem extends JMenuItem {
	
	public MenuItem() {
		super();
	}
	
	public MenuItem(Action action) {
		super(action);
	}
	
	public MenuItem(Icon icon) {
		super(icon);
	}
	
	public MenuItem(String text) {
		super(text);
	}
	
	public MenuItem(String text, Icon icon) {
		super(text, icon);
	}
	
	public MenuItem(String text, int mnemonic) {
		super(text, mnemonic);
	}
	
	@Override
	public void doClick(int pressTime) {
		// The requested press time is ignored.
		super.doClick(0);
	}
	
}
