package ca.fentatec.jdryad.render;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;

/**
 * Draws the registered renderables through the renderer, pass by pass from the lowest, and in
 * order of registration within a pass.
 */
public class RenderManager
{
	private final TreeMap<Integer, LinkedHashSet<Renderable>> passes = new TreeMap<>();
	private final HashMap<Renderable, Integer> renderPasses = new HashMap<>();
	
	private Renderer renderer;
	private Camera camera;
	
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
			if(passes.get(pass).isEmpty())
				passes.remove(pass);
		}
	}
	
	boolean rendersBefore(Renderable first, Renderable second)
	{
		Integer firstPass = renderPasses.get(first);
		Integer secondPass = renderPasses.get(second);
		if(firstPass == null || secondPass == null || first == second)
			return false;
		if(!firstPass.equals(secondPass))
			return firstPass < secondPass;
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
