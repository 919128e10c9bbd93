package com.dalverex.nebesht.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.database.PoemDatabase;

/**
 * A dialog to define the image line spacing.
 * This one uses the Android line spacing.
 */
@SuppressLint("NonConstantResourceId")
public class LineSpacingDialog2 extends Dialog {
    public interface SpacingListener {
        void onSpacingSelected(float spacingMultiplier);
    }


    /**
     * Empty until the database query posted from onCreate finishes.
     */
    private String sampleText = "";
    private float spacing;

    private final boolean resettable;
    private final float defaultSpacing;

    private AppCompatSeekBar spaceSeekBar;
    private TextView sampleView;

    private final SpacingListener listener;


    /**
     * Initializes a new class instance.
     *
     * @param context              The context we're using API calls from.
     * @param spacingMultiplier    The spacing multiplier we're currently using.
     * @param resettable           Set to <strong>true</strong> to allow resetting values
     *                             and <strong>false</strong> otherwise.
     * @param defaultSpacing       The default spacing multiplier to reset to.
     * @param listener             Callback to call when the user is done selecting the spacing.
     */
    public LineSpacingDialog2(Context context, float spacingMultiplier, boolean resettable,
                              float defaultSpacing, SpacingListener listener) {
        super(context);

        this.spacing = spacingMultiplier;
        this.resettable = resettable;
        this.defaultSpacing = defaultSpacing;

        this.listener = listener;
    }


    /**
     * Triggered when the user selects a spacing.
     *
     * @param view The view that was clicked on.
     */
    private void onSelectClicked(View view) {
        if (this.listener != null)
            this.listener.onSpacingSelected(this.spacing);

        this.dismiss();
    }

    /**
     * Triggered when the user resets values to default.
     *
     * @param view The view that was clicked on.
     */
    private void onDefaultClicked(View view) {
        if (this.resettable) {
            // Inverse of spacing = progress / 8 + 1; a default of 1.5 maps to progress 4, and
            // values off the 1/8 grid are rounded.
            this.spaceSeekBar.setProgress(Math.round((this.defaultSpacing - 1) * 8));
            this.spacing = this.defaultSpacing;

            updateSampleText();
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
     * Loads a sample verse from the database and shows it.
     */
    private void loadSampleString() {
        // The try-with-resources closes the database once the sample verse has been read.
        try (PoemDatabase db = new PoemDatabase(getContext())) {
            this.sampleText = db.getSampleVerse();
        }
        updateSampleText();
    }

    /**
     * Updates the sample text to reflect the changed spacing.
     */
    private void updateSampleText() {
        this.sampleView.setText(this.sampleText);
        // Zero extra space plus a multiplier, so only the multiplier changes the line height.
        this.sampleView.setLineSpacing(0, this.spacing);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_line_space);

        // Paint background.
        @ColorInt int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_line_space).setBackgroundColor(MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);

        // Set layout params.
        if (getWindow() != null)
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Basic dialog setup.
        setTitle(R.string.image_line_spacing);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        this.sampleView = findViewById(R.id.tv_dls_Sample);
        this.sampleView.setText(MainActivity.appName);

        // From Android P on, fallback fonts would add line height of their own and hide the effect
        // of the spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            this.sampleView.setFallbackLineSpacing(false);

        // Set up line spacing.
        this.spaceSeekBar = findViewById(R.id.sb_dls_Space);
        // Eight steps of 1/8 each, giving spacing from 1.0 to 2.0.
        this.spaceSeekBar.setMax(8);
        this.spaceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    spacing = progress / 8f + 1;
                    updateSampleText();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.spaceSeekBar.setProgress(Math.round((this.spacing - 1) * 8));
        updateSampleText();

        // Set callback listeners.
        Button selectButton = findViewById(R.id.btn_dls_Select);
        selectButton.setOnClickListener(btn -> onSelectClicked(btn));

        Button defaultButton = findViewById(R.id.btn_dls_Default);
        defaultButton.setOnClickListener(btn -> onDefaultClicked(btn));
        defaultButton.setVisibility(this.resettable ? View.VISIBLE : View.GONE);

        Button closeButton = findViewById(R.id.btn_dls_Close);
        closeButton.setOnClickListener(btn -> onCloseClicked(btn));

        // Load the sample string.
        new Handler(Looper.getMainLooper()).post(this::loadSampleString);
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
