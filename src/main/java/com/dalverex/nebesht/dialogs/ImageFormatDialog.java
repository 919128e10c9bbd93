package com.dalverex.nebesht.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.util.CommonUtils;

import java.util.Locale;

/**
 * A dialog to define the image file format and quality.
 */
@SuppressLint("NonConstantResourceId")
public class ImageFormatDialog extends Dialog {
    /**
     * Receives the chosen format as a Bitmap.CompressFormat ordinal and the quality as a
     * percentage from 10 to 100.
     */
    public interface FormatListener {
        void onFormatSelected(int format, int quality);
    }

    /**
     * Holds a Bitmap.CompressFormat ordinal; onDefaultClicked assumes 0 means JPEG and any other
     * value means PNG.
     */
    private int format;
    /**
     * Quality in percent; the seek bar stores it minus 10, so 75% is progress 65.
     */
    private int quality;

    private final boolean resettable;
    private final int defaultFormat;
    private final int defaultQuality;

    private RadioGroup formatGroup;
    private TextView qualityText;
    private AppCompatSeekBar qualitySeekBar;

    private final FormatListener listener;


    /**
     * Initializes a new class instance.
     *
     * @param context       The context we're using API calls from.
     * @param format        The format we're currently using.
     * @param quality       The quality we're currently using.
     * @param resettable    Set to <strong>true</strong> to allow resetting values
     *                      and <strong>false</strong> otherwise.
     * @param defaultFormat The default format to reset to.
     * @param defaultQuality The default quality to reset to.
     * @param listener      Callback to call when the user is done selecting the format.
     */
    public ImageFormatDialog(Context context, int format, int quality,
                             boolean resettable, int defaultFormat, int defaultQuality,
                             FormatListener listener) {
        super(context);

        this.format = format;
        this.quality = quality;
        this.resettable = resettable;
        this.defaultFormat = defaultFormat;
        this.defaultQuality = defaultQuality;

        this.listener = listener;
    }


    /**
     * Updates format whenever the user selects an option from the radio group.
     *
     * @param group     The radio group containing formats.
     * @param checkedId The ID of the option that's selected.
     */
    private void onFormatChecked(RadioGroup group, int checkedId) {
        // Any id other than the two radio buttons leaves the format unchanged.
        if (checkedId == R.id.rb_dif_JPEG)
            this.format = Bitmap.CompressFormat.JPEG.ordinal();
        else if (checkedId == R.id.rb_dif_PNG)
            this.format = Bitmap.CompressFormat.PNG.ordinal();
    }

    /**
     * Triggered when the user selects a format.
     *
     * @param view The view that was clicked on.
     */
    private void onSelectClicked(View view) {
        // The listener may be null, in which case the choice is dropped and the dialog only
        // closes.
        if (listener != null)
            listener.onFormatSelected(format, quality);

        this.dismiss();
    }

    /**
     * Triggered when the user resets values to default.
     *
     * @param view The view that was clicked on.
     */
    @SuppressLint("DefaultLocale")
    private void onDefaultClicked(View view) {
        if (resettable) {
            // Check the radio button before assigning the field, because the check triggers
            // onFormatChecked, which writes the format; the line after it then stores the default
            // value as given.
            this.formatGroup.check((this.defaultFormat == 0) ? R.id.rb_dif_JPEG : R.id.rb_dif_PNG);
            this.format = this.defaultFormat;
            // The bar starts at 10%, so a default of 80 maps to progress 70; a default below 10
            // gives negative progress, which the bar clamps to 0.
            this.qualitySeekBar.setProgress(this.defaultQuality - 10);
            this.quality = this.defaultQuality;
            // Format with the English locale to get ASCII digits, then convert them for display,
            // e.g. "80%".
            this.qualityText.setText(CommonUtils.toLocalizedString(String.format(Locale.ENGLISH, "%d%%", this.quality)));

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


    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_format);

        // Paint background.
        @ColorInt int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        // The overlay color is used only in night mode; in day mode the root stays transparent and
        // the window background from onStart shows through.
        findViewById(R.id.dialog_image_format).setBackgroundColor(MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);

        // Set layout params.
        if (getWindow() != null)
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Basic dialog setup.
        setTitle(R.string.image_file_format);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Get controls.
        this.formatGroup = findViewById(R.id.rg_dif_FileFormat);
        this.qualityText = findViewById(R.id.tv_dif_Quality);
        this.qualitySeekBar = findViewById(R.id.sb_dif_Quality);

        this.formatGroup.setOnCheckedChangeListener((group, checkedId) -> onFormatChecked(group, checkedId));

        // Load quality.
        // A range of 0 to 90 plus the offset of 10 keeps quality within 10 to 100 and never allows
        // 0.
        this.qualitySeekBar.setMax(90);
        this.qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update quality; programmatic setProgress calls change the bar
                // alone, so their callers set the field themselves.
                if (fromUser) {
                    quality = progress + 10;
                    qualityText.setText(CommonUtils.toLocalizedString(String.format(Locale.ENGLISH, "%d%%", quality)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Set default values.
        this.formatGroup.check((this.format == Bitmap.CompressFormat.JPEG.ordinal()) ? R.id.rb_dif_JPEG : R.id.rb_dif_PNG);
        // Must match the +10 offset used in onProgressChanged.
        this.qualitySeekBar.setProgress(this.quality - 10);
        this.qualityText.setText(CommonUtils.toLocalizedString(String.format(Locale.ENGLISH, "%d%%", this.quality)));

        // Set callback listeners.
        Button selectButton = findViewById(R.id.btn_dif_Select);
        selectButton.setOnClickListener(btn -> onSelectClicked(btn));

        Button defaultButton = findViewById(R.id.btn_dif_Default);
        defaultButton.setOnClickListener(btn -> onDefaultClicked(btn));
        defaultButton.setVisibility(this.resettable ? View.VISIBLE : View.GONE);

        Button closeButton = findViewById(R.id.btn_dif_Close);
        closeButton.setOnClickListener(btn -> onCloseClicked(btn));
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
