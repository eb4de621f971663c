package widgets;

import javax.swing.JPanel;

import data.LevelSpriteTileset;
import data.Palette;
import data.SpriteContainer;
import data.SpriteTileset;
import editors.EntityLabelProvider;
import panels.ScalablePanel;

/**
 * The entities a level's sprite tileset can show, to be dragged onto the level.
 */
@SuppressWarnings("serial")
public class EntityList extends JPanel {
	private final int addressUpdateEntities;
	private final EntityLabelProvider entityLabelProvider;
	private ScalablePanel scaleParent;

	public EntityList(LevelSpriteTileset tileset, Palette palette, SpriteTileset[] spriteTilesets, SpriteContainer[] sprites,
			int addressUpdateEntities, EntityLabelProvider entityLabelProvider) {
		this.addressUpdateEntities = addressUpdateEntities;
		this.entityLabelProvider = entityLabelProvider;
		setTileset(tileset, palette, spriteTilesets, sprites);
	}

	public void setTileset(LevelSpriteTileset tileset, Palette palette, SpriteTileset[] spriteTilesets, SpriteContainer[] sprites) {
	}

	public void setScaleParent(ScalablePanel scaleParent) {
		this.scaleParent = scaleParent;
	}
}
