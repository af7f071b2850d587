package com.zentenia.polygon;

/**
 * A point of the plane.
 */
public class Point {
	/**
	 * Public and mutable. A Polygon keeps the Point objects it was built from, so moving a point
	 * moves that vertex.
	 */
	public float x;
	public float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
