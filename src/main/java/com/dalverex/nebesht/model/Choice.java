package com.dalverex.nebesht.model;

/**
 * Object containing a label-value pair
 */
public class Choice {
    private boolean selected;
    private String label;
    private long value;

    public Choice(boolean selected, String label, long value) {
        this.selected = selected;
        this.label = label;
        this.value = value;
    }

    /**
     * @return the label associated with this object
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the value associated with this object
     */
    public long getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns the label so a list or adapter that renders items with toString shows the label,
     * which may be null.
     */
    @Override
    public String toString() {
        return getLabel();
    }
}
