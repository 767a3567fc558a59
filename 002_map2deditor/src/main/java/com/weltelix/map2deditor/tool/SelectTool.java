package com.weltelix.map2deditor.tool;

import ca.fentatec.jdryad.Entity;
import ca.fentatec.jdryad.EntityManager;
import ca.fentatec.jdryad.Game;
import ca.fentatec.jdryad.input.ControllerBinder;
import ca.fentatec.jdryad.input.InputManager;
import ca.fentatec.jdryad.render.Renderer;
import ca.fentatec.jdryad.resource.Model;
import ca.fentatec.jdryad.utils.MathUtils;

import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.nodeexplorer.api.NodeExplorer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import net.java.games.input.Component;
import net.java.games.input.Controller;

import org.openide.nodes.Node;

/**
 * A tool for selecting and modifying objects
 * 
 */
public class SelectTool extends Tool {
    
    public static final Vector4f RECT_TINT = new Vector4f(0, 0, 1, 1);
    public static final float RECT_LINE_THICKNESS = 1.0f;
    //each vertex: x, y, z, u, v
    private static final float[] rectData = new float[] {
        -0.5f, 0.5f, 0, 0, 1,
        -0.5f, -0.5f, 0, 0, 0,
        0.5f, -0.5f, 0, 1, 0,
        0.5f, 0.5f, 0, 1, 1,
    };

    /**
     * A unit square drawn as a line loop; renderModel scales it by the width and height passed in,
     * so the outline matches any entity's size.
     */
    private static final Model rectModel = new Model(Model.Mode.LINE_LOOP, rectData, 1, 1);
    
    
    /**
     * The id of a LEFT mouse binding used to select an EditableEntity.
     */
    private static int selectButtonID = -1;
    /**
     * The id of a shift binding used to select an EditableEntity.
     */
    private static int multiSelectModifierID = -1;
    /**
     * The id of a DELETE key binding used to delete selected entities.
     */
    private static int deleteID = -1;
    
    /**
     * A ControllerBinder used to bind any mouse devices when the SelectTool is
     * primed.
     */
    private final static ControllerBinder mouseBinder = new ControllerBinder() {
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
            // The ids are static and shared across instances; they stay at -1 until a matching
            // device is bound.
            selectButtonID = InputManager.getInstance().addInputBinding(this,
                    0, "selectButton",
                     controller, Component.Identifier.Button.LEFT);
        }
    };
    
    /**
     * A ControllerBinder for binding any keyboard devices when the select tool
     * is primed.
     */
    private final static ControllerBinder keyboardBinder = new ControllerBinder() {        
        @Override
        public boolean checkRequirementsOnInputChange() {
            return false;
        }
        
        @Override
        public boolean meetsRequirements(Controller controller) {
            return controller.getType() == Controller.Type.KEYBOARD;
        }
        
        @Override
        public void bind(Controller controller) {
            multiSelectModifierID = InputManager.getInstance().addInputBinding(this,
                    0, "multiSelectModifier",
                     controller, Component.Identifier.Key.LSHIFT);
            // The right shift id is discarded; only left shift's id is stored in
            // multiSelectModifierID and checked by isDown.
            InputManager.getInstance().addInputBinding(this,
                    0, "multiSelectModifier",
                     controller, Component.Identifier.Key.RSHIFT);
            
            deleteID = InputManager.getInstance().addInputBinding(this,
                    0, "delete",
                     controller, Component.Identifier.Key.DELETE);
        }
    };
    
    /**
     * The game object using this tool.
     */
    private final Game game;
    /**
     * The tool manager owning this tool.
     */
    private final ToolManager toolManager;
    /**
     * The rectangle selection tool that is activated when an empty part of the
     * screen has been picked.
     */
    private final RectangleSelectTool rectangleSelectTool;
    
    /**
     * The set of EditableEntities currently selected. The order that entities
     * are added to this set matters, since the first one is considered the
     * "main" EditableEntity when the most recently picked one is not selected.
     */
    private LinkedHashSet<EditableEntity> selected = new LinkedHashSet<EditableEntity>();
    /**
     * The last EditableEntity picked by a ray test callback, or null if no
     * entity was picked.
     */
    private EditableEntity mostRecentlyPicked = null;
    
    /**
     * Creates a new SelectTool using the specified managers.
     * 
     * @param game The game.
     * @param toolManager The tool manager.
     */
    public SelectTool(Game game, ToolManager toolManager) {
        super(game.getRenderManager());
        this.game = game;
        this.toolManager = toolManager;
        
        this.rectangleSelectTool = new RectangleSelectTool(game,
                toolManager, this);
    }

    @Override
    public void activate() {
        InputManager.getInstance().addControllerBinder(mouseBinder);
        InputManager.getInstance().addControllerBinder(keyboardBinder);
    }

    @Override
    public void deactivate() {
        // Actions are deregistered before the binder is removed so no bindings stay live after the
        // tool is switched off.
        InputManager.getInstance().deregisterActions(mouseBinder);
        InputManager.getInstance().removeControllerBinder(mouseBinder);
        InputManager.getInstance().deregisterActions(keyboardBinder);
        InputManager.getInstance().removeControllerBinder(keyboardBinder);
    }
    
    public LinkedHashSet<EditableEntity> getSelected() {
        return selected;
    }
    
    /**
     * Replaces the set by reference, so the caller's set becomes the live selection and later
     * changes to it show up here.
     */
    public void setSelected(LinkedHashSet<EditableEntity> selected) {
        this.selected = selected;
    }
    
    public EditableEntity getMostRecentlyPicked() {
        return mostRecentlyPicked;
    }
    
    /**
     * Gets the most recently selected EditableEntity.
     * 
     * @return The most recently picked EditableEntity if it is selected,
     * otherwise the first selected EditableEntity, or null if nothing is
     * selected.
     */
    public Entity getMostRecentlySelected() {
        //grab the most recently selected EditableEntity
        if (mostRecentlyPicked != null && selected.contains(mostRecentlyPicked)) {
            return mostRecentlyPicked;
        }
        //otherwise, grab the first selected EditableEntity
        else if (selected.size() >= 1) {
            // LinkedHashSet iterates in insertion order, so this is the earliest still-selected
            // entity.
            return selected.iterator().next();
        }
        else {
            return null;
        }
    }
    
    /**
     * Updates the currently selected nodes based on the entities selected.
     * Basically, it cycles through the selected entities, finds their
     * corresponding nodes, expands them and selects them in the node explorer.
     * This is only done while the game is paused.
     *
     */
    public void updateSelectedNodes() {
        // Explorer selection is synced only while paused; during play the tree is left as it is.
        if (game.isPaused()) {
            //failures to select the nodes are ignored
            try{
                ArrayList<Node> selectedNodes = new ArrayList<Node>(selected.size());
                for (Entity e : selected) {
                    if (e instanceof EditableEntity) {
                        Node n = ((EditableEntity) e).getNode();
                        if (n != null) {
                            selectedNodes.add(n);
                            NodeExplorer.instance().expandNode(n);
                        }
                    }
                }
                NodeExplorer.instance().setSelectedNodes(selectedNodes.toArray(new Node[selectedNodes.size()]));
            }
            catch (IllegalArgumentException iae) {
                // Selection mismatches in the explorer are tolerated; the entity selection itself
                // stays as it was.
                return;
            }
        }
    }

    @Override
    public void update(final double elapsedTime) {
        
        //pick an entity when the select button has just been pressed
        if (InputManager.getInstance().isPressed(selectButtonID)) {
            
            // Keeps the best candidate across all ray hits, since the entity manager reports every
            // intersection rather than just the first.
            class SelectionCallback implements EntityManager.RayTestCallback {
                
                public EditableEntity closest;
                
                @Override
                public void handleIntersection(Entity entity, Vector2f intersectionPoint) {
                    
                    //only allow EditableEntities to be picked
                    if (!(entity instanceof EditableEntity)) {
                        return;
                    }
                    
                    //only allow selectable entities to be picked
                    if (!((EditableEntity) entity).isSelectable()) {
                        return;
                    }
                    
                    //check whether the current entity is allowed to be multi selected
                    if (InputManager.getInstance().isDown(multiSelectModifierID) && selected.size() > 0) {
                        
                        //do not allow selection if the entity cannot be multi selected
                        if (!((EditableEntity) entity).isMultiSelectable()) {
                            return;
                        }
                        
                        //do not allow selection if the solo entity cannot be multi selected
                        if (selected.size() == 1 && !selected.iterator().next().isMultiSelectable()) {
                            return;
                        }
                    }
                    
                    //check whether this entity should be picked instead of the
                    //previously picked entity.
                    //
                    //the special case for whether one or the other entity is
                    //in the current selection set complicates things very
                    //slightly.
                    if (closest == null
                            //prefer an entity that is already selected over
                            //one that is not
                            || (((!selected.contains(closest) && selected.contains(entity))
                            //otherwise, select the entity that renders last
                            //while ensuring it maintains selected status if it
                            //was selected and the other one wasn't
                            || (closest.rendersBefore(entity) && (!selected.contains(closest) || selected.contains(entity)))))) {
                        closest = (EditableEntity) entity;
                    }
                }
            }
            SelectionCallback selectionCallback = new SelectionCallback();
            game.getEntityManager().rayTest(
                    game.getRenderManager().getCamera().screenSpaceToPosition(InputManager.getInstance().getCursorPosition()),
                    game.getRenderManager().getCamera().screenSpaceToRayDirection(InputManager.getInstance().getCursorPosition()),
                    selectionCallback);
            
            mostRecentlyPicked = selectionCallback.closest;
            
            try {
                
                //special case: if the shift button is held down and an element
                //was clicked, handle it to avoid deselecting the other selected
                //elements.
                if (InputManager.getInstance().isDown(multiSelectModifierID)) {
                    // Shift-clicking a selected entity toggles it off and returns early, without
                    // opening a rectangle or re-adding it.
                    if (selected.contains(selectionCallback.closest)) {
                        selected.remove(selectionCallback.closest);
                        return;
                    }
                }
                //otherwise, the SelectTool should deselect the selection,
                //unless the picked element is already selected.
                else if (!selected.contains(selectionCallback.closest)) {
                    // A plain click on an unselected entity or on empty space clears the selection
                    // first.
                    selected.clear();
                }

                if (selectionCallback.closest == null) {
                    // Clicking on nothing starts a drag rectangle; the rectangle tool captures its
                    // start corner from the cursor when it is activated.
                    toolManager.activateTool(rectangleSelectTool);
                    return;
                }

                selected.add(selectionCallback.closest);
            }
            finally {
                // Runs on every exit path, including the early returns, so the explorer always
                // reflects the new selection.
                updateSelectedNodes();
            }
            
        }
        
        if (InputManager.getInstance().isPressed(deleteID)) {
            //remove the selected entities from the game and their nodes
            //from the explorer
            for (EditableEntity entity : selected) {
                game.getEntityManager().removeEntity(entity);
                Node n = entity.getNode();
                if (n != null && n.getParentNode() != null) {
                    n.getParentNode().getChildren().remove(new Node[] {n});
                }
            }
            selected.clear();
            updateSelectedNodes();
        }
    }
    
    @Override
    public void render(final Renderer r) {
        for (Entity entity : selected) {
            r.setLineThickness(RECT_LINE_THICKNESS);
            // The outline is centred on the body position, sized to the entity, and rotated by the
            // body angle.
            r.renderModel(rectModel, null, new Vector3f(
                    entity.getBody().getPosition().x, entity.getBody().getPosition().y,
                    entity.getZPos()
                    ),
                    entity.getWidth(), entity.getHeight(),
                    0.0f, null, entity.getBody().getAngle(),
                    RECT_TINT, 1.0f);
        } 
    }
    
    /**
     * The Tool used by the SelectTool to select EditableEntities lying within
     * a rectangle.
     * 
     */
    private static class RectangleSelectTool extends Tool {
        
        /**
         * The game that this tool is used as part of.
         */
        private final Game game;
        
        /**
         * The tool manager used by SelectTool.
         */
        private final ToolManager toolManager;
        
        /**
         * The SelectTool using this select tool.
         */
        private final SelectTool selectTool;
        
        /**
         * The position of the first vertex of this rectangle selection tool. The
         * starting position is stored when this tool is activated.
         */
        private Vector3f startRayOrigin = null;
        
        /**
         * The direction of the ray at the beginning of this rectangle selection.
         */
        private Vector3f startRayDirection = null;
        
        /**
         * The entities found inside the rectangle, added to the selection once
         * the select button is released.
         */
        private final LinkedList<EditableEntity> potentialSelections = new LinkedList<EditableEntity>();

        public RectangleSelectTool(Game game, ToolManager toolManager, SelectTool selectTool) {
            super(game.getRenderManager());
            
            this.game = game;
            this.toolManager = toolManager;
            this.selectTool = selectTool;
        }

        @Override
        public void activate() {
            // The origin is copied so that later camera changes do not move the rectangle's first
            // corner.
            startRayOrigin = new Vector3f(game.getRenderManager().getCamera().screenSpaceToPosition(InputManager.getInstance().getCursorPosition()));
            startRayDirection = game.getRenderManager().getCamera().screenSpaceToRayDirection(InputManager.getInstance().getCursorPosition());
        }

        @Override
        public void deactivate() {
        }

        @Override
        public void update(final double elapsedTime) {
            //handle the normal SelectTool update behaviour after the LEFT mouse
            //button is let go.
            if (!InputManager.getInstance().isDown(selectButtonID)) {
                
                class RectangleSelectionCallback implements EntityManager.RayTestCallback {
                    
                    @Override
                    public void handleIntersection(Entity entity, Vector2f intersectionPoint) {
                        //only allow EditableEntities to be picked
                        if (!(entity instanceof EditableEntity)) {
                            return;
                        }

                        //do not allow selection of non-selectable entities
                        if (!((EditableEntity) entity).isSelectable()) {
                            return;
                        }
                        
                        //do not allow selection of entities that can not be
                        //selected during rectangle selection.
                        if (!((EditableEntity) entity).isRectangleSelectable()) {
                            return;
                        }
                        
                        //check whether the multi-selection button is allowing
                        //the selection of more than one entity
                        if (InputManager.getInstance().isDown(multiSelectModifierID) && selectTool.getSelected().size() > 0) {
                         
                            //do not allow selection if the entity cannot be multi selected
                            if (!((EditableEntity) entity).isMultiSelectable()) {
                                return;
                            }
                            
                            //do not allow selection if the first selected entity can not be multi selected
                            if (selectTool.getSelected().size() == 1 && !selectTool.getSelected().iterator().next().isMultiSelectable()) {
                                return;
                            }
                        }
                        
                        //otherwise, do not add an entity that cannot be multi
                        //selected once other entities have been found
                        else if (potentialSelections.size() > 0 && !((EditableEntity) entity).isMultiSelectable()) {
                            return;
                        }
                        
                        //a lone entity that cannot be multi selected is
                        //replaced by the new one
                        if (potentialSelections.size() == 1 && !potentialSelections.getFirst().isMultiSelectable()) {
                            potentialSelections.clear();
                        }
                        
                        potentialSelections.add((EditableEntity) entity);
                    }
                }
                
                game.getEntityManager().frustrumTest(startRayOrigin, startRayDirection,
                        game.getRenderManager().getCamera().screenSpaceToPosition(InputManager.getInstance().getCursorPosition()),
                        game.getRenderManager().getCamera().screenSpaceToRayDirection(InputManager.getInstance().getCursorPosition()),
                        new RectangleSelectionCallback());
                
                // Added on top of the current selection; a plain click that began this drag
                // already cleared it in SelectTool.update.
                selectTool.getSelected().addAll(potentialSelections);
                selectTool.updateSelectedNodes();
                potentialSelections.clear();

                toolManager.deactivateTool(this);
            }
        }
        
        @Override
        public void render(final Renderer r) {
            // Both corners are projected onto the z = 0 plane; width and height may come out
            // negative when dragging up or left, which mirrors the square but draws the same
            // outline.
            Vector3f topLeft = MathUtils.rayPointAtZ(startRayOrigin, startRayDirection, 0);
            Vector3f bottomRight = MathUtils.rayPointAtZ(
                    game.getRenderManager().getCamera().screenSpaceToPosition(InputManager.getInstance().getCursorPosition()),
                    game.getRenderManager().getCamera().screenSpaceToRayDirection(InputManager.getInstance().getCursorPosition()),
                    0);
            
            r.setLineThickness(RECT_LINE_THICKNESS);
            r.renderModel(rectModel,
                    null,
                    new Vector3f(0.5f * (topLeft.x + bottomRight.x), 0.5f * (topLeft.y + bottomRight.y), 0.0f),
                    bottomRight.x - topLeft.x, bottomRight.y - topLeft.y,
                    0.0f,
                    null,
                    0.0f,
                    RECT_TINT,
                    1.0f
                    );
        }
        
    }
}
