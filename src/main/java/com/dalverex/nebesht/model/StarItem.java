package com.dalverex.nebesht.model;

import java.util.Objects;

/**
 * A starred poem: a row of the stars table
 */

public class StarItem {

    private long id;
    private long poetId;
    private long nameId;
    private String path;
    private String title;
    private int topOrder;

    public StarItem(long id, long poetId, long nameId, String path, String title, int topOrder) {
        this.id = id;
        this.poetId = poetId;
        this.nameId = nameId;
        this.path = path;
        this.title = title;
        this.topOrder = topOrder;
    }

    public long getId() {
        return id;
    }

    public long getNameId() {
        return nameId;
    }

    /**
     * The poem's id, the same as getNameId().
     */
    public long getPoemId() {
        return nameId;
    }

    /**
     * The order of the starred line in the poem (top_order).
     */
    public int getTopOrder() {
        return topOrder;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Two items are equal when all their fields are; the stars list diff uses it to tell changed
     * rows.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StarItem)) return false;
        StarItem other = (StarItem) o;
        // Objects.equals accepts a null path or title, and two nulls count as equal.
        return id == other.id && poetId == other.poetId && nameId == other.nameId
                && topOrder == other.topOrder && Objects.equals(path, other.path)
                && Objects.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals, so equal items give the same hash, as hash-based
        // collections require.
        return Objects.hash(id, poetId, nameId, path, title, topOrder);
    }
}
