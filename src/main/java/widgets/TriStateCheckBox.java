/*
 * Adds a mixed state to a JCheckBox, drawn over the normal box as a short horizontal bar.
 * setSemiChecked unchecks the box and then sets the flag. Both setSelected and any item state
 * change clear it.
 */
package widgets;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box with a third, mixed state set by setSemiChecked and left by setSelected or a
 * click. The mixed state is drawn as a dash in the unchecked box.
 */
@SuppressWarnings("serial")
public class TriStateCheckBox extends JCheckBox {
	private boolean semiChecked;

	public TriStateCheckBox(String text) {
		super(text);
		// Any item state change, such as a click, leaves the mixed state.
		addItemListener(e -> setSemiCheckedState(false));
	}

	public void setSemiChecked() {
		// setSelected clears the flag, so the flag must be set after it.
		setSelected(false);
		setSemiCheckedState(true);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		setSemiCheckedState(false);
	}

	private void setSemiCheckedState(boolean semiChecked) {
		this.semiChecked = semiChecked;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Icon box = UIManager.getIcon("CheckBox.icon");
		if (semiChecked && box != null) {
			// The box sits at the left, centred vertically.
			Insets insets = getInsets();
			g.setColor(getForeground());
			// The bar is half the box icon wide and 2 pixels tall, starting a quarter of the icon
			// width in from the left inset.
			g.fillRect(insets.left + box.getIconWidth() / 4, getHeight() / 2 - 1, box.getIconWidth() / 2, 2);
		}
	}
}
