package com.zentenia.polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed polygon given by its vertices in order; the last vertex joins the first.
 */
public class Polygon {
	private final Point[] vertices;

	private Polygon(List<Point> vertices) {
		// Copies the builder's list, so vertices added to the builder later leave this polygon
		// unchanged.
		this.vertices = vertices.toArray(new Point[0]);
	}

	public static Builder Builder() {
		return new Builder();
	}

	/**
	 * Even-odd rule: the point is inside when a ray from it to the right crosses the outline an odd
	 * number of times.
	 */
	public boolean contains(Point point) {
		boolean inside = false;
		// j trails i by one and starts at the last vertex, so the closing edge is tested first.
		for (int i = 0, j = vertices.length - 1; i < vertices.length; j = i++) {
			Point a = vertices[i];
			Point b = vertices[j];
			// The y test passes only for an edge spanning the point's height, so b.y - a.y is
			// never zero in the division. A point exactly on the outline may come out either way.
			if ((a.y > point.y) != (b.y > point.y)
					&& point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
				inside = !inside;
			}
		}
		return inside;
	}

	public static class Builder {
		private final List<Point> vertices = new ArrayList<Point>();

		public Builder addVertex(Point point) {
			vertices.add(point);
			return this;
		}

		public Polygon build() {
			return new Polygon(vertices);
		}
	}
}
