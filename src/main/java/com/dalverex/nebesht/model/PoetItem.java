package com.dalverex.nebesht.model;

/**
 * A poet (root title) row of the poets list: its poet id, name, child title names and its
 * bookmark, star and note counts
 *
 */

public class PoetItem {
    private long id;
    private long poetId;
    private String name;
    private String titles;
    private int bookmarkCount;
    private int starCount;
    private int noteCount;

    /**
     * Every value is stored as given and no field has a setter, so an item's equality never
     * changes after it is built.
     */
    public PoetItem(long id, long poetId, String name, String titles, int bookmarkCount, int starCount, int noteCount) {
        this.id = id;
        this.poetId = poetId;
        this.name = name;
        this.titles = titles;
        this.bookmarkCount = bookmarkCount;
        this.starCount = starCount;
        this.noteCount = noteCount;
    }

    public int getBookmarkCount() {
        return bookmarkCount;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public int getNoteCount() {
        return noteCount;
    }

    public long getPoetId() {
        return poetId;
    }

    /**
     * Equality looks only at id, poetId, starCount and noteCount; name, titles and bookmarkCount
     * do not take part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PoetItem)) return false;

        final PoetItem other = (PoetItem) o;
        if(id != other.id)
            return false;
        if(poetId != other.poetId)
            return false;
        // Because the counts are compared, a refreshed item whose star or note count moved no
        // longer equals its earlier copy, e.g. starCount 2 against 3.
        if(starCount != other.starCount)
            return false;
        if(noteCount != other.noteCount)
            return false;

        return true;
    }

    public int getStarCount() {
        return starCount;
    }

    public String getTitles() {
        return titles;
    }
}
