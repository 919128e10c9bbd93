package com.dalverex.nebesht.model;

/**
 * Object containing a name and an id
 */

public class NamedId {

    private long id;
    private String name;

    /**
     * Both fields are set once here and have no setters, so an instance never changes after
     * construction.
     */
    public NamedId(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
