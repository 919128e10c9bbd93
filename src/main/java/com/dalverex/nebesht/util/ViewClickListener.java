/*
 * Callback that reports a clicked view together with its item position.
 */
package com.dalverex.nebesht.util;

import android.view.View;

@SuppressWarnings("JavaDoc")
public interface ViewClickListener {
  void onItemClick(View view, int position);
}
