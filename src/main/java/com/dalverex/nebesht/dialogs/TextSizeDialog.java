/*
 * Lets the user choose a text size with a seek bar, previews it on a sample verse and returns the
 * value through SizeListener. The textSize field holds the current choice: the seek bar writes it
 * on user drags, the Default button writes it from defaultSize, and Select passes it to the
 * listener. onCreate shows the app name as placeholder text, then posts loadSampleText so the
 * verse from PoemDatabase replaces it once setup finishes.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

public class TextSizeDialog extends Dialog {
    private final SizeListener listener;
    private final boolean defaultEnabled;
    private final float defaultSize;
    private float textSize;
    private String sampleText;
    private TextView tvSample;
    private AppCompatSeekBar sbSize;

    public TextSizeDialog(Context context, float textSize, boolean defaultEnabled, float defaultSize, SizeListener listener) {
        super(context);
        this.textSize = textSize;
        this.defaultEnabled = defaultEnabled;
        this.defaultSize = defaultSize;
        this.listener = listener;
    }

    /**
     * Passes the last size set by a drag, the Default button or the constructor; nothing is
     * re-read from the seek bar.
     */
    private void onSelectClick(View v) {
        if (listener != null) {
            listener.onSizeSelected(textSize);
        }
        dismiss();
    }

    /**
     * Progress is the integer part of defaultSize minus 8, while textSize keeps the exact value: a
     * defaultSize of 18.5 puts the bar at 10 but selects 18.5. Programmatic setProgress reports
     * fromUser as false, so the preview is refreshed here explicitly.
     */
    private void onDefaultClick(View v) {
        if (defaultEnabled) {
            sbSize.setProgress(((int) defaultSize) - 8);
            textSize = defaultSize;
            updatePreview();
        }
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void loadSampleText() {
        PoemDatabase db = new PoemDatabase(getContext());
        try {
            sampleText = db.getSampleVerse();
        } finally {
            db.close();
        }
        updatePreview();
    }

    private void updatePreview() {
        tvSample.setText(sampleText);
        // A bare float passed to setTextSize is taken in scaled pixels (sp).
        tvSample.setTextSize(textSize);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_text_size);

        final int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_text_size).setBackgroundColor(MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);

        if (getWindow() != null) getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setTitle(R.string.image_font_size);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        tvSample = findViewById(R.id.tv_dts_Sample);
        // The app name stands in until loadSampleText replaces it with a verse.
        sampleText = MainActivity.appName;
        tvSample.setText(sampleText);

        // The seek bar covers text sizes 8..96; progress is offset by the minimum size
        sbSize = findViewById(R.id.sb_dts_Size);
        sbSize.setMax(88);
        sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags change the size; for example, progress 10 gives a size of
                    // 18.
                    textSize = progress + 8;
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
        // Casting truncates, so a size of 14.7 places the thumb at 6 while textSize stays 14.7
        // until the user drags; a size outside the bar's range is clamped by the seek bar but not
        // in textSize.
        sbSize.setProgress((int) (textSize - 8.0F));
        updatePreview();

        Button button;

        button = findViewById(R.id.btn_dts_Select);
        button.setOnClickListener(v -> onSelectClick(v));

        button = findViewById(R.id.btn_dts_Default);
        button.setOnClickListener(v -> onDefaultClick(v));
        button.setVisibility(defaultEnabled ? View.VISIBLE : View.GONE);

        button = findViewById(R.id.btn_dts_Close);
        button.setOnClickListener(v -> onCloseClick(v));

        // Deferring the database read lets the dialog appear with the placeholder first; the read
        // still runs on the main thread.
        new Handler(Looper.getMainLooper()).post(this::loadSampleText);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }

    public interface SizeListener {
        void onSizeSelected(float size);
    }
}
