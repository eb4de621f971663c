/*
 * Places one component in a flow panel with no gaps, aligned left, so the surrounding layout
 * cannot stretch it.
 */
package common;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;

public class ComponentWrapper {

	/**
	 * Wraps the component in a panel that keeps it at its preferred size.
	 */
	public static JPanel wrapComponent(Component component) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.add(component);
		return panel;
	}
}
