/*
 * Full-screen checklist of poets whose ids are kept in the "dailyPoemPoets" preference. onCreate
 * builds the view and posts loadPoets, which reads the poets from PoemDatabase, wraps them in a
 * SelectablePoetAdapter and checks those named in the stored string. Every change, whether a
 * single tap, select all or select none, rewrites the count label from the adapter's checked ids.
 * Save stores the adapter's id query and passes it to the listener; Cancel, back or an outside
 * touch drop the changes.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.adapter.SelectablePoetAdapter;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.model.SelectablePoet;
import com.dalverex.nebesht.util.CommonUtils;

import java.util.ArrayList;

public class PoetSelectionDialog extends Dialog {

    private final Context context;
    private final PoetSelectionListener listener;
    private ArrayList<SelectablePoet> poets;
    /**
     * Assigned only in loadPoets, so the select buttons and Save rely on that posted load having
     * run.
     */
    private SelectablePoetAdapter adapter;

    public PoetSelectionDialog(@NonNull Context context, PoetSelectionListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    private void onSelectAll(TextView selCount, View view) {
        adapter.setAllChecked(true);
        // The count is recounted from the adapter each time and shown through
        // CommonUtils.toLocalizedInt.
        selCount.setText(context.getString(R.string.items_count, CommonUtils.toLocalizedInt(adapter.getCheckedIds().size())));
    }

    private void onSelectNone(TextView selCount, View view) {
        adapter.setAllChecked(false);
        selCount.setText(context.getString(R.string.items_count, CommonUtils.toLocalizedInt(adapter.getCheckedIds().size())));
    }

    private void onPoetChecked(TextView selCount, SelectablePoetAdapter poetAdapter, int position, boolean checked, View view) {
        // The flag is set on the poet in this dialog's list, then the adapter redraws.
        poets.get(position).setChecked(checked);
        this.adapter.notifyDataSetChanged();
        selCount.setText(context.getString(R.string.items_count, CommonUtils.toLocalizedInt(poetAdapter.getCheckedIds().size())));
    }

    private void loadPoets(TextView selCount, ListView listView) {
        try (PoemDatabase db = new PoemDatabase(getContext())) {
            poets = db.getRootTitleItems();
        }

        // nullToEmpty turns a stored null into an empty string before the adapter parses it.
        String idList = CommonUtils.nullToEmpty(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("dailyPoemPoets", ""));
        adapter = new SelectablePoetAdapter(getContext(), R.layout.item_poet_visibility, poets,
                (poetAdapter, position, checked, view) -> onPoetChecked(selCount, poetAdapter, position, checked, view));

        listView.setAdapter(this.adapter);
        // Checks are applied after the adapter is attached, from the same string onSave writes.
        this.adapter.setSelectionFromString(idList);
        selCount.setText(context.getString(R.string.items_count, CommonUtils.toLocalizedInt(this.adapter.getCheckedIds().size())));
    }

    private void onCancel(View view) {
        dismiss();
    }

    private void onSave(View view) {
        String idList = adapter.getCheckedIdsQuery();
        // apply writes the preference in the background; the listener gets the same string at
        // once.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("dailyPoemPoets", idList).apply();
        if (listener != null) listener.onPoetsSelected(idList);

        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_poets);

        int colorPrimary = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        int colorOverlay = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        int colorStatusBar = ContextCompat.getColor(getContext(), R.color.colorStatusBarNight);
        View root = findViewById(R.id.dialog_select_poets);
        root.setBackgroundColor(!MainActivity.isNightMode(getContext()) ? Color.TRANSPARENT : colorOverlay);
        View title = findViewById(R.id.ll_dsp_Title);
        // Night mode colours the title bar with the night status-bar colour, day mode with the
        // primary colour.
        title.setBackgroundColor(MainActivity.isNightMode(getContext()) ? colorStatusBar : colorPrimary);

        if (getWindow() != null) {
            // Fills the whole screen in both directions.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // One label shared by all count updates, passed into each handler.
        TextView selCount = findViewById(R.id.tv_lsp_SelCount);

        ImageButton selectAll = findViewById(R.id.ib_lsp_PoetsSelAll);
        selectAll.setOnClickListener(view -> onSelectAll(selCount, view));
        ImageButton selectNone = findViewById(R.id.ib_lsp_PoetsSelNone);
        selectNone.setOnClickListener(view -> onSelectNone(selCount, view));

        ListView listView = findViewById(R.id.lv_lsp_Poets);
        // Posted so the database read runs after onCreate returns, on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> loadPoets(selCount, listView));

        findViewById(R.id.btn_dsp_Cancel).setOnClickListener(this::onCancel);
        findViewById(R.id.btn_dsp_Save).setOnClickListener(this::onSave);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            // Window background is reset to the theme colour on every start.
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }

    public interface PoetSelectionListener {
        void onPoetsSelected(String query);
    }
}
