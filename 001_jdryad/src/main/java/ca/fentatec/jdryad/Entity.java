/*
 * A game object that ties a physics body to something drawable: the constructor creates the body
 * inactive, stores this entity as its user data and registers a Disposer that keeps a handle to
 * that body. init and cleanUp switch the body's simulation on and off, and dispose destroys it
 * unless it is already destroyed. Subclasses react to scale and image changes through the hook
 * methods. Rendering places the model or image at the body's position and angle, at depth zPos,
 * and sizes it with getWidth and getHeight.
 */
package ca.fentatec.jdryad;

import ca.fentatec.jdryad.render.Renderable;
import ca.fentatec.jdryad.render.Renderer;
import ca.fentatec.jdryad.resource.Image;
import ca.fentatec.jdryad.resource.ImageManager;
import ca.fentatec.jdryad.utils.PhysicsUtils;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;

public class Entity extends Renderable
{
	/**
	 * Captures the body at construction, so a body set later through setBody is not the one it
	 * destroys; it skips bodies that are already destroyed.
	 */
	private static class Disposer extends ca.fentatec.jdryad.resource.Disposer<Entity>
	{
		private final Body body;
		
		public Disposer(Entity disposee)
		{
			super(disposee);
			body = disposee.getBody();
		}

		@Override
		public void dispose()
		{
			if(!PhysicsUtils.isBodyDestroyed(body))
				body.m_world.destroyBody(body);
		}
	}

	/**
	 * Shared by every entity; active is false, so new bodies stay out of the simulation until init
	 * runs.
	 */
	private final static BodyDef defaultBodyDef = new BodyDef();
	static { defaultBodyDef.active = false; }
	
	private final Game game;
	
	private Body body;
	private float zPos;
	private boolean visible = true;
	
	private Vector4f tint = new Vector4f(1, 1, 1, 0);
	private float alpha = 1;
	
	private Vector2f scale = new Vector2f(1, 1);

	public Entity(Game game)
	{
		super(game.getRenderManager());
		
		this.game = game;
		
		body = game.getPhysicsWorld().createBody(defaultBodyDef);
		body.setUserData(this);
		
		Disposer.registerDisposer(new Disposer(this));
	}
	
	public Game getGame()
	{
		return game;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public Vector4f getTint()
	{
		return tint;
	}

	public void setTint(Vector4f tint)
	{
		this.tint = tint;
	}

	public float getAlpha()
	{
		return alpha;
	}

	public void setAlpha(float alpha)
	{
		this.alpha = alpha;
	}

	public Vector2f getScale()
	{
		// Returns a copy so callers can't change the scale without going through setScale.
		return new Vector2f(scale);
	}

	public void setScale(Vector2f scale)
	{
		// The new vector is stored by reference, and the previous one is passed to onScaleChange.
		Vector2f oldScale = this.scale;
		this.scale = scale;
		onScaleChange(oldScale);
	}

	protected void onScaleChange(Vector2f oldScale) { }

	@Override
	public void setImage(Image image)
	{
		// A reference comparison, so onImageChange fires only when a different image object is
		// set.
		if(image == getImage())
			return;
		super.setImage(image);
		onImageChange();
	}

	public void setImage(String imagePath)
	{
		setImage(ImageManager.getInstance().getResource(imagePath));
	}

	protected void onImageChange() { }

	public Body getBody()
	{
		return body;
	}
	
	public void setBody(Body b)
	{
		body = b;
	}

	public float getZPos()
	{
		return zPos;
	}

	public void setZPos(float zPos)
	{
		this.zPos = zPos;
	}
	
	public float getWidth()
	{
		// With no image, the size is just the scale; with an image but no model, the aspect ratio
		// is capped at 1, so a 200×100 image gives width min(1, 2) × scale.x = scale.x.
		if(getImage() == null)
			return scale.x;
		if(getModel() == null)
			return Math.min(1, getImage().getWidth() / getImage().getHeight()) * scale.x;
		return getModel().getWidth() * scale.x;
	}
	
	public float getHeight()
	{
		if(getImage() == null)
			return scale.y;
		if(getModel() == null)
			return Math.min(1, getImage().getHeight() / getImage().getWidth()) * scale.y;
		return getModel().getHeight() * scale.y;
	}

	protected void init()
	{
		body.setActive(true);
	}
	
	protected void cleanUp()
	{
		body.setActive(false);
	}

	void dispose()
	{
		// The null and destroyed checks keep this from destroying a body twice.
		if(body != null && !PhysicsUtils.isBodyDestroyed(body))
			game.getPhysicsWorld().destroyBody(body);
		
		onDispose();
	}

	protected void onDispose() { }

	protected void update(double elapsedTime) { }

	@Override
	public void render(Renderer r)
	{
		if(visible)
		{
			// A model takes priority over a bare image; with neither, or when hidden, nothing is
			// drawn.
			if(getModel() != null)
				r.renderModel(getModel(),
						getImage(),
						new Vector3f(body.getPosition().x, body.getPosition().y, zPos),
						getWidth(), getHeight(), 0,
						null,
						body.getAngle(),
						tint, alpha);
			else if(getImage() != null)
				r.renderImage(getImage(),
						new Vector3f(body.getPosition().x, body.getPosition().y, zPos),
						getWidth(), getHeight(), null, body.getAngle(),
						tint, alpha);
		}
	}
}
