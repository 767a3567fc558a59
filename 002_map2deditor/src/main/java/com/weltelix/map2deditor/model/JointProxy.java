package com.weltelix.map2deditor.model;

import com.weltelix.entitydata.Entity;
import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.node.JointNode;

/**
 * A joint of the map as the editor holds it: the joint's data, its renderable in the game, and its
 * node under each entity that it joins.
 */
public interface JointProxy {
    
    /**
     * The renderable of the joint itself, in the game.
     */
    public EditableEntity getJointRenderable();
    
    /**
     * The renderable marking where the joint is anchored on the given entity, or null.
     */
    public EditableEntity getJointAnchorRenderable(EntityRenderable entityRenderable);
    
    public void setJointRenderable(JointRenderable jointRenderable);
    
    /**
     * A joint has one node under each entity it joins, keyed by that entity.
     */
    public JointNode getNode(Entity entity);
    
    public void setNode(Entity entity, JointNode node);
}
