/*
 * Holds one search hit. Equality compares all six fields, the three strings through
 * CommonUtils.contentEquals and the rest with ==, and hashCode feeds the same six fields to
 * Objects.hash.
 */
package com.dalverex.nebesht.model;

import com.dalverex.nebesht.util.CommonUtils;

import java.util.Objects;

/**
 * A search result: a matching line or a matching name title
 *
 */
public class SearchResult {

    private int type;
    private long nameId;
    /**
     * The count is kept as text, so equals compares it as a string and not as a number.
     */
    private String count;
    private String text;
    private String path;
    private int order;

    public SearchResult(int type, long nameId, String count, String text, String path, int order) {
        this.type = type;
        this.nameId = nameId;
        this.count = count;
        this.text = text;
        this.path = path;
        this.order = order;
    }


    public String getPath() {
        return path;
    }

    public long getNameId() {
        return nameId;
    }

    public String getCount() {
        return count;
    }

    public int getOrder() {
        return order;
    }

    public String getText() {
        return text;
    }

    /**
     * The cheap primitive checks on type and nameId run before the string comparisons; the order
     * of the checks does not change the result, only how soon a mismatch returns.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SearchResult)) return false;

        final SearchResult other = (SearchResult) o;

        if(type != other.type)
            return false;
        if(nameId != other.nameId)
            return false;
        if(!CommonUtils.contentEquals(count, other.count))
            return false;
        if(!CommonUtils.contentEquals(text, other.text))
            return false;
        if(!CommonUtils.contentEquals(path, other.path))
            return false;
        if(order != other.order)
            return false;

        return true;
    }

    /**
     * Hashes exactly the fields that equals compares, boxing type, nameId and order along the way.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, nameId, count, text, path, order);
    }

    public int getType() {
        return type;
    }
}
