/*
 * Stand-in for the maker's level data module, which can't be had: a joint of a map, with the
 * constructors the editor calls.
 */
package com.weltelix.entitydata;

public class WeldJoint extends Entity {
    
    public WeldJoint() {
        super();
    }
    
    public WeldJoint(String name) {
        super(name);
    }
    
    public WeldJoint(WeldJoint rhs) {
        super(rhs);
    }
    
}
