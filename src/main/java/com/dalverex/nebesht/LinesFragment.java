/*
 * Shows one item from PoemDatabase as styled, paged text and lets the reader move between its
 * pages and to neighbouring items, bookmark a selected word, star or annotate the item, and act on
 * a selection. Every load goes through loadLines, which cancels any running LoadLinesTask and
 * starts a new one. The task reads the page and its bookmarks off the main thread, writes page
 * state (ids, page index and count, page offsets, bookmark, star and note ids) straight into this
 * fragment's fields, and hands the text to onLinesLoaded, which fades it in and re-enables the
 * toolbars. Navigation and display toggles first change fields such as pageIndex, nameId or
 * showDivider, then call reloadLinesDelayed. A draggable floating toolbar carries the selection
 * actions; its position and options live in the default SharedPreferences, and a chain of intro
 * dialogs runs after each load.
 */
package com.dalverex.nebesht;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.textclassifier.TextClassifier;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.os.OperationCanceledException;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.controls.ScrollViewNebesht;
import com.dalverex.nebesht.controls.TextViewNebesht;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.database.UserDatabaseHelper;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.dialogs.ColorPickerDialog;
import com.dalverex.nebesht.model.PageItem;
import com.dalverex.nebesht.model.NamePage;
import com.dalverex.nebesht.model.Bookmark;
import com.dalverex.nebesht.util.BackgroundTask;
import com.dalverex.nebesht.util.CommonUtils;
import com.dalverex.nebesht.util.BookmarkColors;
import com.dalverex.nebesht.util.ItemDialogController;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * LoadLinesTask writes several of these fields from its background thread and the UI methods read
 * them, so arrays such as pageStarts and pageNumbers stay null until the first load has finished.
 */
public class LinesFragment extends BaseFragment {

    /**
     * Id of the item shown. slideOutHorizontal replaces it with nextNameId or prevNameId, and it
     * is the key for every bookmark, star and note lookup.
     */
    private long nameId;
    /**
     * Order passed to the first load only; LoadLinesTask sets it back to -1 after each successful
     * read, so later reloads don't reuse it.
     */
    private int order = -1;
    /**
     * Either search text or a "FRAG_TAG_BOOKMARKS;page;start" string. While gotoQuery is true,
     * animateTextChange scrolls to it after every load.
     */
    private String query;
    private boolean gotoQuery;
    /**
     * When true, onLinesLoaded stores nameId as lastNameId and plays the bookmark animation.
     * Reloads started by settings, saves and page changes clear it, and moving to a neighbouring
     * item sets it.
     */
    private boolean addBookmarkOnLoad;

    private RelativeLayout linesLayout, topBarLayout;
    private LinearLayout linesContainer;

    private TextViewNebesht linesText;
    private ScrollViewNebesht linesScroll;

    private ImageView bookmarkImage, introImage;

    private LinearLayout toolbarLayout, pageNavLayout;

    private FrameLayout floatToolbar;

    private ImageButton nextButton, prevButton, copyButton, shareButton,
            imageButton, starButton, noteButton, replaceButton, fullScreenButton, meanButton, webSearchButton,
            textSizeUpButton, textSizeDownButton, scrollTopButton, scrollBottomButton, printButton, numerationButton,
            dividerButton, textAlignButton, bookmarkButton, moveButton, backButton, textColorButton;

    private TextView pageInfoText, pageNextText, pagePrevText;

    /**
     * Parallel arrays from the loaded page. pageStarts[i] is the exclusive end offset of the block
     * for pageNumbers[i], so block i runs from pageStarts[i-1] (or 0) up to pageStarts[i];
     * locateInPage and scrollToBookmarkLine convert between these and text offsets.
     */
    private int[] pageNumbers, pageStarts;

    /**
     * Path text from the database, expected to be segments joined by " > ". getBookmarkParent and
     * getBookmarkTitle split it at the last separator, and LoadLinesTask overwrites it on every
     * load.
     */
    private String pageTitle;
    private boolean fullScreen;

    private boolean showNumeration, showDivider;
    private int textAlign;
    private boolean exactMatch;

    /**
     * pageIndex is 0-based. pageCount is the upper bound the go-to sheet accepts and appears in
     * the "(index+1/count)" indicator.
     */
    private int pageIndex = 0, pageCount = 0;
    private boolean hasNextPage, hasPrevPage, hasStarted;
    /**
     * nextNameId and prevNameId start at -1; onLinesLoaded enables the next and previous buttons
     * only when the loaded value is greater than 0.
     */
    private long titleId, poetId, nextNameId, prevNameId;

    /**
     * toolbarMode 1 places the top bar at the top and 2 at the bottom. autoHideDelay is in
     * milliseconds, or -1 for no auto-hide. savedScrollY is a scroll offset to restore after the
     * next load, and -1 means none.
     */
    private int toolbarMode = 1, autoHideDelay = 4000, savedScrollY = -1;
    /**
     * Ids of this item's bookmark, star and note in the user database, refreshed on each load; 0
     * means none. After a duplicate, saveBookmark leaves bookmarkId at -1.
     */
    private long bookmarkId = 0, favoriteId = 0, noteId = 0;
    /**
     * Offset from the touch point to the floating toolbar's position, captured on ACTION_DOWN so
     * that dragging keeps the toolbar under the same spot of the finger.
     */
    private float dragOffsetX, dragOffsetY;
    /**
     * Time the floating toolbar was last shown; onTextClick ignores taps within 750 ms of it, so a
     * tap arriving right after the toolbar opens doesn't close it again.
     */
    private long lastFloatToolbarTime;
    /**
     * Dragging clears floatToolbarFree, which makes the next pending auto-hide skip once.
     * tourRunning routes the back key to cancelSignal while the toolbar tour is open.
     */
    private boolean floatToolbarEnabled = true, floatToolbarFree = true, tourRunning = false;

    /**
     * Set in onAttach only when the host context implements FragmentNavigator; the note actions
     * navigate through it.
     */
    private FragmentNavigator listener;
    /**
     * The single load in flight. loadLines and cancelLoading cancel it before a new one starts or
     * the view is destroyed.
     */
    private LoadLinesTask loadTask;

    /**
     * Cancels the toolbar tour and is recreated by every showToolbarTour call; LoadLinesTask keeps
     * a separate signal of its own.
     */
    private CancellationSignal cancelSignal;

    /**
     * Packs the launch options under the keys that onCreate reads back, so a new option has to be
     * added on both sides.
     */
    public static Bundle newArguments(long nameId, int order, String query, boolean gotoQuery, boolean exact, boolean addBookmark) {
        Bundle args = new Bundle();
        args.putLong("ARG_NAME_ID", nameId);
        args.putInt("ARG_ORDER", order);
        args.putString("ARG_QUERY", query);
        args.putBoolean("ARG_GOTO_QUERY", gotoQuery);
        args.putBoolean("ARG_EXACT", exact);
        args.putBoolean("ARG_ADD_BOOKMARK", addBookmark);
        return args;
    }

    /**
     * Use with newArguments: onCreate only reads the fields if arguments are set.
     */
    public static LinesFragment newInstance(Bundle args) {
        LinesFragment fragment = new LinesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Moves the top bar between the top and bottom edges. On the first run it only applies the
     * layout. Otherwise it fades the text out, slides the bar while rotating replaceButton, then
     * applies the real layout and fades the text back in.
     */
    private void animateToolbar(boolean firstRun) {
        ObjectAnimator replaceAnimateY, fadeAnimate;
        TranslateAnimation toolbarAnimate;
        if (firstRun) {
            applyToolbarLayout();
        } else {
            if (!isFragmentReady()) {
                return;
            }
            // Mode 2 moves the toolbar to the bottom, mode 1 back to the top
            if (toolbarMode == 2) {
                // Mode 2 slides the bar down by the full layout height, from its top position past
                // the bottom edge, speeding up as it goes.
                toolbarAnimate = new TranslateAnimation(0, 0, 0, linesLayout.getHeight());
                toolbarAnimate.setInterpolator(new AccelerateInterpolator(2));
                replaceAnimateY = ObjectAnimator.ofFloat(replaceButton, View.ROTATION, 0, 180);
                replaceAnimateY.setInterpolator(new AccelerateInterpolator(2));
            } else {
                // Mode 1 starts from the bottom, so the delta is negative. With a layout 2000 px
                // tall and a bar 150 px tall, the bar travels -1850 px to the top.
                toolbarAnimate = new TranslateAnimation(0, 0, 0, topBarLayout.getHeight() - linesLayout.getHeight());
                toolbarAnimate.setInterpolator(new DecelerateInterpolator(2));
                replaceAnimateY = ObjectAnimator.ofFloat(replaceButton, View.ROTATION, 180, 0);
                replaceAnimateY.setInterpolator(new DecelerateInterpolator(2));
            }
            toolbarAnimate.setDuration(MainActivity.ANIM_DURATION);
            replaceAnimateY.setDuration(MainActivity.ANIM_DURATION);
            // The bar only starts moving once this fade ends, so the text is hidden while the
            // layout is about to jump.
            fadeAnimate = ObjectAnimator.ofFloat(linesScroll, View.ALPHA, 1f, 0f);
            fadeAnimate.setDuration(MainActivity.FADE_DURATION);
            ObjectAnimator finalReplaceAnimateY = replaceAnimateY;
            TranslateAnimation finalToolbarAnimate = toolbarAnimate;
            fadeAnimate.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!isFragmentReady()) {
                        return;
                    }
                    // Started from the fade's end listener; each callback rechecks isFragmentReady
                    // because the view may be gone when an animation ends.
                    topBarLayout.startAnimation(finalToolbarAnimate);
                    finalReplaceAnimateY.start();
                }
            });
            fadeAnimate.start();
            // A TranslateAnimation only shifts what is drawn, not the layout, so the new layout
            // rules must be applied when it ends or the bar would snap back to its old place.
            toolbarAnimate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!isFragmentReady()) {
                        return;
                    }
                    applyToolbarLayout();
                    ObjectAnimator fadeAnimate = ObjectAnimator.ofFloat(linesScroll, View.ALPHA, 0, 1);
                    fadeAnimate.setDuration(MainActivity.FADE_DURATION);
                    fadeAnimate.start();
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Replaces the layout params of both views so that the text container sits below the bar in
     * mode 1 and above it in mode 2. Any other mode value leaves the layout unchanged.
     */
    private void applyToolbarLayout() {
        RelativeLayout.LayoutParams params;
        if (toolbarMode == 2) {
            // Toolbar at the bottom
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            topBarLayout.setLayoutParams(params);
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ABOVE, topBarLayout.getId());
            linesContainer.setLayoutParams(params);
            // Sets the rotation the animation ends on, so a first-run layout and an animated
            // change leave the icon the same way.
            replaceButton.setRotation(180f);
        } else if (toolbarMode == 1) {
            // Toolbar at the top
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            topBarLayout.setLayoutParams(params);
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.BELOW, topBarLayout.getId());
            linesContainer.setLayoutParams(params);
            replaceButton.setRotation(0f);
        }
    }

    /**
     * Wires the floating toolbar's buttons. The text color button is tinted with the saved color,
     * falling back to textPrimary, which is also passed to the picker as its default.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindToolbarListeners() {
        // INVISIBLE rather than GONE keeps the toolbar measured, so toggleFloatToolbar can read
        // its width to center it before the first show.
        floatToolbar.setVisibility(View.INVISIBLE);
        fullScreenButton.setOnClickListener(this::onFullScreenClick);
        backButton.setOnClickListener(this::onBackClick);
        meanButton.setOnClickListener(this::onMeanClick);
        webSearchButton.setOnClickListener(this::searchGoogle);
        textSizeUpButton.setOnClickListener(this::onTextSizeUp);
        textSizeDownButton.setOnClickListener(this::onTextSizeDown);
        scrollTopButton.setOnClickListener(this::onScrollTopClick);
        scrollBottomButton.setOnClickListener(this::onScrollBottomClick);
        printButton.setOnClickListener(this::onPrintClick);
        numerationButton.setOnClickListener(this::onNumerationClick);
        dividerButton.setOnClickListener(this::onDividerClick);
        textAlignButton.setOnClickListener(this::onAlignClick);
        bookmarkButton.setOnClickListener(this::onBookmarkClick);
        moveButton.setOnTouchListener(this::onMoveTouch);
        int defColor = ContextCompat.getColor(requireContext(), R.color.textPrimary);
        int color = PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("linesTextColor", defColor);
        textColorButton.setColorFilter(color);
        textColorButton.setOnClickListener(v -> onTextColorClick(defColor, v));
    }

    /**
     * Accepts only a selection that, after stripping the listed characters and trimming, is one
     * word longer than one character. It shows the no-selection snackbar itself and returns false
     * otherwise.
     */
    private boolean hasBookmarkSelection() {
        if (!isFragmentReady() || linesText == null) {
            return false;
        }
        // The checks use non-short-circuit &, so the text is still computed and the snackbar shows
        // even when there is no selection. With no selection, getSelectedText returns the whole
        // text, but result is already false.
        boolean result = linesText.hasSelection() && linesText.getSelectionStart() >= 0 && linesText.getSelectionEnd() >= 1;
        String text = CommonUtils.removeChars(getSelectedText(linesText),
                "0123456789)\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9((\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669)").trim();
        // Any remaining space fails the check. For example, "rose" passes, while "red rose" or a
        // single character fails.
        result = result & CommonUtils.countChar(text, ' ') == 0;
        result = result & text.length() > 1;
        if (!result) {
            CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_bookmark_no_selection, Snackbar.LENGTH_LONG);
        }
        return result;
    }

    /**
     * Maps a text offset to {offset within its page block, page number}, or {-1, -1} when the
     * offset lies at or beyond the last block end. With pageStarts {100, 250, 400} and pageNumbers
     * {3, 4, 5}, offset 180 gives {80, 4} and offset 50 gives {50, 3}.
     */
    private int[] locateInPage(int position) {
        int[] result = new int[]{-1, -1};
        int i = 0;
        while (i < pageStarts.length) {
            if (position < pageStarts[i]) {
                result[0] = position - (i == 0 ? 0 : pageStarts[i - 1]);
                result[1] = pageNumbers[i];
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * Tests a single line against the same search expression PoemDatabase builds for the query,
     * case-insensitively. Any regex or matcher exception counts as no match, so scrollToLine
     * simply moves on to the next line.
     */
    private boolean matchesPattern(String value, String pattern) {
        try {
            String expr = PoemDatabase.buildSearchRegex(pattern, exactMatch);
            Pattern matchPattern = Pattern.compile(expr, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE);
            Matcher matcher = matchPattern.matcher(value);
            return matcher.find();
        } catch (PatternSyntaxException ignored) {
        } catch (IndexOutOfBoundsException ignored) {
        } catch (IllegalStateException ignored) {
        }
        return false;
    }

    /**
     * Cancels any earlier task first so only one load runs and a stale result can't overwrite a
     * newer one.
     */
    private void loadLines() {
        cancelLoading();
        if (!isFragmentReady()) {
            return;
        }
        // The task receives a snapshot of the current options; changes made after this call only
        // take effect on the next load.
        loadTask = new LoadLinesTask((MainActivity) requireActivity(), this, nameId, order, pageIndex, query, exactMatch, showNumeration, showDivider, textAlign);
        loadTask.execute();
        // Focus goes back to the text, so selection and the toolbar keep working after the reload.
        linesText.requestFocus();
    }

    /**
     * Posted from onViewCreated; it checks readiness because the view may be destroyed before the
     * delay runs out.
     */
    private void loadLinesSafe() {
        if (!isFragmentReady()) {
            return;
        }
        loadLines();
    }

    /**
     * Target of reloadLinesDelayed, with the same readiness check for the same reason.
     */
    private void loadLinesDelayed() {
        if (!isFragmentReady()) {
            return;
        }
        loadLines();
    }

    /**
     * Posts on the main looper even with a delay of 0, so the reload runs after the current
     * callback or animation-end handler has returned.
     */
    private void reloadLinesDelayed(int delay) {
        if (!isFragmentReady()) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::loadLinesDelayed, delay);
    }

    /**
     * Returns the selection, or the whole text when nothing is selected, so copy, share, print and
     * the lookups act on everything by default.
     */
    private String getSelectedText(TextView textView) {
        if (textView == null || textView.getText() == null) {
            return "";
        }
        try {
            // If the selection start is past its end, substring throws, and the catch below
            // returns the full text.
            String text = textView.hasSelection() ? textView.getText().toString().substring(textView.getSelectionStart(), textView.getSelectionEnd()) : "";
            if (text.isEmpty()) {
                text = textView.getText().toString();
            }
            // With dividers on, every underscore is removed and each pair of newlines is collapsed
            // into one; for example, "a\n\n\nb" becomes "a\n\nb".
            if (showDivider) {
                text = text.replaceAll("_", "").replaceAll("\n\n", "\n");
            }
            return text;
        } catch (StringIndexOutOfBoundsException ignored) {
            return textView.getText().toString();
        }
    }

    /**
     * Unlike getSelectedText, this returns an empty string when there is no selection, has no
     * full-text fallback, and does no divider cleanup.
     */
    private String getSelectedSegment(TextView textView) {
        if (textView == null || textView.getText() == null) {
            return "";
        }
        String result = "";
        try {
            if (textView.getSelectionStart() != -1 && textView.getSelectionEnd() != -1) {
                result = textView.getText().toString().substring(textView.getSelectionStart(), textView.getSelectionEnd());
            }
        } catch (StringIndexOutOfBoundsException ignored) {
        }
        return result;
    }

    /**
     * Scrolls the parent ScrollView to the first laid-out line that matches the pattern. It needs
     * the text to be laid out and directly inside a ScrollView, and does nothing otherwise.
     */
    private void scrollToLine(TextView textView, String pattern) {
        if (!isFragmentReady() || textView == null || pattern == null || pattern.trim().isEmpty()) {
            return;
        }
        if (!(textView.getParent() instanceof ScrollView)) {
            return;
        }
        if (textView.getText().toString().trim().isEmpty()) {
            return;
        }
        // Lines are taken from the Layout, so a wrapped verse is tested piece by piece and a match
        // split across a wrap isn't found.
        String[] lines = new String[textView.getLineCount()];
        for (int i = 0; i < textView.getLineCount(); i++) {
            int start = textView.getLayout().getLineStart(i);
            int end = textView.getLayout().getLineEnd(i);
            lines[i] = textView.getText().subSequence(start, end).toString();
        }
        for (int i = 0; i < textView.getLineCount(); i++) {
            if (matchesPattern(lines[i], pattern)) {
                Rect bounds = new Rect();
                // getLineBounds returns the line's baseline; subtracting the line height lands
                // near the top of the line, so the match shows at the top of the view.
                int y = textView.getLineBounds(i, bounds) - bounds.height();
                ((ScrollView) textView.getParent()).post(() -> ((ScrollView) textView.getParent()).smoothScrollTo(0, y));
                return;
            }
        }
    }

    /**
     * Scrolls to a bookmark stored as (page number, offset within that page's block), the inverse
     * of locateInPage.
     */
    private void scrollToBookmarkLine(TextView textView, int pageNumber, int start) {
        if (!isFragmentReady() || textView == null || start < 0) {
            return;
        }
        if (!(textView.getParent() instanceof ScrollView)) {
            return;
        }
        if (textView.getText().toString().trim().isEmpty()) {
            return;
        }
        // Turns the page number into the block's starting offset. With pageStarts {100, 250} and
        // pageNumbers {3, 4}, page 4 with start 80 gives 100 + 80 = 180. A negative sum ends the
        // method.
        int search = -1;
        for (int i = 0; i < pageNumbers.length; i++) {
            if (pageNumber == pageNumbers[i]) {
                if (i == 0) {
                    search = 0;
                } else {
                    search = pageStarts[i - 1];
                }
                break;
            }
        }
        search += start;
        if (search < 0) {
            return;
        }
        int line = -1;
        for (int i = 0; i < textView.getLineCount(); i++) {
            int s = textView.getLayout().getLineStart(i);
            int e = textView.getLayout().getLineEnd(i);
            // The test includes the line end, so an offset exactly on a boundary matches the
            // earlier line first.
            if (search >= s && search <= e) {
                line = i;
                break;
            }
        }
        if (line == -1) {
            return;
        }
        for (int i = 0; i < textView.getLineCount(); i++) {
            if (line == i) {
                Rect bounds = new Rect();
                int y = textView.getLineBounds(i, bounds) - bounds.height();
                ((ScrollView) textView.getParent()).post(() -> ((ScrollView) textView.getParent()).smoothScrollTo(0, y));
                break;
            }
        }
    }

    /**
     * Posted a fade duration after the toggle, so the icon changes once the screen transition has
     * settled.
     */
    private void updateFullScreenIcon() {
        if (!isFragmentReady()) {
            return;
        }
        fullScreenButton.setImageResource(fullScreen ? R.drawable.ic_fullscreen_off : R.drawable.ic_fullscreen);
    }

    /**
     * true enters full screen: the activity's full-screen mode is set, the action bar is hidden
     * and the top bar is removed; false reverses all three.
     */
    private void setNavigationVisible(boolean visible) {
        if (!isFragmentReady()) {
            return;
        }
        MainActivity.setFullScreen((BaseActivity) requireActivity(), visible);
        ((MainActivity) requireActivity()).setActionBarVisible(!visible);
        topBarLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides the floating toolbar, saving its position, or shows it at the saved position. Showing
     * does nothing when the toolbar is disabled in settings.
     */
    private void toggleFloatToolbar() {
        if (!isFragmentReady()) {
            return;
        }
        if (floatToolbar.getVisibility() == View.VISIBLE) {
            // The position is stored on every hide, so the toolbar reopens where it was last seen.
            saveToolbarPosition((int) floatToolbar.getX(), (int) floatToolbar.getY());
            floatToolbar.setVisibility(View.INVISIBLE);
        } else {
            if (!floatToolbarEnabled) {
                return;
            }
            refreshFloatToolbarState();
            lastFloatToolbarTime = System.currentTimeMillis();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(requireContext());
            int left = pref.getInt("floatToolbarLeft", -1);
            int top = pref.getInt("floatToolbarTop", -1);
            // With no saved position, the toolbar sits 10 px under the top bar and is centered.
            // For example, a 1080 px bar and a 600 px toolbar give left = 240.
            if (top == -1) {
                top = topBarLayout.getHeight() + 10;
            }
            if (left == -1) {
                left = (topBarLayout.getWidth() - floatToolbar.getWidth()) / 2;
            }
            floatToolbar.setX(left);
            floatToolbar.setY(top);
            floatToolbar.setVisibility(View.VISIBLE);
            // Each show posts a new auto-hide; onMoveTouch keeps a drag from being cut short by
            // making the next pending hide skip.
            if (autoHideDelay > -1) {
                floatToolbar.postDelayed(this::hideFloatToolbarDelayed, autoHideDelay);
            }
        }
    }

    /**
     * Brings the toolbar icons in line with current state before each show: a disabled, grayed
     * move button when moving is off in settings, the align icon from textAlign, and the bookmark
     * icon from bookmarkId.
     */
    private void refreshFloatToolbarState() {
        boolean canMove = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("floatToolbarCanMove", true);
        moveButton.setColorFilter(canMove ? Color.TRANSPARENT : Color.GRAY);
        moveButton.setEnabled(canMove);
        textAlignButton.setImageResource(textAlign == 0 ? R.drawable.ic_align_center : R.drawable.ic_align_normal);
        bookmarkButton.setImageResource(bookmarkId > 0 ? R.drawable.ic_bookmarks_exists : R.drawable.ic_bookmarks_add);
    }

    /**
     * apply() writes asynchronously, so a read right after this may still see the old values in
     * memory only if another editor interferes; toggleFloatToolbar reads through the same
     * preferences.
     */
    private void saveToolbarPosition(int left, int top) {
        if (!isFragmentReady()) {
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
        editor.putInt("floatToolbarLeft", left);
        editor.putInt("floatToolbarTop", top);
        editor.apply();
    }

    /**
     * Builds the bookmark preview: up to 15 characters on each side of the selection, with
     * ellipses where text was cut. For start 40, end 50 and 100 characters of text, it takes
     * characters 25 to 65 with an ellipsis at both ends.
     */
    private String buildSnippet(String fullText, int start, int end) {
        String snippet = "";
        if (fullText == null || fullText.isEmpty()) {
            return snippet;
        }
        if (start > 15) {
            snippet += "\u2026";
        }
        int snippetStart = start > 15 ? start - 15 : start;
        end += 15;
        // The end is clamped to the text length, so a selection near the end can't overrun the
        // string.
        int snippetEnd = end > fullText.length() - 1 ? fullText.length() : end;
        snippet += fullText.substring(snippetStart, snippetEnd);
        if (end < fullText.length() - 1) {
            snippet += "\u2026";
        }
        // The listed characters and underscores are removed and newlines become spaces, so the
        // snippet reads as one plain line.
        snippet = CommonUtils.removeChars(snippet,
                "0123456789)\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9((\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669)".concat("_")).trim();
        snippet = snippet.replaceAll("\n", " ").trim();
        return snippet;
    }

    /**
     * For "A > B > C" this returns "A > B"; pageTitle must contain " > ".
     */
    private String getBookmarkParent() {
        return pageTitle.substring(0, pageTitle.lastIndexOf(" > "));
    }

    /**
     * For "A > B > C" this returns "C", skipping the three separator characters.
     */
    private String getBookmarkTitle() {
        return pageTitle.substring(pageTitle.lastIndexOf(" > ") + 3);
    }

    /**
     * Stores the selection as a new bookmark or moves the existing one. The offsets are converted
     * to page-relative form, so the bookmark survives repagination after a text-size change.
     */
    private void saveBookmark(boolean isNew, int start, int end) {
        String snippet = buildSnippet(linesText.getText().toString(), start, end);
        int[] pagePosition = locateInPage(start);
        int pageStart = pagePosition[0];
        // With the pageStarts example above, start 180 and end 186 give pageStart 80, pageEnd 86,
        // page 4.
        int pageEnd = pageStart + (end - start);
        int page = pagePosition[1];
        if (pageStart != -1 && pageEnd != -1 && page != -1 && !snippet.isEmpty()) {
            try (UserDatabaseHelper db = new UserDatabaseHelper(getContext())) {
                if (isNew) {
                    bookmarkId = db.insertBookmark(poetId, nameId, BookmarkColors.next(), pageStart, pageEnd, getBookmarkParent(), getBookmarkTitle(), snippet, page);
                } else {
                    bookmarkId = db.updateBookmark(bookmarkId, poetId, nameId, pageStart, pageEnd, snippet, page);
                }
                // The helper's return value picks the outcome: -1 is reported as a duplicate, a
                // positive id as success, and anything else as a save error.
                if (bookmarkId == -1) {
                    CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_bookmark_duplicate, Snackbar.LENGTH_LONG);
                } else if (bookmarkId > 0) {
                    CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), (isNew ? R.string.msg_bookmark_added : R.string.msg_bookmark_updated), Snackbar.LENGTH_LONG);
                    // Reloads in place, keeping the scroll position, so the page is redrawn with
                    // the bookmark list LoadLinesTask reads again.
                    savedScrollY = linesScroll.getScrollY();
                    addBookmarkOnLoad = false;
                    reloadLinesDelayed(0);
                } else {
                    CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_bookmark_save_error, Snackbar.LENGTH_LONG);
                }
            } catch (Exception e) {
                CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_bookmark_save_error, Snackbar.LENGTH_LONG);
            }
        } else {
            CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_bookmark_no_selection, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Opens the URL in a Custom Tab tinted with colorPrimary for every bar in both light and dark
     * schemes. If launching fails, it shows the lookup error message.
     */
    private void openUrl(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        CustomTabColorSchemeParams.Builder colorBuilder = new CustomTabColorSchemeParams.Builder();
        colorBuilder.setToolbarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
        colorBuilder.setSecondaryToolbarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
        colorBuilder.setNavigationBarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
        colorBuilder.setNavigationBarDividerColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
        CustomTabColorSchemeParams colorScheme = colorBuilder.build();
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setDefaultColorSchemeParams(colorScheme);
        // Same colors for the dark scheme
        builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, colorScheme);
        builder.setStartAnimations(requireContext(), R.anim.enter_from_left, R.anim.exit_to_right);
        builder.setExitAnimations(requireContext(), R.anim.enter_from_right, R.anim.exit_to_left);
        builder.setUrlBarHidingEnabled(true);
        builder.setShowTitle(false);
        CustomTabsIntent customTabsIntent = builder.build();
        try {
            // Cleared before leaving, so the onResume on return skips its reload.
            hasStarted = false;
            customTabsIntent.launchUrl(requireActivity(), Uri.parse(url));
        } catch (Exception e) {
            MainActivity.showMessage((MainActivity) requireActivity(), R.string.msg_lines_mean_error);
        }
    }

    /**
     * Flips full screen. It also toggles the floating toolbar, which holds this button, so the
     * toolbar closes after a tap on it.
     */
    private void onFullScreenClick(View view) {
        fullScreen = !fullScreen;
        setNavigationVisible(fullScreen);
        new Handler(Looper.getMainLooper()).postDelayed(this::updateFullScreenIcon, MainActivity.FADE_DURATION);
        toggleFloatToolbar();
    }

    /**
     * Passes only the selected segment, with no full-text fallback, to ImageActivity. It clears
     * hasStarted so returning doesn't reload.
     */
    private void onImageClick(View view) {
        hasStarted = false;
        Intent intent = new Intent(requireActivity(), ImageActivity.class);
        intent.putExtra("ARG_NAME_ID", nameId);
        intent.putExtra("ARG_TEXT", getSelectedSegment(linesText));
        startActivity(intent);
    }

    /**
     * A starred item asks before removing the star. Otherwise it stars the item at once, under the
     * first page number of the loaded range.
     */
    private void onStarClick(View view) {
        if (favoriteId > 0) {
            AlertDialog.Builder removeDialog = new AlertDialog.Builder(requireActivity());
            removeDialog.setTitle(R.string.msg_warning);
            removeDialog.setMessage(R.string.msg_star_remove);
            removeDialog.setCancelable(false);
            removeDialog.setNegativeButton(R.string.msg_no, (dialog, which) -> dialog.dismiss());
            removeDialog.setPositiveButton(R.string.msg_yes, this::onStarRemoveConfirm);
            removeDialog.show();
        } else {
            try (UserDatabaseHelper db = new UserDatabaseHelper(getContext())) {
                favoriteId = db.insertStar(poetId, nameId, getBookmarkParent(), getBookmarkTitle(), pageNumbers[0]);
            }
            starButton.setImageResource(R.drawable.ic_favorite_on);
            CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_star_added, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Deletes the star, resets favoriteId so the next tap adds one again, and switches the icon
     * off.
     */
    private void onStarRemoveConfirm(DialogInterface dialog, int which) {
        UserDatabaseHelper db = new UserDatabaseHelper(getContext());
        db.deleteStar(favoriteId);
        db.close();
        favoriteId = 0;
        starButton.setImageResource(R.drawable.ic_favorite_off);
        dialog.dismiss();
    }

    /**
     * Treats an ACTION_UP on the field's left compound drawable as a submit. It returns false for
     * other touches so normal editing still works.
     */
    private boolean onPageNumberTouch(EditText editText, BottomSheetDialog gotoDialog, View view, MotionEvent motionEvent) {
        final int DRAWABLE_LEFT = 0;
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (editText.getCompoundDrawables()[DRAWABLE_LEFT] == null) {
                return false;
            }
            // Only x is checked against the drawable's width, so any tap within that width from
            // the left edge counts.
            if (motionEvent.getX() <= editText.getCompoundDrawables()[DRAWABLE_LEFT].getBounds().width()) {
                String searchKey = editText.getText().toString().trim();
                int selection = parsePageNumber(searchKey);
                if (selection < 0) {
                    editText.selectAll();
                    editText.requestFocus();
                } else {
                    slideOutVertical(selection);
                    gotoDialog.dismiss();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Waits a fade duration so the sheet is on screen before the keyboard is toggled.
     */
    private void onGotoDialogShow(DialogInterface dialog) {
        new Handler(Looper.getMainLooper()).postDelayed(this::showKeyboard, MainActivity.FADE_DURATION);
    }

    /**
     * Hides the keyboard from the activity window after the sheet has gone.
     */
    private void onGotoDialogDismiss(DialogInterface dialog) {
        new Handler(Looper.getMainLooper()).postDelayed(this::hideKeyboard, MainActivity.FADE_DURATION);
    }

    /**
     * Done, Go and Search all submit. It returns true only for those, letting other editor actions
     * fall through.
     */
    private boolean onPageNumberAction(EditText editText, BottomSheetDialog gotoDialog, TextView textView, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_GO || i == EditorInfo.IME_ACTION_SEARCH) {
            String searchKey = editText.getText().toString().trim();
            int selection = parsePageNumber(searchKey);
            if (selection < 0) {
                editText.selectAll();
                editText.requestFocus();
            } else {
                slideOutVertical(selection);
                gotoDialog.dismiss();
            }
            return true;
        }
        return false;
    }

    /**
     * Accepts local or Latin digits typed as a page number between 1 and pageCount and returns a
     * 0-based index, or -1 after showing a message; a digit run too long for an int is out of
     * range too.
     */
    private int parsePageNumber(String numberText) {
        if (numberText == null || numberText.isEmpty()) {
            return -1;
        }
        numberText = CommonUtils.toLatinDigits(CommonUtils.extractDigits(numberText));
        if (numberText == null || numberText.trim().isEmpty()) {
            Toast.makeText(requireActivity(), R.string.msg_search_number_error, Toast.LENGTH_LONG).show();
            return -1;
        }
        int page;
        try {
            page = Integer.parseInt(numberText);
        } catch (NumberFormatException e) {
            page = 0;
        }
        // With pageCount 5, "3" returns index 2, while "9" or "0" shows the toast and returns -1.
        if (page > pageCount || page < 1) {
            Toast.makeText(requireActivity(), R.string.msg_search_number_error, Toast.LENGTH_LONG).show();
            return -1;
        }
        return page - 1;
    }

    /**
     * hasNextPage and hasPrevPage come from the last load, so these links act only on the page
     * range that load reported.
     */
    private void onPageNextClick(View view) {
        if (hasNextPage) {
            slideOutVertical(pageIndex + 1);
        }
    }

    private void onPagePrevClick(View view) {
        if (hasPrevPage) {
            slideOutVertical(pageIndex - 1);
        }
    }

    /**
     * Moves to the neighbouring item rather than to another page of this one.
     */
    private void onNextClick(View view) {
        slideOutHorizontal(1);
    }

    private void onPrevClick(View view) {
        slideOutHorizontal(-1);
    }

    /**
     * Grows the text by 4 px up to just over 120 px, then reloads, because LoadLinesTask paginates
     * by the measured text size. onResume resets the size from preferences.
     */
    private void onTextSizeUp(View view) {
        if (linesText.getTextSize() > 120f) {
            return;
        }
        float textSize = linesText.getTextSize();
        linesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 4);
        addBookmarkOnLoad = false;
        reloadLinesDelayed(0);
    }

    /**
     * Shrinks by 4 px until the size drops below 12 px, then reloads for the same pagination
     * reason.
     */
    private void onTextSizeDown(View view) {
        if (linesText.getTextSize() < 12f) {
            return;
        }
        float textSize = linesText.getTextSize();
        linesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 4);
        addBookmarkOnLoad = false;
        reloadLinesDelayed(0);
    }

    /**
     * Posted so the scroll runs after any pending layout of the text.
     */
    private void onScrollTopClick(View view) {
        linesScroll.post(this::scrollToTop);
    }

    private void scrollToTop() {
        linesScroll.fullScroll(ScrollView.FOCUS_UP);
    }

    private void onScrollBottomClick(View view) {
        linesScroll.post(this::scrollToBottom);
    }

    private void scrollToBottom() {
        linesScroll.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Looks the selection up on a fixed search site. More than three spaces (over four words) is
     * refused with a snackbar, and an empty encoded text does nothing.
     */
    private void onMeanClick(View view) {
        String selected = getSelectedText(linesText);
        if (CommonUtils.countChar(selected, ' ') > 3) {
            CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_lines_mean_long, Snackbar.LENGTH_LONG);
            return;
        }
        selected = null;
        try {
            // The text is fetched again and URL-encoded as UTF-8, so spaces and non-Latin letters
            // survive in the query.
            selected = URLEncoder.encode(getSelectedText(linesText), "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        if (selected == null || selected.isEmpty()) {
            return;
        }
        String url = "https://www.vajehyab.com/?q=".concat(selected);
        openUrl(url);
    }

    /**
     * Same lookup flow as onMeanClick, without the length limit, using the base URL from
     * resources.
     */
    private void searchGoogle(View view) {
        String encoded = null;
        try {
            encoded = URLEncoder.encode(getSelectedText(linesText), "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        if (encoded != null && !encoded.isEmpty()) {
            openUrl(getString(R.string.google_search_base_url).concat(encoded));
        }
    }

    /**
     * Opens the existing note, or asks first and then opens a new note bound to this item and its
     * first page number.
     */
    private void onNoteClick(View view) {
        if (noteId > 0) {
            listener.navigateTo("AP_GOTO_NOTE", null, NoteFragment.newArguments(noteId, 0, pageNumbers[0]));
            hasStarted = false;
        } else {
            AlertDialog.Builder noteDialog = new AlertDialog.Builder(requireActivity());
            noteDialog.setMessage(R.string.msg_note_create);
            noteDialog.setCancelable(false);
            noteDialog.setNegativeButton(R.string.msg_no, (dialog, which) -> {
                dialog.dismiss();
            });
            noteDialog.setPositiveButton(R.string.msg_yes, this::onNoteCreateConfirm);
            noteDialog.show();
        }
    }

    private void onNoteCreateConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Passes note id 0 with this item's id, which the note screen receives as a request for a
        // new note.
        listener.navigateTo("AP_GOTO_NOTE", null, NoteFragment.newArguments(0, nameId, pageNumbers[0]));
    }

    /**
     * The message depends on whether there is a selection, matching what getSelectedText copies.
     */
    private void onCopyClick(View view) {
        String message = getString(linesText.hasSelection() ? R.string.msg_copied_sel : R.string.msg_copied_all);
        MainActivity.copyToClipboard((BaseActivity) requireActivity(), getSelectedText(linesText), message);
    }

    /**
     * Clears hasStarted so coming back from the share sheet doesn't reload.
     */
    private void onShareClick(View view) {
        hasStarted = false;
        ((MainActivity) requireActivity()).shareText(pageTitle, getSelectedText(linesText));
    }

    /**
     * Prints the selection or the whole text, then closes the floating toolbar.
     */
    private void onPrintClick(View view) {
        ((MainActivity) requireActivity()).printText(pageTitle, getSelectedText(linesText));
        toggleFloatToolbar();
    }

    private void onBackClick(View view) {
        requireActivity().onBackPressed();
    }

    /**
     * Debounced against lastFloatToolbarTime, so a tap shortly after a long press or selection has
     * opened the toolbar doesn't close it.
     */
    private void onTextClick(View view) {
        if (System.currentTimeMillis() - lastFloatToolbarTime > 750) {
            toggleFloatToolbar();
        }
    }

    /**
     * Returns false so the TextView still handles the long press and starts its own selection.
     */
    private boolean onTextLongClick(View view) {
        if (!floatToolbar.isShown()) {
            toggleFloatToolbar();
        }
        return false;
    }

    /**
     * The toggle only lasts for this screen; onResume reads the setting from preferences again.
     */
    private void onNumerationClick(View view) {
        showNumeration = !showNumeration;
        addBookmarkOnLoad = false;
        reloadLinesDelayed(0);
        toggleFloatToolbar();
    }

    /**
     * As with numeration, the divider toggle isn't saved, and a reload redraws the text with the
     * new value.
     */
    private void onDividerClick(View view) {
        showDivider = !showDivider;
        addBookmarkOnLoad = false;
        reloadLinesDelayed(0);
        toggleFloatToolbar();
    }

    private void onAlignClick(View view) {
        // Flips between 0 and 1: 0 gives 1 and 1 gives 0; any other value v gives |v - 1|.
        textAlign = Math.abs(textAlign - 1);
        addBookmarkOnLoad = false;
        reloadLinesDelayed(0);
        toggleFloatToolbar();
    }

    /**
     * Needs a single-word selection. With an existing bookmark, it asks whether to move it or add
     * another; otherwise it saves a new one directly.
     */
    private void onBookmarkClick(View view) {
        if (!hasBookmarkSelection()) {
            return;
        }
        // The offsets are read before the toolbar closes and are captured by the dialog callbacks,
        // which run later.
        int start = linesText.getSelectionStart(), end = linesText.getSelectionEnd();
        toggleFloatToolbar();
        if (bookmarkId > 0) {
            AlertDialog.Builder updateDialog = new AlertDialog.Builder(requireActivity());
            updateDialog.setTitle(R.string.msg_warning);
            updateDialog.setMessage(R.string.msg_bookmark_exists);
            updateDialog.setCancelable(true);
            // The negative button updates and the positive one adds, so the labels, not the button
            // roles, tell the user which is which.
            updateDialog.setNegativeButton(R.string.msg_update, (dialog, which) -> onBookmarkUpdateConfirm(start, end, dialog, which));
            updateDialog.setPositiveButton(R.string.msg_new, (dialog, which) -> onBookmarkNewConfirm(start, end, dialog, which));
            updateDialog.show();
        } else {
            saveBookmark(true, start, end);
        }
    }

    private void onBookmarkUpdateConfirm(int start, int end, DialogInterface dialog, int which) {
        saveBookmark(false, start, end);
        dialog.dismiss();
    }

    private void onBookmarkNewConfirm(int start, int end, DialogInterface dialog, int which) {
        saveBookmark(true, start, end);
        dialog.dismiss();
    }

    /**
     * Saves the scroll offset, so a reload on resume can return to it through animateTextChange.
     */
    @Override
    public void onPause() {
        savedScrollY = linesScroll.getScrollY();
        super.onPause();
    }

    /**
     * Re-reads the display settings on every resume. It reloads only when hasStarted is true; the
     * first resume and returns from share, image or browser screens skip the reload because they
     * cleared the flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(requireContext());
        int textSize = pref.getInt("fontSize", 2);
        int color = pref.getInt("linesTextColor", ContextCompat.getColor(requireContext(), R.color.textPrimary));
        float lineSpace = pref.getFloat("linesLineSpace", 1.5f);
        floatToolbarEnabled = pref.getBoolean("floatToolbarEnable", true);
        boolean autoHide = pref.getBoolean("floatToolbarAutoHide", false);
        // Stored in seconds; for example, 4 becomes 4000 ms, and turning auto-hide off forces -1.
        autoHideDelay = pref.getInt("floatToolbarAutoHideDelay", 4) * 1000;
        if (!autoHide) {
            autoHideDelay = -1;
        }
        showNumeration = pref.getBoolean("linesNumeration", false);
        showDivider = pref.getBoolean("linesDivider", true);
        textAlign = pref.getInt("linesAlign", 0);
        // 1, 2 and 3 pick the small, medium and large dimensions, and any other value falls back
        // to medium. This overrides sizes set with the size buttons.
        switch (textSize) {
            case 1:
                linesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSmall));
                break;
            case 2:
                linesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textMedium));
                break;
            case 3:
                linesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textLarge));
                break;
            default:
                linesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textMedium));
        }
        linesText.setTextColor(color);
        linesText.setLineSpacing(0, lineSpace);
        if (hasStarted) {
            addBookmarkOnLoad = false;
            // Delayed by the animation duration so the returning transition finishes before the
            // text fades out.
            reloadLinesDelayed(MainActivity.ANIM_DURATION);
        } else {
            hasStarted = true;
        }
    }

    /**
     * Dims to half opacity and disables the three actions that need a selection.
     */
    private void setSelectionActionsEnabled(boolean enabled) {
        meanButton.setAlpha(enabled ? 1f : .5f);
        meanButton.setEnabled(enabled);
        webSearchButton.setAlpha(enabled ? 1f : .5f);
        webSearchButton.setEnabled(enabled);
        bookmarkButton.setAlpha(enabled ? 1f : .5f);
        bookmarkButton.setEnabled(enabled);
    }

    /**
     * Opening the sheet also marks the page-navigation intro as seen, so showNextIntro won't offer
     * it later.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showGotoPageSheet() {
        if (!isFragmentReady()) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean("pageNavIntro", true).apply();
        BottomSheetDialog gotoPageDialog = new BottomSheetDialog(getActivity());
        View gotoLayout = getActivity().getLayoutInflater().inflate(R.layout.sheet_goto_page, null);
        gotoPageDialog.setContentView(gotoLayout);
        gotoLayout.findViewById(R.id.ib_sgp_Close).setOnClickListener(btn -> gotoPageDialog.dismiss());
        // Formatted with English digits first, then localized, for example "(1 - 5)".
        String pageRange = String.format(Locale.ENGLISH, "(%d - %d)", 1, pageCount);
        ((TextView) gotoLayout.findViewById(R.id.tv_sgp_PageRange)).setText(CommonUtils.toLocalizedString(pageRange));
        EditText pageSearchEdit = gotoLayout.findViewById(R.id.et_sgp_Number);
        pageSearchEdit.setOnTouchListener((view, motionEvent) -> onPageNumberTouch(pageSearchEdit, gotoPageDialog, view, motionEvent));
        pageSearchEdit.setOnEditorActionListener((textView, i, keyEvent) -> onPageNumberAction(pageSearchEdit, gotoPageDialog, textView, i, keyEvent));
        gotoPageDialog.setOnShowListener(this::onGotoDialogShow);
        gotoPageDialog.setOnDismissListener(this::onGotoDialogDismiss);
        gotoPageDialog.setDismissWithAnimation(true);
        gotoPageDialog.show();
    }

    private void onPageInfoClick(View view) {
        showGotoPageSheet();
    }

    /**
     * Opens the color picker with the saved color, then closes the floating toolbar.
     */
    private void onTextColorClick(int defColor, View v) {
        int color = PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("linesTextColor", ContextCompat.getColor(requireContext(), R.color.textPrimary));
        ColorPickerDialog pickerDialog = new ColorPickerDialog(requireActivity(), color, true, defColor, false, this::applyTextColor);
        pickerDialog.show();
        toggleFloatToolbar();
    }

    /**
     * Applies, saves and tints in one step, so the button always shows the color used by the text.
     */
    private void applyTextColor(int color) {
        linesText.setTextColor(color);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
        editor.putInt("linesTextColor", color);
        editor.apply();
        textColorButton.setColorFilter(color);
    }

    /**
     * Binds all views, applies the toolbar layout without animation, and posts the first load
     * after the animation duration so the screen transition can finish first.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        linesLayout = view.findViewById(R.id.rl_fl_Lines);
        topBarLayout = view.findViewById(R.id.rl_fl_TopBar);
        toolbarLayout = view.findViewById(R.id.ll_fl_Toolbar);
        setViewTreeEnabled(toolbarLayout, false);
        setViewTreeEnabled(pageNavLayout, false);
        nextButton = view.findViewById(R.id.ib_fl_Next);
        nextButton.setOnClickListener(this::onNextClick);
        prevButton = view.findViewById(R.id.ib_fl_Prev);
        prevButton.setOnClickListener(this::onPrevClick);
        copyButton = view.findViewById(R.id.ib_fl_Copy);
        copyButton.setOnClickListener(this::onCopyClick);
        shareButton = view.findViewById(R.id.ib_fl_Share);
        shareButton.setOnClickListener(this::onShareClick);
        imageButton = view.findViewById(R.id.ib_fl_Image);
        imageButton.setOnClickListener(this::onImageClick);
        starButton = view.findViewById(R.id.ib_fl_Star);
        starButton.setOnClickListener(this::onStarClick);
        noteButton = view.findViewById(R.id.ib_fl_Note);
        noteButton.setOnClickListener(this::onNoteClick);
        introImage = view.findViewById(R.id.ib_fl_Intro);
        introImage.setVisibility(View.GONE);
        introImage.setOnClickListener(this::onIntroClick);
        bookmarkImage = view.findViewById(R.id.iv_fl_Bookmark);
        bookmarkImage.setAlpha(0f);
        replaceButton = view.findViewById(R.id.ib_fl_Replace);
        replaceButton.setOnClickListener(this::onReplaceClick);
        linesContainer = view.findViewById(R.id.ll_fl_Lines);
        linesScroll = view.findViewById(R.id.sv_fl_Lines);
        linesText = view.findViewById(R.id.tv_fl_Lines);
        // NO_OP turns off the system's text classification, so selections aren't widened or given
        // smart actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            linesText.setTextClassifier(TextClassifier.NO_OP);
        }
        linesText.setText(R.string.msg_lines_loading, TextView.BufferType.SPANNABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The selection menu is emptied and the floating toolbar opened instead. Returning
            // true keeps the selection mode alive with no menu items.
            linesText.setCustomSelectionActionModeCallback(new ActionMode.Callback2() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    menu.clear();
                    if (floatToolbar.getVisibility() != View.VISIBLE) {
                        toggleFloatToolbar();
                    }
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    menu.clear();
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
        }
        // With fallback spacing off, glyphs from fallback fonts don't make their lines taller than
        // the others.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            linesText.setFallbackLineSpacing(false);
        }
        // The toolbar's selection-only actions follow the selection as it starts and clears.
        linesText.setSelectionChangeListener(new TextViewNebesht.SelectionChangeListener() {
            @Override
            public void onSelectionCleared() {
                setSelectionActionsEnabled(false);
            }

            @Override
            public void onSelectionStarted() {
                setSelectionActionsEnabled(true);
            }
        });
        linesText.setOnLongClickListener(this::onTextLongClick);
        linesText.setOnClickListener(this::onTextClick);
        pageNavLayout = view.findViewById(R.id.ll_fl_PageNav);
        pageNavLayout.setVisibility(View.GONE);
        pageInfoText = view.findViewById(R.id.tv_fl_PageInfo);
        pageInfoText.setOnClickListener(this::onPageInfoClick);
        pageNextText = view.findViewById(R.id.tv_fl_PageNext);
        pageNextText.setOnClickListener(this::onPageNextClick);
        pagePrevText = view.findViewById(R.id.tv_fl_PagePrev);
        pagePrevText.setOnClickListener(this::onPagePrevClick);
        floatToolbar = view.findViewById(R.id.fl_fl_ToolbarFloat);
        fullScreenButton = view.findViewById(R.id.ib_ft_FullScreen);
        meanButton = view.findViewById(R.id.ib_ft_Mean);
        webSearchButton = view.findViewById(R.id.ib_ft_WebSearch);
        textSizeUpButton = view.findViewById(R.id.ib_ft_TextSizeUp);
        textSizeDownButton = view.findViewById(R.id.ib_ft_TextSizeDown);
        scrollTopButton = view.findViewById(R.id.ib_ft_ScrollTop);
        scrollBottomButton = view.findViewById(R.id.ib_ft_ScrollBottom);
        printButton = view.findViewById(R.id.ib_ft_Print);
        numerationButton = view.findViewById(R.id.ib_ft_Numeration);
        dividerButton = view.findViewById(R.id.ib_ft_Divider);
        textAlignButton = view.findViewById(R.id.ib_ft_TextAlign);
        bookmarkButton = view.findViewById(R.id.ib_ft_Bookmark);
        moveButton = view.findViewById(R.id.ib_ft_Move);
        textColorButton = view.findViewById(R.id.ib_ft_TextColor);
        backButton = view.findViewById(R.id.ib_ft_Back);
        bindToolbarListeners();
        animateToolbar(true);
        // loadLinesSafe checks readiness itself, because the fragment may be gone when this fires.
        new Handler(Looper.getMainLooper()).postDelayed(this::loadLinesSafe, MainActivity.ANIM_DURATION);
    }

    /**
     * Drags the floating toolbar with the finger and saves its position on release. Any touch
     * clears floatToolbarFree, so the pending auto-hide skips once.
     */
    private boolean onMoveTouch(View v, MotionEvent event) {
        floatToolbarFree = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // If the toolbar is at x 200 and the touch at raw x 260, the offset is -60; moving
                // the finger to 400 puts the toolbar at 340.
                dragOffsetX = floatToolbar.getX() - event.getRawX();
                dragOffsetY = floatToolbar.getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                saveToolbarPosition((int) floatToolbar.getX(), (int) floatToolbar.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                floatToolbar.animate().x(event.getRawX() + dragOffsetX).y(event.getRawY() + dragOffsetY).setDuration(0).start();
                break;
            // Other actions, such as cancel, aren't consumed and don't save the position.
            default:
                return false;
        }
        return true;
    }

    /**
     * Switches between modes 1 and 2, animates, and saves the choice that onCreate reads.
     */
    private void onReplaceClick(View view) {
        toolbarMode = toolbarMode == 1 ? 2 : 1;
        animateToolbar(false);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt("linesToolbar", toolbarMode).apply();
    }

    /**
     * If a drag happened since the toolbar was shown, this run skips hiding, and the flag is reset
     * so the next scheduled hide works again.
     */
    private void hideFloatToolbarDelayed() {
        if (floatToolbarFree) {
            if (!isFragmentReady()) {
                return;
            }
            saveToolbarPosition((int) floatToolbar.getX(), (int) floatToolbar.getY());
            floatToolbar.setVisibility(View.INVISIBLE);
        }
        floatToolbarFree = true;
    }

    /**
     * Plays the intro icon's flip only until the toolbar tour has been completed once.
     */
    private void playIntroFlip() {
        if (!isFragmentReady() || getActivity() == null) {
            return;
        }
        if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("introPlayedLines", false)) {
            return;
        }
        MainActivity.flipAnim(introImage);
    }

    /**
     * Slides the text off sideways, then loads the neighbouring item: which > 0 loads nextNameId,
     * anything else loads prevNameId. It always starts at page 0 with the bookmark animation on.
     */
    private void slideOutHorizontal(int which) {
        int width = linesScroll.getWidth();
        ObjectAnimator slideAnim = ObjectAnimator.ofFloat(linesScroll, View.TRANSLATION_X, which <= 0 ? -width : width);
        slideAnim.setDuration(MainActivity.SLIDE_DURATION);
        slideAnim.setInterpolator(new AccelerateInterpolator());
        slideAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!isFragmentReady()) {
                    return;
                }
                // Hidden and moved back before the reload, so the new text fades in at its normal
                // place.
                linesScroll.setAlpha(0);
                linesScroll.setTranslationX(0);
                linesText.setText("");
                nameId = which > 0 ? nextNameId : prevNameId;
                pageIndex = 0;
                addBookmarkOnLoad = true;
                reloadLinesDelayed(0);
                linesScroll.animate().alpha(1).setDuration(MainActivity.SLIDE_DURATION).start();
            }
        });
        // The toolbars stay disabled until onLinesLoaded, so repeated taps can't start overlapping
        // slides.
        setViewTreeEnabled(toolbarLayout, false);
        setViewTreeEnabled(pageNavLayout, false);
        linesScroll.clearAnimation();
        slideAnim.start();
    }

    /**
     * Slides the text up when moving to a later page and down otherwise, then loads page index to.
     */
    private void slideOutVertical(int to) {
        if (!isFragmentReady()) {
            return;
        }
        int height = linesScroll.getHeight();
        ObjectAnimator slideAnim = ObjectAnimator.ofFloat(linesScroll, View.TRANSLATION_Y, (pageIndex < to) ? -height : height);
        slideAnim.setDuration(MainActivity.SLIDE_DURATION);
        slideAnim.setInterpolator(new AccelerateInterpolator());
        slideAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!isFragmentReady()) {
                    return;
                }
                linesScroll.setAlpha(0);
                linesScroll.setTranslationY(0);
                linesText.setText("");
                pageIndex = to;
                addBookmarkOnLoad = false;
                // Waits a fade duration so the old text is gone before the load starts.
                reloadLinesDelayed(MainActivity.FADE_DURATION);
                linesScroll.animate().alpha(1).setDuration(MainActivity.SLIDE_DURATION).start();
            }
        });
        setViewTreeEnabled(toolbarLayout, false);
        setViewTreeEnabled(pageNavLayout, false);
        linesScroll.clearAnimation();
        slideAnim.start();
    }

    /**
     * Recursively sets enabled and alpha (half when disabled) on a view and all its descendants,
     * so every button in a toolbar follows its container. A null root does nothing.
     */
    private static void setViewTreeEnabled(View root, boolean enabled) {
        if (root == null) {
            return;
        }
        root.setEnabled(enabled);
        root.setAlpha(enabled ? 1f : .5f);
        if (root instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) root;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = viewGroup.getChildAt(i);
                setViewTreeEnabled(child, enabled);
            }
        }
    }

    /**
     * Without a FragmentNavigator host, listener stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigator) {
            listener = (FragmentNavigator) context;
        }
    }

    /**
     * Reads the launch arguments and the saved toolbar mode. nextNameId and prevNameId are reset
     * to -1 so the neighbour buttons stay off until a load reports them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate.
        setFragmentTag("LinesFragment");
        hasStarted = false;
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            nameId = getArguments().getLong("ARG_NAME_ID");
            order = getArguments().getInt("ARG_ORDER");
            query = getArguments().getString("ARG_QUERY");
            gotoQuery = getArguments().getBoolean("ARG_GOTO_QUERY");
            exactMatch = getArguments().getBoolean("ARG_EXACT");
            addBookmarkOnLoad = getArguments().getBoolean("ARG_ADD_BOOKMARK");
            nextNameId = -1L;
            prevNameId = -1L;
        }
        toolbarMode = PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("linesToolbar", 1);
    }

    /**
     * Reads the title path on the main thread so the activity title shows before the first load,
     * which later replaces it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try (PoemDatabase db = new PoemDatabase(requireContext())) {
            pageTitle = db.getNamePath(nameId);
        }
        ((MainActivity) requireActivity()).setTitleText(pageTitle, 1);
        return inflater.inflate(R.layout.fragment_lines, container, false);
    }

    /**
     * Cancels the load, so a late result doesn't touch views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelLoading();
    }

    /**
     * Uses the decor view's window token, so it works whichever view holds focus.
     */
    private void hideKeyboard() {
        if (getContext() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && getActivity() != null) {
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        CommonUtils.toggleKeyboard(requireContext());
    }

    /**
     * Undoes one layer per back press, in order: the tour, then full screen, then the floating
     * toolbar. It returns true when the press was used, and otherwise cancels loading and returns
     * false.
     */
    boolean handleBackPressed() {
        if (tourRunning) {
            cancelSignal.cancel();
            tourRunning = false;
            return true;
        } else if (fullScreen) {
            fullScreen = !fullScreen;
            setNavigationVisible(fullScreen);
            return true;
        } else if (floatToolbar.isShown()) {
            toggleFloatToolbar();
            return true;
        } else {
            cancelLoading();
            return false;
        }
    }

    /**
     * Cancels the task and its database signal, and always clears the activity's loading
     * indicator, even with no task.
     */
    void cancelLoading() {
        if (loadTask != null) {
            loadTask.cancelTask(true);
        }
        MainActivity.showLoading((AppCompatActivity) requireActivity(), false, "");
    }

    /**
     * Loads one page off the main thread. Weak references keep a pending task from holding the
     * activity or fragment alive.
     */
    private static class LoadLinesTask extends BackgroundTask<Void, Void, Spannable> {

        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<LinesFragment> fragmentRef;
        private final long nameId;
        private final int order;
        private final int pageIndex;
        private final boolean exactMatch;
        private final boolean showNumeration;
        private final boolean showDivider;
        private final int textAlign;
        private final String query;
        /**
         * Passed to getNamePage so that cancelTask can stop the database work as well as the task
         * itself.
         */
        private final CancellationSignal cancelSignal;
        /**
         * Measured on the main thread in onPreExecute and used in doInBackground, because
         * pagination depends on the available width and size.
         */
        private int textWidth;
        private float textSize;
        /**
         * Set instead of throwing, so onPostExecute can tell failure from success on the main
         * thread.
         */
        private Exception error = null;

        LoadLinesTask(MainActivity activity, LinesFragment fragment, long nameId, int order, int pageIndex, String query, boolean exactMatch, boolean showNumeration, boolean showDivider, int textAlign) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
            cancelSignal = new CancellationSignal();
            this.nameId = nameId;
            this.order = order;
            this.pageIndex = pageIndex;
            this.query = query;
            this.exactMatch = exactMatch;
            this.showNumeration = showNumeration;
            this.showDivider = showDivider;
            this.textAlign = textAlign;
        }

        /**
         * Cancels the signal only once, ignoring a cancellation exception raised by its listeners,
         * and then cancels the task.
         */
        private void cancelTask(boolean mayInterrupt) {
            if (!cancelSignal.isCanceled()) {
                try {
                    cancelSignal.cancel();
                } catch (OperationCanceledException ignored) {

                }
            }
            cancel(mayInterrupt);
        }

        /**
         * Reads bookmarks and the page, then copies the page state into the fragment from this
         * background thread. Any failure, including a missing activity or fragment, is stored in
         * error.
         */
        @Override
        protected Spannable doInBackground(Void... voids) {
            // Starts as an empty page object so that, on an exception, page.getText() still has
            // something to return; onPostExecute then relies on error rather than the result.
            NamePage page = new NamePage();
            try {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    try (PoemDatabase db = new PoemDatabase(activity.getApplicationContext());
                         UserDatabaseHelper userDb = new UserDatabaseHelper(activity.getApplicationContext())) {
                        // This item's bookmarks go into getNamePage, so saved bookmarks are part
                        // of the returned text.
                        ArrayList<Bookmark> bookmarks = userDb.getBookmarksByName(nameId);
                        page = db.getNamePage(nameId, order, query, exactMatch, showNumeration, showDivider, textAlign, textWidth, textSize, pageIndex, bookmarks, cancelSignal);
                        LinesFragment fragment = fragmentRef.get();
                        if (fragment != null) {
                            fragment.titleId = page.getTitleId();
                            fragment.pageTitle = page.getTitle();
                            fragment.poetId = page.getPoetId();
                            fragment.nextNameId = page.getNextNameId();
                            fragment.prevNameId = page.getPrevNameId();
                            // Takes the index reported by the page rather than the one requested.
                            fragment.pageIndex = page.getPageIndex();
                            fragment.pageCount = page.getPageCount();
                            fragment.hasNextPage = page.hasNextPage();
                            // hasPrevPage is derived from the index: any page after the first has
                            // a previous one.
                            fragment.hasPrevPage = page.getPageIndex() > 0;
                            fragment.pageStarts = page.getPageStarts();
                            fragment.pageNumbers = page.getPageNumbers();
                            fragment.bookmarkId = userDb.findBookmarkIdByNameId(nameId);
                            fragment.favoriteId = userDb.findStarIdByNameId(nameId);
                            fragment.noteId = userDb.findNoteIdByNameId(nameId);
                            // Resetting order keeps later reloads from starting at the launch
                            // order again.
                            fragment.order = -1;
                        } else {
                            throw new RuntimeException("doInBackground, fragment is null!");
                        }
                    }
                } else {
                    throw new RuntimeException("doInBackground, activity is null!");
                }
            } catch (Exception e) {
                error = e;
            }
            return page.getText();
        }

        /**
         * On success it posts onLinesLoaded and, an animation duration later, the intro chain. On
         * failure it reports the error with a bug-report dialog holding the message and stack
         * trace.
         */
        @Override
        protected void onPostExecute(Spannable result) {
            MainActivity activity = activityRef.get();
            if (error == null) {
                LinesFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.isFragmentReady()) {
                    // Posted rather than called directly, so the UI update runs as its own
                    // main-thread message after this callback.
                    new Handler(Looper.getMainLooper()).post(() -> fragment.onLinesLoaded(result));
                    new Handler(Looper.getMainLooper()).postDelayed(fragment::showNextIntro, MainActivity.ANIM_DURATION);
                }
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                }
            } else {
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                    MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
                    BugReportDialog.showBugReportDialog(activity, error.getMessage() + "\n" + Arrays.toString(error.getStackTrace()));
                }
            }
        }

        /**
         * Clears the loading indicator that onPreExecute showed, since onPostExecute doesn't run
         * after a cancel.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            MainActivity activity = activityRef.get();
            if (activity != null) {
                MainActivity.showLoading(activity, false, "");
            }
        }

        /**
         * Shows the loading state, disables the toolbars and measures the text area. It cancels
         * itself if the activity or fragment is gone.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity activity = activityRef.get();
            if (activity != null) {
                MainActivity.showLoading(activity, true, "");
            } else {
                cancel(true);
            }
            LinesFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isFragmentReady()) {
                fragment.linesText.setText(R.string.msg_lines_loading, TextView.BufferType.SPANNABLE);
                setViewTreeEnabled(fragment.toolbarLayout, false);
                setViewTreeEnabled(fragment.pageNavLayout, false);
                // Only the inner width counts; for example, 1080 px with 32 px padding on each
                // side gives 1016 px.
                textWidth = fragment.linesText.getWidth() - fragment.linesText.getPaddingLeft() - fragment.linesText.getPaddingRight();
                textSize = fragment.linesText.getTextSize();
            } else {
                cancel(true);
            }
        }

    }

    /**
     * Applies a finished load: it animates the text, sets the title with its id, re-enables the
     * toolbars, updates the icons and page indicator, and schedules the bookmark animation and
     * intro icon.
     */
    private void onLinesLoaded(Spannable text) {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null || !isFragmentReady()) {
            return;
        }
        // Animation errors are swallowed so the rest of the screen still updates.
        try {
            animateTextChange(text);
        } catch (Exception ignored) {
        }
        activity.setTitleTextWithId(pageTitle, titleId, 1);
        setViewTreeEnabled(toolbarLayout, true);
        setViewTreeEnabled(pageNavLayout, true);
        // Next & previous buttons
        nextButton.setEnabled(nextNameId > 0);
        nextButton.setColorFilter(nextNameId > 0 ? ContextCompat.getColor(activity, R.color.enabledColor) : ContextCompat.getColor(activity, R.color.disabledColor));
        prevButton.setEnabled(prevNameId > 0);
        prevButton.setColorFilter(prevNameId > 0 ? ContextCompat.getColor(activity, R.color.enabledColor) : ContextCompat.getColor(activity, R.color.disabledColor));
        starButton.setImageResource(favoriteId > 0 ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
        noteButton.setImageResource(noteId > 0 ? R.drawable.ic_note_on : R.drawable.ic_note_off);
        // The page bar shows only when there is more than one page. Its links become INVISIBLE
        // rather than GONE, so the indicator keeps its place.
        if (!hasNextPage && !hasPrevPage) {
            pageNavLayout.setVisibility(View.GONE);
        } else {
            // pageIndex 1 of 5 reads "(2/5)" before localization.
            String pageInfo = String.format(Locale.ENGLISH, "(%d/%d)", pageIndex + 1, pageCount);
            String result = CommonUtils.toLocalizedString(pageInfo);
            pageInfoText.setText(result);
            pagePrevText.setVisibility(hasPrevPage ? View.VISIBLE : View.INVISIBLE);
            pageNextText.setVisibility(hasNextPage ? View.VISIBLE : View.INVISIBLE);
            pageNavLayout.setVisibility(View.VISIBLE);
        }
        // Without the bookmark animation, the intro icon shows at once and flips two animation
        // durations later. With it, the icon waits seven durations and flips at nine, after the
        // animation that starts at two.
        int introIconDelay = 0;
        if (addBookmarkOnLoad) {
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putLong("lastNameId", nameId).apply();
            introImage.setVisibility(View.GONE);
            introIconDelay += MainActivity.ANIM_DURATION * 7;
            new Handler(Looper.getMainLooper()).postDelayed(this::playBookmarkAnimation, MainActivity.ANIM_DURATION * 2);
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::showIntroIcon, introIconDelay);
        introIconDelay += MainActivity.ANIM_DURATION * 2;
        new Handler(Looper.getMainLooper()).postDelayed(this::playIntroFlip, introIconDelay);
    }

    /**
     * Fades the old text out, clears it, fades the empty view back in, and only then sets the new
     * text and scrolls, so the new text appears at full opacity.
     */
    private void animateTextChange(Spannable text) {
        if (!isFragmentReady() || linesText == null) {
            return;
        }
        ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(linesText, View.ALPHA, 1f, 0f);
        fadeOutAnim.setDuration(MainActivity.ANIM_DURATION);
        fadeOutAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!isFragmentReady()) {
                    return;
                }
                linesText.setText("");
                ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(linesText, View.ALPHA, 0f, 1f);
                fadeInAnim.setDuration(MainActivity.FADE_DURATION);
                fadeInAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!isFragmentReady()) {
                            return;
                        }
                        linesText.setText(text, TextView.BufferType.SPANNABLE);
                        // gotoQuery is never cleared here, so while it is set each reload scrolls
                        // to the query again and doesn't restore savedScrollY.
                        if (gotoQuery) {
                            if (query != null) {
                                // Bookmark queries carry ";page;start"
                                if (query.startsWith("FRAG_TAG_BOOKMARKS")) {
                                    String[] split = query.split(";");
                                    // For example, "FRAG_TAG_BOOKMARKS;4;80" scrolls to offset 80
                                    // of page 4's block.
                                    scrollToBookmarkLine(linesText, Integer.parseInt(split[1]), Integer.parseInt(split[2]));
                                } else {
                                    // Only the first line of a multi-line query is searched,
                                    // because scrollToLine tests one laid-out line at a time.
                                    String line = query.contains("\n") ? query.substring(0, query.indexOf("\n")) : query;
                                    scrollToLine(linesText, line);
                                }
                            }
                        } else if (savedScrollY > 0) {
                            // A saved offset is used once and then reset, so later reloads start
                            // from the top unless something saves it again.
                            linesScroll.post(this::scrollBack);
                            savedScrollY = -1;
                        }
                    }

                    private void scrollBack() {
                        linesScroll.smoothScrollTo(0, savedScrollY);
                    }
                });
                fadeInAnim.start();
            }
        });
        linesText.clearAnimation();
        fadeOutAnim.start();
    }

    private void showIntroIcon() {
        introImage.setVisibility(View.VISIBLE);
    }

    private void onIntroClick(View view) {
        showToolbarTour();
    }

    /**
     * Marks the intro as seen, so showNextIntro won't offer it again.
     */
    private void onPageNavIntroOk(DialogInterface dialog, int which) {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean("pageNavIntro", true).apply();
        dialog.dismiss();
    }

    private void showGotoPageIntro() {
        if (getContext() == null || !isFragmentReady()) {
            return;
        }
        AlertDialog.Builder gotoPageIntro = new AlertDialog.Builder(requireActivity());
        gotoPageIntro.setTitle(R.string.msg_goto_page);
        gotoPageIntro.setMessage(R.string.msg_goto_page_intro);
        gotoPageIntro.setNeutralButton(R.string.msg_ok, this::onPageNavIntroOk);
        gotoPageIntro.show();
    }

    private void showPageNavIntro() {
        if (!isFragmentReady()) {
            return;
        }
        showGotoPageIntro();
    }

    /**
     * Opens the floating toolbar first, then waits a fade duration so it is drawn before
     * showFloatToolbarInfo captures it.
     */
    private void showFloatToolbarInfoDelayed() {
        if (!isFragmentReady()) {
            return;
        }
        toggleFloatToolbar();
        new Handler(Looper.getMainLooper()).postDelayed(this::showFloatToolbarInfo, MainActivity.FADE_DURATION);
    }

    /**
     * A checked box stores floatToolbarInfo as false, which stops showNextIntro from showing this
     * sheet; the sheet closes either way.
     */
    private void onDontShowChanged(BottomSheetDialog passDialog, CompoundButton compoundButton, boolean isChecked) {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean("floatToolbarInfo", !isChecked).apply();
        passDialog.dismiss();
    }

    /**
     * Passes the settings section's view id, so the settings screen can open at the
     * floating-toolbar options.
     */
    private void onSettingsClick(BottomSheetDialog passDialog, View v) {
        Intent intent = new Intent(getContext(), SettingsActivity.class);
        intent.putExtra("GOTO", R.id.ll_sa_FloatToolbar);
        startActivity(intent);
        passDialog.dismiss();
    }

    /**
     * Shows a sheet with a snapshot of the floating toolbar, a link to its settings and an opt-out
     * checkbox. The image is hidden when no snapshot could be taken.
     */
    private void showFloatToolbarInfo() {
        if (!isFragmentReady()) {
            return;
        }
        Bitmap bitmap = null;
        if (floatToolbar != null) {
            bitmap = CommonUtils.captureView(floatToolbar, Color.TRANSPARENT);
        }
        if (getActivity() == null) {
            return;
        }
        BottomSheetDialog infoDialog = new BottomSheetDialog(getActivity());
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.sheet_float_toolbar, null);
        infoDialog.setContentView(dialogLayout);
        ImageView toolbarImage = dialogLayout.findViewById(R.id.iv_sft_Image);
        if (bitmap != null) {
            toolbarImage.setImageBitmap(bitmap);
        } else {
            toolbarImage.setVisibility(View.GONE);
        }
        dialogLayout.findViewById(R.id.tv_sft_Info).setOnClickListener(v -> infoDialog.dismiss());
        dialogLayout.findViewById(R.id.tv_sft_Settings).setOnClickListener(v -> onSettingsClick(infoDialog, v));
        ((CheckBox) dialogLayout.findViewById(R.id.cb_sft_DontShow)).setOnCheckedChangeListener((compoundButton, isChecked) -> onDontShowChanged(infoDialog, compoundButton, isChecked));
        infoDialog.setDismissWithAnimation(true);
        infoDialog.show();
    }

    /**
     * Shows at most one intro per load, in priority order: floating toolbar info, then the image
     * creator, then page navigation, the last only when there is a next page.
     */
    private void showNextIntro() {
        if (!isFragmentReady()) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("floatToolbarInfo", true)) {
            new Handler(Looper.getMainLooper()).postDelayed(this::showFloatToolbarInfoDelayed, MainActivity.FADE_DURATION);
        } else if (!PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("imageCreatorSeen", false)) {
            new Handler(Looper.getMainLooper()).postDelayed(this::showImageCreatorIntro, MainActivity.FADE_DURATION);
        } else if (hasNextPage && !PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("pageNavIntro", false)) {
            new Handler(Looper.getMainLooper()).postDelayed(this::showPageNavIntro, MainActivity.FADE_DURATION);
        }
    }

    private void showImageCreatorIntro() {
        if (!isFragmentReady()) {
            return;
        }
        showImageIntro();
    }

    /**
     * A plain dialog with a tinted icon, padded 20 px on every side except the bottom; yes opens
     * the image creator.
     */
    private void showImageIntro() {
        if (getActivity() == null || getContext() == null) {
            return;
        }
        if (!isFragmentReady()) {
            return;
        }
        ImageView image = new ImageView(getContext());
        image.setColorFilter(ContextCompat.getColor(getContext(), R.color.textPrimary));
        image.setImageResource(R.drawable.ic_image_create);
        int padding = 20;
        image.setPadding(padding, padding, padding, 0);
        AlertDialog.Builder imageIntro = new AlertDialog.Builder(requireActivity());
        imageIntro.setTitle(R.string.image);
        imageIntro.setMessage(R.string.msg_lines_image_info);
        imageIntro.setPositiveButton(R.string.msg_yes, this::onImageCreateConfirm);
        imageIntro.setView(image);
        imageIntro.show();
    }

    private void onImageCreateConfirm(DialogInterface dialog, int which) {
        MainActivity.openImageCreator((BaseActivity) requireActivity());
        dialog.dismiss();
    }

    /**
     * Builds the list of buttons to explain, in the order the tour visits them, then opens the
     * floating toolbar so its buttons are on screen while the tour points at them.
     */
    private void showToolbarTour() {
        if (!isFragmentReady() || getActivity() == null) {
            return;
        }
        ArrayList<PageItem> items = new ArrayList<>();
        items.add(new PageItem(nextButton, getString(R.string.fl_next_cap), getString(R.string.fl_next_desc)));
        items.add(new PageItem(imageButton, getString(R.string.image), getString(R.string.fl_image_desc)));
        items.add(new PageItem(copyButton, getString(R.string.msg_copy), getString(R.string.fl_copy_desc)));
        items.add(new PageItem(shareButton, getString(R.string.share), getString(R.string.fl_share_desc)));
        items.add(new PageItem(starButton, getString(R.string.stars), getString(R.string.fl_star_desc)));
        items.add(new PageItem(noteButton, getString(R.string.note), getString(R.string.fl_note_desc)));
        items.add(new PageItem(prevButton, getString(R.string.fl_prev_cap), getString(R.string.fl_prev_desc)));
        items.add(new PageItem(replaceButton, getString(R.string.fl_toolbar_replace_cap), getString(R.string.fl_toolbar_replace_desc)));
        items.add(new PageItem(fullScreenButton, getString(R.string.fl_fullscreen_cap), getString(R.string.fl_fullscreen_desc)));
        items.add(new PageItem(printButton, getString(R.string.fl_print_cap), getString(R.string.fl_print_desc)));
        items.add(new PageItem(textSizeUpButton, getString(R.string.fl_textsize_cap), getString(R.string.fl_textsize_up)));
        items.add(new PageItem(textSizeDownButton, getString(R.string.fl_textsize_cap), getString(R.string.fl_textsize_down)));
        items.add(new PageItem(moveButton, getString(R.string.fl_move_cap), getString(R.string.fl_move_desc)));
        items.add(new PageItem(meanButton, getString(R.string.mean), getString(R.string.fl_mean_desc)));
        items.add(new PageItem(webSearchButton, getString(R.string.fl_websearch_cap), getString(R.string.fl_websearch_desc)));
        items.add(new PageItem(scrollTopButton, getString(R.string.fl_scroll_top_cap), getString(R.string.fl_scroll_top_desc)));
        items.add(new PageItem(scrollBottomButton, getString(R.string.fl_scroll_bottom_cap), getString(R.string.fl_scroll_bottom_desc)));
        items.add(new PageItem(textColorButton, getString(R.string.image_text_color), getString(R.string.fl_textcolor_desc)));
        items.add(new PageItem(numerationButton, getString(R.string.fl_numeration), getString(R.string.sett_numeration)));
        items.add(new PageItem(dividerButton, getString(R.string.fl_divider), getString(R.string.sett_divider)));
        items.add(new PageItem(textAlignButton, getString(R.string.sett_align), getString(R.string.fl_align_desc)));
        items.add(new PageItem(bookmarkButton, getString(R.string.fl_bookmark), getString(R.string.fl_bookmark_desc)));
        items.add(new PageItem(backButton, getString(R.string.fl_back_cap), getString(R.string.fl_back_desc)));
        // Checked again after the string lookups, because the fragment may have detached
        // meanwhile.
        if (!isFragmentReady() || getActivity() == null) {
            return;
        }
        if (floatToolbar.getVisibility() != View.VISIBLE) {
            toggleFloatToolbar();
        }
        // A fresh signal per tour; handleBackPressed cancels it while tourRunning is true.
        cancelSignal = new CancellationSignal();
        ItemDialogController controller = new ItemDialogController(requireActivity());
        controller.setItems(items);
        controller.setListener((cancelled, completed, lastIndex) -> {
            // The tour stays marked as running unless it was cancelled or completed, so
            // back still routes to cancel.
            if (cancelled || completed) {
                tourRunning = false;
            }
            if (completed) {
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean("introPlayedLines", true).apply();
            }
        });
        controller.setCancellationSignal(cancelSignal);
        controller.showDelayed(MainActivity.ANIM_DURATION);
        // Set after scheduling, and cleared by the listener only when the tour is cancelled or
        // completed.
        tourRunning = true;
    }

    /**
     * Fades the bookmark ribbon in while it unrolls from the top, then fades it out after three
     * animation durations.
     */
    private void playBookmarkAnimation() {
        if (!isFragmentReady()) {
            return;
        }
        ValueAnimator alphaAnim = ObjectAnimator.ofFloat(bookmarkImage, View.ALPHA, 0f, 1f);
        alphaAnim.setDuration(MainActivity.SLIDE_DURATION);
        alphaAnim.setEvaluator(new FloatEvaluator());

        ValueAnimator scaleAnim = ObjectAnimator.ofFloat(bookmarkImage, View.SCALE_Y, 0f, 1f);
        scaleAnim.setDuration(MainActivity.SLIDE_DURATION);
        scaleAnim.setEvaluator(new FloatEvaluator());

        ValueAnimator alphaOutAnim = ObjectAnimator.ofFloat(bookmarkImage, View.ALPHA, 1f, 0f);
        alphaOutAnim.setDuration(MainActivity.SLIDE_DURATION);
        alphaOutAnim.setEvaluator(new FloatEvaluator());
        // All three run in one playTogether, so this start delay is what makes the fade-out follow
        // the fade-in.
        alphaOutAnim.setStartDelay(MainActivity.ANIM_DURATION * 3);

        bookmarkImage.clearAnimation();
        AnimatorSet set = new AnimatorSet();
        set.playTogether(alphaAnim, scaleAnim, alphaOutAnim);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        // A pivot at the top makes the vertical scale grow downward from the upper edge.
        bookmarkImage.setPivotY(0);
        set.start();
    }

    /**
     * Highlights a search pattern in the current text and scrolls to it. When the text doesn't
     * contain the pattern, it removes every background highlight and shows a not-found snackbar.
     */
    void highlightSearch(String pattern) {
        if (!isFragmentReady()) {
            return;
        }
        if (pattern == null || pattern.trim().isEmpty()) {
            return;
        }
        // The presence check is a plain case-insensitive substring test, while highlighting and
        // scrolling use the regex from PoemDatabase with exact match off.
        boolean found = linesText.getText().toString().toUpperCase().contains(pattern.toUpperCase());
        if (!found) {
            CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_search_not_found, Snackbar.LENGTH_LONG);
            // The cast relies on the text having been set with BufferType.SPANNABLE, as every load
            // here does.
            Spannable spans = (Spannable) linesText.getText();
            BackgroundColorSpan[] spansToRemove = spans.getSpans(0, spans.length(), BackgroundColorSpan.class);
            for (BackgroundColorSpan span : spansToRemove) {
                spans.removeSpan(span);
            }
            linesText.setText(spans, TextView.BufferType.SPANNABLE);
        } else {
            linesText.setText(PoemDatabase.highlightMatches((Spannable) linesText.getText(), pattern, true, false), TextView.BufferType.SPANNABLE);
            scrollToLine(linesText, pattern);
        }
    }

    long getNameId() {
        return nameId;
    }

    /**
     * Holds the title from the latest load, which LoadLinesTask overwrites from its background
     * thread.
     */
    String getPageTitle() {
        return pageTitle;
    }
}
