/*
 * Gives association joints their own JointRenderable subtype, adding nothing to its base.
 */
package com.weltelix.map2deditor.model;

import ca.fentatec.jdryad.Game;

/**
 * The JointRenderable of a AssociationJointProxy.
 */
public class AssociationJointRenderable extends JointRenderable {
    
    public AssociationJointRenderable(Game game) {
        super(game);
    }
}
