/*
 * Checks how a ScalablePanel linked by setScaleParent takes its preferred scale from its parent.
 * The test subclass reports a settable scale field and counts invalidate calls instead of laying
 * out, so a test can see whether a scale change started any work.
 */
package panels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ScalablePanelTest {

	@SuppressWarnings("serial")
	private static class Panel extends ScalablePanel {
		float scale = 1;
		int invalidations;

		@Override
		public float getScale() {
			return scale;
		}

		@Override
		public void invalidate() {
			// Counting only lets the second test prove that a repeated scale value triggers
			// nothing.
			invalidations++;
		}
	}

	@Test
	void childFollowsItsParentsScale() {
		Panel parent = new Panel(), child = new Panel();
		parent.scale = 2;
		child.setScaleParent(parent);
		// The child reports the parent's scale of 2, not its own field of 1.
		assertEquals(2, child.getPreferredScale());

		// The parent's paint code changes its scale and tells its followers.
		parent.scale = 3;
		parent.scaleUpdated();
		assertEquals(3, child.getPreferredScale());

		// An explicit zoom on the child still works.
		child.setPreferredScale(4);
		assertEquals(4, child.getPreferredScale());
	}

	@Test
	void unchangedPreferredScaleStartsNothing() {
		// LevelPanel sets its preferred scale from its paint code.
		Panel parent = new Panel(), child = new Panel();
		child.setScaleParent(parent);
		parent.scale = 2;
		parent.setPreferredScale(2);
		assertEquals(2, child.getPreferredScale());
		int parentInvalidations = parent.invalidations, childInvalidations = child.invalidations;

		// Setting the same value again must leave both counters as they were read above.
		parent.setPreferredScale(2);
		assertEquals(parentInvalidations, parent.invalidations);
		assertEquals(childInvalidations, child.invalidations);
	}
}
