package com.dalverex.nebesht.model;

/**
 * A line of a poem with its Align value: 0 for a first half, 1 for a second half
 */
public class AlignedLine {
    public int getAlign() {
        return align;
    }

    /**
     * Set only by the constructor and never changed afterwards, since the class has no setter for
     * it.
     */
    private int align;
    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The zoom value is dropped here and in the constructor, so no zoom is stored.
     */
    public void setZoom(float zoom) {
    }

    public AlignedLine(String label, int align, float zoom) {
        this.label = label;
        this.align = align;
    }

}
