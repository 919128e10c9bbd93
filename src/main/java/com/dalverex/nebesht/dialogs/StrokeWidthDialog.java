package com.dalverex.nebesht.dialogs;

import android.annotation.SuppressLint;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;

/**
 * A dialog to define the image stroke width.
 */
@SuppressLint("NonConstantResourceId")
public class StrokeWidthDialog extends Dialog {
    public interface WidthListener {
        void onWidthSelected(float strokeWidth);
    }


    /**
     * Stroke width in pixels; the bar gives whole values from 0 to 20, while the field can keep a
     * fractional value passed in.
     */
    private float strokeWidth;

    private final boolean resettable;
    private final float defaultWidth;

    private AppCompatSeekBar widthSeekBar;
    private ImageView sampleView;

    private final WidthListener listener;


    /**
     * Initializes a new class instance.
     *
     * @param context              The context we're using API calls from.
     * @param strokeWidthPx        The stroke width we're currently using.
     * @param resettable           Set to <strong>true</strong> to allow resetting values
     *                             and <strong>false</strong> otherwise.
     * @param defaultWidth         The default stroke width to reset to.
     * @param listener             Callback to call when the user is done selecting the stroke width.
     */
    public StrokeWidthDialog(Context context, float strokeWidthPx, boolean resettable, float defaultWidth, WidthListener listener) {
        super(context);

        this.strokeWidth = strokeWidthPx;
        this.resettable = resettable;
        this.defaultWidth = defaultWidth;

        this.listener = listener;
    }


    /**
     * Triggered when the user selects a stroke width.
     *
     * @param view The view that was clicked on.
     */
    private void onSelectClicked(View view) {
        if (this.listener != null)
            this.listener.onWidthSelected(this.strokeWidth);

        this.dismiss();
    }

    /**
     * Triggered when the user resets values to default.
     *
     * @param view The view that was clicked on.
     */
    private void onDefaultClicked(View view) {
        if (this.resettable) {
            // Casting drops the fraction, so the bar may show less than the stored width, e.g. 2.7
            // displays as 2.
            this.widthSeekBar.setProgress((int) this.defaultWidth);
            this.strokeWidth = this.defaultWidth;

            scheduleSampleRedraw();
        }
    }

    /**
     * Triggered when the user closes this dialog.
     *
     * @param view The view that was clicked on.
     */
    private void onCloseClicked(View view) {
        this.dismiss();
    }

    /**
     * Draws a sample image indicating the chosen stroke width visually.
     */
    private void drawSample() {
        Canvas canvas = new Canvas();
        Paint paint = new Paint();

        // Set paint options.
        paint.setColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(this.strokeWidth);

        int width = this.sampleView.getWidth();
        int height = this.sampleView.getHeight();
        // Before layout the view measures 0×0 and createBitmap would throw, so skip drawing until
        // a later redraw.
        if (width < 1 || height < 1)
            return;

        // Create our bitmap.
        Bitmap sample = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(sample);

        // Start drawing.
        canvas.drawLine(
                (float) this.sampleView.getWidth() / 2 - (float) this.sampleView.getWidth() / 3,
                (float) this.sampleView.getHeight() / 2,
                (float) this.sampleView.getWidth() / 2 + (float) this.sampleView.getWidth() / 3,
                (float) this.sampleView.getHeight() / 2,
                paint
        );

        this.sampleView.setImageBitmap(sample);
    }

    /**
     * Draws the sample after a delay of {@link MainActivity#TIMER_TICK_MILLIS} milliseconds.
     */
    private void scheduleSampleRedraw() {
        new Handler(Looper.getMainLooper()).postDelayed(
                this::drawSample, MainActivity.TIMER_TICK_MILLIS);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_stroke_width);

        // Paint background.
        @ColorInt int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_stroke_width).setBackgroundColor(MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);

        // Set layout params.
        if (getWindow() != null)
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Basic dialog setup.
        setTitle(R.string.image_width);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Set sample view.
        this.sampleView = findViewById(R.id.iv_dsw_Sample);

        // Load seek bar.
        this.widthSeekBar = findViewById(R.id.sb_dsw_Width);
        this.widthSeekBar.setMax(20);
        this.widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    strokeWidth = progress;
                    scheduleSampleRedraw();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Set default value and draw sample.
        this.widthSeekBar.setProgress((int) this.strokeWidth);
        scheduleSampleRedraw();

        // Set callback listeners.
        Button selectButton = findViewById(R.id.btn_dsw_Select);
        selectButton.setOnClickListener(btn -> onSelectClicked(btn));

        Button defaultButton = findViewById(R.id.btn_dsw_Default);
        defaultButton.setOnClickListener(btn -> onDefaultClicked(btn));
        defaultButton.setVisibility(this.resettable ? View.VISIBLE : View.GONE);

        Button closeButton = findViewById(R.id.btn_dsw_Close);
        closeButton.setOnClickListener(btn -> onCloseClicked(btn));

        // Draw sample.
        new Handler(Looper.getMainLooper()).post(this::scheduleSampleRedraw);
    }

    /**
     * Sets the window background color.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }
}
