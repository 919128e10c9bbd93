/*
 * Holds four counts fixed at construction and read through getters only; nothing checks them
 * against each other or rejects negative values.
 */
package com.dalverex.nebesht.model;

/**
 * The expected record counts of a database: lines, names, poets and titles
 */

public class DataCounts {

    private int lineCount;
    private int nameCount;
    private int poetCount;
    private int titleCount;

    public DataCounts(int lineCount, int nameCount, int poetCount, int titleCount) {
        this.lineCount = lineCount;
        this.nameCount = nameCount;
        this.poetCount = poetCount;
        this.titleCount = titleCount;
    }

    public int getLineCount() {
        return lineCount;
    }

    public int getNameCount() {
        return nameCount;
    }

    public int getPoetCount() {
        return poetCount;
    }

    public int getTitleCount() {
        return titleCount;
    }
}
