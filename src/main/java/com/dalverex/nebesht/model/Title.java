package com.dalverex.nebesht.model;

/**
 * A row of the titles list: a child title, or a poem (name) row
 */

public class Title {

    private long id;
    private String title;
    /**
     * titles and lines are independent flags; the constructor does not stop both being true or
     * both false.
     */
    private boolean titles;
    /**
     * count is display text, not a number.
     */
    private String count;
    private boolean lines;

    /**
     * @param titles true when this title has child titles
     * @param count  the count text shown next to the title
     * @param lines  true when the row is a poem (name) whose lines open directly
     */
    public Title(long id, String title, boolean titles, String count, boolean lines) {
        this.id = id;
        this.title = title;
        this.titles = titles;
        this.count = count;
        this.lines = lines;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCount() {
        return count;
    }

    public boolean isTitles() {
        return titles;
    }

    public boolean isLines() {
        return lines;
    }
}
