package com.weltelix.map2deditor.tool;

import ca.fentatec.jdryad.Game;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Tool activation is deferred: requests are queued in registered/deregistered and only applied to
 * activeTools when handleRegistration runs.
 */
public class ToolManager {

    public static final int DEFAULT_RENDERPASS = 1;
    public static final int DEFAULT_2D_RENDERPASS = 2;

    private final Game game;
    private final LinkedHashSet<Tool> activeTools;
    private final LinkedHashSet<Tool> registered;
    private final LinkedHashSet<Tool> deregistered;

    public ToolManager(Game game) {
        this.game = game;
        this.activeTools = new LinkedHashSet<>();
        this.registered = new LinkedHashSet<>();
        this.deregistered = new LinkedHashSet<>();
    }

    public void activateTool(Tool tool) {
        registered.add(tool);
    }

    public void deactivateTool(Tool tool) {
        deregistered.add(tool);
        // Cancels a pending activation so a tool activated and deactivated before the next cycle
        // never becomes active.
        registered.remove(tool);
    }

    public void deactivateAllTools() {
        // Only tools already active are queued; tools pending activation are dropped from the
        // queue instead.
        deregistered.addAll(activeTools);
        registered.clear();
    }

    /**
     * Deregistration runs first, so a tool queued for both is removed and then re-added in the
     * same call, getting deactivate then activate.
     */
    public void handleRegistration() {
        // handle registrations cycle requests
        deregisterTools();
        registerTools();
    }

    /**
     * Updates all activated tools
     */
    public void update(double elapsedTime) {
        // Iterates the live set, so tools must not call activateTool-style changes that touch
        // activeTools directly; queued requests are safe here.
        for(Tool tool : activeTools){
            tool.update(elapsedTime);
        }
    }


    /*==================================================================================================================
     * Tool Registration and Deregistration
     *================================================================================================================*/

    /**
     * Adds any registered tools to the active tools.
     * Registered tools are those that merely might not be a part of the active set.
     */
    private void registerTools() {
        Iterator<Tool> i = registered.iterator();
        while(i.hasNext()){
            Tool tool = i.next();
            // add tool to the active set
            boolean added = activeTools.add(tool);
            // Adding a tool that is already active does nothing, so duplicate requests never call
            // activate twice.
            if(added) {
                // handle activation cycle
                tool.activate();
                //register tool as renderable
                game.getRenderManager().registerRenderable(tool, DEFAULT_RENDERPASS);
            }
            //NOTE: This removes the tool from ToolManager.registered
            // prevents tool from activating next cycle
            i.remove();
        }
    }

    /**
     * Removes any deregistered tools from the active tools.
     * Deregistered tools are those that merely might be a part of the active set.
     */
    private void deregisterTools() {
        Iterator<Tool> i = deregistered.iterator();
        while(i.hasNext()){
            Tool tool = i.next();
            // remove tool from the active set
            boolean removed = activeTools.remove(tool);
            // Tools that were never active are skipped, so deactivate is never called on them.
            if(removed) {
                // handle deactivation cycle
                tool.deactivate();
                //remove tool as renderable
                game.getRenderManager().deregisterRenderable(tool);
            }
            //NOTE: This removes the tool from ToolManager.deregistered
            // prevents tool from deactivating next cycle
            i.remove();
        }
    }
}
