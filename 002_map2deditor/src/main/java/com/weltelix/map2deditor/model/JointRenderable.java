package com.weltelix.map2deditor.model;

import ca.fentatec.jdryad.Game;

import com.weltelix.map2deditor.EditableEntity;

/**
 * The EditableEntity that shows one joint of the map.
 */
public abstract class JointRenderable extends EditableEntity {
    
    /**
     * Adds nothing; subclasses mark the kind of joint.
     */
    public JointRenderable(Game game) {
        super(game);
    }
}
