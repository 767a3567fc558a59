package ca.fentatec.jdryad.render;

import ca.fentatec.jdryad.Game;
import ca.fentatec.jdryad.utils.PhysicsUtils;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;

/**
 * A camera represents a virtual camera in the game world, backed by a physics body.
 */
public class PhysicalCamera implements Camera {
	
	private static class Disposer extends ca.fentatec.jdryad.resource.Disposer<PhysicalCamera> {

		private final Body body;
		
		public Disposer(PhysicalCamera disposee) {
			super(disposee);
			this.body = disposee.getBody();
		}

		@Override
		public void dispose() {
			if (!PhysicsUtils.isBodyDestroyed(this.body))
				this.body.m_world.destroyBody(this.body);
		}
		
	}
	
	private static final BodyDef defaultBodyDef;
	
	static {
		defaultBodyDef = new BodyDef();
		// Dynamic so the camera can be moved by forces, with gravity scaled to zero so it does not
		// fall; it starts asleep.
		defaultBodyDef.type = BodyType.DYNAMIC;
		defaultBodyDef.gravityScale = 0.0f;
		defaultBodyDef.awake = false;
	}
	
	private final Game game;
	
	private Matrix4f projectionMatrix;
	private final Body body;
	private float zPos = 0.0f;
	
	
	/**
	 * Create a new camera with the given perspective matrix.  To customize
	 * your camera creation even further, you may want to use the static matrix
	 * generation methods in this class.
	 */
	public PhysicalCamera(Game game, Matrix4f perspectiveMatrix) {
		this.game = game;
		this.projectionMatrix = perspectiveMatrix;
		
		this.body = game.getPhysicsWorld().createBody(defaultBodyDef);
		
		// Registers a disposer that holds only the body, so the body can be destroyed in the
		// physics world after this camera is gone.
		Disposer.registerDisposer(new Disposer(this));
	}
	
	public void dispose() {
		if (!PhysicsUtils.isBodyDestroyed(this.body))
			this.body.m_world.destroyBody(this.body);
	}
	
	/**
	 * Get the physics body associated with this camera
	 */
	public Body getBody() {
		return this.body;
	}
	
	/**
	 * Get the z position of this camera in the world
	 */
	public float getZPos() {
		return zPos;
	}
	
	public void setZPos(float zPos) {
		this.zPos = zPos;
	}
	
	@Override
	public Matrix4f getProjectionMatrix() {
		return projectionMatrix;
	}

	@Override
	public void setProjectionMatrix(Matrix4f perspectiveMatrix) {
		this.projectionMatrix = perspectiveMatrix;
	}

	@Override
	public Matrix4f getViewMatrix() {
		
		// Starts from identity so the rotation and translation can be multiplied on in turn.
		Matrix4f view = new Matrix4f(1, 0, 0, 0,
									 0, 1, 0, 0,
									 0, 0, 1, 0,
									 0, 0, 0, 1);
		
		Matrix4f rotMatrix = new Matrix4f();
		// The view undoes the body's transform: rotate by the negated angle, then translate by the
		// negated position. Since the translation is multiplied last, it is applied to points
		// first.
		rotMatrix.rotZ(-body.getAngle());
		view.mul(rotMatrix);
		
		Matrix4f translateMatrix = new Matrix4f(1, 0, 0, -body.getPosition().x,
												0, 1, 0, -body.getPosition().y,
												0, 0, 1, -zPos,
												0, 0, 0, 1);
		view.mul(translateMatrix);
		
		return view;
	}

	@Override
	public Vector3f screenSpaceToPosition(Vector2f screenPos) {
		Matrix4f inverse = new Matrix4f();
		// The inverse of projection times view maps clip space back to world space; the order must
		// match how vertices are projected.
		inverse.mul(getProjectionMatrix(), getViewMatrix());
		inverse.invert();
		
		// Depth -1 is the near plane in NDC, so this returns the point on the near plane under the
		// cursor.
		Vector4f rayStart = new Vector4f(((screenPos.x - game.getRenderManager().getRenderer().getCanvasScreenPosition().x)/ game.getRenderManager().getRenderer().getCoordinateSystem().getWidth() - 0.5f) * 2.0f,
										 (0.5f - (screenPos.y - game.getRenderManager().getRenderer().getCanvasScreenPosition().y)/ game.getRenderManager().getRenderer().getCoordinateSystem().getHeight()) * 2.0f,
										 -1.0f,
										 1.0f);
		
		inverse.transform(rayStart);
		// Needed for perspective projections, where w differs from 1 after unprojection; for ortho
		// matrices w stays 1.
		rayStart.scale(1.0f / rayStart.w); // perspective divide
		
		return new Vector3f(rayStart.x, rayStart.y, rayStart.z);
	}
	
	@Override
	public Vector3f screenSpaceToRayDirection(Vector2f screenPos) {
		Matrix4f inverse = new Matrix4f();
		inverse.mul(getProjectionMatrix(), getViewMatrix());
		inverse.invert();
		
		// Maps the pixel position, taken relative to the canvas origin, to normalized device
		// coordinates in [-1, 1]; y is flipped because screen y grows downward. A point at the
		// canvas centre gives (0, 0).
		Vector4f rayStart = new Vector4f(((screenPos.x - game.getRenderManager().getRenderer().getCanvasScreenPosition().x)/ game.getRenderManager().getRenderer().getCoordinateSystem().getWidth() - 0.5f) * 2.0f,
										 (0.5f - (screenPos.y - game.getRenderManager().getRenderer().getCanvasScreenPosition().y)/ game.getRenderManager().getRenderer().getCoordinateSystem().getHeight()) * 2.0f,
										 -1.0f,
										 1.0f);
		
		// A second point is taken at NDC depth 0, which lies past the near plane at -1, so the
		// difference of the two unprojected points follows the line of sight.
		Vector4f rayDir = new Vector4f(rayStart.x, rayStart.y, 0.0f, 1.0f);
		
		inverse.transform(rayStart);
		rayStart.scale(1.0f / rayStart.w); // perspective divide
		
		inverse.transform(rayDir);
		rayDir.scale(1.0f / rayDir.w);
		
		// Leaves rayStart minus rayDir in rayDir, which points from the depth-0 point back toward
		// the near plane; it is negated on return, so the result points into the scene.
		rayDir.sub(rayStart, rayDir);
		return new Vector3f(-rayDir.x, -rayDir.y, -rayDir.z);
	}
	
	/**
	 * Build a perspective frustum matrix; returns null for invalid bounds.
	 */
	public static Matrix4f frustum(float left, float right, float bottom, float top, float nearZ, float farZ) {
		float deltaX = right - left;
		float deltaY = top - bottom;
		float deltaZ = farZ - nearZ;
		Matrix4f frust = new Matrix4f();

		// Rejects non-positive near or far distances and empty or inverted extents, which would
		// otherwise give division by zero or a flipped frustum.
		if ( (nearZ <= 0.0f) || (farZ <= 0.0f) ||
		         (deltaX <= 0.0f) || (deltaY <= 0.0f) || (deltaZ <= 0.0f) )
		         return null;

		frust.m00 = 2.0f * nearZ / deltaX;
		frust.m11 = 2.0f * nearZ / deltaY;
		frust.m02 = (right + left) / deltaX;
		frust.m12 = (top + bottom) / deltaY;
		frust.m22 = -(nearZ + farZ) / deltaZ;
		frust.m32 = -1.0f;
		frust.m23 = -2.0f * nearZ * farZ / deltaZ;
		return frust;
	}
	/**
	 * Build a perspective matrix from a horizontal field of view in degrees.
	 */
	public static Matrix4f perspectiveX(float fovx, float aspect, float nearZ, float farZ) {
		float frustumW, frustumH;

		// fovx / 360 * PI is half the angle in radians; e.g. 90 degrees with nearZ 1 gives
		// half-width tan(45°) = 1.
		frustumW = (float)(Math.tan(fovx / 360.0f * Math.PI) * nearZ);
		frustumH = frustumW / aspect;

		return frustum( -frustumW, frustumW, -frustumH, frustumH, nearZ, farZ );
	}
	/**
	 * Build a perspective matrix from a vertical field of view in degrees.
	 */
	public static Matrix4f perspectiveY(float fovy, float aspect, float nearZ, float farZ) {
		float frustumW, frustumH;

		frustumH = (float)(Math.tan(fovy / 360.0f * Math.PI) * nearZ);
		frustumW = frustumH * aspect;

		return frustum( -frustumW, frustumW, -frustumH, frustumH, nearZ, farZ );
	}
	
	/**
	 * Build an orthographic projection matrix; returns null for degenerate bounds.
	 */
	public static Matrix4f ortho(float left, float right, float bottom, float top, float nearZ, float farZ)
	{
		float deltaX = right - left;
		float deltaY = top - bottom;
		float deltaZ = farZ - nearZ;
		Matrix4f ortho = new Matrix4f();

		// Only zero extents are rejected; negative ones are allowed and mirror that axis.
		if ( (deltaX == 0.0f) || (deltaY == 0.0f) || (deltaZ == 0.0f) )
		         return null;

		ortho.setIdentity();
		ortho.m00 = 2.0f / deltaX;
		ortho.m03 = -(right + left) / deltaX;
		ortho.m11 = 2.0f / deltaY;
		ortho.m13 = -(top + bottom) / deltaY;
		ortho.m22 = -2.0f / deltaZ;
		ortho.m23 = -(nearZ + farZ) / deltaZ;

		return ortho;
	}
	
}
