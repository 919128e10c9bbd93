package com.dalverex.nebesht.model;

/**
 * A poet (root title) that can be checked in a selection list
 */

public class SelectablePoet {

    private long id;
    private String name;
    /**
     * checked is the only mutable field; id and name are fixed at construction.
     */
    private boolean checked;

    public SelectablePoet(long id, String name, boolean checked) {
        this.id = id;
        this.name = name;
        this.checked = checked;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
