/*
 * Checks Rectangle, which is built from the two ends of its middle line and a width, by testing
 * points against one rectangle and overlaps between pairs of rectangles.
 */
package ca.fentatec.jdryad.math;

import static org.junit.Assert.*;

import javax.vecmath.Vector2f;

import org.junit.Test;

public class RectangleTest {

	@Test
	public void containsPointAlongAndAcrossItsMiddleLine() {
		// The points (0.7, 1.3) and (0, 1) lie about 0.42 and 0.71 from the line y = x, so the
		// assertions expect a band 0.5 each side even though the width is given as -1.
		Rectangle diagonal = new Rectangle(new Vector2f(0, 0), new Vector2f(2, 2), -1);
		assertTrue(diagonal.containsPoint(new Vector2f(1, 1)));
		assertTrue(diagonal.containsPoint(new Vector2f(0.7f, 1.3f)));
		assertFalse(diagonal.containsPoint(new Vector2f(0, 1)));
		assertFalse(diagonal.containsPoint(new Vector2f(2.3f, 2.3f)));
		diagonal.set(new Vector2f(0, 0), new Vector2f(0, 0), 2);
		assertTrue(diagonal.containsPoint(new Vector2f(0, 1)));
		assertFalse(diagonal.containsPoint(new Vector2f(0.1f, 0)));
	}

	@Test
	public void intersectsUnlessAnAxisSeparates() {
		Rectangle square = new Rectangle(new Vector2f(-1, 0), new Vector2f(1, 0), 2);
		// Touching at an edge counts as intersecting.
		assertTrue(square.intersectsRectangle(new Rectangle(new Vector2f(1, 1), new Vector2f(3, 1), 2)));
		assertTrue(square.intersectsRectangle(new Rectangle(new Vector2f(-0.1f, 0), new Vector2f(0.1f, 0), 0.1f)));
		assertFalse(square.intersectsRectangle(new Rectangle(new Vector2f(1.1f, 0), new Vector2f(3, 0), 2)));
		// A diamond whose corner points at the square's corner: the x and y axes overlap, its own
		// diagonal axis separates.
		Rectangle diamond = new Rectangle(new Vector2f(1.2f, 1.2f), new Vector2f(2.2f, 2.2f), 1.41f);
		assertFalse(square.intersectsRectangle(diamond));
		assertFalse(diamond.intersectsRectangle(square));
	}
}
