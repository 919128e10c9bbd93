/*
 * Holds one note: its id, title and text, the name and poet ids it belongs to, and its topOrder
 * position, each read by a getter.
 */
package com.dalverex.nebesht.model;

/**
 * A row of the notes table. Every field can be replaced through a setter, and a Note keeps no
 * rule between them.
 */
public class Note {
    private long id;
    private String title;
    private String text;
    private long nameId;
    private long poetId;
    private int topOrder;

    /**
     * Arguments are stored as given; a null title or text is accepted.
     */
    public Note(long id, String title, String text, long nameId, long poetId, int topOrder) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.nameId = nameId;
        this.poetId = poetId;
        this.topOrder = topOrder;
    }

    public long getId() {
        return id;
    }

    public long getNameId() {
        return nameId;
    }

    public String getText() {
        return text;
    }

    public long getPoetId() {
        return poetId;
    }

    public String getTitle() {
        return title;
    }

    public int getTopOrder() {
        return topOrder;
    }


    public void setId(long id) {
        this.id = id;
    }

    public void setNameId(long nameId) {
        this.nameId = nameId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setPoetId(long poetId) {
        this.poetId = poetId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Any int is accepted, and nothing reorders other notes.
     */
    public void setTopOrder(int topOrder) {
        this.topOrder = topOrder;
    }

}
