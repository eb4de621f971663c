package widgets;

import javax.swing.JComboBox;

import data.Palette;
import data.Tileset;
import panels.ScalablePanel;

/**
 * A choice of tilesets, each shown as its tiles.
 */
@SuppressWarnings("serial")
public class TilesetComboBox extends JComboBox<Tileset> {
	private ScalablePanel scaleParent;

	public TilesetComboBox(Tileset[] tilesets, Palette palette) {
		setTilesets(tilesets, palette);
	}

	public void setTilesets(Tileset[] tilesets, Palette palette) {
		removeAllItems();
		for (Tileset tileset : tilesets) {
			addItem(tileset);
		}
	}

	public void setScaleParent(ScalablePanel scaleParent) {
		this.scaleParent = scaleParent;
	}
}
