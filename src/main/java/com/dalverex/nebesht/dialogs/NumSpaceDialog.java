/*
 * Lets the user choose how many spaces, 0 to 4 by the seek bar, separate words, previewing the
 * choice on a sample verse read from PoemDatabase. onCreate wires the views, moves the seek bar to
 * the starting count and posts loadText, so the verse is read on the main thread after onCreate
 * returns. Both a user drag and the Default button set numSpaces and call updatePreview, which
 * rebuilds the preview from text each time. Select hands numSpaces to the listener and dismisses,
 * while Close and cancelling dismiss without a callback.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.database.PoemDatabase;

public class NumSpaceDialog extends Dialog {

    /**
     * Spacing in force; it starts as the constructor value, which is not clamped, so a value above
     * 4 stays until the user moves the seek bar or presses Default.
     */
    private int numSpaces;
    private final boolean showDefault;
    private final int defaultSpaces;
    private final NumSpaceListener listener;
    private TextView sampleView;
    private AppCompatSeekBar seekBar;
    /**
     * Unmodified sample verse that every preview is derived from; empty until loadText fills it.
     */
    private String text = "";

    public NumSpaceDialog(@NonNull Context context, int numSpaces, boolean showDefault, int defaultSpaces, NumSpaceListener listener) {
        super(context);
        this.numSpaces = numSpaces;
        this.showDefault = showDefault;
        this.defaultSpaces = defaultSpaces;
        this.listener = listener;
    }

    private void onSelectClick(View view) {
        // With no listener, Select only closes the dialog.
        if (listener != null) listener.onNumSpaceSelected(numSpaces);

        dismiss();
    }

    private void onDefaultClick(View view) {
        if (showDefault) {
            // setProgress here is not from the user, so the seek bar listener ignores it; numSpaces
            // and the preview must be updated by hand.
            seekBar.setProgress(defaultSpaces);
            numSpaces = defaultSpaces;
            updatePreview();
        }
    }

    private void closeDialog(View view) {
        dismiss();
    }

    private void loadText() {
        // Try-with-resources closes the database right after the verse is read.
        try (PoemDatabase db = new PoemDatabase(getContext())) {
            this.text = db.getSampleVerse();
        }
        // Re-applies the current numSpaces to the newly loaded verse.
        updatePreview();
    }

    /**
     * Rewrites every single space in the sample text as numSpaces spaces, e.g. 3 turns "a b"
     * into "a   b".
     */
    private void updatePreview() {
        String newText;
        if (numSpaces == 0) {
            // No spaces: keep the words apart with a zero-width non-joiner
            newText = text.replace(" ", "\u200C");
        } else {
            String replacement = "";
            // Builds a run of numSpaces spaces, e.g. 2 gives two spaces; a negative count skips
            // the loop and gives an empty run, which deletes the spaces.
            for (int i = 0; i < numSpaces; i++) {
                replacement = replacement.concat(" ");
            }
            newText = text.replace(" ", replacement);
        }
        sampleView.setText(newText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_num_space);

        int colorOverlay = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        View root = findViewById(R.id.dialog_num_space);
        // Night mode gets the overlay colour behind the content, day mode none.
        root.setBackgroundColor(!MainActivity.isNightMode(getContext()) ? Color.TRANSPARENT : colorOverlay);

        if (getWindow() != null) {
            // Full width, height wrapped to the content.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        setTitle(R.string.image_num_space);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        sampleView = findViewById(R.id.tv_dns_Sample);
        sampleView.setText(MainActivity.appName);
        seekBar = findViewById(R.id.sb_dns_NumSpace);
        // Progress runs 0 to 4, so numSpaces stays in that range while it comes from the seek bar.
        seekBar.setMax(4);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    numSpaces = progress;
                    updatePreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Programmatic progress does not reach numSpaces through the listener (fromUser is false),
        // so the preview is refreshed explicitly below.
        seekBar.setProgress(numSpaces);
        updatePreview();

        findViewById(R.id.btn_dns_Select).setOnClickListener(this::onSelectClick);

        Button defaultBtn = findViewById(R.id.btn_dns_Default);
        defaultBtn.setOnClickListener(this::onDefaultClick);
        // Hidden when showDefault is false; onDefaultClick checks the same flag.
        defaultBtn.setVisibility(showDefault ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_dns_Close).setOnClickListener(this::closeDialog);
        // Posting defers the database read until after onCreate, still on the main looper.
        new Handler(Looper.getMainLooper()).post(this::loadText);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            // Set in onStart so the window background is the theme colour each time the dialog
            // shows.
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }

    public interface NumSpaceListener {
        void onNumSpaceSelected(int number);
    }
}
