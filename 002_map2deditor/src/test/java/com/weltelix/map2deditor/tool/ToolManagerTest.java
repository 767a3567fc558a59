/*
 * Checks that the tool manager holds activation and deactivation until handleRegistration, updates
 * only active tools, and draws active tools after entities; the anonymous tools log each call.
 */
package com.weltelix.map2deditor.tool;

import static org.junit.Assert.*;

import ca.fentatec.jdryad.Entity;
import ca.fentatec.jdryad.Game;
import ca.fentatec.jdryad.render.Renderer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ToolManagerTest {

    private final Game game = new Game();
    private final ToolManager manager = new ToolManager(game);
    /**
     * Each test tool appends its calls here, in the order they happen.
     */
    private final List<String> calls = new ArrayList<>();

    private Tool tool(String name) {
        return new Tool(game.getRenderManager()) {
            public void activate() {
                calls.add("activate " + name);
            }

            public void deactivate() {
                calls.add("deactivate " + name);
            }

            public void update(double elapsedTime) {
                calls.add("update " + name);
            }

            public void render(Renderer r) {
            }
        };
    }

    @Test
    public void activationWaitsForHandleRegistrationAndToolsDrawOverEntities() {
        Tool a = tool("a"), b = tool("b");
        manager.activateTool(a);
        manager.activateTool(b);
        // Activating and then deactivating b before registration cancels out, so b is never
        // activated.
        manager.deactivateTool(b);
        manager.update(0);
        // Nothing has been applied yet, so update reaches no tool.
        assertTrue(calls.isEmpty());
        manager.handleRegistration();
        manager.update(0);
        assertEquals(List.of("activate a", "update a"), calls);

        Entity entity = new Entity(game);
        game.getEntityManager().registerEntity(entity);
        game.getEntityManager().handleRegistration();
        // An entity registered after the tool still renders before it.
        assertTrue(entity.rendersBefore(a));
        assertFalse(a.rendersBefore(entity));

        calls.clear();
        manager.activateTool(a);
        manager.deactivateTool(a);
        manager.activateTool(a);
        manager.activateTool(b);
        manager.handleRegistration();
        // a is already active here, so, unlike b's pair above, both its deactivate and its
        // reactivate run, in the order queued.
        assertEquals(List.of("deactivate a", "activate a", "activate b"), calls);

        calls.clear();
        manager.activateTool(tool("c"));
        // Deactivating all tools also drops c's pending activation, so c never shows up.
        manager.deactivateAllTools();
        manager.handleRegistration();
        manager.update(0);
        assertEquals(List.of("deactivate a", "deactivate b"), calls);
        // Once deactivated, b has no render order against the entity either way.
        assertFalse(b.rendersBefore(entity));
        assertFalse(entity.rendersBefore(b));
    }
}
