package com.dalverex.nebesht.model;

import com.dalverex.nebesht.util.CommonUtils;

/**
 * A bookmark: a row of the bookmarks table, a coloured selection in a line of a poem
 *
 */

public class Bookmark {
    private long id;
    private long poetId;
    private long nameId;
    /**
     * color is the only field with a setter; every other value is fixed once the bookmark is
     * built.
     */
    private int color;
    /**
     * Start and end positions are stored as given; nothing here checks that start is not after end
     * or that both fall inside the line.
     */
    private int selStartPos;
    private int selEndPos;

    private String path;
    private String title;
    private String words;

   /**
    * topOrder takes part in equality, so the same selection at a different order is a different
    * bookmark.
    */
   private int topOrder;

    /**
     * The constructor stores every value as given with no range or null checks, so callers own
     * validation.
     */
    public Bookmark(long id, long poetId, long nameId, int color, int selStartPos, int selEndPos,String path, String title, String words,int topOrder) {
        this.id = id;
        this.poetId = poetId;
        this.nameId = nameId;
        this.color = color;
        this.selStartPos = selStartPos;
        this.selEndPos = selEndPos;

        this.path = path;
        this.title = title;
        this.words = words;

        this.topOrder = topOrder;

    }

    public int getColor() {
        return color;
    }

    public long getId() {
        return id;
    }

    public long getNameId() {
        return nameId;
    }

    public String getPath() {
        return path;
    }

    public int getSelEndPos() {
        return selEndPos;
    }

    public int getSelStartPos() {
        return selStartPos;
    }

    public String getTitle() {
        return title;
    }

    public int getTopOrder() {
        return topOrder;
    }

    public String getWords() {
        return words;
    }

    /**
     * Color is left out of the comparison, so two bookmarks that differ only in color are equal;
     * setColor never changes equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Bookmark)) return false;

        final Bookmark other = (Bookmark) o;

        // Cheap numeric comparisons come first, so most unequal pairs return before any string is
        // compared.
        if(id != other.id)
            return false;
        if(poetId != other.poetId)
            return false;
        if(nameId != other.nameId)
            return false;
        if(selStartPos != other.selStartPos)
            return false;
        if(selEndPos != other.selEndPos)
            return false;
        // String fields go through CommonUtils.contentEquals so null paths, titles or words are
        // compared without a direct call on a null reference.
        if(!CommonUtils.contentEquals(path, other.path))
            return false;
        if(!CommonUtils.contentEquals(title, other.title))
            return false;
        if(!CommonUtils.contentEquals(words, other.words))
            return false;
        if(topOrder != other.topOrder)
            return false;

        return true;
    }

    public void setColor(int color) {
        this.color = color;
    }

}
