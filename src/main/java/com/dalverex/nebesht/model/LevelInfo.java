package com.dalverex.nebesht.model;

public class LevelInfo {
    public int getLevel() {
        return level;
    }

    private int level;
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

    public LevelInfo(String label, int level, float zoom) {
        this.label = label;
        this.level = level;
    }

}
