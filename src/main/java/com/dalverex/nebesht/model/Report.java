package com.dalverex.nebesht.model;

import android.text.Spannable;

/**
 * Mutable holder filled through setters; fields read before being set return null or 0.
 */
public class Report {
    private Spannable header;
    private long rowId;

    public Spannable getHeader() {
        return header;
    }

    public long getRowId() {
        return rowId;
    }

    public Spannable getFooter() {
        return footer;
    }

    public long getTimestamp() {
        return timestamp;
    }

    private Spannable footer;

    public String getCode() {
        return code;
    }

    private long timestamp;
    private String code;


    public String getNote() {
        return note;
    }

    private String note;

    public void setHeader(Spannable header) {
        this.header = header;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setFooter(Spannable footer) {
        this.footer = footer;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
