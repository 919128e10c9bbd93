/*
 * Shows a dialog where the user picks extra line spacing for verse text, with a live preview on a
 * sample verse from the poem database. The float spacing field holds the working value. The seek
 * bar writes it on user drags, the default button resets it, and updatePreview applies it as added
 * pixels with a multiplier of 1. The sample text is loaded on a main-thread post after onCreate,
 * so sampleText stays empty until then. Selecting reports the current spacing to the listener and
 * dismisses; closing or cancelling dismisses without reporting.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.database.PoemDatabase;

public class LineSpacingDialog extends Dialog {

    public interface OnSpacingSelectedListener {
        void onSpacingSelected(float spacing);
    }

    private final OnSpacingSelectedListener listener;
    private final boolean showDefault;
    private final float defaultSpacing;
    /**
     * Extra line spacing in pixels, kept as a float; a fractional starting value such as 12.5 is
     * kept until the user drags, even though the bar shows 12.
     */
    private float spacing;
    private String sampleText = "";
    private TextView sampleView;
    private AppCompatSeekBar spacingBar;

    public LineSpacingDialog(Context context, float spacing, boolean showDefault, float defaultSpacing,
                             OnSpacingSelectedListener listener) {
        super(context);
        this.spacing = spacing;
        this.showDefault = showDefault;
        this.defaultSpacing = defaultSpacing;
        this.listener = listener;
    }

    /**
     * Reports the spacing field, not the bar position, so an untouched fractional or above-60
     * value is returned exactly as it was given.
     */
    private void onSelectClicked(View v) {
        if (listener != null) {
            listener.onSpacingSelected(spacing);
        }
        dismiss();
    }

    private void onDefaultClicked(View v) {
        if(showDefault) {
            // The cast drops the fraction, so a default of 8.9 puts the bar at 8. The bar ignores
            // non-user changes, so the float is assigned on the next line and keeps 8.9.
            spacingBar.setProgress((int) defaultSpacing);
            spacing = defaultSpacing;
            updatePreview();
        }
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    /**
     * Closes the database on both paths; on failure any close error is swallowed, the original
     * throwable is rethrown and sampleText keeps its old value.
     */
    private void loadSampleText() {
        PoemDatabase database = new PoemDatabase(this.getContext());
        try {sampleText = database.getSampleVerse();}
        catch (Throwable e) {
            try {database.close();} catch (Throwable ignored) {}
            throw e;
        }
        database.close();
        updatePreview();
    }

    private void updatePreview() {
        sampleView.setText(sampleText);
        // The spacing is added to each line's height in pixels, and the multiplier of 1 keeps the
        // font's own leading unscaled.
        sampleView.setLineSpacing(spacing, 1f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_line_space);
        int backgroundColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        // The overlay colour is applied only in night mode; in day mode the root view is
        // transparent.
        this.findViewById(R.id.dialog_line_space).setBackgroundColor(
                !MainActivity.isNightMode(getContext()) ? Color.TRANSPARENT : backgroundColor);
        if (this.getWindow() != null)
            this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // init
        this.setTitle(R.string.image_verse_spacing);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);

        // init views
        sampleView = findViewById(R.id.tv_dls_Sample);
        sampleView.setText(MainActivity.appName);
        // setFallbackLineSpacing exists from API 28. Turning it off stops fallback-font ascent and
        // descent from enlarging lines, so the preview shows only the chosen spacing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            sampleView.setFallbackLineSpacing(false);
        spacingBar = findViewById(R.id.sb_dls_Space);
        // Progress runs from 0 to 60, one unit per pixel of added spacing.
        spacingBar.setMax(60);
        spacingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update spacing, so programmatic setProgress calls in onCreate
                // and onDefaultClicked never overwrite the float with its truncated value.
                if(fromUser) {
                    spacing = progress;
                    updatePreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        spacingBar.setProgress((int) spacing);
        updatePreview();

        // set click listeners
        Button selectBtn = findViewById(R.id.btn_dls_Select);
        selectBtn.setOnClickListener(v -> onSelectClicked(v));
        Button defaultBtn = findViewById(R.id.btn_dls_Default);
        defaultBtn.setOnClickListener(v -> onDefaultClicked(v));
        defaultBtn.setVisibility(showDefault ? View.VISIBLE : View.GONE);
        Button closeBtn = findViewById(R.id.btn_dls_Close);
        closeBtn.setOnClickListener(v -> onCloseClicked(v));

        // load sample text
        new Handler(Looper.getMainLooper()).post(() -> loadSampleText());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the window background each time the dialog starts, after the content view has been
        // set in onCreate.
        if (this.getWindow() != null)
            this.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }

}
