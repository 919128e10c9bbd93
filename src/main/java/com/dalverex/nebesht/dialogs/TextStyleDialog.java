/*
 * Shows a dialog for choosing how verse text is painted: fill (1), stroke (2) or fill plus stroke
 * (3), previewed as a bitmap of a sample verse. Checking a radio button goes through
 * onStyleChecked, which updates the style field and schedules a delayed redraw. drawSample fits
 * the sample to the image width with fitTextSize, paints it in the current style and sets the
 * bitmap on the image view. The sample text is loaded from the poem database on a main-thread post
 * after onCreate, and it also schedules a redraw. Select reports the checked radio's code rather
 * than the field.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.annotation.IdRes;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.font.FontCache;

public class TextStyleDialog extends Dialog {

    public interface OnStyleSelectedListener {
        void onStyleSelected(int styleId);
    }

    private final OnStyleSelectedListener listener;
    private final boolean showDefault;
    private final int defaultStyle;
    /**
     * Style code: 1 fill, 2 stroke, 3 fill plus stroke; any other value leaves the paint at its
     * default FILL style when drawing.
     */
    private int style;
    /**
     * Null until loadSampleText has run.
     */
    private String sampleText;
    private ImageView sampleView;
    private RadioGroup styleGroup;

    public TextStyleDialog(Context context, int style, boolean showDefault, int defaultStyle,
                           OnStyleSelectedListener listener) {
        super(context);
        this.style = style;
        this.showDefault = showDefault;
        this.defaultStyle = defaultStyle;
        this.listener = listener;
    }

    /**
     * Grows the size in 1px steps from 1 until the text is at least fitToWidth wide, then steps
     * back once if it overshoots, so the text fits the width; the loop runs about width times and
     * never ends for a non-positive-width text if fitToWidth is positive. Leaves the paint set to
     * the returned size.
     */
    static float fitTextSize(Paint paint, float fitToWidth, String text) {
        if(text == null || text.isEmpty()) return 1;
        float currentTextSize = 1.0f;
        paint.setTextSize(currentTextSize);

        while(paint.measureText(text) < fitToWidth) {
            currentTextSize += 1.0f;
            paint.setTextSize(currentTextSize);
        }
        // Example: if the text measures 10px per unit of size and fitToWidth is 95, the loop stops
        // at size 10 (100px), and since 100 > 95 this steps back to 9 (90px).
        if (currentTextSize > 1 && paint.measureText(text) > fitToWidth) paint.setTextSize(--currentTextSize);

        return currentTextSize;
    }

    /**
     * An id matching none of the three radios leaves style unchanged, but a redraw is still
     * scheduled.
     */
    private void onStyleChecked(RadioGroup group, @IdRes int checkedId) {
        if (checkedId == R.id.rb_dts_Fill) {
            this.style = 1;
        } else if (checkedId == R.id.rb_dts_Stroke) {
            this.style = 2;
        } else if (checkedId == R.id.rb_dts_FillStroke) {
            this.style = 3;
        }
        scheduleRedraw();
    }

    private void onSelectClicked(View v) {
        if (listener != null) {
            // Reads the checked radio rather than the style field; when none of the three is
            // checked, the result falls back to 1 (fill).
            int radioId = styleGroup.getCheckedRadioButtonId();
            int result = 1;
            if (radioId == R.id.rb_dts_Fill) {
                result = 1;
            } else if (radioId == R.id.rb_dts_Stroke) {
                result = 2;
            } else if (radioId == R.id.rb_dts_FillStroke) {
                result = 3;
            }
            listener.onStyleSelected(result);
        }
        dismiss();
    }

    private void onDefaultClicked(View v) {
        if(showDefault) {
            int radioId = R.id.rb_dct_ColType1;
            switch(defaultStyle) {
                case 1: radioId = R.id.rb_dts_Fill; break;
                case 2: radioId = R.id.rb_dts_Stroke; break;
                case 3: radioId = R.id.rb_dts_FillStroke; break;
            }
            // Checking the radio can fire onStyleChecked, which schedules the redraw. style is
            // also assigned directly, so it holds defaultStyle even when that code matches no
            // radio.
            styleGroup.check(radioId);
            style = defaultStyle;
        }
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    /**
     * Closes the database on both paths; on failure any close error is swallowed and the original
     * throwable is rethrown, with no redraw scheduled.
     */
    private void loadSampleText() {
        PoemDatabase db = new PoemDatabase(this.getContext());
        try {sampleText = db.getSampleVerse();}
        catch (Throwable e) {
            try {db.close();} catch (Throwable ignored) {}
            throw e;
        }
        db.close();
        scheduleRedraw();
    }

    private void drawSample() {
        // A new canvas, paint and bitmap are built on every redraw, and the view's previous bitmap
        // is replaced.
        Canvas canvas = new Canvas();
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        // The typeface is set before sizing, so the fit is measured with the font that is drawn.
        paint.setTypeface(FontCache.getFontById(getContext(), R.font.vazir));
        // Fitted to the view's current width. Before layout that width is 0, so fitTextSize
        // returns 1 and the size check below skips drawing.
        paint.setTextSize(fitTextSize(paint, sampleView.getWidth(), sampleText));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeMiter(14f);
        // Stroke width, join and miter only show for styles 2 and 3, which outline the glyphs.
        paint.setStrokeWidth(1.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        switch (style) {
            case 1:
                paint.setStyle(Paint.Style.FILL);
                break;
            case 2:
                paint.setStyle(Paint.Style.STROKE);
                break;
            case 3:
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                break;
        }
        int width = sampleView.getWidth();
        int height = sampleView.getHeight();
        // Returns before allocating anything when the view has no size yet, since
        // Bitmap.createBitmap rejects zero dimensions.
        if (width < 1 || height < 1) return;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        // CENTER alignment centres the text horizontally on x. y is the baseline, so the glyphs
        // sit above the vertical midpoint.
        canvas.drawText(sampleText, sampleView.getWidth() / 2f, sampleView.getHeight() / 2f, paint);
        sampleView.setImageBitmap(bitmap);
    }

    private void scheduleRedraw() {
        // Each call posts its own delayed runnable on the main thread, and calls are not merged,
        // so quick changes cause several draws.
        new Handler(Looper.getMainLooper()).postDelayed(() -> drawSample(), MainActivity.redrawDelay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_text_style);
        int backgroundColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        this.findViewById(R.id.dialog_text_style).setBackgroundColor(
                !MainActivity.isNightMode(getContext()) ? Color.TRANSPARENT : backgroundColor);
        if (this.getWindow() != null)
            this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // init
        this.setTitle(R.string.image_style);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);

        // init views
        sampleView = findViewById(R.id.iv_dts_Sample);
        styleGroup = findViewById(R.id.rg_dts_Style);
        // The listener is attached before the initial check below, so that check can run
        // onStyleChecked and schedule the first redraw.
        styleGroup.setOnCheckedChangeListener((group, checkedId) -> onStyleChecked(group, checkedId));
        // An unknown style code falls back to checking the Fill radio, but onStyleChecked then
        // sets the field to 1.
        int radioId = R.id.rb_dts_Fill;
        switch (style) {
            case 1: radioId = R.id.rb_dts_Fill; break;
            case 2: radioId = R.id.rb_dts_Stroke; break;
            case 3: radioId = R.id.rb_dts_FillStroke; break;
        }
        styleGroup.check(radioId);
        // set click listeners
        Button selectBtn = findViewById(R.id.btn_dts_Select);
        selectBtn.setOnClickListener(v -> onSelectClicked(v));
        Button defaultBtn = findViewById(R.id.btn_dts_Default);
        defaultBtn.setOnClickListener(v -> onDefaultClicked(v));
        defaultBtn.setVisibility(showDefault ? View.VISIBLE : View.GONE);
        Button closeBtn = findViewById(R.id.btn_dts_Close);
        closeBtn.setOnClickListener(v -> onCloseClicked(v));

        // draw samples
        new Handler(Looper.getMainLooper()).post(() -> loadSampleText());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the window background each time the dialog starts, after onCreate has set the
        // content view.
        if (this.getWindow() != null)
            this.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }

}
