package com.dalverex.nebesht.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.dalverex.nebesht.R;

/**
 * A dialog to define the app language.
 */
@SuppressLint("NonConstantResourceId")
public class LanguageDialog extends Dialog {
    /**
     * Receives "fa", "en", or the value "EXIT" when the user chooses to leave instead of picking a
     * language.
     */
    public interface LanguageListener {
        void onLanguageSelected(String langCode);
    }


    private final LanguageListener listener;


    /**
     * Initializes a new class instance.
     *
     * @param context              The context we're using API calls from.
     * @param listener             Callback to call when the user is done selecting the language.
     */
    public LanguageDialog(Context context, LanguageListener listener) {
        super(context);

        this.listener = listener;
    }


    /**
     * Triggered when the user selects a language.
     *
     * @param view The view that was clicked on.
     */
    private void onPersianClicked(View view) {
        if (this.listener != null)
            this.listener.onLanguageSelected("fa");

        this.dismiss();
    }

    /**
     * Triggered when the user selects a language.
     *
     * @param view The view that was clicked on.
     */
    private void onEnglishClicked(View view) {
        if (this.listener != null)
            this.listener.onLanguageSelected("en");

        this.dismiss();
    }

    /**
     * Triggered when the user chooses to exit.
     *
     * @param view The view that was clicked on.
     */
    private void onExitClicked(View view) {
        // Exit goes through the same callback with a marker value, so the listener has to handle
        // "EXIT" apart from the language codes.
        if (this.listener != null)
            this.listener.onLanguageSelected("EXIT");

        this.dismiss();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_language);

        // Set layout params.
        if (getWindow() != null)
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Basic dialog setup.
        setTitle(R.string.sett_app_lang);
        // The dialog cannot be dismissed by back or an outside tap, so a button must be used, and
        // each one calls the listener first.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // Set callback listeners.
        Button persianButton = findViewById(R.id.btn_dl_app_lang_Persian);
        persianButton.setOnClickListener(btn -> onPersianClicked(btn));

        Button englishButton = findViewById(R.id.btn_dl_app_lang_English);
        englishButton.setOnClickListener(btn -> onEnglishClicked(btn));

        findViewById(R.id.btn_dl_app_lang_Exit).setOnClickListener(btn -> onExitClicked(btn));
    }
}
