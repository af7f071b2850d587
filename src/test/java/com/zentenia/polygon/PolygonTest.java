package com.zentenia.polygon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolygonTest {

	@Test
	public void containsFollowsTheEvenOddRuleAroundAConcaveNotch() {
		// A 10 x 10 square with a notch cut into it from the top edge (y = 10) down to y = 4.
		Polygon polygon = Polygon.Builder().addVertex(new Point(0, 0)).addVertex(new Point(10, 0))
				.addVertex(new Point(10, 10)).addVertex(new Point(6, 10)).addVertex(new Point(6, 4))
				.addVertex(new Point(4, 4)).addVertex(new Point(4, 10)).addVertex(new Point(0, 10)).build();

		// Even-odd rule: (5, 7) lies in the notch, between x 4 and 6 above y 4, so it is outside.
		// (5, 2) lies below the notch, so it is inside.
		assertTrue(polygon.contains(new Point(2, 5)));
		assertTrue(polygon.contains(new Point(5, 2)));
		assertTrue(polygon.contains(new Point(8, 8)));
		assertFalse(polygon.contains(new Point(5, 7)));
		assertFalse(polygon.contains(new Point(12, 5)));
		assertFalse(polygon.contains(new Point(-1, 5)));
	}
}
