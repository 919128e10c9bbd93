/*
 * Holds a current entry and a next entry, each made of styled text, a poem id and a title, all set
 * and read through plain accessors with no checks.
 */
package com.dalverex.nebesht.model;

import android.text.Spannable;

/**
 * The next fields mirror the current ones; nothing ties nextPoemId to poemId.
 */
public class OmenPair {
    private Spannable text;
    private long poemId;

    public Spannable getText() {
        return text;
    }

    public long getPoemId() {
        return poemId;
    }

    public Spannable getNextText() {
        return nextText;
    }

    public long getNextPoemId() {
        return nextPoemId;
    }

    private Spannable nextText;

    public String getTitle() {
        return title;
    }

    private long nextPoemId;
    private String title;


    public String getNextTitle() {
        return nextTitle;
    }

    private String nextTitle;

    public void setText(Spannable text) {
        this.text = text;
    }

    public void setPoemId(long poemId) {
        this.poemId = poemId;
    }

    /**
     * Stored by reference, so spans the caller adds later show through getNextText.
     */
    public void setNextText(Spannable nextText) {
        this.nextText = nextText;
    }

    public void setNextPoemId(long nextPoemId) {
        this.nextPoemId = nextPoemId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNextTitle(String nextTitle) {
        this.nextTitle = nextTitle;
    }
}
