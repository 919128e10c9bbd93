package com.dalverex.nebesht.model;

/**
 * A poem (name) row: its title, the start of its text and its line count
 */

public class NameItem {

    private long id;
    private String name;
    /**
     * subtitle holds the start of the poem's text and count its line count; both are stored
     * unchecked.
     */
    private String subtitle;
    private int count;

    public NameItem(long id, String name, String subtitle, int count) {
        this.id = id;
        this.name = name;
        this.subtitle = subtitle;
        this.count = count;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getCount() {
        return count;
    }
}
