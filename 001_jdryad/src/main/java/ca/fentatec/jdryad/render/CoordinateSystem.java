package ca.fentatec.jdryad.render;

/**
 * The size of a renderer's canvas in pixels.
 */
public class CoordinateSystem {
	
	private final float width;
	private final float height;
	
	/**
	 * Fixed once made; JOGLRenderer makes a new one from the panel's size on each call.
	 */
	public CoordinateSystem(float width, float height) {
		this.width = width;
		this.height = height;
	}
	
	public float getWidth() {
		return width;
	}
	
	public float getHeight() {
		return height;
	}
	
}
