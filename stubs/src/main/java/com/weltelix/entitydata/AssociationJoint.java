/*
 * Stand-in for the maker's level data module, which can't be had: a joint of a map, with the
 * constructors the editor calls.
 */
package com.weltelix.entitydata;

public class AssociationJoint extends Entity {
    
    public AssociationJoint() {
        super();
    }
    
    public AssociationJoint(String name) {
        super(name);
    }
    
    public AssociationJoint(AssociationJoint rhs) {
        super(rhs);
    }
    
}
