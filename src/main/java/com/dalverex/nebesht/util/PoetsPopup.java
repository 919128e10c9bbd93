/*
 * Opens a full-width dropdown for picking poets. It loads the poet list from the database each
 * time it opens and seeds the selection from the given string. A label shows how many poets are
 * checked and is refreshed after every checkbox change and after select-all or select-none. There
 * is no confirm button: the selection is handed back only when the popup is dismissed, through the
 * adapter's checked-ids query string.
 */
package com.dalverex.nebesht.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.adapter.SelectablePoetAdapter;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.model.SelectablePoet;

import java.util.ArrayList;

@SuppressWarnings({"ConstantConditions", "JavaDoc", "DanglingJavadoc"})
public class PoetsPopup {

  public static void showPoetsPopup(BaseActivity activity, View btn, String poesyPoets, OnPoetsSelectedListener mListener) {
    /** Instantiate the popup.XML layout file */
    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = layoutInflater.inflate(R.layout.popup_poesy_poets, null);

    boolean nightMode = MainActivity.isNightMode(activity);

    TextView tvSelCount = v.findViewById(R.id.tv_lsp_SelCount);

    ArrayList<SelectablePoet> allPoets;

    // try-with-resources closes the database once the list is read. The list itself stays in use
    // by the adapter.
    try (PoemDatabase poemDatabase = new PoemDatabase(activity)) {
      allPoets = poemDatabase.getRootTitleItems();
    }

    // Stores the check state in the model item so the adapter's checked ids see it, then redraws
    // the rows and refreshes the count.
    SelectablePoetAdapter adapter = new SelectablePoetAdapter(activity, R.layout.item_select_poet, allPoets, (poetAdapter, position, isChecked, checkBox) -> {
      allPoets.get(position).setChecked(isChecked);
      poetAdapter.notifyDataSetChanged();
      String info = activity.getString(R.string.items_count, CommonUtils.toLocalizedInt(poetAdapter.getCheckedIds().size()));
      tvSelCount.setText(info);
    });
    ListView lsvPoets = v.findViewById(R.id.lv_lsp_Poets);
    lsvPoets.setAdapter(adapter);

    // Seeding happens after the adapter is attached, and the count is computed afterwards so it
    // matches the seeded selection.
    adapter.setSelectionFromString(poesyPoets);
    String info = activity.getString(R.string.items_count, CommonUtils.toLocalizedInt(adapter.getCheckedIds().size()));
    tvSelCount.setText(info);

    ImageButton ibSelAll = v.findViewById(R.id.ib_lsp_PoetsSelAll);
    // Select all and select none change the adapter directly, so only the count label needs
    // updating here.
    ibSelAll.setOnClickListener(view -> {
      adapter.setAllChecked(true);
      tvSelCount.setText(activity.getString(R.string.items_count, CommonUtils.toLocalizedInt(adapter.getCheckedIds().size())));
    });

    ImageButton ibSelNone = v.findViewById(R.id.ib_lsp_PoetsSelNone);
    ibSelNone.setOnClickListener(view -> {
      adapter.setAllChecked(false);
      tvSelCount.setText(activity.getString(R.string.items_count, CommonUtils.toLocalizedInt(adapter.getCheckedIds().size())));
    });

    PopupWindow popupWindow = new PopupWindow(activity);
    popupWindow.setContentView(v);
    popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
    popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    popupWindow.setFocusable(true);
    int backgroundColor = nightMode ? androidx.core.content.ContextCompat.getColor(activity, R.color.colorOverlay) : androidx.core.content.ContextCompat.getColor(activity, R.color.colorPrimary);
    backgroundColor = ColorUtils.setAlphaComponent(backgroundColor, 150);

    View mainLinearLayout = v.findViewById(R.id.ll_PoesyPoets);
    mainLinearLayout.setBackgroundColor(backgroundColor);

    // Dismissal is the only exit path, so this reports the final selection whether the popup
    // closed from an outside touch or from the back key.
    popupWindow.setOnDismissListener(() -> {
      if (mListener != null) mListener.onPoetsSelected(adapter.getCheckedIdsQuery());
    });

    popupWindow.setAnimationStyle(-1);

    popupWindow.showAsDropDown(btn);

  }

  @SuppressWarnings("JavaDoc")
  public interface OnPoetsSelectedListener {
    void onPoetsSelected(String poesyPoets);
  }

}
