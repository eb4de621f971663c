/*
 * Shows each frame of a sprite as a ScalableIcon in a single-selection list, rebuilt by setSprite.
 * The icons' scale is set directly, and updateUI makes the list measure its cells again, so icons
 * here need no owner. A double click, or Enter while focused, notifies the listeners kept by this
 * class, but only while a frame is selected.
 */
package widgets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import data.Palette;
import data.SpriteContainer;
import data.Tileset;
import panels.ScalablePanel;

/**
 * The frames of a sprite, one icon each, at the scale parent's scale. A double click or Enter on a frame tells the action
 * listeners.
 */
@SuppressWarnings("serial")
public class SpriteList extends JList<Icon> {
	private final DefaultListModel<Icon> model = new DefaultListModel<>();
	private final LinkedList<ActionListener> listeners = new LinkedList<>();
	private ScalablePanel scaleParent;
	private float scale = 1;
	private final PropertyChangeListener parentListener = e -> setScale((Float) e.getNewValue());

	public SpriteList(SpriteContainer sprite, Palette palette, Tileset tileset) {
		setModel(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setSprite(sprite, palette, tileset);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && getSelectedIndex() >= 0) {
					fireActionPerformed();
				}
			}
		});
		registerKeyboardAction(e -> {
			if (getSelectedIndex() >= 0) {
				fireActionPerformed();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
	}

	public void setSprite(SpriteContainer sprite, Palette palette, Tileset tileset) {
		int selected = getSelectedIndex();
		model.clear();
		// A frame that shows no sprites gives a null image, and its icon has zero size.
		for (int frame = 0; frame < sprite.getSprites().length; frame++) {
			ScalableIcon icon = new ScalableIcon(SpriteIcon.render(sprite, frame, palette, tileset));
			// Set directly so a new icon matches the current scale without triggering a repaint of
			// its own.
			icon.scale = scale;
			model.addElement(icon);
		}
		// The selected frame stays selected where the new sprite has it, else the first frame.
		if (!model.isEmpty()) {
			setSelectedIndex(selected >= 0 && selected < model.size() ? selected : 0);
		}
	}

	/**
	 * Moves the listener from the old parent to the new one; a null parent resets the scale to 1.
	 */
	public void setScaleParent(ScalablePanel scaleParent) {
		if (this.scaleParent != null) {
			this.scaleParent.removePropertyChangeListener("scale", parentListener);
		}
		this.scaleParent = scaleParent;
		if (scaleParent != null) {
			scaleParent.addPropertyChangeListener("scale", parentListener);
		}
		setScale(scaleParent == null ? 1 : scaleParent.getScale());
	}

	private void setScale(float scale) {
		this.scale = scale;
		for (int i = 0; i < model.size(); i++) {
			((ScalableIcon) model.get(i)).scale = scale;
		}
		// The look and feel keeps the size of its cells; installing it again measures them anew.
		updateUI();
	}

	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}

	/**
	 * Listeners are called in the order they were added, with a null action command.
	 */
	private void fireActionPerformed() {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
		for (ActionListener listener : listeners) {
			listener.actionPerformed(event);
		}
	}
}
