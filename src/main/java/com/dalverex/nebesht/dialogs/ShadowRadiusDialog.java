/*
 * Lets the user pick a shadow blur radius from 1 to 25 while watching a preview of a sample verse.
 * Moving the bar sets radius and calls scheduleRedraw, which posts drawSample after
 * MainActivity.PREVIEW_DELAY. The sample verse is loaded from PoemDatabase in a task posted at the
 * end of onCreate, and that task asks for a redraw too. Only Select reports the radius to the
 * listener; the other ways of closing the dialog discard it.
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

public class ShadowRadiusDialog extends Dialog {

    /**
     * initRadius should be in 1..25, since the bar shows radius - 1. The field keeps the given
     * value until the bar moves.
     */
    public ShadowRadiusDialog(Context context, float initRadius, boolean allowDefault,
                              float defaultRadius, RadiusListener listener) {
        super(context);
        radius = initRadius;
        this.allowDefault = allowDefault;
        this.defaultRadius = defaultRadius;
        this.listener = listener;
    }

    private float radius;
    private final boolean allowDefault;
    private final float defaultRadius;
    private final RadiusListener listener;

    public interface RadiusListener {
        void onRadiusChanged(float value);
    }

    private void onSelectClicked(View view) {
        if (listener != null)
            listener.onRadiusChanged(radius);
        dismiss();
    }

    /**
     * The bar gets the truncated defaultRadius - 1 while the field keeps the exact value. For
     * example, 4.6 gives progress 3 but radius 4.6.
     */
    private void onDefaultClicked(View view) {
        if (allowDefault) {
            radiusBar.setProgress((int) (defaultRadius - 1));
            radius = defaultRadius;
            scheduleRedraw();
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private String sampleText;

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
     * Renders the sample the same way as the offset dialog, except the shadow offset is fixed at
     * (-6, 6), so only the blur changes between previews. It returns without drawing while the
     * view has no size.
     */
    private void drawSample() {
        Canvas canvas = new Canvas();
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setFakeBoldText(true);
        paint.setTypeface(FontCache.getFontById(getContext(), R.font.vazir));
        paint.setTextSize(TextStyleDialog.fitTextSize(paint, sampleView.getWidth(), sampleText));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.RIGHT);
        // Paint removes the shadow layer when the radius is 0. The bar never produces a radius
        // below 1, but initRadius or defaultRadius could.
        paint.setShadowLayer(radius, -6f, 6f, Color.LTGRAY);
        int w = sampleView.getWidth();
        int h = sampleView.getHeight();
        if (w < 1 || h < 1)
            return;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        float x = sampleView.getWidth() - sampleView.getWidth() / 100f;
        float y = sampleView.getHeight() / 2f;
        canvas.drawText(sampleText, x, y, paint);
        sampleView.setImageBitmap(bitmap);
    }

    /**
     * Each call posts a separate delayed draw, and each draw reads radius when it runs.
     */
    private void scheduleRedraw() {
        new Handler(Looper.getMainLooper())
                .postDelayed(this::drawSample, MainActivity.PREVIEW_DELAY);
    }

    private ImageView sampleView;
    private AppCompatSeekBar radiusBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_shadow_radius);
        int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_shadow_radius)
                .setBackgroundColor(MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);

        if (getWindow() != null)
            getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        setTitle(R.string.image_shadow_radius);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        sampleView = findViewById(R.id.iv_dsr_Sample);

        // Progress 0..24 maps to a radius of 1..25
        radiusBar = findViewById(R.id.sb_dsr_Radius);
        // Progress 0 gives radius 1 and progress 24 gives radius 25.
        radiusBar.setMax(24);
        radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores programmatic changes, such as the initial setProgress and the Default
                // button, which set radius themselves.
                if (!fromUser)
                    return;

                radius = progress + 1;

                scheduleRedraw();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // fromUser is false for this call, so radius keeps its exact initial value rather than the
        // truncated bar value.
        radiusBar.setProgress((int) (radius - 1));
        scheduleRedraw();

        Button btnSelect = findViewById(R.id.btn_dsr_Select);
        btnSelect.setOnClickListener(this::onSelectClicked);
        Button btnDefault = findViewById(R.id.btn_dsr_Default);
        btnDefault.setOnClickListener(this::onDefaultClicked);
        btnDefault.setVisibility(allowDefault ? View.VISIBLE : View.GONE);
        Button btnClose = findViewById(R.id.btn_dsr_Close);
        btnClose.setOnClickListener(this::onCloseClicked);

        // Posted so the database read runs after onCreate has returned.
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
