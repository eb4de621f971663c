/*
 * Fills a vertical scroll list with one EntityPanel for each entity type in 0x02..0x63 that is
 * valid for the given sprite tileset, palette and entity update address. Each panel sits in its
 * own FlowLayout cell and carries two client properties: its unscaled size and its drag text. It
 * also shares one TransferHandler and one drag listener with the other panels. setTileset rebuilds
 * the list, and setScaleParent follows a ScalablePanel's "scale" property. Both end in
 * updateSizes, which scales every panel's stored base size.
 */
package widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;

import data.LevelSpriteTileset;
import data.Palette;
import data.SpriteContainer;
import data.SpriteTileset;
import editors.EntityLabelProvider;
import panels.EntityPanel;
import panels.ScalablePanel;

/**
 * The entity types 0x02..0x63 the game can draw with a level's sprite tileset, each as it looks.
 * Dragging one gives the text "slot,type,extra" in hex that the level panel takes as a drop: slot
 * 6, the slot of ordinary entities, and extra data 0.
 */
@SuppressWarnings("serial")
public class EntityList extends JScrollPane {
	private final JPanel entities = new JPanel();
	private final int addressUpdateEntities;
	private final EntityLabelProvider entityLabelProvider;
	private ScalablePanel scaleParent;
	private float scale = 1;
	/**
	 * Tracks the parent's scale while this list is registered with it.
	 */
	private final PropertyChangeListener parentListener = e -> {
		scale = (Float) e.getNewValue();
		updateSizes();
	};
	/**
	 * Shared by every panel; the exported text is read from the dragged panel's own client
	 * property, so the handler needs no state.
	 */
	private final TransferHandler transferHandler = new TransferHandler() {
		@Override
		public int getSourceActions(JComponent c) {
			return COPY;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			return new StringSelection((String) c.getClientProperty(EntityList.class));
		}
	};
	/**
	 * Any mouse drag on a panel starts a copy export, with no threshold of its own.
	 */
	private final MouseAdapter dragStarter = new MouseAdapter() {
		@Override
		public void mouseDragged(MouseEvent e) {
			JComponent c = (JComponent) e.getSource();
			c.getTransferHandler().exportAsDrag(c, e, TransferHandler.COPY);
		}
	};

	public EntityList(LevelSpriteTileset tileset, Palette palette, SpriteTileset[] spriteTilesets, SpriteContainer[] sprites,
			int addressUpdateEntities, EntityLabelProvider entityLabelProvider) {
		super(VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER);
		this.addressUpdateEntities = addressUpdateEntities;
		this.entityLabelProvider = entityLabelProvider;
		entities.setLayout(new BoxLayout(entities, BoxLayout.Y_AXIS));
		setViewportView(entities);
		setTileset(tileset, palette, spriteTilesets, sprites);
	}

	public void setTileset(LevelSpriteTileset tileset, Palette palette, SpriteTileset[] spriteTilesets, SpriteContainer[] sprites) {
		entities.removeAll();
		for (int type = 0x02; type <= 0x63; type++) {
			EntityPanel entity = new EntityPanel(type, 0, 6, tileset, palette, addressUpdateEntities);
			// Types whose panel is not valid are left out, so the position of a cell in the list
			// is not its entity type.
			if (entity.isValid()) {
				// EntityPanel sizes itself at twice the picture.
				Dimension size = entity.getPreferredSize();
				// This base size is what updateSizes multiplies by the scale; it is stored once,
				// so rescaling never compounds.
				entity.putClientProperty(Dimension.class, new Dimension(size.width / 2, size.height / 2));
				// Type 0x1F, for example, gives "6,1F,0".
				entity.putClientProperty(EntityList.class, String.format("6,%X,0", type));
				// With no label provider the panel has no tooltip.
				entity.setToolTipText(entityLabelProvider == null ? null : entityLabelProvider.getLabel(type, 0));
				entity.setTransferHandler(transferHandler);
				entity.addMouseMotionListener(dragStarter);
				// Each entity keeps its own size in a cell of its own.
				JPanel cell = new JPanel(new FlowLayout());
				cell.setOpaque(false);
				cell.add(entity);
				entities.add(cell);
			}
		}
		// New panels adopt the current scale at once, not only when the parent's scale next
		// changes.
		updateSizes();
	}

	/**
	 * Moves the listener from the old parent to the new one and adopts the new parent's current
	 * scale; a null parent means scale 1.
	 */
	public void setScaleParent(ScalablePanel scaleParent) {
		if (this.scaleParent != null) {
			this.scaleParent.removePropertyChangeListener("scale", parentListener);
		}
		this.scaleParent = scaleParent;
		if (scaleParent != null) {
			scaleParent.addPropertyChangeListener("scale", parentListener);
		}
		scale = scaleParent == null ? 1 : scaleParent.getScale();
		updateSizes();
	}

	@Override
	public void setBackground(Color background) {
		super.setBackground(background);
		// The superclass constructor calls this before the fields are set.
		if (entities != null) {
			entities.setBackground(background);
		}
	}

	/**
	 * Sizes the entities at the scale. Like the other followers of a scale parent it leaves the
	 * layout to the next pack or layout.
	 */
	private void updateSizes() {
		for (int i = 0; i < entities.getComponentCount(); i++) {
			// Relies on each child of entities being a cell whose first component is the entity
			// panel, as setTileset builds them.
			JComponent entity = (JComponent) ((JPanel) entities.getComponent(i)).getComponent(0);
			Dimension size = (Dimension) entity.getClientProperty(Dimension.class);
			// The result is truncated: a 16x24 base at scale 1.5 becomes 24x36, and at 1.1 becomes
			// 17x26.
			entity.setPreferredSize(new Dimension((int) (size.width * scale), (int) (size.height * scale)));
			entity.invalidate();
		}
		repaint();
	}
}
