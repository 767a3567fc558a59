/*
 * Stand-in for the maker's level data module, which can't be had: an entity of a map, with the
 * constructors the editor calls.
 */
package com.weltelix.entitydata;

public class Entity {
    
    private String name;
    
    public Entity() {
        this("");
    }
    
    public Entity(String name) {
        this.name = name;
    }
    
    /**
     * Copies the level data of another entity.
     */
    public Entity(Entity rhs) {
        this(rhs.name);
    }
    
    public String getName() {
        return name;
    }
    
}
