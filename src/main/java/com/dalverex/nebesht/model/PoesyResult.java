package com.dalverex.nebesht.model;

/**
 * A couplet found for poesy: its poem, its order in the poem, its two lines and the poem's title
 * path. The list shows line1, line2 and the title path as title, subtitle and description.
 */

public class PoesyResult {

    private long nameId;
    private int tOrder;
    private String line1;
    private String line2;
    /**
     * This field is the title path, not the first line: getTitle returns line1 and getDescription
     * returns this field.
     */
    private String title;

    /**
     * All values are stored unchecked. Since there are no setters, a result never changes after it
     * is built.
     */
    public PoesyResult(long nameId, int tOrder, String line1, String line2, String title) {
        this.nameId = nameId;
        this.tOrder = tOrder;
        this.line1 = line1;
        this.line2 = line2;
        this.title = title;
    }

    /**
     * The poem's id (name id).
     */
    public long getNameId() {
        return nameId;
    }

    /**
     * The poem's id (name id), the same as getNameId().
     */
    public long getId() {
        return nameId;
    }

    /**
     * The order of the first line in the poem.
     */
    public int getPosition() {
        return tOrder;
    }

    public String getFirstLine() {
        return line1;
    }

    /**
     * The first line, the same as getFirstLine().
     */
    public String getTitle() {
        return line1;
    }

    public String getSecondLine() {
        return line2;
    }

    /**
     * The second line, the same as getSecondLine().
     */
    public String getSubtitle() {
        return line2;
    }

    /**
     * The title path: poet - title - poem.
     */
    public String getDescription() {
        return title;
    }
}
