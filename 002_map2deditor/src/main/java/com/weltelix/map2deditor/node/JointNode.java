package com.weltelix.map2deditor.node;

import com.weltelix.map2deditor.model.JointProxy;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;

/**
 * The explorer node of a joint under one of the entities that it joins.
 */
public class JointNode extends AbstractNode {
    
    private final JointProxy jointProxy;
    
    public JointNode(JointProxy jointProxy) {
        // A leaf; the joint has no children in the explorer.
        super(Children.LEAF);
        this.jointProxy = jointProxy;
    }
    
    public JointProxy getJointProxy() {
        return jointProxy;
    }
}
