package panels;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/**
 * A panel drawn at a zoom factor. getScale is the factor it paints with, the preferred scale is
 * the factor it asks its layout for. A panel given a scale parent takes the parent's scale as its
 * preferred scale whenever that changes. The panels, icons and lists that follow a panel listen
 * to its "scale" property, which scaleUpdated fires.
 */
@SuppressWarnings("serial")
public abstract class ScalablePanel extends JPanel {
	private float preferredScale = 1;
	private float notifiedScale = 1;
	private boolean integerScaling;
	private ScalablePanel scaleParent;
	private final PropertyChangeListener parentListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			setPreferredScale(scaleParent.getScale());
		}
	};

	public abstract float getScale();

	public float getPreferredScale() {
		return preferredScale;
	}

	public void setPreferredScale(float preferredScale) {
		// An unchanged value returns here, so the paint code may call this on every paint.
		if (preferredScale == this.preferredScale) {
			return;
		}
		this.preferredScale = preferredScale;
		revalidate();
		scaleUpdated();
	}

	public boolean isIntegerScaling() {
		return integerScaling;
	}

	public void setIntegerScaling(boolean integerScaling) {
		this.integerScaling = integerScaling;
		repaint();
	}

	public void setScaleParent(ScalablePanel scaleParent) {
		if (this.scaleParent != null) {
			this.scaleParent.removePropertyChangeListener("scale", parentListener);
		}
		this.scaleParent = scaleParent;
		if (scaleParent != null) {
			scaleParent.addPropertyChangeListener("scale", parentListener);
			setPreferredScale(scaleParent.getScale());
		}
	}

	/**
	 * Tells everything that follows this panel that getScale changed since the last call.
	 */
	protected void scaleUpdated() {
		float oldScale = notifiedScale;
		notifiedScale = getScale();
		firePropertyChange("scale", oldScale, notifiedScale);
	}
}
