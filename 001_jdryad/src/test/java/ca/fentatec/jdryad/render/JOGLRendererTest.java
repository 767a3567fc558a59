/*
 * Renders entities through JOGLRenderer into a 200x200 GLJPanel and reads the result back from the
 * screen with Robot. The class setup makes the panel's display callback render the shared Game. It
 * gives the game an orthographic PhysicalCamera at z 10, so world z = 0 falls between the near 1
 * and far 100 planes. The game, panel and camera are static, so entities a test registers stay
 * registered for the rest of the class.
 */
package ca.fentatec.jdryad.render;

import static org.junit.Assert.*;

import ca.fentatec.jdryad.Entity;
import ca.fentatec.jdryad.Game;
import ca.fentatec.jdryad.resource.Image;
import ca.fentatec.jdryad.resource.Model;
import ca.fentatec.jdryad.utils.MathUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.awt.GLJPanel;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.jbox2d.common.Vec2;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A 200x200 panel; the orthographic camera shows x and y from -2 to 2, 50 pixels a unit, so the
 * world point (x, y) is drawn at pixel (100 + 50x, 100 - 50y).
 */
public class JOGLRendererTest {

	private static final Game game = new Game();
	private static JFrame frame;
	private static GLJPanel panel;
	private static Robot robot;
	private static PhysicalCamera camera;

	@BeforeClass
	public static void showPanel() throws Exception {
		// JOGL 2.2.4 has no natives for aarch64.
		Assume.assumeFalse("aarch64".equals(System.getProperty("os.arch")));
		// invokeAndWait returns after the frame is visible, so the Robot and camera made below
		// work with a panel already on screen.
		SwingUtilities.invokeAndWait(() -> {
			panel = new GLJPanel();
			panel.setSharedAutoDrawable(RenderManager.getSharedResourcesDrawable());
			panel.setPreferredSize(new Dimension(200, 200));
			panel.addGLEventListener(new GLEventListener() {
				public void init(GLAutoDrawable drawable) { }
				public void dispose(GLAutoDrawable drawable) { }
				public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) { }
				public void display(GLAutoDrawable drawable) {
					game.render(0);
				}
			});
			game.getRenderManager().setRenderer(new JOGLRenderer(panel, game.getRenderManager()));
			frame = new JFrame("renderer");
			frame.add(panel);
			frame.pack();
			frame.setLocation(40, 40);
			frame.setVisible(true);
		});
		robot = new Robot();
		camera = new PhysicalCamera(game, PhysicalCamera.ortho(-2, 2, -2, 2, 1, 100));
		camera.setZPos(10);
		game.getRenderManager().setCamera(camera);
	}

	@AfterClass
	public static void closePanel() {
		if (frame != null)
			frame.dispose();
	}

	/**
	 * Fills the whole image with one colour, so any pixel of the entity reads as that colour, then
	 * places its body at (x, y) turned by angle and registers it with the shared game.
	 */
	private static Entity entity(Color color, float x, float y, float angle) {
		BufferedImage pixels = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics g = pixels.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 200, 100);
		Entity e = new Entity(game);
		e.setImage(new Image(pixels));
		e.getBody().setTransform(new Vec2(x, y), angle);
		game.getEntityManager().registerEntity(e);
		return e;
	}

	/**
	 * Updates the game, repaints on the event thread, then waits for the event queue and 200 ms
	 * more, so the capture shows the new frame.
	 */
	private static BufferedImage shot() throws Exception {
		game.update(0);
		SwingUtilities.invokeAndWait(() -> panel.display());
		robot.waitForIdle();
		robot.delay(200);
		return robot.createScreenCapture(new java.awt.Rectangle(panel.getLocationOnScreen(), panel.getSize()));
	}

	private static Vector2f screen(int x, int y) {
		Point origin = panel.getLocationOnScreen();
		return new Vector2f(origin.x + x, origin.y + y);
	}

	/**
	 * Drops the alpha byte so colours compare as plain 0xRRGGBB, with black as 0.
	 */
	private static int rgb(BufferedImage shot, int x, int y) {
		return shot.getRGB(x, y) & 0xffffff;
	}

	@Test
	public void drawsEntitiesWhereTheirBodiesAreInPassOrder() throws Exception {
		// 1 by 0.5 at (-1, 1), turned a quarter: pixels 37 to 63 across, 25 to 75 down
		entity(Color.RED, -1, 1, (float) Math.PI / 2);
		entity(Color.GREEN, -1, -1, 0).setVisible(false);
		Entity outline = new Entity(game);
		outline.setModel(new Model(Model.Mode.LINE_LOOP, new float[] {
			-0.5f, 0.5f, 0, 0, 1, -0.5f, -0.5f, 0, 0, 0, 0.5f, -0.5f, 0, 1, 0, 0.5f, 0.5f, 0, 1, 1 }, 1, 1));
		outline.setTint(new Vector4f(0, 0, 1, 1));
		outline.getBody().setTransform(new Vec2(1, -1), 0);
		game.getEntityManager().registerEntity(outline);
		// Yellow is registered while pass 1 is the default and green, at the same spot, while pass
		// 0 is; yellow showing at (150, 50) means the higher pass is drawn over the lower one,
		// though green came last.
		game.getEntityManager().setDefaultRenderPass(1);
		entity(Color.YELLOW, 1, 1, 0);
		game.update(0);
		game.getEntityManager().setDefaultRenderPass(0);
		entity(Color.GREEN, 1, 1, 0);

		BufferedImage shot = shot();
		assertEquals(0xff0000, rgb(shot, 50, 50));
		// (50, 30) is inside and (30, 50) outside only because the quarter turn made the rectangle
		// tall rather than wide.
		assertEquals(0xff0000, rgb(shot, 50, 30));
		assertEquals(0, rgb(shot, 30, 50));
		assertEquals(0, rgb(shot, 50, 150));
		assertEquals(0xffff00, rgb(shot, 150, 50));
		assertEquals(0, rgb(shot, 150, 150));
		// The outline's left side is at world x 0.5, pixel 125; the scan allows a few pixels for
		// where the line is rasterised.
		boolean blueEdge = false;
		for (int x = 122; x <= 128; x++)
			blueEdge |= rgb(shot, x, 150) == 0x0000ff;
		assertTrue(blueEdge);

		// A screen point leads through the camera to the world point drawn under it.
		List<Entity> hits = new ArrayList<>();
		// Pixel (150, 50) maps to world (1, 1), where yellow and green both stand, so the ray hits
		// two entities.
		game.getEntityManager().rayTest(camera.screenSpaceToPosition(screen(150, 50)),
				camera.screenSpaceToRayDirection(screen(150, 50)), (e, p) -> hits.add(e));
		assertEquals(2, hits.size());
		assertTrue(game.getRenderManager().getRenderer().contains(screen(199, 0)));
		assertFalse(game.getRenderManager().getRenderer().contains(screen(200, 10)));
	}

	@Test
	public void perspectiveScreenPointsLeadToTheWorldPointDrawnThere() throws Exception {
		Entity far = entity(Color.MAGENTA, 5, 5, 0);
		far.setScale(new Vector2f(2, 2));
		// At distance 10 this frustum shows x and y from -10 to 10, so pixel 150, halfway from
		// centre to edge, maps to world 5.
		camera.setProjectionMatrix(PhysicalCamera.frustum(-1, 1, -1, 1, 1, 100));
		try {
			Vector3f world = MathUtils.rayPointAtZ(camera.screenSpaceToPosition(screen(150, 50)),
					camera.screenSpaceToRayDirection(screen(150, 50)), 0);
			assertEquals(5, world.x, 1e-3);
			assertEquals(5, world.y, 1e-3);
			assertEquals(0xff00ff, rgb(shot(), 150, 50));
		} finally {
			camera.setProjectionMatrix(PhysicalCamera.ortho(-2, 2, -2, 2, 1, 100));
			game.getEntityManager().removeEntity(far);
		}
	}
}
