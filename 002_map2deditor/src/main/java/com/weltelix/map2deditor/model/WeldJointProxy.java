package com.weltelix.map2deditor.model;

import com.weltelix.entitydata.Entity;
import com.weltelix.entitydata.WeldJoint;
import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.node.JointNode;

import java.util.HashMap;

/**
 * A WeldJointProxy wraps a regular WeldJoint and provides additional information
 * to aid in the level editor environment. The WeldJointProxy is
 * used for saving/loading data and interfacing with the in-game representation
 * of the WeldJoint.
 * 
 */
public class WeldJointProxy extends WeldJoint implements JointProxy {
    
    /**
     * Holds only WeldJointRenderable; setJointRenderable casts, so any other renderable type
     * throws ClassCastException.
     */
    private WeldJointRenderable weldJointRenderable = null;
    /**
     * Maps each attached entity to its tree node; a later put for the same entity replaces the
     * earlier node.
     */
    private HashMap<Entity, JointNode> nodeMap = new HashMap<Entity, JointNode>();
    
    public WeldJointProxy() {
        super();
    }
    
    public WeldJointProxy(String name) {
        super(name);
    }
    
    public WeldJointProxy(WeldJointProxy rhs) {
        // The copy keeps the superclass state only; its renderable is null and its node map is
        // empty.
        super(rhs);
    }
    
    @Override
    public EditableEntity getJointRenderable() {
        return weldJointRenderable;
    }

    @Override
    public EditableEntity getJointAnchorRenderable(EntityRenderable entityRenderable) {
        // Weld joints have no anchor renderable per entity, so this is always null.
        return null;
    }

    @Override
    public void setJointRenderable(JointRenderable jointRenderable) {
        weldJointRenderable = (WeldJointRenderable) jointRenderable;
    }

    @Override
    public JointNode getNode(Entity entity) {
        return nodeMap.get(entity);
    }

    @Override
    public void setNode(Entity entity, JointNode node) {
        nodeMap.put(entity, node);
    }

}
