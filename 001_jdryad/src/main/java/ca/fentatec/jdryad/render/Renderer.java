package ca.fentatec.jdryad.render;

import ca.fentatec.jdryad.resource.Image;
import ca.fentatec.jdryad.resource.Model;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Draws what renderables hand it on a canvas. The tint's x, y and z are a colour mixed in by its
 * w; alpha is the opacity.
 */
public interface Renderer {
	
	/**
	 * Clears the canvas and sets the camera's matrices for the frame the RenderManager draws.
	 */
	public void beginFrame();
	
	/**
	 * Draws the model scaled to width, height and depth, turned by angle about z around the
	 * position, or around position + origin when an origin is given; textured with the image when
	 * there is one.
	 */
	public void renderModel(Model model, Image image, Vector3f position, float width, float height, float depth,
			Vector2f origin, float angle, Vector4f tint, float alpha);
	
	/**
	 * Draws the image as a rectangle of the given size, turned as in renderModel.
	 */
	public void renderImage(Image image, Vector3f position, float width, float height,
			Vector2f origin, float angle, Vector4f tint, float alpha);
	
	/**
	 * In JOGLRenderer this is the GL line width in pixels for later line drawing, such as
	 * LINE_LOOP models.
	 */
	public void setLineThickness(float thickness);
	
	/**
	 * The position of the canvas on the screen, in pixels.
	 */
	public Vector2f getCanvasScreenPosition();
	
	/**
	 * The canvas size in pixels at the time of the call.
	 */
	public CoordinateSystem getCoordinateSystem();
	
	/**
	 * Whether the host has marked this canvas as focused through setFocus.
	 */
	public boolean hasFocus();
	
	public void setFocus(boolean focus);
	
	/**
	 * Whether a point on the screen, in pixels, is on the canvas.
	 */
	public boolean contains(Vector2f screenPos);
	
}
