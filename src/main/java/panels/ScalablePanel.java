/*
 * Keeps a preferred scale for each panel and passes scale values on to follower panels through the
 * bound "scale" property. setScaleParent subscribes a follower and copies the parent's current
 * painted scale. setPreferredScale and scaleUpdated both end in notifyFollowers, whose event
 * reaches each follower's setPreferredScale, which passes the value on to that follower's own
 * followers in turn.
 */
package panels;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/**
 * A panel drawn at a zoom factor. getScale is the factor it paints with, the preferred scale is
 * the factor it asks its layout for. The panels, icons and lists that follow a panel listen to
 * its "scale" property: it carries a new preferred scale and, through scaleUpdated, a new painted
 * scale. A follower takes the value as its own preferred scale and marks its layout invalid
 * without starting a layout, so the next pack or layout sizes it; a paint-time change of the
 * parent's scale thus cannot feed back into the parent's own size.
 */
@SuppressWarnings("serial")
public abstract class ScalablePanel extends JPanel {
	private float preferredScale = 1;
	/**
	 * The last value sent as "scale", used as the old value of the next event. firePropertyChange
	 * sends nothing when the old and new values are equal, so repeats are dropped.
	 */
	private float notifiedScale = 1;
	private boolean integerScaling;
	private ScalablePanel scaleParent;
	private final PropertyChangeListener parentListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// notifyFollowers fires float values, which arrive boxed as Float.
			setPreferredScale((Float) event.getNewValue());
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
		// This only marks the layout invalid; the next pack or layout applies the new size.
		invalidate();
		notifyFollowers(preferredScale);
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
			// The follower adopts the parent's painted scale at once; for example, a parent
			// painting at 2 gives the child a preferred scale of 2 and notifies the child's own
			// followers.
			setPreferredScale(scaleParent.getScale());
		}
	}

	/**
	 * Tells everything that follows this panel the scale it now paints with.
	 */
	protected void scaleUpdated() {
		// When the painted scale equals the last value sent, no event is fired.
		notifyFollowers(getScale());
	}

	private void notifyFollowers(float scale) {
		float oldScale = notifiedScale;
		notifiedScale = scale;
		firePropertyChange("scale", oldScale, scale);
	}
}
