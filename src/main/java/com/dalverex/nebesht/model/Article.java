package com.dalverex.nebesht.model;

import com.dalverex.nebesht.util.CommonUtils;

import java.util.Objects;

/**
 * Article text from a source
 *
 */
public class Article {

    private int version;
    private long timestamp;
    private String title;
    private String author;
    private String body;
    private int priority;

    public Article(int version, long timestamp, String title, String author, String body, int priority) {
        this.version = version;
        this.timestamp = timestamp;
        this.title = title;
        this.author = author;
        this.body = body;
        this.priority = priority;
    }


    public String getBody() {
        return body;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public int getPriority() {
        return priority;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Every field takes part in equality; strings are compared through CommonUtils.contentEquals
     * so null fields are handled there.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Article)) return false;

        final Article other = (Article) o;

        if(version != other.version)
            return false;
        if(timestamp != other.timestamp)
            return false;
        if(!CommonUtils.contentEquals(title, other.title))
            return false;
        if(!CommonUtils.contentEquals(author, other.author))
            return false;
        if(!CommonUtils.contentEquals(body, other.body))
            return false;
        if(priority != other.priority)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, timestamp, title, author, body, priority);
    }

    public int getVersion() {
        return version;
    }
}
