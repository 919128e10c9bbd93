/*
 * Shows four column types as radio buttons, preselects the caller's type, and reports the checked
 * choice to a ColumnTypeListener as a number from 1 to 4 before closing. onCreate inflates the
 * view, maps the incoming selectedType to a radio button, and wires the Select, Default and Close
 * buttons. Default only moves the check to the button for defaultType, and nothing reaches the
 * listener until Select is pressed. Closing by Close, back or an outside touch reports nothing.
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
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;

public class ColumnTypeDialog extends Dialog {

    /**
     * Receives the chosen type as a value from 1 to 4.
     */
    public interface ColumnTypeListener {
        void selectType(final int type);
    }

    private final ColumnTypeListener listener;
    /**
     * Starts as the caller's value and is overwritten by onDefault. onSelect reads the radio group
     * and not this field, so the checked button decides what is reported.
     */
    private int selectedType;
    private final boolean showDefault;
    private final int defaultType;

    private RadioGroup columnTypeGroup;

    public ColumnTypeDialog(@NonNull final Context context,
                            final int selectedType,
                            final boolean showDefault,
                            final int defaultType,
                            final ColumnTypeListener listener) {
        super(context);
        this.selectedType = selectedType;
        this.showDefault = showDefault;
        this.defaultType = defaultType;
        this.listener = listener;
    }

    @SuppressWarnings("UnusedParameters")
    private void onSelect(final View v) {
        if (listener != null) {
            int type;
            final int selectedId = columnTypeGroup.getCheckedRadioButtonId();
            // Any other id, including -1 when nothing is checked, falls through to type 1. For
            // example, checking rb_dct_ColType3 reports 3.
            if (selectedId == R.id.rb_dct_ColType1)
                type = 1;
            else if (selectedId == R.id.rb_dct_ColType2)
                type = 2;
            else if (selectedId == R.id.rb_dct_ColType3)
                type = 3;
            else if (selectedId == R.id.rb_dct_ColType4)
                type = 4;
            else
                type = 1;
            listener.selectType(type);
        }
        dismiss();
    }

    @SuppressWarnings("UnusedParameters")
    private void onDefault(final View v) {
        // Does nothing when showDefault is false, which matches the Default button being removed
        // from the layout.
        if (!showDefault) return;
        int checkId;
        // Uses the same mapping as onCreate: defaultType 2 checks the second button, and any value
        // outside 1..4 checks the first.
        switch (defaultType) {
            case 1:
                checkId = R.id.rb_dct_ColType1;
                break;
            case 2:
                checkId = R.id.rb_dct_ColType2;
                break;
            case 3:
                checkId = R.id.rb_dct_ColType3;
                break;
            case 4:
                checkId = R.id.rb_dct_ColType4;
                break;
            default:
                checkId = R.id.rb_dct_ColType1;
        }
        columnTypeGroup.check(checkId);
        selectedType = defaultType;
    }

    @SuppressWarnings("UnusedParameters")
    private void onClose(final View v) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_column_type);
        int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        // In night mode the root is painted with the overlay color; otherwise it stays
        // transparent.
        findViewById(R.id.dialog_column_type).setBackgroundColor(MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);
        // Full width, with the height fitted to the content. getWindow() can return null, so it is
        // checked first.
        if (getWindow() != null)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setTitle(R.string.image_layout);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        columnTypeGroup = findViewById(R.id.rg_dct_ColType);
        int selectionId;
        // Out-of-range values such as 0 or 5 preselect the first button, which agrees with the
        // type-1 fallback in onSelect.
        switch (selectedType) {
            case 1:
                selectionId = R.id.rb_dct_ColType1;
                break;
            case 2:
                selectionId = R.id.rb_dct_ColType2;
                break;
            case 3:
                selectionId = R.id.rb_dct_ColType3;
                break;
            case 4:
                selectionId = R.id.rb_dct_ColType4;
                break;
            default:
                selectionId = R.id.rb_dct_ColType1;
        }
        columnTypeGroup.check(selectionId);
        Button btnSelect = findViewById(R.id.btn_dct_Select);
        btnSelect.setOnClickListener(this::onSelect);
        Button btnDefault = findViewById(R.id.btn_dct_Default);
        btnDefault.setOnClickListener(this::onDefault);
        // GONE takes the button out of the layout rather than leaving an empty gap.
        btnDefault.setVisibility((showDefault) ? View.VISIBLE : View.GONE);
        Button btnClose = findViewById(R.id.btn_dct_Close);
        btnClose.setOnClickListener(this::onClose);
    }

    @Override
    public void onStart(){
        super.onStart();
        // The background is set in onStart, so it is applied each time the dialog is shown.
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }
}
