/*
 * Shows a full-width dropdown of search options: the text match type, whether to search lines or
 * names, and which poets to include. The poet section works like PoetsPopup's, loading the list
 * from the database and seeding and counting the selection. A separate Nebesht flag can hide it.
 * Choosing a many-words type triggers a one-time explanatory dialog. All three choices are read
 * back and passed to the listener only when the popup is dismissed.
 */
package com.dalverex.nebesht.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.preference.PreferenceManager;

import androidx.core.graphics.ColorUtils;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.Nebesht;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.adapter.SelectablePoetAdapter;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.model.SelectablePoet;

import java.util.ArrayList;

@SuppressWarnings({"ConstantConditions", "JavaDoc", "DanglingJavadoc"})
public class SearchOptionsPopup {

  // Shows nothing once the preference flag is set, and sets it only through "don't show". Close
  // leaves the flag unset, so the dialog appears again next time.
  private static void showManyWordsInfo(BaseActivity activity) {
    if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("manyWordsSearchInfo", false)) return;
    // Showing a dialog on a finishing activity can fail because the window is going away.
    if (activity.isFinishing()) return;

    androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(activity);
    alert.setTitle(R.string.msg_search_many_words_info_cap);
    alert.setMessage(R.string.msg_search_many_words_info);

    DialogInterface.OnClickListener dontShowListener = (dialog, which) -> PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("manyWordsSearchInfo", true).apply();

    alert.setNeutralButton(R.string.msg_close, null);
    alert.setNegativeButton(R.string.msg_dont_show, dontShowListener);
    // Not cancelable, so the user must choose either close or don't-show.
    alert.setCancelable(false);
    alert.show();
  }

  public static void showSearchOptions(BaseActivity activity, View btn, @IdRes int searchTextType, int searchPlaceType, String poesyPoets, OnSearchOptionsListener mListener) {
    /** Instantiate the popup.XML layout file */
    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = layoutInflater.inflate(R.layout.popup_search_options, null);

    boolean nightMode = MainActivity.isNightMode(activity);

    final RadioGroup rgTextType = v.findViewById(R.id.rg_fs_TextType);
    // This listener is registered before the initial radio button is checked. If searchTextType is
    // one of the many-words ids, the info dialog therefore appears as soon as the popup opens.
    rgTextType
        .setOnCheckedChangeListener(
            (group, checkedId) -> {
              if (checkedId == R.id.rb_fs_ManyWords || checkedId == R.id.rb_fs_ManyWordsSinglePoem)
                showManyWordsInfo(activity);
            });

    // searchTextType must be the id of a radio button inside this layout.
    RadioButton rb = v.findViewById(searchTextType);
    rb.setChecked(true);
    final RadioGroup rgSearchPlace = v.findViewById(R.id.rg_fs_Place);
    // search place: 1 = lines, 2 = names
    switch (searchPlaceType) {
      case 1:
        rb = v.findViewById(R.id.rb_fs_Lines);
        rb.setChecked(true);
        break;
      case 2:
        rb = v.findViewById(R.id.rb_fs_Names);
        rb.setChecked(true);
        break;
    }

    /** selection */

    TextView tvSelCount = v.findViewById(R.id.tv_lsp_SelCount);

    ArrayList<SelectablePoet> allPoets;

    try (PoemDatabase poemDatabase = new PoemDatabase(activity)) {
      allPoets = poemDatabase.getRootTitleItems();
    }

    SelectablePoetAdapter adapter = new SelectablePoetAdapter(activity, R.layout.item_select_poet, allPoets, (poetAdapter, position, isChecked, checkBox) -> {
      allPoets.get(position).setChecked(isChecked);
      poetAdapter.notifyDataSetChanged();
      String info = activity.getString(R.string.items_count, CommonUtils.toLocalizedInt(poetAdapter.getCheckedIds().size()));
      tvSelCount.setText(info);
    });
    ListView lsvPoets = v.findViewById(R.id.lv_lsp_Poets);
    lsvPoets.setAdapter(adapter);

    adapter.setSelectionFromString(poesyPoets);
    String info = activity.getString(R.string.items_count, CommonUtils.toLocalizedInt(adapter.getCheckedIds().size()));
    tvSelCount.setText(info);

    ImageButton ibSelAll = v.findViewById(R.id.ib_lsp_PoetsSelAll);
    ibSelAll.setOnClickListener(view -> {
      adapter.setAllChecked(true);
      tvSelCount.setText(activity.getString(R.string.items_count, CommonUtils.toLocalizedInt(adapter.getCheckedIds().size())));
    });

    ImageButton ibSelNone = v.findViewById(R.id.ib_lsp_PoetsSelNone);
    ibSelNone.setOnClickListener(view -> {
      adapter.setAllChecked(false);
      tvSelCount.setText(activity.getString(R.string.items_count, CommonUtils.toLocalizedInt(adapter.getCheckedIds().size())));
    });

    // When this section is hidden, the adapter is still built and seeded, so the incoming
    // selection is passed back unchanged on dismiss.
    v.findViewById(R.id.ll_SelectPoets).setVisibility(Nebesht.isPoetSelectionHidden() ? View.GONE : View.VISIBLE);

    /** end selection */

    PopupWindow popupWindow = new PopupWindow(activity);
    popupWindow.setContentView(v);
    popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
    popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    popupWindow.setFocusable(true);
    int searchOptionsShade = nightMode ? androidx.core.content.ContextCompat.getColor(activity, R.color.colorOverlay) : androidx.core.content.ContextCompat.getColor(activity, R.color.colorPrimary);
    searchOptionsShade = ColorUtils.setAlphaComponent(searchOptionsShade, 150);

    View mainLinearLayout = v.findViewById(R.id.ll_SearchOptions);
    mainLinearLayout.setBackgroundColor(searchOptionsShade);

    // Every state other than Lines maps to 2, including no checked button. A value of 1 or 2
    // passed in therefore comes back as the same value.
    popupWindow.setOnDismissListener(() -> {
      int place = rgSearchPlace.getCheckedRadioButtonId() == R.id.rb_fs_Lines ?
          1 : 2;

      if (mListener != null)
        mListener.onSearchOptionsSelected(
            rgTextType.getCheckedRadioButtonId(), place, adapter.getCheckedIdsQuery());
    });

    popupWindow.setAnimationStyle(-1);

    popupWindow.showAsDropDown(btn);

  }

  @SuppressWarnings("JavaDoc")
  public interface OnSearchOptionsListener {
    /**
     * searchTextType is the checked radio button id, searchPlaceType is 1 or 2, and poetsIn is the
     * adapter's checked-ids query.
     */
    void onSearchOptionsSelected(@IdRes int searchTextType, int searchPlaceType, String poetsIn);
  }

}
