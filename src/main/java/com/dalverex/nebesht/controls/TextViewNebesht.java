package com.dalverex.nebesht.controls;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.font.FontCache;

/**
 * TextView that applies the app font and reports selection changes.
 */
public class TextViewNebesht extends AppCompatTextView {

    /**
     * A listener to receive events when text selection changes in text view.
     */
    private SelectionChangeListener selectionListener;

    public TextViewNebesht(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public void applyFont(Context context)
    {
        try {
            // A font that fails to load is ignored and the default typeface stays, so construction
            // never fails because of the font.
            setTypeface(FontCache.getFontById(context, R.font.vazir));
        } catch (Exception ignore) {}
    }

    /**
     * @return the text selected by user.
     */
    public String getSelectedText() {
        if (!hasSelection())
            return "";
        String result;
        String text = this.getText().toString();
        try {
            // Selection indices can be stale or out of range while the text changes; a bad range
            // gives an empty string instead of a crash.
            // A selection made backwards has its start after its end.
            result = text.substring(Math.min(this.getSelectionStart(), this.getSelectionEnd()),
                    Math.max(this.getSelectionStart(), this.getSelectionEnd()));
        } catch (IndexOutOfBoundsException e) {
            result = "";
            Log.e("TextViewNebesht", "getSelectedText() failed!", e);
        }

        return result;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The listener sees only start or clear; a selection that merely changes size also reports
        // as started.
        if (selectionListener != null)
            if (hasSelection())
                selectionListener.onSelectionStarted();
            else selectionListener.onSelectionCleared();
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        switch (action) {
            default:
                return super.performAccessibilityAction(action, arguments);
        }
    }

    /** **** Event methods **** **/

    public void setSelectionChangeListener(SelectionChangeListener listener)
    {
        this.selectionListener = listener;
    }

    /**
     * An interface to receive events when selection changes in TextViewNebesht.
     */
    public interface SelectionChangeListener {
        /**
         * Executed when a text selection starts
         */
        void onSelectionStarted();

        /**
         * Executed when a text selection clears
         */
        void onSelectionCleared();
    }
}
