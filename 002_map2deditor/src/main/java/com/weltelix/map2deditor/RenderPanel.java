package com.weltelix.map2deditor;

import ca.fentatec.jdryad.input.ControllerBinder;
import ca.fentatec.jdryad.input.InputManager;
import ca.fentatec.jdryad.render.JOGLRenderer;
import ca.fentatec.jdryad.render.PhysicalCamera;
import ca.fentatec.jdryad.render.RenderManager;
import ca.fentatec.jdryad.timing.TickerTapeClock;
import ca.fentatec.jdryad.utils.ReflectionUtils;

import com.jogamp.opengl.util.FPSAnimator;
import com.weltelix.map2deditor.tool.CameraMovementTool;
import com.weltelix.map2deditor.tool.ToolManager;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.awt.GLJPanel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.vecmath.Vector2f;

import net.java.games.input.Component;
import net.java.games.input.Controller;

import org.openide.util.Exceptions;

/**
 * A simple skeleton to make a small JDryad program with a JOGL component
 */
public class RenderPanel extends JPanel implements GLEventListener {

    /**
     * The target frame rate that the animator will attempt to meet.
     */
    public static final int TARGET_FRAME_RATE = 60;
    
    /**
     * In the event that the game lags tremendously, we don't want to update by
     * a huge amount of time, lest it become discontiguous.
     */
    public static final double MAX_UPDATE_TIME = 0.12;
    
    /**
     * Routes the focus request made without a temporary flag to requestFocus, which unlike
     * requestFocusInWindow may also bring the owning window forward, so a click on the canvas can
     * pull focus across windows.
     */
    private static class RenderGLJPanel extends GLJPanel {
        
        @Override
        public boolean requestFocusInWindow(boolean temporary) {
            return super.requestFocus(temporary);
        }
    }
    
    /**
     * The ID to an input binding that detects a click on the render panel.
     */
    private static int focusTraverserInputID = -1;
    /**
     * The controller binder that binds a mouse click on the render panel.
     */
    private static final ControllerBinder mouseBinder = new ControllerBinder() {
        // Returning false means this binder is only matched when controllers are first bound, not
        // re-checked on every input change.
        @Override
        public boolean checkRequirementsOnInputChange() {
            return false;
        }
        
        @Override
        public boolean meetsRequirements(Controller controller) {
            return controller.getType() == Controller.Type.MOUSE
                    || controller.getType() == Controller.Type.TRACKPAD
                    || controller.getType() == Controller.Type.TRACKBALL;
        }
        
        @Override
        public void bind(Controller controller) {
            // Only the left button's id is kept; the middle and right bindings share the action
            // name but their ids are discarded, so isPressed(focusTraverserInputID) reflects the
            // left button alone.
            focusTraverserInputID = InputManager.getInstance().addInputBinding(this,
                    0, "focusTraverser",
                     controller, Component.Identifier.Button.LEFT);
            InputManager.getInstance().addInputBinding(this,
                    0, "focusTraverser",
                     controller, Component.Identifier.Button.MIDDLE);
            InputManager.getInstance().addInputBinding(this,
                    0, "focusTraverser",
                     controller, Component.Identifier.Button.RIGHT);
        }
    };
    
    /**
     * The actual OpenGL rendering panel.
     */
    private final RenderGLJPanel glJPanel = new RenderGLJPanel();

    /**
     * This is used to find the elapsed time between frames of this game.
     */
    private final TickerTapeClock tickerTapeClock = new TickerTapeClock();
    
    /**
     * The game engine being rendered by this game.
     */
    private final Game game;
    /**
     * The tool manager handling tool input.
     */
    private final ToolManager toolManager;
    
    /**
     * Set when a mouse event has already updated the input manager for the
     * coming frame.
     */
    private boolean skipInputUpdate = false;
    
    /**
     * Controls whether the input manager should be updated, and whether this
     * render panel should be receiving mouse input and mouse scroll input.
     * 
     */
    private boolean lastHadFocus = false;
    
    /**
     * Set when the panel gains a window ancestor and cleared when it is removed; null means the
     * panel is not in a window, and then the renderer is never treated as having focus.
     */
    private Window rootWindow = null;
    
    /**
     * Stays null if the lookup fails, in which case getNativeFocusOwner will throw a
     * NullPointerException rather than one of the reflective exceptions it catches.
     */
    private static Method getNativeFocusOwnerMethod = null;

    static {
        try {
            // The method is looked up by name through the class ancestry and made accessible,
            // because it is not public on KeyboardFocusManager.
            getNativeFocusOwnerMethod = ReflectionUtils.getMethodInAncestry(KeyboardFocusManager.class, "getNativeFocusOwner", new Class[0]);
            getNativeFocusOwnerMethod.setAccessible(true);
        }
        catch (NoSuchMethodException ex) {
            Exceptions.printStackTrace(ex);
        }
        catch (SecurityException ex) {
            Exceptions.printStackTrace(ex);
        }
    }
    
    public RenderPanel() {
        // Leaves game and toolManager null, so any GL callback or mouse event on a panel built
        // this way will dereference null.
        this(null, null);
    }
    
    /**
     * Creates the render panel.
     */
    public RenderPanel(Game game, ToolManager toolManager) {
        super(new BorderLayout());
        this.game = game;
        this.toolManager = toolManager;
        
        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                // Operator precedence groups this as (window set and not native owner) or renderer
                // lacks focus, so a missing window alone does not force a focus request.
                boolean needsRendererFocus = rootWindow != null && rootWindow != getNativeFocusOwner() || !game.getRenderManager().getRenderer().hasFocus();
                if (needsRendererFocus) {
                    glJPanel.requestFocusInWindow();
                    game.getRenderManager().getRenderer().setFocus(true);
                    // Only one input update per frame: the flag tells display() the manager was
                    // already polled, so the pressed state seen on this click is not lost to a
                    // second update.
                    if (!skipInputUpdate) {
                        InputManager.getInstance().update();
                        skipInputUpdate = true;
                    }
                }
            }
            
            @Override
            public void mouseWheelMoved(MouseWheelEvent mwe) {
                boolean needsRendererFocus = rootWindow != null && rootWindow != getNativeFocusOwner() || !game.getRenderManager().getRenderer().hasFocus();
                if (needsRendererFocus) {
                    // The wheel path asks for temporary focus, while a click asks for permanent
                    // focus.
                    glJPanel.requestFocusInWindow(true);
                    game.getRenderManager().getRenderer().setFocus(true);
                    if (!skipInputUpdate) {
                        InputManager.getInstance().update();
                        skipInputUpdate = true;
                    }
                }
            }
        };
        
        addMouseListener(mouseAdapter);
        addMouseWheelListener(mouseAdapter);
        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent ae) {
                rootWindow = SwingUtilities.getWindowAncestor(RenderPanel.this);
                // The animator is started here when the panel is shown and again at the end of
                // init; the isStarted check avoids starting it twice.
                if (!glJPanel.getAnimator().isStarted()) {
                    glJPanel.getAnimator().start();
                }
            }
            
            @Override
            public void ancestorRemoved(AncestorEvent ae) {
                rootWindow = null;
                // Stopping on removal keeps frames from being drawn while the panel has no window;
                // re-adding restarts it above.
                glJPanel.getAnimator().stop();
            }
            
            @Override
            public void ancestorMoved(AncestorEvent ae) {
                return;
            }
        });
        
        //configure the GLJPanel
        glJPanel.setSharedAutoDrawable(RenderManager.getSharedResourcesDrawable());
        glJPanel.addGLEventListener(this);
        glJPanel.setFocusable(true);
        glJPanel.setRequestFocusEnabled(true);
        add(glJPanel, BorderLayout.CENTER);
        
        //create an animator for the GLJPanel
        glJPanel.setAnimator(new FPSAnimator(glJPanel, TARGET_FRAME_RATE));
    }

    @Override
    public void init(GLAutoDrawable drawable) {
        // You may want to set up the game-specific Renderer here
        game.getRenderManager().setRenderer(new JOGLRenderer(glJPanel, game.getRenderManager()));
        
        // Initialize the game
        game.initialize();
        
        // Load the game content
        game.loadContent();
        
        // The camera is cast to PhysicalCamera, so the render manager must hold that camera type
        // by this point or a ClassCastException is thrown.
        toolManager.activateTool(new CameraMovementTool(game, (PhysicalCamera) game.getRenderManager().getCamera()));

        //add the mouse binder
        InputManager.getInstance().addControllerBinder(mouseBinder);
        
        // And past this point, update() takes care of keeping time.
        tickerTapeClock.reset();
        
        // Start the game loop
        glJPanel.getAnimator().start();
    }
    
    @Override
    public void setTransferHandler(TransferHandler newHandler) {
        super.setTransferHandler(newHandler);
        // Also set on the GL panel because it fills the whole area and receives drops ahead of
        // this container.
        glJPanel.setTransferHandler(newHandler);
    }

    @Override
    public void dispose(GLAutoDrawable drawable) {
        // Stop the game loop
        glJPanel.getAnimator().stop();
        
        // Tear down the game class
        game.unloadContent();
    }

    @Override
    public void display(GLAutoDrawable drawable) {
        // Retrieve the elapsed time since the last call to update()
        //The max update time prevents the game from updating too much at once,
        //which might cause entities to jump large distances unexpectedly and
        //potentially tunnel through walls.
        double updateTime = tickerTapeClock.getElapsedSeconds();
        // Clamps long frames: a 0.5 second stall still advances the game by only 0.12 seconds.
        if (updateTime > MAX_UPDATE_TIME) {
            updateTime = MAX_UPDATE_TIME;
        }
        
        // Update the game controllers
        toolManager.handleRegistration();

        // The renderer only counts as focused when the native focus owner is this panel's window
        // and the renderer itself reports focus.
        boolean hadRendererFocus = rootWindow != null && rootWindow == getNativeFocusOwner() && game.getRenderManager().getRenderer().hasFocus();
        if (!hadRendererFocus && !lastHadFocus) {
            //do nothing if neither the last frame nor this frame had renderer
            //focus
        }
        else {
            //technically this could start up again after the render input has
            //been disabled if for some odd reason the focus traverser does not
            //update the input manager
            if (!skipInputUpdate) {
                InputManager.getInstance().update();
            }
            // Cleared every frame where input is handled, so a mouse event's early update covers
            // exactly one frame.
            skipInputUpdate = false;

            //if neither the mouse scroll nor the click that helps make the
            //traverser work doesn't happen, then nothing else should have key
            //focus
            if (InputManager.getInstance().getMouseScrollVelocity() == 0) {
                //todo: make a less arbitrary check for what can be focused
                java.awt.Component permanentFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
                // Hands keyboard focus back to a component that holds permanent focus but is not
                // currently the focus owner, unless the scroll wheel is moving, and marks the
                // renderer unfocused.
                if (permanentFocusOwner != null && permanentFocusOwner != glJPanel && !permanentFocusOwner.isFocusOwner()) {
                    permanentFocusOwner.requestFocusInWindow();
                    game.getRenderManager().getRenderer().setFocus(false);
                }
            }
            //if you click off the component
            if (InputManager.getInstance().isPressed(focusTraverserInputID)
                    || InputManager.getInstance().getMouseScrollVelocity() != 0) {
                Vector2f cursorPosition = InputManager.getInstance().getCursorPosition();
                // A click or scroll whose cursor lies outside the renderer bounds drops renderer
                // focus.
                if (!game.getRenderManager().getRenderer().contains(cursorPosition)) {
                    game.getRenderManager().getRenderer().setFocus(false);
                }
            }

            //no more removing focus inside this iteration, update the lastHadFocus to the result
            boolean previouslyHadFocus = lastHadFocus;
            lastHadFocus = rootWindow != null && rootWindow == getNativeFocusOwner() && game.getRenderManager().getRenderer().hasFocus();

            //check whether the input manager should be updated this iteration
            //clearing controller states means that the mouse won't blast away at
            //velocities attained before the mouse was moved out of focus
            if (!lastHadFocus) {
                // Clearing controller state on the frame focus is lost stops stale mouse
                // velocities from being applied when focus returns.
                InputManager.getInstance().resetCurrentControllerStates();
            }
            
            //lastly, don't run the toolManager update during the focus transition
            //frame. The reasoning behind this is that updating with invalid
            //input before focus was lost might make the tools attempt rendering
            //things in improper locations before focus is lost
            if (game.getRenderManager().getRenderer().hasFocus() || !previouslyHadFocus) {
                // Skipped only on the frame where focus was held before but the renderer has since
                // lost it.
                toolManager.update(updateTime);

                CursorPositionStatusLineElement.updateCursorPosition(game);
            }
        }
        
        // Update the game logic
        game.update(updateTime);
        
        // Render the game to the screen
        game.render(updateTime);
    }

    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        // Inform the game that it has been resized
        game.resize();
    }
    
    private java.awt.Component getNativeFocusOwner() {
        try {
            return (java.awt.Component) getNativeFocusOwnerMethod.invoke(KeyboardFocusManager.getCurrentKeyboardFocusManager());
        }
        catch (IllegalAccessException ex) {
            Exceptions.printStackTrace(ex);
        }
        catch (IllegalArgumentException ex) {
            Exceptions.printStackTrace(ex);
        }
        catch (InvocationTargetException ex) {
            Exceptions.printStackTrace(ex);
        }
        // Reached when the reflective call fails; callers then compare the window against null and
        // treat the renderer as not focused.
        return null;
    }
}
