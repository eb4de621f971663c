package panels;

import java.awt.event.ActionListener;
import java.util.LinkedList;

import data.Palette;
import data.Tiles;

@SuppressWarnings("serial")
public class TilesPanel extends ScalablePanel {
	private Tiles tiles;
	private Palette palette;
	private float scale = 1;
	private int pal;
	private boolean matchParentWidth;
	private boolean multiSelectionEnabled = true;
	private boolean selectionEnabled = true;
	private int[][] selectedTiles = {{0}};
	private final LinkedList<ActionListener> listeners = new LinkedList<>();

	public TilesPanel(Tiles tiles, Palette palette) {
		setTiles(tiles, palette);
	}

	public void setTiles(Tiles tiles, Palette palette) {
		this.tiles = tiles;
		this.palette = palette;
	}

	public void setPal(int pal) {
		this.pal = pal;
	}

	public void setMatchParentWidth(boolean matchParentWidth) {
		this.matchParentWidth = matchParentWidth;
	}

	public void setMultiSelectionEnabled(boolean multiSelectionEnabled) {
		this.multiSelectionEnabled = multiSelectionEnabled;
	}

	public void setSelectionEnabled(boolean selectionEnabled) {
		this.selectionEnabled = selectionEnabled;
	}

	public void setSelectedTiles(int[][] selectedTiles) {
		this.selectedTiles = selectedTiles;
	}

	public int[][][] getSelectedTiles() {
		int[][][] result = new int[selectedTiles.length][][];
		for (int y = 0; y < selectedTiles.length; y++) {
			result[y] = new int[selectedTiles[y].length][];
			for (int x = 0; x < selectedTiles[y].length; x++) {
				result[y][x] = selectedTiles[y][x] < 0 ? null : tiles.getTile(selectedTiles[y][x]);
			}
		}
		return result;
	}

	public void setSelectedTile(int selectedTile) {
		this.selectedTiles = new int[][]{{selectedTile}};
	}

	public int getSelectedTile() {
		return selectedTiles[0][0];
	}

	public int getPixel(int y, int x, int pixel) {
		return 0;
	}

	public void setPixel(int y, int x, int pixel, int colour) {
	}

	public void flipH() {
	}

	public void flipV() {
	}

	public void copyTilesToClipboard() {
	}

	public void copyToClipboard() {
	}

	public void pasteTileFromClipboard() {
	}

	public void pasteFromClipboard() {
	}

	public boolean canPasteFromClipboard() {
		return false;
	}

	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}

	@Override
	public float getScale() {
		return scale;
	}
}
