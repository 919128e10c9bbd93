package com.dalverex.nebesht.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewNebesht extends ScrollView {
    /**
     * A listener to notify when the scroll is changed.
     */
    private ScrollChangeListener scrollListener;

    public ScrollViewNebesht(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only notifies that scrolling changed; listeners read the current position from the view
        // themselves.
        if (scrollListener != null)
            scrollListener.onScrollChanged();
    }

    /* **** Event methods **** */

    /**
     * Sets the scroll changed event.
     */
    public void setScrollChangeListener(ScrollChangeListener listener)
    {
        // Passing null turns off notifications.
        this.scrollListener = listener;
    }

    /**
     * An interface to receive events for scrolling changes.
     */
    public interface ScrollChangeListener {
        void onScrollChanged();
    }
}
