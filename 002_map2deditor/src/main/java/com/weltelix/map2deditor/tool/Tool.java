package com.weltelix.map2deditor.tool;

import ca.fentatec.jdryad.render.RenderManager;
import ca.fentatec.jdryad.render.Renderable;

/**
 * A tool of the editor. The ToolManager activates and deactivates it, updates it each frame while
 * it is active, and registers it for rendering.
 */
public abstract class Tool extends Renderable {
    
    public Tool(RenderManager renderManager) {
        super(renderManager);
    }
    
    /**
     * Called when the ToolManager makes this the active tool; update follows each frame until
     * deactivate.
     */
    public abstract void activate();
    
    public abstract void deactivate();
    
    public abstract void update(double elapsedTime);
}
