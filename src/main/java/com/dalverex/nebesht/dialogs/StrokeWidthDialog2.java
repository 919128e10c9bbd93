/*
 * Lets the user pick a text outline width from 0 to 14, previewed on a sample verse drawn as an
 * outline only. The bar value is used directly as the width. Each change goes through
 * scheduleRedraw, which posts drawSample after MainActivity.PREVIEW_DELAY. The sample verse comes
 * from PoemDatabase in a task posted at the end of onCreate. Select sends the width to the
 * listener and dismisses; Close, back and outside touches dismiss without reporting.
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
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.font.FontCache;

public class StrokeWidthDialog2 extends Dialog {

    /**
     * initWidth should be in 0..14, the bar's range. The field keeps the given value even if the
     * bar clamps or truncates it.
     */
    public StrokeWidthDialog2(Context context, float initWidth, boolean allowDefault,
                              float defaultWidth, WidthListener listener) {
        super(context);
        width = initWidth;
        this.allowDefault = allowDefault;
        this.defaultWidth = defaultWidth;
        this.listener = listener;
    }

    private float width;
    private final boolean allowDefault;
    private final float defaultWidth;
    private final WidthListener listener;

    public interface WidthListener {
        void onWidthChanged(float value);
    }

    private void onSelectClicked(View view) {
        if (listener != null)
            listener.onWidthChanged(width);
        dismiss();
    }

    /**
     * The bar shows the truncated default while the field keeps it exactly. For example, 2.5 gives
     * progress 2 but width 2.5.
     */
    private void onDefaultClicked(View view) {
        if (allowDefault) {
            widthBar.setProgress((int) defaultWidth);
            width = defaultWidth;
            scheduleRedraw();
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private String sampleText;

    /**
     * Closes the database in finally even when reading the verse fails, then asks for a redraw
     * that now has text.
     */
    private void loadSampleText() {
        PoemDatabase database = new PoemDatabase(getContext());
        try {
            sampleText = database.getSampleVerse();
        } finally {
            database.close();
        }

        scheduleRedraw();
    }

    /**
     * Draws only the glyph outlines with round joins and no fake bold, so the preview shows the
     * stroke width alone. It returns before allocating a bitmap while the view has no size.
     */
    private void drawSample() {
        Canvas canvas = new Canvas();
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(FontCache.getFontById(getContext(), R.font.vazir));
        paint.setTextSize(TextStyleDialog.fitTextSize(paint, sampleView.getWidth(), sampleText));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeMiter(14f);
        // In Paint a width of 0 draws a one-pixel hairline, so the lowest bar value still shows an
        // outline.
        paint.setStrokeWidth(width);
        paint.setTextAlign(Paint.Align.RIGHT);
        int w = sampleView.getWidth();
        int h = sampleView.getHeight();
        if (w < 1 || h < 1)
            return;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        // For example, a view 400 pixels wide places the right edge of the text at x = 396.
        float x = sampleView.getWidth() - sampleView.getWidth() / 100f;
        float y = sampleView.getHeight() / 2f;
        canvas.drawText(sampleText, x, y, paint);
        sampleView.setImageBitmap(bitmap);
    }

    /**
     * Every call posts its own draw, and each draw reads width when it runs.
     */
    private void scheduleRedraw() {
        new Handler(Looper.getMainLooper())
                .postDelayed(this::drawSample, MainActivity.PREVIEW_DELAY);
    }

    private ImageView sampleView;
    private AppCompatSeekBar widthBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_stroke_width);
        int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_stroke_width)
                .setBackgroundColor(MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);

        if (getWindow() != null)
            getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        setTitle(R.string.image_width);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        sampleView = findViewById(R.id.iv_dsw_Sample);

        widthBar = findViewById(R.id.sb_dsw_Width);
        // Progress maps to width one to one, with no offset, so the range is 0..14.
        widthBar.setMax(14);
        widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls, such as the initial one and the Default button,
                // are skipped because they set width themselves.
                if (!fromUser)
                    return;
                width = progress;
                scheduleRedraw();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // fromUser is false for this call, so width keeps its exact initial value.
        widthBar.setProgress((int) width);
        scheduleRedraw();

        Button btnSelect = findViewById(R.id.btn_dsw_Select);
        btnSelect.setOnClickListener(this::onSelectClicked);
        Button btnDefault = findViewById(R.id.btn_dsw_Default);
        btnDefault.setOnClickListener(this::onDefaultClicked);
        btnDefault.setVisibility(allowDefault ? View.VISIBLE : View.GONE);
        Button btnClose = findViewById(R.id.btn_dsw_Close);
        btnClose.setOnClickListener(this::onCloseClicked);

        // Posting moves the database read out of onCreate and onto a later turn of the main
        // looper.
        new Handler(Looper.getMainLooper())
                .post(this::loadSampleText);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }
}
