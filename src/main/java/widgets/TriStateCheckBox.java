package widgets;

import java.awt.Graphics;

import javax.swing.JCheckBox;

/**
 * A check box with a third, mixed state set by setSemiChecked and left by setSelected or a
 * click. The mixed state is drawn as a dash over the unchecked box.
 */
@SuppressWarnings("serial")
public class TriStateCheckBox extends JCheckBox {
	private boolean semiChecked;

	public TriStateCheckBox(String text) {
		super(text);
		addItemListener(e -> setSemiCheckedState(false));
	}

	public void setSemiChecked() {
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
		if (semiChecked) {
			// The box sits at the icon's place, left of the text.
			int size = getIconTextGap() + getFont().getSize() / 2;
			int y = getHeight() / 2;
			g.setColor(getForeground());
			g.fillRect(getInsets().left + 3, y - 1, Math.max(4, size - 4), 2);
		}
	}
}
