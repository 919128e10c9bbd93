package com.dalverex.nebesht.model;

import android.view.View;

/**
 * One page of a guided tour: the view it points at, a title and a description
 */

public class PageItem {

    /**
     * The item holds a reference to the view, which keeps that view reachable for as long as the
     * item is.
     */
    private View target;
    private String title;
    private String description;

    public PageItem(View target, String title, String description) {
        this.target = target;
        this.title = title;
        this.description = description;
    }

    public View getTarget() {
        return target;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
