/*
 * Holds icons painted straight onto Graphics. AddIcon fills two 2-pixel bars that cross at the
 * centre of a 16 by 16 square, in the component's foreground colour or in grey.
 */
package editors;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icons drawn in code.
 */
public class Icons {
	/**
	 * A "+", drawn grey when disabled.
	 */
	public static class AddIcon implements Icon {
		private final boolean enabled;

		public AddIcon(boolean enabled) {
			this.enabled = enabled;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(enabled ? c.getForeground() : java.awt.Color.GRAY);
			g.fillRect(x + 7, y + 2, 2, 12);
			g.fillRect(x + 2, y + 7, 12, 2);
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}
	}
}
