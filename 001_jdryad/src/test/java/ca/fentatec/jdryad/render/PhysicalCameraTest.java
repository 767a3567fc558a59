/*
 * Checks PhysicalCamera's view matrix against its body and z, the matrices its static projection
 * builders make, and that an unreferenced camera's body leaves the physics world.
 */
package ca.fentatec.jdryad.render;

import static org.junit.Assert.*;

import ca.fentatec.jdryad.Game;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;

import org.jbox2d.common.Vec2;
import org.junit.Test;

public class PhysicalCameraTest {

	private final Game game = new Game();

	@Test
	public void viewMatrixFollowsBodyAndZ() {
		PhysicalCamera camera = new PhysicalCamera(game, PhysicalCamera.ortho(-1, 1, -1, 1, 1, 100));
		// Point (3, 5) sits 1 above the body; undoing the quarter turn puts it at view x 1, and
		// the camera's z of 10 puts it at view z -10.
		camera.getBody().setTransform(new Vec2(3, 4), (float) Math.PI / 2);
		camera.setZPos(10);
		Point3f p = new Point3f(3, 5, 0);
		camera.getViewMatrix().transform(p);
		assertEquals(1, p.x, 1e-5);
		assertEquals(0, p.y, 1e-5);
		assertEquals(-10, p.z, 1e-5);
	}

	@Test
	public void projectionsBuildTheirMatricesAndRejectBadBounds() {
		// For l -1, r 3, b -0.5, t 0.5, n 1, f 2: 2n/(r-l) = 0.5, (r+l)/(r-l) = 0.5, 2n/(t-b) = 2,
		// -(f+n)/(f-n) = -3, -2fn/(f-n) = -4.
		assertEquals(new Matrix4f(0.5f, 0, 0.5f, 0, 0, 2, 0, 0, 0, 0, -3, -4, 0, 0, -1, 0),
				PhysicalCamera.frustum(-1, 3, -0.5f, 0.5f, 1, 2));
		assertEquals(PhysicalCamera.frustum(-1, 1, -0.5f, 0.5f, 1, 10), PhysicalCamera.perspectiveX(90, 2, 1, 10));
		assertTrue(PhysicalCamera.perspectiveY(90, 2, 1, 10).epsilonEquals(PhysicalCamera.frustum(-2, 2, -1, 1, 1, 10), 1e-6f));
		assertEquals(new Matrix4f(0.5f, 0, 0, -0.5f, 0, -1, 0, 0, 0, 0, -2, -3, 0, 0, 0, 1),
				PhysicalCamera.ortho(-1, 3, 1, -1, 1, 2));
		assertNull(PhysicalCamera.frustum(-1, 1, -1, 1, 0, 10));
		assertNull(PhysicalCamera.frustum(1, 1, -1, 1, 1, 10));
		assertNull(PhysicalCamera.frustum(-1, 1, -1, 1, 10, 1));
		assertNull(PhysicalCamera.perspectiveX(90, 1, -1, 10));
		assertNull(PhysicalCamera.ortho(-1, 1, 1, 1, 1, 10));
		assertNotNull(PhysicalCamera.ortho(1, -1, 1, -1, 10, 1));
	}

	@Test
	public void droppedCameraLeavesTheWorldOnceCollected() throws Exception {
		int bodies = game.getPhysicsWorld().getBodyCount();
		new PhysicalCamera(game, null);
		assertEquals(bodies + 1, game.getPhysicsWorld().getBodyCount());
		// Polls up to 50 times, collecting garbage and updating, until the body count drops back.
		for (int i = 0; i < 50 && game.getPhysicsWorld().getBodyCount() > bodies; i++) {
			System.gc();
			Thread.sleep(20);
			game.update(0);
		}
		assertEquals(bodies, game.getPhysicsWorld().getBodyCount());
	}
}
