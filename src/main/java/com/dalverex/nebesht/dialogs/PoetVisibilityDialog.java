/*
 * Checklist in which a checked poet is visible; the preference "poets_Invisible" holds the ids of
 * the hidden ones. loadPoets, posted from onCreate, reads the poets from PoemDatabase, checks
 * every poet whose id is absent from the parsed stored list and attaches a CheckableItemAdapter.
 * Show all, hide all and single taps only change check marks. Apply stores the adapter's unchecked
 * ids and passes them to the listener, while Cancel, back or an outside touch leave the preference
 * alone.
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.adapter.CheckableItemAdapter;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.model.SelectablePoet;

import java.util.ArrayList;

public class PoetVisibilityDialog extends Dialog {

    private final PoetVisibilityListener listener;
    private ArrayList<SelectablePoet> poets;
    private CheckableItemAdapter adapter;

    public PoetVisibilityDialog(@NonNull Context context, PoetVisibilityListener listener) {
        super(context);
        this.listener = listener;
    }

    // Parses a list such as "(1,2,3)" into its ids
    public static ArrayList<Long> parseIdList(String idList) {
        // Null, empty or blank input gives an empty list, which loadPoets reads as every poet
        // visible.
        if (idList == null || idList.trim().isEmpty()) {
            return new ArrayList<>();
        }

        // Removes every parenthesis, not just the outer pair, then splits on commas, e.g. "(4,17)"
        // gives 4 and 17.
        String cleaned = idList.replace("(", "").replace(")", "");

        ArrayList<Long> ids = new ArrayList<>();
        for (String idStr : cleaned.split(",")) {
            // Long.parseLong throws NumberFormatException on any piece that is not a bare number,
            // such as " 2" in "(1, 2)".
            ids.add(Long.parseLong(idStr));
        }

        return ids;
    }

    private void onShowAll(View view) {
        adapter.setAllChecked(true);
    }

    private void onHideAll(View view) {
        adapter.setAllChecked(false);
    }

    private void onPoetChecked(int position, boolean checked, View view) {
        poets.get(position).setChecked(checked);
        // Redraws the rows after the poet's flag changes.
        adapter.notifyDataSetChanged();
    }

    private void loadPoets(ListView listView) {
        try (PoemDatabase db = new PoemDatabase(getContext())) {
            poets = db.getRootTitleItems();
        }

        // A missing preference reads as "", so all poets start checked.
        String idList = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("poets_Invisible", "");
        ArrayList<Long> invisibleIDs = parseIdList(idList);
        for (SelectablePoet poet : poets) {
            // Checked means shown, so the stored hidden list is inverted here.
            poet.setChecked(!invisibleIDs.contains(poet.getId()));
        }

        adapter = new CheckableItemAdapter(getContext(), R.layout.item_poet_visibility,
                poets, this::onPoetChecked);

        listView.setAdapter(adapter);
    }

    private void onCancel(View view) {
        dismiss();
    }

    private void onApply(View view) {
        // Unchecked rows are the hidden poets, the inverse of how loadPoets set the checks.
        String idList = adapter.getUncheckedIds();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("poets_Invisible", idList).apply();
        if (listener != null) listener.onVisibilityChanged(idList);

        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_poet_visibility);

        int colorPrimary = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        int colorOverlay = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        int colorStatusBar = ContextCompat.getColor(getContext(), R.color.colorStatusBarNight);
        View root = findViewById(R.id.dialog_poet_visibility);
        root.setBackgroundColor(!MainActivity.isNightMode(getContext()) ? Color.TRANSPARENT : colorOverlay);
        View title = findViewById(R.id.ll_dpv_Title);
        // The title bar uses the night status-bar colour in night mode, the primary colour
        // otherwise.
        title.setBackgroundColor(MainActivity.isNightMode(getContext()) ? colorStatusBar : colorPrimary);

        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        ImageButton showAll = findViewById(R.id.ib_dpv_ShowAll);
        showAll.setOnClickListener(this::onShowAll);
        ImageButton hideAll = findViewById(R.id.ib_dpv_HideAll);
        hideAll.setOnClickListener(this::onHideAll);

        ListView listView = findViewById(R.id.lv_dpv_Poets);
        // Posted so the database read runs after onCreate returns, on the main thread; the show
        // and hide buttons use adapter, which is set only there.
        new Handler(Looper.getMainLooper()).post(() -> loadPoets(listView));

        findViewById(R.id.btn_dpv_Cancel).setOnClickListener(this::onCancel);
        findViewById(R.id.btn_dpv_Apply).setOnClickListener(this::onApply);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }

    public interface PoetVisibilityListener {
        void onVisibilityChanged(String idList);
    }
}
