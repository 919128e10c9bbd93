package com.dalverex.nebesht.model;

import android.text.Spannable;

/**
 * Plain holder with public setters and no checks between fields; nothing keeps startOffset,
 * endOffset, lineCount and the line arrays consistent with one another.
 */
public class TextLayoutInfo {
    private Spannable text;

    public Spannable getText() {
        return text;
    }


    public int getGravity() {
        return gravity;
    }

    public long getWidth() {
        return width;
    }

     public String getLabel() {
        return label;
    }



    public long getEndOffset() {
        return endOffset;
    }


    public long getStartOffset() {
        return startOffset;
    }

    public boolean isVisible() {
        return visible;
    }

    private String label;

    public void setText(Spannable text) {
        this.text = text;
    }

    public void setWidth(long width) {
        this.width = width;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    public long getHeight() {
        return height;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    private int gravity;
    private long width;
    private long height;

    private long startOffset;
    private long endOffset;


    public void setEndOffset(long last) {
        this.endOffset = last;
    }

    /**
     * The arrays are stored by reference, so later changes by the caller show through
     * getLineStarts and getLineEnds.
     */
    public void setLineStarts(int[] offsets) {
        this.lineStarts = offsets;
    }

    public void setLineEnds(int[] offsets) {
        this.lineEnds = offsets;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int[] getLineStarts() {
        return lineStarts;
    }

    public int[] getLineEnds() {
        return lineEnds;
    }

    private int[] lineStarts;
    private int[] lineEnds;

    private boolean visible;

    public void setLineCount(int value) {
        this.lineCount = value;
    }

    private int lineCount;

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setLabel(String label) {
        this.label = label;
    }


}
