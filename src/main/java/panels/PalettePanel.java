package panels;

import javax.swing.JPanel;

import data.Palette;

@SuppressWarnings("serial")
public class PalettePanel extends JPanel {
	private Palette palette;
	private int from;
	private int to = 16;
	private int selectedColorIndex;

	public PalettePanel(Palette palette) {
		setPalette(palette);
	}

	public void setPalette(Palette palette) {
		this.palette = palette;
	}

	public void setRange(int from, int to) {
		this.from = from;
		this.to = to;
	}

	public void setSelectedColorIndex(int selectedColorIndex) {
		this.selectedColorIndex = selectedColorIndex;
	}

	public int getSelectedColorIndex() {
		return selectedColorIndex;
	}
}
