package ca.fentatec.jdryad.render;

import ca.fentatec.jdryad.resource.Image;
import ca.fentatec.jdryad.resource.Model;

/**
 * Something the RenderManager draws; with an image, a model is textured with it.
 */
public abstract class Renderable
{
	/**
	 * The manager whose order rendersBefore reports; constructing a Renderable does not register
	 * it there.
	 */
	private final RenderManager renderManager;
	
	private Image image;
	private Model model;
	
	public Renderable(RenderManager renderManager)
	{
		this.renderManager = renderManager;
	}
	
	public Image getImage()
	{
		return image;
	}
	
	public void setImage(Image image)
	{
		this.image = image;
	}
	
	public Model getModel()
	{
		return model;
	}
	
	public void setModel(Model model)
	{
		this.model = model;
	}
	
	/**
	 * Called by RenderManager.render each frame, after the renderer's beginFrame.
	 */
	public abstract void render(Renderer r);
	
	/**
	 * True when this is drawn before the other: in a lower render pass, or registered earlier in
	 * the same pass.
	 */
	public boolean rendersBefore(Renderable other)
	{
		return renderManager.rendersBefore(this, other);
	}
}
