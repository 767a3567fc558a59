package com.weltelix.map2deditor.model;

import com.weltelix.entitydata.AssociationJoint;
import com.weltelix.entitydata.Entity;
import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.node.JointNode;

import java.util.HashMap;

/**
 * An AssociationJointProxy wraps a regular AssociationJoint and provides
 * additional information to aid in the level editor environment. The
 * AssociationJointProxy is used for saving/loading data and interfacing with
 * the in-game representation of the AssociationJoint.
 * 
 */
public class AssociationJointProxy extends AssociationJoint implements JointProxy {
    
    /**
     * Holds only AssociationJointRenderable; setJointRenderable casts, so passing another
     * renderable type throws ClassCastException.
     */
    private AssociationJointRenderable associationJointRenderable = null;
    /**
     * One node per attached entity; setting a node again for the same entity replaces the earlier
     * one, and an unknown entity yields null.
     */
    private HashMap<Entity, JointNode> nodeMap = new HashMap<Entity, JointNode>();
    
    public AssociationJointProxy() {
        super();
    }
    
    public AssociationJointProxy(String name) {
        super(name);
    }
    
    public AssociationJointProxy(AssociationJointProxy rhs) {
        // Only the superclass state is copied; the renderable and the node map start empty in the
        // copy.
        super(rhs);
    }
    
    @Override
    public EditableEntity getJointRenderable() {
        return associationJointRenderable;
    }

    @Override
    public EditableEntity getJointAnchorRenderable(EntityRenderable entityRenderable) {
        // This joint type exposes no per-entity anchor renderable, so callers must handle null.
        return null;
    }

    @Override
    public void setJointRenderable(JointRenderable jointRenderable) {
        associationJointRenderable = (AssociationJointRenderable) jointRenderable;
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
