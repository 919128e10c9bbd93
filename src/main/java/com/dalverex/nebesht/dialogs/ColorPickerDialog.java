/*
 * Edits a color through red, green, blue and optional alpha seek bars that write into four channel
 * fields; every bar change rebuilds the color for the preview view and the hex label. setColor
 * loads a color into those fields and moves the bars, whose change callbacks then refresh the
 * label. Select hands the built color to the listener and dismisses, Default reloads the default
 * color, and Close only dismisses. setColor depends on views found in onCreate, so it can only run
 * after onCreate has set them.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;

/**
 * Dialog for picking an RGB or ARGB color
 *
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {
    /**
     * Painted once into the fixed current-color swatch and loaded into the bars at the end of
     * onCreate.
     */
    private final int initialColor;
    private final int defaultColor;
    private final boolean showDefaultButton;
    private final boolean showAlpha;
    private final OnColorSelectedListener listener;

    /**
     * Each holds 0 to 255 and mirrors its seek bar; alpha comes from the loaded color and still
     * goes into the result when the alpha bar is hidden.
     */
    private int red, green, blue, alpha;

    private View colorPreview;
    private AppCompatSeekBar redSeekBar, greenSeekBar, blueSeekBar, alphaSeekBar;
    private TextView colorText;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    //region Tools

    private static int clampChannel(int value) {
        // A value outside 0 to 255 becomes 0 rather than the nearest bound, so 300 formats as 00.
        return (value < 0 || value > 255) ? 0 : value;
    }

    private static String formatArgb(int a, int r, int g, int b) {
        // Eight hex digits in alpha, red, green, blue order; a=255, r=16, g=32, b=48 gives
        // FF102030.
        return String.format("%02X%02X%02X%02X", clampChannel(a), clampChannel(r), clampChannel(g), clampChannel(b));
    }

    private static String formatRgb(int r, int g, int b) {
        return String.format("%02X%02X%02X", clampChannel(r), clampChannel(g), clampChannel(b));
    }

    /**
     * Build color from the current channel values
     *
     * @return selected color
     */
    private int currentColor() {
        // Packs alpha into the top byte, so a hidden alpha bar still leaves the loaded color's
        // alpha in the result.
        return Color.argb(alpha, red, green, blue);
    }

    //endregion



    //region Events

    public ColorPickerDialog(Context context, int initialColor, boolean showDefaultButton, int defaultColor, boolean showAlpha, OnColorSelectedListener listener) {
        super(context);
        this.initialColor = initialColor;
        this.showDefaultButton = showDefaultButton;
        this.defaultColor = defaultColor;
        this.showAlpha = showAlpha;
        this.listener = listener;
    }

    /**
     * On Select color click
     *
     * @param view clicked button
     */
    private void onSelectClick(View view) {
        // A null listener is allowed; the dialog still closes.
        if (listener != null)
            listener.onColorSelected(currentColor());
        dismiss();
    }

    /**
     * On set default color click
     *
     * @param view clicked button
     */
    private void onDefaultClick(View view) {
        // The button is hidden when showDefaultButton is false, so this guard only matters if the
        // click is triggered some other way.
        if (showDefaultButton)
            setColor(defaultColor);
    }

    /**
     * On Close color click
     *
     * @param view clicked button
     */
    private void onCloseClick(View view) {
        dismiss();
    }

    //endregion



    //region Overrides

    /**
     * This is where stuff is initialized
     *
     * @param savedInstanceState persisted state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar and content border
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_color_picker);

        int colorOverlay = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_color_picker)
                .setBackgroundColor(!MainActivity.isNightMode(getContext()) ? Color.TRANSPARENT : colorOverlay);

        if(getWindow() != null)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setTitle(R.string.msg_select_color);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        colorPreview = findViewById(R.id.v_dcp_ColorNew);

        redSeekBar = findViewById(R.id.sb_dcp_Red);
        greenSeekBar = findViewById(R.id.sb_dcp_Green);
        blueSeekBar = findViewById(R.id.sb_dcp_Blue);
        alphaSeekBar = findViewById(R.id.sb_dcp_Alpha);

        colorText = findViewById(R.id.tv_dcp_Color);

        alphaSeekBar.setVisibility(this.showAlpha ? View.VISIBLE : View.GONE);

        // The channels are still 0 here because setColor runs last, so the label reads #000000
        // until the bars move; for a black initial color no bar changes and that text is already
        // correct.
        colorText.setText(this.showAlpha
                ? "#".concat(formatArgb(alpha, red, green, blue))
                : "#".concat(formatRgb(red, green, blue)));

        // Set SeekBar change listeners
        redSeekBar.setOnSeekBarChangeListener(this);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueSeekBar.setOnSeekBarChangeListener(this);
        alphaSeekBar.setOnSeekBarChangeListener(this);

        // Buttons
        findViewById(R.id.btn_dcp_Select).setOnClickListener(this::onSelectClick);
        findViewById(R.id.btn_dcp_Default).setOnClickListener(this::onDefaultClick);
        findViewById(R.id.btn_dcp_Default).setVisibility(this.showDefaultButton ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_dcp_Close).setOnClickListener(this::onCloseClick);

        // Show current/initial color as preview
        findViewById(R.id.v_dcp_ColorCurrent).setBackgroundColor(initialColor);
        // Must come after every view lookup above, since setColor paints colorPreview and moves
        // the seek bars, and the resulting change callbacks update colorText.
        setColor(initialColor);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // One listener serves all four bars, so the changed channel is picked by the bar's view
        // ID; an unknown ID changes no field but still repaints.
        if (seekBar.getId() == R.id.sb_dcp_Red)
            this.red = progress;
        else if (seekBar.getId() == R.id.sb_dcp_Green)
            this.green = progress;
        else if (seekBar.getId() == R.id.sb_dcp_Blue)
            this.blue = progress;
        else if (seekBar.getId() == R.id.sb_dcp_Alpha)
            this.alpha = progress;

        colorPreview.setBackgroundColor(currentColor());

        colorText.setText(this.showAlpha
                ? "#".concat(formatArgb(alpha, red, green, blue))
                : "#".concat(formatRgb(red, green, blue)));
    }

    /**
     * Set dialog background after creation
     */
    @Override
    public void onStart() {
        super.onStart();

        // Set the dialog background color
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    //endregion


    //region COLOR PICK

    /**
     * Set color and update UI
     *
     * @param newColor new desired color
     */
    private void setColor(int newColor) {
        // All four fields are set before any bar moves, so each change callback rebuilds the full
        // new color instead of mixing new and old channels.
        this.red = Color.red(newColor);
        this.green = Color.green(newColor);
        this.blue = Color.blue(newColor);
        this.alpha = Color.alpha(newColor);

        colorPreview.setBackgroundColor(currentColor());

        // setProgress notifies the listener only when the value differs, so onProgressChanged runs
        // just for the channels that changed, and the preview was already painted above.
        redSeekBar.setProgress(this.red);
        greenSeekBar.setProgress(this.green);
        blueSeekBar.setProgress(this.blue);
        alphaSeekBar.setProgress(this.alpha);
    }

    //endregion
}
