package com.weltelix.map2deditor.tool;

import ca.fentatec.jdryad.Game;
import ca.fentatec.jdryad.input.ControllerBinder;
import ca.fentatec.jdryad.input.InputManager;
import ca.fentatec.jdryad.render.PhysicalCamera;
import ca.fentatec.jdryad.render.Renderer;
import ca.fentatec.jdryad.utils.MathUtils;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import net.java.games.input.Component;
import net.java.games.input.Controller;

import org.jbox2d.common.Vec2;

/**
 * A tool for moving the editor's camera: dragging with the RIGHT mouse button held pans the view,
 * and the mouse wheel zooms in and out.
 */
public class CameraMovementTool extends Tool {
    
    /**
     * Each notch of the mouse wheel moves the camera this many times nearer or farther.
     */
    public static final float ZOOM_FACTOR = 1.1f;
    
    /**
     * The id of a RIGHT mouse binding used to pan the camera.
     */
    private static int panButtonID = -1;
    
    /**
     * A ControllerBinder used to bind any mouse devices when the
     * CameraMovementTool is primed.
     */
    private final static ControllerBinder mouseBinder = new ControllerBinder() {
        @Override
        public boolean checkRequirementsOnInputChange() {
            return false;
        }
        
        @Override
        public boolean meetsRequirements(Controller controller) {
            // Any pointing device counts, and its RIGHT button is what pans.
            return controller.getType() == Controller.Type.MOUSE
                    || controller.getType() == Controller.Type.TRACKPAD
                    || controller.getType() == Controller.Type.TRACKBALL;
        }
        
        @Override
        public void bind(Controller controller) {
            // The id sits in a static field shared by every tool instance, like the binder, and
            // stays -1 until a device is bound.
            panButtonID = InputManager.getInstance().addInputBinding(this,
                    0, "panButton",
                     controller, Component.Identifier.Button.RIGHT);
        }
    };
    
    private final PhysicalCamera camera;
    
    /**
     * The mouse axes at the previous update while panning, or null when not panning.
     */
    private Vector2f lastMouse = null;
    
    public CameraMovementTool(Game game, PhysicalCamera camera) {
        super(game.getRenderManager());
        this.camera = camera;
    }
    
    @Override
    public void activate() {
        InputManager.getInstance().addControllerBinder(mouseBinder);
    }
    
    @Override
    public void deactivate() {
        // Actions are deregistered before the binder is removed, undoing activate.
        InputManager.getInstance().deregisterActions(mouseBinder);
        InputManager.getInstance().removeControllerBinder(mouseBinder);
    }
    
    /**
     * The world point at z = 0 under a point on the screen.
     */
    private Vector3f worldPoint(Vector2f screenPos) {
        return MathUtils.rayPointAtZ(camera.screenSpaceToPosition(screenPos), camera.screenSpaceToRayDirection(screenPos), 0);
    }
    
    @Override
    public void update(double elapsedTime) {
        // The camera's body is moved here directly, since the editor's game is paused.
        if (InputManager.getInstance().isDown(panButtonID)) {
            // The AWT mouse's axes give the pointer's position on the canvas, so their change
            // since the last update is the drag in pixels.
            Vector2f mouse = InputManager.getInstance().getMouseVelocity();
            // The first update of a drag only records the axes; moving starts with the next
            // update.
            if (lastMouse != null) {
                // The world point that was under the pointer is kept under it.
                Vector2f cursor = InputManager.getInstance().getCursorPosition();
                // Where the pointer was: the cursor less this update's change in the axes, mouse -
                // lastMouse.
                Vector3f before = worldPoint(new Vector2f(cursor.x - mouse.x + lastMouse.x, cursor.y - mouse.y + lastMouse.y));
                Vector3f after = worldPoint(cursor);
                Vec2 position = camera.getBody().getPosition();
                // Moving by before - after keeps that point under the pointer. A drag right puts
                // after right of before, so the camera moves left and the map follows the pointer.
                camera.getBody().setTransform(new Vec2(position.x + before.x - after.x, position.y + before.y - after.y),
                        camera.getBody().getAngle());
            }
            lastMouse = mouse;
        }
        else {
            // Releasing the button ends the drag, so the next press starts fresh.
            lastMouse = null;
        }
        
        float scroll = InputManager.getInstance().getMouseScrollVelocity();
        if (scroll != 0) {
            // Multiplying keeps z on its side of 0: from z 5, three notches out give 6.66 and
            // three in give 3.76.
            camera.setZPos(camera.getZPos() * (float) Math.pow(ZOOM_FACTOR, scroll));
        }
    }
    
    @Override
    public void render(Renderer r) {
    }
}
