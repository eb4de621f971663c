package panels;

import java.awt.event.ActionListener;
import java.util.LinkedList;

import data.Palette;
import data.SpriteContainer;
import data.Tileset;

@SuppressWarnings("serial")
public class SpritePanel extends ScalablePanel {
	private SpriteContainer sprite;
	private Palette palette;
	private Tileset tileset;
	private int frame;
	private int selectedSprite = -1;
	private boolean hitboxEnabled;
	private float scale = 1;
	private final LinkedList<ActionListener> listeners = new LinkedList<>();

	public SpritePanel(SpriteContainer sprite, Palette palette, Tileset tileset) {
		setSprite(sprite, palette, tileset);
	}

	public void setSprite(SpriteContainer sprite, Palette palette, Tileset tileset) {
		this.sprite = sprite;
		this.palette = palette;
		this.tileset = tileset;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public int getSelectedSprite() {
		return selectedSprite;
	}

	public void setHitboxEnabled(boolean hitboxEnabled) {
		this.hitboxEnabled = hitboxEnabled;
	}

	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}

	@Override
	public float getScale() {
		return scale;
	}
}
