package ca.fentatec.jdryad.render;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

/**
 * A virtual camera: the matrices a renderer draws with, and the way back from a point on the
 * screen to the world.
 */
public interface Camera {
	
	/**
	 * Matrices are javax.vecmath row-major; JOGLRenderer transposes both before loading them into
	 * GL.
	 */
	public Matrix4f getProjectionMatrix();
	
	public void setProjectionMatrix(Matrix4f projectionMatrix);
	
	/**
	 * Read by the renderer at the start of every frame.
	 */
	public Matrix4f getViewMatrix();
	
	/**
	 * The world point on the near plane under a point on the screen, in screen pixels.
	 */
	public Vector3f screenSpaceToPosition(Vector2f screenPos);
	
	/**
	 * The direction of the ray from screenSpaceToPosition into the scene.
	 */
	public Vector3f screenSpaceToRayDirection(Vector2f screenPos);
	
}
