package ca.fentatec.jdryad.render;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;

import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLProfile;

/**
 * Draws the registered renderables through the renderer, pass by pass from the lowest, and in
 * order of registration within a pass.
 */
public class RenderManager
{
	/**
	 * Static, so every RenderManager in the process shares one drawable.
	 */
	private static GLAutoDrawable sharedResourcesDrawable = null;
	
	/**
	 * Sorted by pass number, so render walks the passes from the lowest; each set keeps
	 * registration order and holds a renderable only once.
	 */
	private final TreeMap<Integer, LinkedHashSet<Renderable>> passes = new TreeMap<>();
	/**
	 * Lets deregistration find a renderable's pass without searching every pass.
	 */
	private final HashMap<Renderable, Integer> renderPasses = new HashMap<>();
	
	private Renderer renderer;
	private Camera camera;
	
	/**
	 * The drawable whose context every GLJPanel shares, so textures made on one panel can be drawn
	 * on any; made once, on first use.
	 */
	public static synchronized GLAutoDrawable getSharedResourcesDrawable()
	{
		if(sharedResourcesDrawable == null)
		{
			GLProfile profile = GLProfile.getDefault();
			sharedResourcesDrawable = GLDrawableFactory.getFactory(profile).createDummyAutoDrawable(null, true,
					new GLCapabilities(profile), null);
			// Displaying once creates the context that the panels wait for.
			sharedResourcesDrawable.display();
		}
		return sharedResourcesDrawable;
	}
	
	public Renderer getRenderer()
	{
		return renderer;
	}
	
	public void setRenderer(Renderer renderer)
	{
		this.renderer = renderer;
	}
	
	public Camera getCamera()
	{
		return camera;
	}
	
	public void setCamera(Camera camera)
	{
		this.camera = camera;
	}
	
	/**
	 * Registering a renderable again moves it to the end of the given pass.
	 */
	public void registerRenderable(Renderable renderable, int pass)
	{
		// Keeps a renderable in at most one pass.
		deregisterRenderable(renderable);
		renderPasses.put(renderable, pass);
		passes.computeIfAbsent(pass, p -> new LinkedHashSet<Renderable>()).add(renderable);
	}
	
	public void deregisterRenderable(Renderable renderable)
	{
		Integer pass = renderPasses.remove(renderable);
		if(pass != null)
		{
			passes.get(pass).remove(renderable);
			// Empty passes are dropped, so every pass in the map has at least one renderable.
			if(passes.get(pass).isEmpty())
				passes.remove(pass);
		}
	}
	
	boolean rendersBefore(Renderable first, Renderable second)
	{
		Integer firstPass = renderPasses.get(first);
		Integer secondPass = renderPasses.get(second);
		// An unregistered renderable, or a renderable compared with itself, is never before
		// anything.
		if(firstPass == null || secondPass == null || first == second)
			return false;
		if(!firstPass.equals(secondPass))
			return firstPass < secondPass;
		// In the same pass, whichever of the two comes first in registration order.
		for(Renderable renderable : passes.get(firstPass))
		{
			if(renderable == first)
				return true;
			if(renderable == second)
				return false;
		}
		return false;
	}
	
	/**
	 * Begins a frame on the renderer and draws every registered renderable; does nothing without
	 * a renderer.
	 */
	public void render()
	{
		if(renderer == null)
			return;
		
		renderer.beginFrame();
		for(LinkedHashSet<Renderable> pass : passes.values())
		{
			for(Renderable renderable : pass)
				renderable.render(renderer);
		}
	}
}
