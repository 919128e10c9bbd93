package com.dalverex.nebesht.model;

/**
 * A line of a poem placed in the poem's whole text: it covers start (inclusive) to end
 * (exclusive)
 */

public class LineSegment {

    private String text;
    private int align;
    private int lineNo;
    private int start;
    private int length;
    /**
     * end is kept apart from start and length, and nothing checks that they agree, e.g. start 10,
     * length 5, end 15.
     */
    private int end;

    public LineSegment(String text, int align, int lineNo, int start, int length, int end) {
        this.text = text;
        this.align = align;
        this.lineNo = lineNo;
        this.start = start;
        this.length = length;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
