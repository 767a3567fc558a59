/*
 * Tracks the live entities and queues changes to that set: register, deregister and remove only
 * record the request, and handleRegistration applies the queued requests between passes over the
 * live set. Requests for the same entity cancel each other, so the latest one decides what
 * happens, except that removal is kept even if the entity is registered again. Ray and frustum
 * picking project onto each entity's depth plane and test an oriented rectangle built from the
 * body's position, its angle, and the entity's width and height.
 */
package ca.fentatec.jdryad;

import ca.fentatec.jdryad.math.Rectangle;
import ca.fentatec.jdryad.utils.MathUtils;
import ca.fentatec.trielib.LinkedTrieHashSet;

import javax.vecmath.Matrix3f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

public class EntityManager
{
	public interface RayTestCallback
	{
		public void handleIntersection(Entity e, Vector2f point);
	}
	
	public interface EntityProcedure
	{
		public void doProcedure(Entity e);
	}
	
	private final Game game;
	
	private final LinkedTrieHashSet<Entity> entities = new LinkedTrieHashSet<>();
	
	private final LinkedTrieHashSet<Entity> registered = new LinkedTrieHashSet<>();
	private final LinkedTrieHashSet<Entity> deregistered = new LinkedTrieHashSet<>();
	private final LinkedTrieHashSet<Entity> removed = new LinkedTrieHashSet<>();
	
	private int defaultRenderPass = 0;
	
	public EntityManager(Game game)
	{
		this.game = game;
	}
	
	public int getDefaultRenderPass()
	{
		return defaultRenderPass;
	}

	public void setDefaultRenderPass(int defaultRenderPass)
	{
		this.defaultRenderPass = defaultRenderPass;
	}
	
	public void rayTest(Vector3f origin, Vector3f direction, RayTestCallback callback)
	{
		// One rectangle is reused across entities through set instead of being allocated per
		// entity.
		Rectangle bounds = new Rectangle(new Vector2f(), new Vector2f(1, 0), 1);
		
		for(Entity entity : entities)
		{
			// Only entities at the origin's depth or ahead along the ray are tested
			float distSign = Math.signum(entity.getZPos() - origin.z);
			// If direction.z is 0, only entities exactly at the origin's depth pass this test.
			if(distSign == 0 || distSign == Math.signum(direction.z))
			{
				Vector3f p3d = MathUtils.rayPointAtZ(origin, direction, entity.getZPos());
				Vector2f p = new Vector2f(p3d.x, p3d.y);
				
				// The width vector is turned by the body angle, giving the two ends of the
				// entity's centre line; at angle 0, with width 2 and position (3, 1), these ends
				// are (2, 1) and (4, 1), and the height is the rectangle's thickness.
				Matrix3f rotMatrix = new Matrix3f(); rotMatrix.rotZ(entity.getBody().getAngle());
				Vector3f w = new Vector3f(entity.getWidth(), 0, 0); rotMatrix.transform(w);
				
				bounds.set(new Vector2f(entity.getBody().getPosition().x - 0.5f * w.x,
						                entity.getBody().getPosition().y - 0.5f * w.y),
						   new Vector2f(entity.getBody().getPosition().x + 0.5f * w.x,
					                    entity.getBody().getPosition().y + 0.5f * w.y),
					       entity.getHeight());
				
				if(bounds.containsPoint(p))
					callback.handleIntersection(entity, p);
			}
		}
	}
	
	public void frustrumTest(Vector3f originTopLeft, Vector3f directionTopLeft,
			                 Vector3f originBottomRight, Vector3f directionBottomRight,
			                 RayTestCallback callback)
	{
		Rectangle frustrumRegion = new Rectangle(new Vector2f(), new Vector2f(1, 0), 1);
		Rectangle bounds = new Rectangle(new Vector2f(), new Vector2f(1, 0), 1);
		
		for(Entity entity : entities)
		{
			// Only the top-left ray decides the depth test, and matches are reported with a null
			// point.
			float distSign = Math.signum(entity.getZPos() - originTopLeft.z);
			if(distSign == 0 || distSign == Math.signum(directionTopLeft.z))
			{
				Vector3f topLeft = MathUtils.rayPointAtZ(originTopLeft, directionTopLeft, entity.getZPos());
				Vector3f bottomRight = MathUtils.rayPointAtZ(originBottomRight, directionBottomRight, entity.getZPos());
				
				float midY = 0.5f * (topLeft.y + bottomRight.y);
				
				// The region is axis-aligned: topLeft (-4, 3) and bottomRight (4, -3) give a
				// centre line from (-4, 0) to (4, 0) with thickness 6.
				frustrumRegion.set(new Vector2f(topLeft.x, midY),
						           new Vector2f(bottomRight.x, midY),
						           topLeft.y - bottomRight.y);
				
				Matrix3f rotMatrix = new Matrix3f(); rotMatrix.rotZ(entity.getBody().getAngle());
				Vector3f w = new Vector3f(entity.getWidth(), 0, 0); rotMatrix.transform(w);
				
				bounds.set(new Vector2f(entity.getBody().getPosition().x - 0.5f * w.x,
						                entity.getBody().getPosition().y - 0.5f * w.y),
						   new Vector2f(entity.getBody().getPosition().x + 0.5f * w.x,
						                entity.getBody().getPosition().y + 0.5f * w.y),
						   entity.getHeight());
				
				if(frustrumRegion.intersectsRectangle(bounds))
					callback.handleIntersection(entity, null);
			}
		}
	}
	
	public void performOnAllEntities(EntityProcedure entityProcedure)
	{
		for(Entity e : entities)
			entityProcedure.doProcedure(e);
	}
	
	public void registerEntity(Entity e)
	{
		// Registering cancels a pending deregistration and the reverse, so only the latest of the
		// two requests takes effect.
		deregistered.remove(e);
		registered.add(e);
	}
	
	public void deregisterEntity(Entity e)
	{
		deregistered.add(e);
		registered.remove(e);
	}
	
	public void removeEntity(Entity e)
	{
		// Removal clears both other queues, so a removed entity is not also registered or
		// deregistered in the same pass.
		removed.add(e);
		registered.remove(e);
		deregistered.remove(e);
	}
	
	public void removeAll()
	{
		// Only live entities are queued; registrations not yet applied are dropped, so those
		// entities never join the live set.
		removed.addAll(entities);
		registered.clear();
		deregistered.clear();
	}
	
	public void handleRegistration()
	{
		// Removals run first, then deregistrations, then registrations.
		removeEntities();
		deregisterEntities();
		registerEntities();
	}
	
	public void update(double elapsedTime)
	{
		for(Entity e : entities)
			e.update(elapsedTime);
	}
	
	protected void registerEntities()
	{
		Entity e;

		// Each entity is taken off the queue before it is processed, and emptiness is checked
		// again each time, so entities queued during init() are handled in this same pass.
		while(!registered.isEmpty())
		{
			e = registered.iterator().next();
			registered.remove(e);

			boolean added = entities.add(e);

			// A duplicate registration of a live entity is ignored, so init runs once per time the
			// entity joins the live set.
			if(added)
			{
				game.getRenderManager().registerRenderable(e, defaultRenderPass);
				e.init();
			}
		}
	}

	protected void deregisterEntities()
	{
		Entity e;

		while(!deregistered.isEmpty())
		{
			e = deregistered.iterator().next();
			deregistered.remove(e);

			boolean removed = entities.remove(e);

			if(removed)
			{
				e.cleanUp();
				game.getRenderManager().deregisterRenderable(e);
			}
		}
	}
	
	protected void removeEntities()
	{
		Entity e;

		while(!this.removed.isEmpty())
		{
			e = this.removed.iterator().next();
			this.removed.remove(e);

			// This local shadows the queue field, which is why the queue is reached through
			// this.removed.
			boolean removed = entities.remove(e);

			// Only entities that were live are cleaned up, disposed and removed from the render
			// manager, in that order.
			if(removed)
			{
				e.cleanUp();
				e.dispose();
				game.getRenderManager().deregisterRenderable(e);
			}
		}
	}
}
