package com.weltelix.map2deditor.model;

import ca.fentatec.jdryad.Game;

import com.weltelix.map2deditor.EditableEntity;

/**
 * The EditableEntity that shows one entity of the map.
 */
public class EntityRenderable extends EditableEntity {
    
    /**
     * Adds nothing; the type tells entities from joints.
     */
    public EntityRenderable(Game game) {
        super(game);
    }
}
