package com.dalverex.nebesht.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatToggleButton;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;

/**
 * A dialog to define the image margins individually or in whole.
 */
@SuppressLint("NonConstantResourceId")
public class MarginsDialog extends Dialog {
    /**
     * Receives four margins in pixels; each one comes from a bar limited to 0 to 150.
     */
    public interface MarginsListener {
        void onMarginsSelected(int top, int left, int bottom, int right);
    }

    private int top;
    private int left;
    private int bottom;
    private int right;

    private final boolean resettable;
    private final int defaultTop;
    private final int defaultLeft;
    private final int defaultBottom;
    private final int defaultRight;

    private ImageView sampleView;
    private AppCompatSeekBar topSeekBar;
    private AppCompatSeekBar leftSeekBar;
    private AppCompatSeekBar bottomSeekBar;
    private AppCompatSeekBar rightSeekBar;

    private final MarginsListener listener;


    /**
     * Initializes a new class instance.
     *
     * @param context              The context we're using API calls from.
     * @param top                  The top margin in pixels.
     * @param left                 The left margin in pixels.
     * @param bottom               The bottom margin in pixels.
     * @param right                The right margin in pixels.
     * @param resettable           Set to <strong>true</strong> to allow resetting values
     *                             and <strong>false</strong> otherwise.
     * @param defaultTop           The default top margin to reset to.
     * @param defaultLeft          The default left margin to reset to.
     * @param defaultBottom        The default bottom margin to reset to.
     * @param defaultRight         The default right margin to reset to.
     * @param listener             Callback to call when the user is done selecting the margins.
     */
    public MarginsDialog(Context context, int top, int left, int bottom, int right,
                         boolean resettable, int defaultTop, int defaultLeft, int defaultBottom, int defaultRight,
                         MarginsListener listener) {
        super(context);

        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;

        this.resettable = resettable;

        this.defaultTop = defaultTop;
        this.defaultLeft = defaultLeft;
        this.defaultBottom = defaultBottom;
        this.defaultRight = defaultRight;

        this.listener = listener;
    }


    /**
     * Updates values whenever the locked margin values are being changed.
     *
     * @param btn     The toggle button being toggled.
     * @param checked Set to <strong>true</strong> to check the button and <strong>false</strong> otherwise.
     */
    private void onLockChanged(CompoundButton btn, boolean checked) {
        // When the lock turns on, all four margins become their integer average, e.g. 10, 20, 30
        // and 41 give 101 / 4 = 25.
        if (checked) {
            // Match values.
            int avgProgress = (this.top + this.left + this.bottom + this.right) / 4;
            // Move the bars to match, since programmatic progress changes are ignored by the bar
            // listeners.
            ShadowOffsetDialog.setBarsProgressOffset(
                    new AppCompatSeekBar[]{this.topSeekBar, this.leftSeekBar, this.bottomSeekBar, this.rightSeekBar}, avgProgress, 0);

            this.top = this.left = this.bottom = this.right = avgProgress;
            updateSample();
        }

        // Save the lock state whether it was turned on or off, so the next dialog opens with the
        // same setting.
        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putBoolean("imageMarginLock", checked).apply();
    }

    /**
     * Triggered when the user selects certain margins.
     *
     * @param view The view that was clicked on.
     */
    private void onSelectClicked(View view) {
        if (this.listener != null)
            this.listener.onMarginsSelected(this.top, this.left, this.bottom, this.right);

        this.dismiss();
    }

    /**
     * Triggered when the user resets margin values to default.
     *
     * @param view The view that was clicked on.
     */
    private void onDefaultClicked(View view) {
        if (this.resettable) {
            // Each line stores the default in the field and passes the same value on to the bar.
            this.topSeekBar.setProgress(this.top = this.defaultTop);
            this.leftSeekBar.setProgress(this.left = this.defaultLeft);
            this.bottomSeekBar.setProgress(this.bottom = this.defaultBottom);
            this.rightSeekBar.setProgress(this.right = this.defaultRight);

            updateSample();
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
     * Draws a sample image indicating margins visually.
     */
    private void drawSample() {
        Canvas canvas = new Canvas();
        Paint paint = new Paint();

        // Set paint options.
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        int width = this.sampleView.getWidth();
        int height = this.sampleView.getHeight();
        // Before layout the view measures 0×0 and createBitmap would throw, so skip drawing; the
        // delayed redraws try again later.
        if (width < 1 || height < 1)
            return;

        // Create our bitmap.
        Bitmap bmpSample = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bmpSample);

        // Start drawing.
        RectF bounds = new RectF(
                this.sampleView.getWidth() / 2f - this.sampleView.getHeight() / 2f,
                0,
                this.sampleView.getWidth() / 2f + this.sampleView.getHeight() / 2f,
                this.sampleView.getHeight()
        );

        RectF innerBounds = new RectF(bounds);
        // Scale margins by 1/3.5 so the largest margin of 150 insets the preview by about 43
        // pixels.
        innerBounds.top += this.top / 3.5f;
        innerBounds.left += this.left / 3.5f;
        innerBounds.bottom -= this.bottom / 3.5f;
        innerBounds.right -= this.right / 3.5f;

        // Paint outer rectangle.
        paint.setColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
        paint.setStrokeWidth(5);
        canvas.drawRect(bounds, paint);

        // Paint inner rectangle.
        paint.setColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
        paint.setStrokeWidth(3);
        canvas.drawRect(innerBounds, paint);

        this.sampleView.setImageBitmap(bmpSample);
    }

    /**
     * Draws the sample after a delay of {@link MainActivity#TIMER_TICK_MILLIS} milliseconds.
     */
    private void updateSample() {
        // Every call posts its own draw, so several quick changes each trigger a redraw after the
        // delay.
        new Handler(Looper.getMainLooper()).postDelayed(
                this::drawSample, MainActivity.TIMER_TICK_MILLIS);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_margins);

        // Paint background.
        @ColorInt int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_image_margins).setBackgroundColor(MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);

        // Set layout params.
        if (getWindow() != null)
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Basic dialog setup.
        setTitle(R.string.image_margin);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Load lock preference.
        boolean lock = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getBoolean("imageMarginLock", false);
        AppCompatToggleButton tbLock = findViewById(R.id.tb_dim_PropLock);
        tbLock.setChecked(lock);
        // Set the saved state before adding the listener, so loading it does not re-average the
        // margins or rewrite the preference.
        tbLock.setOnCheckedChangeListener((btn, check) -> onLockChanged(btn, check));

        // Set sample view.
        this.sampleView = findViewById(R.id.iv_dim_Sample);

        // Load seek bars.
        this.topSeekBar = findViewById(R.id.sb_dim_Top);
        this.topSeekBar.setMax(150);
        this.topSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // While locked, dragging any one bar sets all four margins to its value and
                    // moves the other bars with it.
                    if (tbLock.isChecked()) {
                        left = bottom = right = top = progress;
                        ShadowOffsetDialog.setBarsProgressOffset(
                                new AppCompatSeekBar[]{topSeekBar, leftSeekBar, bottomSeekBar, rightSeekBar}, progress, 0);
                    } else
                        top = progress;

                    updateSample();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        this.leftSeekBar = findViewById(R.id.sb_dim_Left);
        this.leftSeekBar.setMax(150);
        this.leftSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (tbLock.isChecked()) {
                        left = bottom = right = top = progress;
                        ShadowOffsetDialog.setBarsProgressOffset(
                                new AppCompatSeekBar[]{topSeekBar, leftSeekBar, bottomSeekBar, rightSeekBar}, progress, 0);
                    } else
                        left = progress;

                    updateSample();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        this.bottomSeekBar = findViewById(R.id.sb_dim_Bottom);
        this.bottomSeekBar.setMax(150);
        this.bottomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (tbLock.isChecked()) {
                        left = bottom = right = top = progress;
                        ShadowOffsetDialog.setBarsProgressOffset(
                                new AppCompatSeekBar[]{topSeekBar, leftSeekBar, bottomSeekBar, rightSeekBar}, progress, 0);
                    } else
                        bottom = progress;

                    updateSample();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        this.rightSeekBar = findViewById(R.id.sb_dim_Right);
        this.rightSeekBar.setMax(150);
        this.rightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (tbLock.isChecked()) {
                        left = bottom = right = top = progress;
                        ShadowOffsetDialog.setBarsProgressOffset(
                                new AppCompatSeekBar[]{topSeekBar, leftSeekBar, bottomSeekBar, rightSeekBar}, progress, 0);
                    } else
                        right = progress;

                    updateSample();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Set default margins.
        this.topSeekBar.setProgress(this.top);
        this.leftSeekBar.setProgress(this.left);
        this.bottomSeekBar.setProgress(this.bottom);
        this.rightSeekBar.setProgress(this.right);
        updateSample();

        // Set callback listeners.
        Button selectButton = findViewById(R.id.btn_dim_Select);
        selectButton.setOnClickListener(btn -> onSelectClicked(btn));

        Button defaultButton = findViewById(R.id.btn_dim_Default);
        defaultButton.setOnClickListener(btn -> onDefaultClicked(btn));
        defaultButton.setVisibility(this.resettable ? View.VISIBLE : View.GONE);

        Button closeButton = findViewById(R.id.btn_dim_Close);
        closeButton.setOnClickListener(btn -> onCloseClicked(btn));

        // Draw sample.
        new Handler(Looper.getMainLooper()).post(this::updateSample);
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
