/*
 * Lets the user pick a text shadow offset from -15 to 15 on each axis while watching a preview of
 * a sample verse drawn with that shadow. onCreate wires two seek bars, a lock toggle and three
 * buttons. Each change to offsetX or offsetY is followed by scheduleRedraw, which posts drawSample
 * to the main looper after MainActivity.PREVIEW_DELAY. The lock state is stored in default shared
 * preferences under imageShadowOffsetLock. Only Select passes the offsets to the listener; Close,
 * back and outside touches dismiss without calling it.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatToggleButton;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.font.FontCache;

public class ShadowOffsetDialog extends Dialog {

    /**
     * The initial offsets should lie in -15..15, since each bar shows offset + 15. A seek bar
     * clamps a value outside its range, but the fields keep the original value until the user
     * moves a bar.
     */
    public ShadowOffsetDialog(Context context, float initOffsetX, float initOffsetY,
                              boolean allowDefault, float defaultX, float defaultY,
                              OffsetListener listener) {
        super(context);
        this.offsetX = initOffsetX;
        this.offsetY = initOffsetY;
        this.allowDefault = allowDefault;
        this.defaultX = defaultX;
        this.defaultY = defaultY;
        this.listener = listener;
    }

    /**
     * Current shadow offsets. The bars, the lock and the Default button write them; drawSample and
     * onSelectClicked read them.
     */
    private float offsetX, offsetY;
    private final boolean allowDefault;
    private final float defaultX, defaultY;
    private final OffsetListener listener;

    public interface OffsetListener {
        void onOffsetChanged(float offsetX, float offsetY);
    }

    /**
     * Turning the lock on snaps both axes to their mean. For example, x=4 and y=-2 give a mean of
     * 1, so both bars go to 16. Turning it off leaves the values as they are. The new state is
     * saved in either case.
     */
    private void onLockChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            float mean = (offsetX + offsetY) / 2f;
            // These calls are programmatic, so fromUser is false and the bar listeners ignore
            // them. That is why the fields are set by hand just after.
            setBarsProgress(new AppCompatSeekBar[]{offsetYBar, offsetXBar},
                    mean, 15);
            offsetX = offsetY = mean;
            scheduleRedraw();
        }
        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                .edit()
                .putBoolean("imageShadowOffsetLock", isChecked)
                .apply();
    }

    private void onSelectClicked(View view) {
        if (listener != null)
            listener.onOffsetChanged(offsetX, offsetY);
        dismiss();
    }

    /**
     * Each bar gets the truncated default + 15 while the fields get the exact defaults. The lock
     * is not checked, so a default with different x and y applies even while the lock is on.
     */
    private void onDefaultClicked(View view) {
        if (allowDefault) {
            offsetXBar.setProgress((int) (defaultX + 15));
            offsetYBar.setProgress((int) (defaultY + 15));
            offsetX = defaultX;
            offsetY = defaultY;
            scheduleRedraw();
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private String sampleText;

    /**
     * Runs on the main thread. The finally block closes the database even if getSampleVerse
     * throws.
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
     * Draws into a new bitmap the size of sampleView. The shadow uses blur radius 5, light gray,
     * shifted by (offsetX, offsetY). If the view has no size yet, it returns before allocating
     * anything, and the previous image stays.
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
        paint.setShadowLayer(5f, offsetX, offsetY, Color.LTGRAY);
        int w = sampleView.getWidth();
        int h = sampleView.getHeight();
        if (w < 1 || h < 1)
            return;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        // Right-aligned text sits 1% of the width in from the right edge. For example, a width of
        // 500 gives x = 495. The baseline is at half the height.
        float x = sampleView.getWidth() - sampleView.getWidth() / 100f;
        float y = sampleView.getHeight() / 2f;
        canvas.drawText(sampleText, x, y, paint);
        sampleView.setImageBitmap(bitmap);
    }

    /**
     * Each call posts its own callback, so several quick changes cause several draws, and each
     * draw reads the fields as they are when it runs.
     */
    private void scheduleRedraw() {
        new Handler(Looper.getMainLooper())
                .postDelayed(this::drawSample, MainActivity.PREVIEW_DELAY);
    }

    private ImageView sampleView;
    private AppCompatSeekBar offsetXBar, offsetYBar;

    /**
     * Sets every bar to (int)(base + adjust), animated on API 24 and up. With adjust 15 an offset
     * becomes a progress: for example, -3.5 gives 11.5, which truncates to 11.
     */
    static void setBarsProgress(AppCompatSeekBar[] seekBars, float baseProgress, float adjust) {
        for (SeekBar s : seekBars)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                s.setProgress((int) (baseProgress + adjust), true);
            else
                s.setProgress((int) (baseProgress + adjust));
    }

    /**
     * Integer form: sets every bar to base + offset, animated on API 24 and up.
     */
    static void setBarsProgressOffset(AppCompatSeekBar[] seekBars, int baseProgress, int offset) {
        for (SeekBar s : seekBars)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                s.setProgress(baseProgress + offset, true);
            else
                s.setProgress(baseProgress + offset);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the call fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_shadow_offset);
        int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_shadow_offset)
                .setBackgroundColor(MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);

        if (getWindow() != null)
            getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        setTitle(getContext().getString(R.string.image_shadow_x) + " - " +
                getContext().getString(R.string.image_shadow_y));
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // The saved lock state is applied before the change listener is attached, so restoring it
        // does not run onLockChanged and average the offsets.
        boolean lockValue = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                .getBoolean("imageShadowOffsetLock", false);
        final AppCompatToggleButton toggleButtonLock =
                findViewById(R.id.tb_dso_PropLock);
        toggleButtonLock.setChecked(lockValue);
        toggleButtonLock.setOnCheckedChangeListener(this::onLockChanged);

        sampleView = findViewById(R.id.iv_dso_Sample);

        // Progress 0..30 maps to an offset of -15..15
        offsetXBar = findViewById(R.id.sb_dso_OffsetX);
        offsetXBar.setMax(30);
        offsetXBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skipping programmatic changes stops the locked branch below from bouncing
                // between the two bar listeners.
                if (!fromUser)
                    return;
                if (toggleButtonLock.isChecked()) {
                    // With the lock on, both axes follow this bar. For example, progress 20 gives
                    // an offset of 5 and moves the other bar to 20.
                    offsetX = offsetY = progress - 15;
                    setBarsProgress(new AppCompatSeekBar[]{offsetYBar, offsetXBar}, progress, 0);
                } else
                    offsetX = progress - 15;

                scheduleRedraw();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        offsetYBar = findViewById(R.id.sb_dso_OffsetY);
        offsetYBar.setMax(30);
        offsetYBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser)
                    return;
                if (toggleButtonLock.isChecked()) {
                    offsetX = offsetY = progress - 15;
                    setBarsProgress(new AppCompatSeekBar[]{offsetYBar, offsetXBar}, progress, 0);
                } else
                    offsetY = progress - 15;

                scheduleRedraw();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The listeners are attached by now, but fromUser is false here, so the fields are left
        // unchanged.
        offsetXBar.setProgress((int) (offsetX + 15));
        offsetYBar.setProgress((int) (offsetY + 15));
        scheduleRedraw();

        Button btnSelect = findViewById(R.id.btn_dso_Select);
        btnSelect.setOnClickListener(this::onSelectClicked);
        Button btnDefault = findViewById(R.id.btn_dso_Default);
        btnDefault.setOnClickListener(this::onDefaultClicked);
        btnDefault.setVisibility(allowDefault ? View.VISIBLE : View.GONE);
        Button btnClose = findViewById(R.id.btn_dso_Close);
        btnClose.setOnClickListener(this::onCloseClicked);

        // Posting defers the database read until after onCreate returns.
        new Handler(Looper.getMainLooper())
                .post(this::loadSampleText);
    }

    /**
     * The window background is set on each start, with the window null-checked as in onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }
}
