/*
 * Static helpers used across the app. The core is a private digit converter that maps between
 * Latin, Persian and Arabic-Indic digit sets; the public toLatin, toPersian and toLocalized
 * methods all go through it. The toLocalized methods pick Persian or Latin digits from the shared
 * MainActivity.appLanguage value. The other helpers are independent of each other and cover string
 * counting and filtering, view capture, MIME lookup, screen width, the soft keyboard, file-size
 * text, input validation and snackbars.
 */
package com.dalverex.nebesht.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.controls.BaseActivity;

import java.util.Locale;

@SuppressWarnings("JavaDoc")
public class CommonUtils {

  /**
   * toType selects the target set: 1 is Persian, 2 is Latin, 3 is Arabic-Indic. Digits from both
   * other sets map by index to the target set, and every other character passes through unchanged.
   * For example, "۱۲٣a" with toType 2 gives "123a". An out-of-range type or a null source returns
   * null.
   */
  private static String convertDigits(String source, byte toType) {
    if (source == null || toType < 1 || toType > 3) return null;
    if (source.equals("")) return "";

    final String farsiDigits = "۰۱۲۳۴۵۶۷۸۹";
    final String arabicDigits = "٠١٢٣٤٥٦٧٨٩";
    String englishDigits = "0123456789";
    String fromDigits = "";
    String otherDigits = "";
    String toDigits = "";

    switch (toType) {
      case 1: //to Farsi/Persian digits
        fromDigits = englishDigits;
        otherDigits = arabicDigits;
        toDigits = farsiDigits;
        break;

      case 2: //to English digits
        fromDigits = farsiDigits;
        otherDigits = arabicDigits;
        toDigits = englishDigits;
        break;

      case 3: //to Arabic digits
        fromDigits = farsiDigits;
        otherDigits = englishDigits;
        toDigits = arabicDigits;
        break;
    }

    char ch;
    StringBuilder resultString = new StringBuilder();
    for (int i = 0; i < source.length(); i++) {
      ch = source.charAt(i);

      // Each digit string holds exactly ten characters in order, so the index found in either
      // source set is the digit's value and selects the matching target character.
      int fromIndx = fromDigits.indexOf(ch);
      int otherIndx = otherDigits.indexOf(ch);
      if (fromIndx >= 0)
        ch = toDigits.charAt(fromIndx);
      else if (otherIndx >= 0)
        ch = toDigits.charAt(otherIndx);
      resultString.append(ch);
    }
    return resultString.toString();
  }

  public static int countChar(String s, char ch) {
    if (s == null || s.isEmpty()) return 0;
    int result = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == ch)
        result ++;
    }
    return result;
  }

  /**
   * Counts non-overlapping matches, because the search resumes after the end of each match. For
   * example, "aaaa" with "aa" counts 2, not 3.
   */
  public static int countOccurrences(String s, String sub) {
    if (s == null || s.isEmpty() || sub == null || sub.isEmpty()) return 0;
    int result = 0;
    int index = 0;
    while (index != -1) {
      index = s.indexOf(sub, index);
      if (index != -1) {
        result ++;
        index += sub.length();
      }
    }
    return result;
  }

  public static Bitmap captureView(View view, int backgroundColor) {
    // A view that has not been laid out has zero size, and createBitmap would fail on that, so
    // null is returned instead.
    if (view == null || view.getWidth() < 1 || view.getHeight() < 1) return null;

    Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(b);
    // The background is painted first so that transparent parts of the view show this colour
    // instead of transparent pixels.
    canvas.drawColor(backgroundColor);
    view.draw(canvas);
    return b;
  }

  public static String extractDigits(String s) {
    if (s == null || s.trim().isEmpty()) return "";
    // Persian and Arabic-Indic digits become Latin first, so "۱۲-۳" yields "123".
    // Character.isDigit still keeps digits from any other script that convertDigits does not
    // handle.
    s = CommonUtils.toLatinDigits(s).trim();
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (Character.isDigit(ch))
        result.append(ch);
    }
    return result.toString();
  }

  public static String getMimeType(Context context, Uri uri) {
    if (uri == null) return null;
    String result;
    // content URIs are resolved by their provider. Any other scheme falls back to the file
    // extension in the URI text, which can give null when the extension is unknown.
    if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
      ContentResolver cr = context.getApplicationContext().getContentResolver();
      result = cr.getType(uri);
    } else {
      String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
      result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
    }
    return result;
  }

  @SuppressWarnings({"deprecation", "EmptyMethod"})
  public static int getScreenWidth(BaseActivity activity) {
    int result;
    DisplayMetrics displayMetrics = new DisplayMetrics();
    // From API 30 the activity's own display is measured, and 0 comes back if it has none. Older
    // versions use the deprecated default display, so the two branches use different measuring
    // calls.
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
      Display display = activity.getDisplay();
      if (display != null) {
        display.getRealMetrics(displayMetrics);
        result = displayMetrics.widthPixels;
      } else
        result = 0;
    }
    else {
      activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      result = displayMetrics.widthPixels;
    }
    return result;
  }

  public static void hideKeyboard(View view) {
    Context context = view.getContext();
    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (inputMethodManager != null)
      inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  @SuppressWarnings("SpellCheckingInspection")
  public static String formatFileSize(long bytes, boolean useSI) {
    // exp is the largest power of unit not above bytes. With bytes 1536 and binary units,
    // log(1536)/log(1024) is about 1.06, so exp is 1, the prefix is "Ki", and the result is "1.5
    // KiB". Any value below unit, negatives included, is printed as plain bytes.
    int unit = useSI ? 1000 : 1024;
    if (bytes < unit) return bytes + " B";
    int exp = (int) (Math.log(bytes) / Math.log(unit));
    String pre = ((useSI ? "kMGTPE" : "KMGTPE").charAt(exp-1)) + (useSI ? "" : "i");
    // Locale.ENGLISH fixes the decimal separator to '.' and keeps the digits Latin whatever the
    // device locale is.
    return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
  }

  /**
   * Null input and values outside the int range, such as "3000000000", also throw
   * NumberFormatException and so return false.
   */
  public static boolean isInteger(String value) {
    try {
      //noinspection ResultOfMethodCallIgnored
      Integer.parseInt(value);
    } catch (NumberFormatException e) { return false; }
    return true;
  }

  public static boolean isValidEmail(CharSequence target) {
    // Whitespace-only input is rejected before the platform email pattern is tried.
    return (target != null && !target.toString().trim().isEmpty() && !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches());
  }

  @SuppressWarnings("deprecation")
  public static void showSnackbar(View view, int messageId, int length) {
    Snackbar snackbar = Snackbar.make(view, view.getResources().getText(messageId), length);
    View snackbarView = snackbar.getView();
    // The background is semi-transparent black, and the message text is centered with 0.5 px of
    // extra line spacing. showSnackbarText below applies the same styling to a literal string.
    snackbarView.setBackgroundColor(Color.parseColor("#CC000000"));
    TextView textView = snackbarView.findViewById(R.id.snackbar_text);
    textView.setGravity(Gravity.CENTER);
    textView.setLineSpacing(0.5f, 1);
    snackbar.show();
  }

  @SuppressWarnings("deprecation")
  public static void showSnackbarText(View view, String message, int length) {
    Snackbar snackbar = Snackbar.make(view, message, length);
    View snackbarView = snackbar.getView();
    snackbarView.setBackgroundColor(Color.parseColor("#CC000000"));
    TextView textView = snackbarView.findViewById(R.id.snackbar_text);
    textView.setGravity(Gravity.CENTER);
    textView.setLineSpacing(0.5f, 1);
    snackbar.show();
  }

  public static void toggleKeyboard(Context context) {
    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (inputMethodManager != null) {
      inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
  }

  /**
   * Removes every character of sString that appears anywhere in sChars, so "a-b_c" with "-_" gives
   * "abc". Blank input returns "" even when sChars is null. Null or empty sChars returns the input
   * unchanged.
   */
  public static String removeChars(String sString, String sChars) {
    if (sString == null || sString.trim().isEmpty()) return "";
    StringBuilder result = new StringBuilder();
    if (sChars != null && !sChars.isEmpty()) {
      char[] arChars = sString.toCharArray();
      for (char ch : arChars) {
        int index = sChars.indexOf(ch);
        if (index == -1)
          result.append(ch);
      }
    } else
      return sString;
    return result.toString();
  }

  public static String toLatinDigits(String source) {
    return convertDigits(source, (byte) 2);
  }

  @SuppressWarnings("unused")
  public static String toLocalizedInt(int number) {
    // Persian digits are used only when the shared language is "fa", ignoring case. In every other
    // case convertDigits type 2 also turns any Persian or Arabic-Indic digits back into Latin
    // ones.
    boolean farsi = "fa".equalsIgnoreCase(MainActivity.appLanguage);
    return convertDigits(String.valueOf(number), (farsi) ? (byte) 1 : (byte) 2);
  }

  @SuppressWarnings("unused")
  public static String toLocalizedLong(long number) {
    boolean farsi = "fa".equalsIgnoreCase(MainActivity.appLanguage);
    return convertDigits(String.valueOf(number), (farsi) ? (byte) 1 : (byte) 2);
  }

  public static String toLocalizedString(String s) {
    boolean farsi = "fa".equalsIgnoreCase(MainActivity.appLanguage);
    return convertDigits(s, (farsi) ? (byte) 1 : (byte) 2);
  }

  public static String toPersianDigits(String source) {
    return convertDigits(source, (byte) 1);
  }

  /**
   * Identical references, including two nulls, are equal. Lengths are compared before any
   * characters, and two Strings use String.equals. Other CharSequence types are compared character
   * by character.
   */
  public static boolean contentEquals(CharSequence cs1, CharSequence cs2) {
    if (cs1 == cs2) return true;
    if (cs1 == null || cs2 == null) return false;

    int length = cs1.length();
    if (length != cs2.length()) return false;
    if (cs1 instanceof String && cs2 instanceof String)
      return cs1.equals(cs2);

    for (int i = 0; i < length; i++)
      if (cs1.charAt(i) != cs2.charAt(i))
        return false;
    return true;
  }

  public static String nullToEmpty(String s) {
    return (s == null) ? "" : s;
  }

}
