package com.dalverex.nebesht.model;

/**
 * Every field can be replaced through a setter, so a Session does not keep startTime before
 * endTime or any other rule.
 */
public class Session {
    private long id;
    private String title;
    private String subtitle;
    private long startTime;
    private long endTime;
    private int count;

    public Session(long id, String title, String subtitle, long startTime, long endTime, int count) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
    }

    public long getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }


    public void setId(long id) {
        this.id = id;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
