/*
 * Shows a dialog where the user picks a text font and a normal or fake-bold style, previews both
 * on a sample verse, and hands the choice back through FontListener. onCreate wires two radio
 * groups and three buttons, checks the buttons that match the font and style passed to the
 * constructor, then posts loadSampleText so the verse is read from PoemDatabase after setup
 * finishes. Every radio change calls updatePreview, which works out the font from the checked
 * button rather than from the stored fields. Select rebuilds the same name from the checked button
 * before notifying the listener; Default restores the initial font and style and is shown only
 * when defaultEnabled is true.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.font.FontCache;

public class FontDialog extends Dialog {
    private final FontListener listener;
    private final boolean defaultEnabled;
    /**
     * Font name and style that the Default button restores; initialFont must be non-null when
     * defaultEnabled is true, because onDefaultClick switches on it.
     */
    private final String initialFont;
    private final boolean initialFakeBold;
    /**
     * Updated by the radio listeners, but updatePreview and onSelectClick do not read this field
     * or fakeBold; they derive both from the checked radio buttons.
     */
    private String fontName;
    /**
     * Null until loadSampleText runs, so previews triggered during onCreate show no text.
     */
    private String sampleText;
    private boolean fakeBold;
    private RadioGroup rgStyle, rgFakeBold;
    private TextView tvSample;

    public FontDialog(Context context, String fontName, boolean fakeBold, boolean defaultEnabled, String initialFont, boolean initialFakeBold, FontListener listener) {
        super(context);
        this.fontName = fontName;
        this.fakeBold = fakeBold;
        this.defaultEnabled = defaultEnabled;
        this.initialFont = initialFont;
        this.initialFakeBold = initialFakeBold;
        this.listener = listener;
    }

    /**
     * An id not in the list leaves fontName unchanged, but the preview is still refreshed.
     */
    private void onStyleChanged(RadioGroup rg, int id) {
        if (id == R.id.rb_dtf_Vazir) {
            fontName = "vazir";
        } else if (id == R.id.rb_dtf_Nastaligh1) {
            fontName = "iran_nastaliq_1.ttf";
        } else if (id == R.id.rb_dtf_Nastaligh2) {
            fontName = "iran_nastaliq_2.ttf";
        } else if (id == R.id.rb_dtf_Nastaligh3) {
            fontName = "miremad.ttf";
        } else if (id == R.id.rb_dtf_Android) {
            fontName = "DEFAULT";
        } else if (id == R.id.rb_dtf_Google) {
            fontName = "google.ttf";
        }
        updatePreview();
    }

    /**
     * Any checked id other than the fake-bold button, including -1 when the group is cleared,
     * counts as normal.
     */
    private void onFakeBoldChanged(RadioGroup rg, int id) {
        fakeBold = (id == R.id.rb_dtf_FakeBold);
        updatePreview();
    }

    private void onSelectClick(View v) {
        if (listener != null) {
            // Starting from vazir means that no checked button (id -1) or an unlisted id still
            // produces a usable name.
            String fontName ="vazir";
            int id = rgStyle.getCheckedRadioButtonId();
            if (id == R.id.rb_dtf_Vazir) {
                fontName = "vazir";
            } else if (id == R.id.rb_dtf_Nastaligh1) {
                fontName = "iran_nastaliq_1.ttf";
            } else if (id == R.id.rb_dtf_Nastaligh2) {
                fontName = "iran_nastaliq_2.ttf";
            } else if (id == R.id.rb_dtf_Nastaligh3) {
                fontName = "miremad.ttf";
            } else if (id == R.id.rb_dtf_Android) {
                fontName = "DEFAULT";
            } else if (id == R.id.rb_dtf_Google) {
                fontName = "google.ttf";
            }
            listener.onFontSelected(fontName, (rgFakeBold.getCheckedRadioButtonId() == R.id.rb_dtf_FakeBold));
        }
        // The dialog closes even when no listener was supplied.
        dismiss();
    }

    /**
     * Checking the radio buttons here fires onStyleChanged and onFakeBoldChanged, which refresh
     * the preview, so no explicit updatePreview call is needed; the fields are then set directly
     * from the initial values.
     */
    private void onDefaultClick(View v) {
        if (defaultEnabled) {
            final int styleId;
            switch (initialFont) {
                case "iran_nastaliq_1.ttf":
                    styleId = R.id.rb_dtf_Nastaligh1;
                    break;
                case "google.ttf":
                    styleId = R.id.rb_dtf_Google;
                    break;
                case "DEFAULT":
                    styleId = R.id.rb_dtf_Android;
                    break;
                case "iran_nastaliq_2.ttf":
                    styleId = R.id.rb_dtf_Nastaligh2;
                    break;
                case "miremad.ttf":
                    styleId = R.id.rb_dtf_Nastaligh3;
                    break;
                case "vazir":
                    styleId = R.id.rb_dtf_Vazir;
                    break;
                default:
                    styleId = R.id.rb_dct_ColType1;
            }
            rgStyle.check(styleId);
            fontName = initialFont;
            rgFakeBold.check(initialFakeBold ? R.id.rb_dtf_FakeBold : R.id.rb_dtf_Normal);
            fakeBold = initialFakeBold;
        }
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    /**
     * Runs on the main thread because onCreate posts it to the main looper; the database is closed
     * in finally even if reading the verse throws, and the preview is refreshed only after a
     * successful read.
     */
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
        String fontName = "vazir";
        int id = rgStyle.getCheckedRadioButtonId();
        if (id == R.id.rb_dtf_Vazir) {
            fontName = "vazir";
        } else if (id == R.id.rb_dtf_Nastaligh1) {
            fontName = "iran_nastaliq_1.ttf";
        } else if (id == R.id.rb_dtf_Nastaligh2) {
            fontName = "iran_nastaliq_2.ttf";
        } else if (id == R.id.rb_dtf_Nastaligh3) {
            fontName = "miremad.ttf";
        } else if (id == R.id.rb_dtf_Android) {
            fontName = "DEFAULT";
        } else if (id == R.id.rb_dtf_Google) {
            fontName = "google.ttf";
        }
        int style = (rgFakeBold.getCheckedRadioButtonId() == R.id.rb_dtf_FakeBold) ? Typeface.BOLD : Typeface.NORMAL;
        // vazir is loaded as a bundled font resource by id, DEFAULT uses the system typeface, and
        // every other name goes to FontCache.getFontByName; the two-argument setTypeface lets
        // Android synthesise bold when the typeface has no bold variant.
        if(fontName.equalsIgnoreCase("vazir")) {
            tvSample.setTypeface(FontCache.getFontById(getContext().getApplicationContext(), R.font.vazir), style);
        } else if(fontName.equalsIgnoreCase("DEFAULT")) {
            tvSample.setTypeface(Typeface.DEFAULT, style);
        } else {
            tvSample.setTypeface(FontCache.getFontByName(getContext().getApplicationContext(), fontName), style);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_text_font);

        final int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_text_font).setBackgroundColor(MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);

        if (getWindow() != null) getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setTitle(R.string.image_font);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // tvSample and rgFakeBold must be assigned before rgStyle.check runs below, because
        // checking a button fires onStyleChanged, whose updatePreview reads both views.
        tvSample = findViewById(R.id.tv_dtf_Sample);
        rgStyle = findViewById(R.id.rg_dtf_Style);
        rgStyle.setOnCheckedChangeListener((rg, id) -> onStyleChanged(rg, id));
        rgFakeBold = findViewById(R.id.rg_dtf_FakeBold);
        rgFakeBold.setOnCheckedChangeListener((rg, id) -> onFakeBoldChanged(rg, id));
        final int styleId;
        // Preselects the button for the font passed to the constructor; fontName must not be null
        // here, since a switch on a null String throws NullPointerException.
        switch (fontName) {
            case "iran_nastaliq_1.ttf":
                styleId = R.id.rb_dtf_Nastaligh1;
                break;
            case "google.ttf":
                styleId = R.id.rb_dtf_Google;
                break;
            case "DEFAULT":
                styleId = R.id.rb_dtf_Android;
                break;
            case "iran_nastaliq_2.ttf":
                styleId = R.id.rb_dtf_Nastaligh2;
                break;
            case "miremad.ttf":
                styleId = R.id.rb_dtf_Nastaligh3;
                break;
            case "vazir":
                styleId = R.id.rb_dtf_Vazir;
                break;
            default:
                styleId = R.id.rb_dts_Fill;
        }
        rgStyle.check(styleId);
        rgFakeBold.check(fakeBold ? R.id.rb_dtf_FakeBold : R.id.rb_dtf_Normal);

        Button button;

        button = findViewById(R.id.btn_dtf_Select);
        button.setOnClickListener(v -> onSelectClick(v));

        button = findViewById(R.id.btn_dtf_Default);
        button.setOnClickListener(v -> onDefaultClick(v));
        button.setVisibility(defaultEnabled ? View.VISIBLE : View.GONE);

        button = findViewById(R.id.btn_dtf_Close);
        button.setOnClickListener(v -> onCloseClick(v));

        // Posting defers the database read until after onCreate returns, so the dialog is built
        // first; the read still happens on the main thread.
        new Handler(Looper.getMainLooper()).post(this::loadSampleText);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }

    public interface FontListener {
        void onFontSelected(String fontName, boolean fakeBold);
    }
}
