package com.weltelix.map2deditor.model;

import ca.fentatec.jdryad.Game;

/**
 * The JointRenderable of a WeldJointProxy.
 */
public class WeldJointRenderable extends JointRenderable {
    
    /**
     * Adds nothing; the type alone marks a weld joint.
     */
    public WeldJointRenderable(Game game) {
        super(game);
    }
}
