package ca.fentatec.jdryad;

import ca.fentatec.jdryad.render.RenderManager;
import ca.fentatec.jdryad.resource.Disposer;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;

/**
 * The base of a game: holds the physics world, the entity manager and the render manager, and
 * runs the steps of the game loop that its host calls.
 */
public class Game
{
	/**
	 * Solver passes per step for velocities and for positions; more passes settle contacts better
	 * but cost more.
	 */
	private static final int VELOCITY_ITERATIONS = 8;
	private static final int POSITION_ITERATIONS = 3;
	
	/**
	 * Made with the game, since entities and cameras create their bodies in their constructors.
	 */
	private final World physicsWorld = new World(new Vec2(0, -9.8f));
	private final RenderManager renderManager = new RenderManager();
	/**
	 * Declared after the world and the render manager so both are already set, since the
	 * EntityManager gets this game while it is still being built.
	 */
	private final EntityManager entityManager = new EntityManager(this);
	
	private boolean paused = false;
	
	public World getPhysicsWorld()
	{
		return physicsWorld;
	}

	public RenderManager getRenderManager()
	{
		return renderManager;
	}

	public EntityManager getEntityManager()
	{
		return entityManager;
	}

	public boolean isPaused()
	{
		return paused;
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	/**
	 * Called once before loadContent; a game sets itself up here.
	 */
	public void initialize() { }
	
	/**
	 * Called once after initialize; a game makes its camera and entities here.
	 */
	public void loadContent() { }
	
	/**
	 * Removes every entity the game holds.
	 */
	public void unloadContent()
	{
		entityManager.removeAll();
		// Run at once so the removal takes effect now, not at the next update.
		entityManager.handleRegistration();
	}
	
	/**
	 * Called when the canvas changes size, so a game can follow it.
	 */
	public void resize() { }
	
	public void update(double elapsedTime)
	{
		// Disposers of collected objects run here, on the game's own thread, since the physics
		// world is not safe to change from the collector's.
		Disposer.disposeCollected();
		
		// Runs even while paused, so entities queued since the last update are in place before the
		// step.
		entityManager.handleRegistration();
		
		if(!paused)
		{
			physicsWorld.step((float)elapsedTime, VELOCITY_ITERATIONS, POSITION_ITERATIONS);
			entityManager.update(elapsedTime);
		}
	}
	
	public void render(double elapsedTime)
	{
		renderManager.render();
	}
}
