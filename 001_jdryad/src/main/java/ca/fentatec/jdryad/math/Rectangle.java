package ca.fentatec.jdryad.math;

import javax.vecmath.Vector2f;

/**
 * An oriented rectangle whose middle line runs from start to end, with the given height across
 * it; a negative height spans the same rectangle as its absolute value.
 */
public class Rectangle
{
	private final Vector2f centre = new Vector2f();
	/** Unit vector along the middle line. */
	private final Vector2f axis = new Vector2f();
	/** Unit vector across the middle line. */
	private final Vector2f normal = new Vector2f();
	private float halfLength;
	private float halfHeight;
	
	public Rectangle(Vector2f start, Vector2f end, float height)
	{
		set(start, end, height);
	}
	
	public void set(Vector2f start, Vector2f end, float height)
	{
		centre.add(start, end);
		centre.scale(0.5f);
		axis.sub(end, start);
		halfLength = 0.5f * axis.length();
		// A rectangle of no length still has a height, laid across the x axis.
		if(halfLength == 0)
			axis.set(1, 0);
		else
			axis.normalize();
		// The axis turned a quarter turn anticlockwise: an axis of (1, 0) gives a normal of (0,
		// 1).
		normal.set(-axis.y, axis.x);
		halfHeight = 0.5f * Math.abs(height);
	}
	
	public boolean containsPoint(Vector2f point)
	{
		Vector2f offset = new Vector2f();
		offset.sub(point, centre);
		// Points on an edge count as inside.
		return Math.abs(offset.dot(axis)) <= halfLength && Math.abs(offset.dot(normal)) <= halfHeight;
	}
	
	/**
	 * True when the two rectangles overlap or touch: no axis of either separates them.
	 */
	public boolean intersectsRectangle(Rectangle other)
	{
		// For two rectangles, the four edge directions are the only axes that can separate them.
		return !separates(axis, other) && !separates(normal, other)
				&& !separates(other.axis, other) && !separates(other.normal, other);
	}
	
	private boolean separates(Vector2f direction, Rectangle other)
	{
		Vector2f offset = new Vector2f();
		offset.sub(other.centre, centre);
		return Math.abs(offset.dot(direction)) > extent(direction) + other.extent(direction);
	}
	
	/**
	 * Half the length of this rectangle's shadow on a unit direction.
	 */
	private float extent(Vector2f direction)
	{
		// Example: halfLength 2 and halfHeight 1 give 2 along the axis, 1 along the normal, and
		// about 2.12 at 45 degrees.
		return halfLength * Math.abs(axis.dot(direction)) + halfHeight * Math.abs(normal.dot(direction));
	}
}
