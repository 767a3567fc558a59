package com.weltelix.map2deditor;

import ca.fentatec.jdryad.Entity;
import ca.fentatec.jdryad.Game;

import org.openide.nodes.Node;

/**
 * An entity that the editor's tools can select.
 */
public class EditableEntity extends Entity {
    
    /**
     * The node showing this entity in the node explorer, or null.
     */
    private Node node = null;
    /**
     * All three start true, so a new entity can be selected in every way.
     */
    private boolean selectable = true;
    private boolean multiSelectable = true;
    private boolean rectangleSelectable = true;
    
    public EditableEntity(Game game) {
        super(game);
    }
    
    /**
     * Null until setNode; Main sets it before registering the entity.
     */
    public Node getNode() {
        return node;
    }
    
    public void setNode(Node node) {
        this.node = node;
    }
    
    /**
     * When false, a click on the entity selects nothing.
     */
    public boolean isSelectable() {
        return selectable;
    }
    
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }
    
    /**
     * Whether this entity may be selected together with others.
     */
    public boolean isMultiSelectable() {
        return multiSelectable;
    }
    
    public void setMultiSelectable(boolean multiSelectable) {
        this.multiSelectable = multiSelectable;
    }
    
    /**
     * Whether a rectangle drawn by the select tool may select this entity.
     */
    public boolean isRectangleSelectable() {
        return rectangleSelectable;
    }
    
    public void setRectangleSelectable(boolean rectangleSelectable) {
        this.rectangleSelectable = rectangleSelectable;
    }
}
