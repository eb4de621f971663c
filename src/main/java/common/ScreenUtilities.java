/*
 * Finds the screen that holds a component's top-left corner by testing that point against each
 * screen's default bounds.
 */
package common;

import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;

public class ScreenUtilities {

	/**
	 * Returns the screen that holds the component's location, or null when it lies on no screen.
	 */
	public static GraphicsDevice getScreen(Component component) {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		// Only the corner point is tested, so a window whose corner is off every screen gives
		// null, and the editors then recentre it.
		Point location = component.getLocation();
		for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			if (device.getDefaultConfiguration().getBounds().contains(location)) {
				return device;
			}
		}
		return null;
	}
}
