/*
 * Exercises the entity manager through a real Game, using anonymous entities that record their
 * render and update calls in two lists and whose bodies are placed with setTransform. The tests
 * check that registration, deregistration and removal wait for handleRegistration, that
 * Game.update registers entities and steps only when unpaused, the picking done by rayTest and
 * frustrumTest, and how an entity's width and height follow from its scale, image and model.
 */
package ca.fentatec.jdryad;

import static org.junit.Assert.*;

import ca.fentatec.jdryad.render.Renderer;
import ca.fentatec.jdryad.resource.Image;
import ca.fentatec.jdryad.resource.ImageManager;
import ca.fentatec.jdryad.resource.Model;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class EntityManagerTest {

	private final Game game = new Game();
	private final EntityManager manager = game.getEntityManager();
	private final List<Entity> rendered = new ArrayList<>(), updated = new ArrayList<>();

	private Entity entity(float x, float y) {
		Entity e = new Entity(game) {
			@Override
			public void render(Renderer r) {
				rendered.add(this);
			}

			@Override
			protected void update(double elapsedTime) {
				updated.add(this);
			}
		};
		e.getBody().setTransform(new org.jbox2d.common.Vec2(x, y), 0);
		return e;
	}

	private List<Entity> all() {
		List<Entity> list = new ArrayList<>();
		manager.performOnAllEntities(list::add);
		return list;
	}

	private List<Entity> ray(Vector3f origin, Vector3f direction) {
		List<Entity> hits = new ArrayList<>();
		manager.rayTest(origin, direction, (e, p) -> hits.add(e));
		return hits;
	}

	private List<Entity> drag(float x1, float y1, float x2, float y2) {
		List<Entity> hits = new ArrayList<>();
		Vector3f down = new Vector3f(0, 0, -1);
		// Both rays point straight down from z 1, one from each corner of the drag.
		manager.frustrumTest(new Vector3f(x1, y1, 1), down, new Vector3f(x2, y2, 1), down, (e, p) -> hits.add(e));
		return hits;
	}

	@Test
	public void lifecycleIsQueuedUntilHandleRegistration() {
		// A proxy renderer whose every method returns null; RenderManager.render does nothing
		// without a renderer, so without it the rendered list would stay empty.
		game.getRenderManager().setRenderer((Renderer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Renderer.class }, (proxy, method, args) -> null));
		Entity a = entity(0, 0), b = entity(1, 0), c = entity(2, 0);
		manager.registerEntity(a);
		manager.registerEntity(b);
		// The test expects these queued steps to apply in order at handleRegistration: b ends out,
		// and c, registered after its removal, ends in.
		manager.deregisterEntity(b);
		manager.removeEntity(c);
		manager.registerEntity(c);
		assertTrue(all().isEmpty());
		assertFalse(a.getBody().isActive());

		manager.handleRegistration();
		assertEquals(List.of(a, c), all());
		assertTrue(a.getBody().isActive());
		assertFalse(b.getBody().isActive());
		// Entities are expected to be rendered and updated in registration order.
		game.render(0);
		manager.update(0);
		assertEquals(List.of(a, c), rendered);
		assertEquals(List.of(a, c), updated);

		manager.deregisterEntity(a);
		manager.handleRegistration();
		assertFalse(a.getBody().isActive());
		assertEquals(List.of(c), all());

		int bodies = game.getPhysicsWorld().getBodyCount();
		manager.removeEntity(c);
		manager.handleRegistration();
		// Removal is expected to destroy the entity's body; after dispose, removing it again
		// changes nothing.
		assertEquals(bodies - 1, game.getPhysicsWorld().getBodyCount());
		c.dispose();
		manager.removeEntity(c);
		manager.handleRegistration();
		assertEquals(bodies - 1, game.getPhysicsWorld().getBodyCount());

		manager.registerEntity(a);
		manager.registerEntity(b);
		manager.handleRegistration();
		manager.removeAll();
		manager.handleRegistration();
		assertTrue(all().isEmpty());
		// c's body was already gone, and removeAll takes a's and b's, so the count is three below
		// the one taken with all three alive.
		assertEquals(bodies - 3, game.getPhysicsWorld().getBodyCount());
	}

	@Test
	public void gameUpdateRegistersAndStepsUnlessPaused() {
		Entity e = entity(0, 0);
		e.getBody().setType(org.jbox2d.dynamics.BodyType.DYNAMIC);
		manager.registerEntity(e);
		game.setPaused(true);
		// While paused, update still handles registration but neither steps the world nor updates
		// entities, so y stays 0.
		game.update(0.1);
		assertEquals(List.of(e), all());
		assertTrue(updated.isEmpty());
		assertEquals(0, e.getBody().getPosition().y, 0);
		game.setPaused(false);
		game.update(0.1);
		assertEquals(List.of(e), updated);
		// Game's gravity of -9.8 moves the dynamic body down after one unpaused step.
		assertTrue(e.getBody().getPosition().y < 0);
		// Empties the manager at once, since unloadContent handles registration itself.
		game.unloadContent();
		assertTrue(all().isEmpty());
	}

	@Test
	public void rayTestFindsRotatedEntitiesAtOrAheadOfTheOrigin() {
		Entity flat = entity(0, 0), turned = entity(5, 0), behind = entity(0, 0);
		flat.setScale(new Vector2f(2, 1));
		turned.setScale(new Vector2f(2, 1));
		turned.getBody().setTransform(new org.jbox2d.common.Vec2(5, 0), (float) Math.PI / 2);
		behind.setZPos(3);
		manager.registerEntity(flat);
		manager.registerEntity(turned);
		manager.registerEntity(behind);
		manager.handleRegistration();

		Vector3f down = new Vector3f(0, 0, -1);
		// A 2 by 1 entity at the origin spans x ±1 and y ±0.5, so (0.9, 0.4) is inside it.
		assertEquals(List.of(flat), ray(new Vector3f(0.9f, 0.4f, 1), down));
		// Turned 90°, its long side runs along y: (5.4, 0.9) is inside, while (5.9, 0.4) is 0.9
		// off along x, beyond its half width of 0.5.
		assertEquals(List.of(turned), ray(new Vector3f(5.4f, 0.9f, 1), down));
		assertTrue(ray(new Vector3f(5.9f, 0.4f, 1), down).isEmpty());
		// behind, at z 3, is found only from an origin at or below its z, and the upward ray from
		// z 1 finds only it.
		assertEquals(List.of(flat, behind), ray(new Vector3f(0, 0, 3), down));
		assertEquals(List.of(behind), ray(new Vector3f(0, 0, 1), new Vector3f(0, 0, 1)));
	}

	@Test
	public void frustrumTestTakesEitherDragDirection() {
		Entity near = entity(0.9f, 0.9f), far = entity(3, 3);
		manager.registerEntity(near);
		manager.registerEntity(far);
		manager.handleRegistration();
		assertEquals(List.of(near), drag(-1, 1, 1, -1));
		assertEquals(List.of(near), drag(1, -1, -1, 1));
		// far's centre (3, 3) lies past the corner (2.6, 2.6), yet it is expected to count, so its
		// extent reaching into the box is enough.
		assertEquals(List.of(near, far), drag(0, 0, 2.6f, 2.6f));
		assertTrue(drag(2, 0, 4, -2).isEmpty());
	}

	@Test
	public void sizeComesFromScaleImageOrModel() throws Exception {
		Entity e = entity(0, 0);
		e.setScale(new Vector2f(3, 2));
		assertEquals(3, e.getWidth(), 0);
		assertEquals(2, e.getHeight(), 0);

		File file = File.createTempFile("entity", ".png");
		file.deleteOnExit();
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB), "png", file);
		// The test expects size to be the scale times the image scaled so its longer side is 1:
		// 200×100 gives (3×1, 2×0.5) = (3, 1), and 100×200 gives (1.5, 2).
		e.setImage(file.getPath());
		assertSame(e.getImage(), ImageManager.getInstance().getResource(file.getPath()));
		assertEquals(3, e.getWidth(), 0);
		assertEquals(1, e.getHeight(), 0);
		e.setImage(new Image(new BufferedImage(100, 200, BufferedImage.TYPE_INT_ARGB)));
		assertEquals(1.5f, e.getWidth(), 0);
		assertEquals(2, e.getHeight(), 0);

		// A model's width and height multiply the scale: (3×4, 2×0.5) = (12, 1).
		e.setModel(new Model(Model.Mode.LINE_LOOP, new float[0], 4, 0.5f));
		assertEquals(12, e.getWidth(), 0);
		assertEquals(1, e.getHeight(), 0);
	}
}
