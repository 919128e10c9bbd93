/*
 * Shows the app's main menu as a focusable dropdown under the given button. Each item's click
 * handler forwards the item's view and id to the listener and then dismisses the popup. The
 * dismiss handler then always reports (null, -1). A tap on an item therefore gives two callbacks,
 * and a dismissal without a selection gives only the -1 one. The flags hide the Home and Error
 * Report items and switch the night-mode item between its day and night label and icon.
 */
package com.dalverex.nebesht.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.dalverex.nebesht.R;
import com.dalverex.nebesht.controls.BaseActivity;

@SuppressWarnings({"JavaDoc", "DanglingJavadoc"})
public class MainMenuPopup {

  public static void showMainMenu(BaseActivity activity, View btn, boolean isNightMode, boolean showHome, boolean showErrorReport, OnMenuItemClickListener mListener) {
    /** Instantiate the popup.XML layout file */
    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With a null parent the XML root's layout attributes are ignored, so the popup size is set
    // explicitly below.
    View v = layoutInflater.inflate(R.layout.popup_main_menu, null);

    /** Instantiating the PopupWindow */
    PopupWindow popupWindow = new PopupWindow(activity);
    popupWindow.setContentView(v);
    popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
    popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    // Focusable lets a touch outside the popup or the back key dismiss it, which also triggers the
    // -1 callback.
    popupWindow.setFocusable(true);
    //noinspection ConstantConditions
    int backgroundColor = isNightMode ? androidx.core.content.ContextCompat.getColor(activity, R.color.colorOverlay) : androidx.core.content.ContextCompat.getColor(activity, R.color.colorPrimary);
    // An alpha of 150 out of 255 makes the overlay or primary colour partly transparent.
    backgroundColor = ColorUtils.setAlphaComponent(backgroundColor, 150);

    View mainLinearLayout = v.findViewById(R.id.ll_popup_main_menu);
    mainLinearLayout.setBackgroundColor(backgroundColor);

    /** Some code to handle the event for the menu items */
    TextView textView = v.findViewById(R.id.tv_pmm_Home);
    textView.setOnClickListener(view -> {
      if (mListener != null) {
        mListener.onMenuItemClick(view, view.getId());
      }
      popupWindow.dismiss();
    });
    textView.setVisibility(showHome ? View.VISIBLE : View.GONE);

    textView = v.findViewById(R.id.tv_pmm_NightMode);
    textView.setOnClickListener(view -> {
      if (mListener != null) {
        mListener.onMenuItemClick(view, view.getId());
      }
      popupWindow.dismiss();
    });
    // The label and icon name the mode a tap would switch to, so night mode offers day mode.
    textView.setText(isNightMode ? R.string.mnu_day_mode : R.string.mnu_night_mode);
    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, isNightMode ? R.drawable.ic_day_mode : R.drawable.ic_night_mode), null);

    textView = v.findViewById(R.id.tv_pmm_Settings);
    textView.setOnClickListener(view -> {
      if (mListener != null) {
        mListener.onMenuItemClick(view, view.getId());
      }
      popupWindow.dismiss();
    });

    textView = v.findViewById(R.id.tv_pmm_BugReport);
    textView.setOnClickListener(view -> {
      if (mListener != null) {
        mListener.onMenuItemClick(view, view.getId());
      }
      popupWindow.dismiss();
    });

    textView = v.findViewById(R.id.tv_pmm_ErrorReport);
    textView.setOnClickListener(view -> {
      if (mListener != null) {
        mListener.onMenuItemClick(view, view.getId());
      }
      popupWindow.dismiss();
    });
    textView.setVisibility(showErrorReport ? View.VISIBLE : View.GONE);

    textView = v.findViewById(R.id.tv_pmm_Invite);
    textView.setOnClickListener(view -> {
      if (mListener != null) {
        mListener.onMenuItemClick(view, view.getId());
      }
      popupWindow.dismiss();
    });

    textView = v.findViewById(R.id.tv_pmm_Rate);
    textView.setOnClickListener(view -> {
      if (mListener != null) {
        mListener.onMenuItemClick(view, view.getId());
      }
      popupWindow.dismiss();
    });

    textView = v.findViewById(R.id.tv_pmm_About);
    textView.setOnClickListener(view -> {
      if (mListener != null) {
        mListener.onMenuItemClick(view, view.getId());
      }
      popupWindow.dismiss();
    });

    textView = v.findViewById(R.id.tv_pmm_Exit);
    textView.setOnClickListener(view -> {
      if (mListener != null) {
        mListener.onMenuItemClick(view, view.getId());
      }
      popupWindow.dismiss();
    });

    // This runs on every dismissal, including the ones started by the item handlers above.
    popupWindow.setOnDismissListener(() -> {
      if (mListener != null) mListener.onMenuItemClick(null, -1);
    });

    // -1 keeps the platform's default enter and exit animations.
    popupWindow.setAnimationStyle(-1);

    // Anchors the popup's top-left corner below btn.
    popupWindow.showAsDropDown(btn);

  }

  @SuppressWarnings("JavaDoc")
  public interface OnMenuItemClickListener {
    /**
     * itemId is the clicked view's id, or -1 with a null view when the popup closes.
     */
    void onMenuItemClick(View view, int itemId);
  }

}
