/*
 * Drives MainActivity under Robolectric against the bundled data: the poets list with its counts,
 * search, visibility dialog and drag reordering, nested titles and names, and the poem reader with
 * its pages, toolbars, copy, share, print, lookups, tour and search highlighting. setUp starts a
 * fresh app in Persian and turns off the info sheets so they cannot cover the views. Every step
 * waits by polling: helpers such as list, row and loaded repeat waitFor until the fragment,
 * adapter or text reaches the expected state, then settle to let pending posts and animations
 * finish. Preferences written by one screen are read back to check what was stored.
 */
package com.dalverex.nebesht;

import static com.dalverex.nebesht.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.database.UserDatabaseHelper;
import com.dalverex.nebesht.dialogs.ColorPickerDialog;
import com.dalverex.nebesht.dialogs.PoetVisibilityDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

/** Issue 5: browse poets, titles and poems, and read a poem with its tools, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowseReadTest {
    /**
     * The bundled poets in the list's default order; several tests compare the whole list of row
     * names against it.
     */
    private static final List<String> POETS = Arrays.asList("آرش نیکنام", "پریسا مهرآیین", "کاوه رهنورد", "نگار دلاویز");
    private MainActivity a;

    /** Keeps the page HTML the print job loads into its WebView (and the view only weakly, as the app must hold it). */
    @Implements(WebView.class)
    public static class PrintedWebView extends ShadowWebView {
        /**
         * Static, so the test can read the loaded page after the app's print code has returned.
         */
        static String html;
        /**
         * Only a weak reference is kept here, so this field never keeps the view alive; a null
         * get() shows that the app let the WebView go.
         */
        static WeakReference<PrintedWebView> last;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            html = data;
            last = new WeakReference<>(this);
        }
    }

    @Before
    public void setUp() {
        // The fragment container is expected to show the start screen before any test step runs.
        a = startApp("fa");
        // the info sheets shown on a poem's first loads (the tour is left to play)
        prefs().edit().putBoolean("floatToolbarInfo", false).putBoolean("imageCreatorSeen", true)
                .putBoolean("pageNavIntro", true).commit();
    }

    /**
     * Searches only inside the current fragment's view; requireView throws if that fragment has no
     * view yet.
     */
    private <T extends View> T view(int id) {
        return currentFragment(a).requireView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private String title() {
        return ((TextView) a.findViewById(R.id.tv_ma_Title)).getText().toString();
    }

    /** Waits until the container shows a list of the given type with its rows laid out. */
    private RecyclerView list(Class<? extends Fragment> type, int id, int count) {
        // A list counts as ready when its fragment is of the expected type, the adapter holds the
        // expected number of items and at least one row is laid out. On screens that have the
        // poets search box, that box must also be enabled.
        waitFor(() -> {
            Fragment f = currentFragment(a);
            if (!type.isInstance(f) || f.getView() == null) return false;
            RecyclerView rv = f.getView().findViewById(id);
            View search = f.getView().findViewById(R.id.et_fp_SearchText);
            return rv.getAdapter().getItemCount() == count && rv.getChildCount() > 0 && (search == null || search.isEnabled());
        });
        // Lets the remaining posted work finish so that later row lookups see a stable layout.
        settle();
        return view(id);
    }

    private View row(RecyclerView rv, int pos) {
        // A holder exists only once its row is bound and laid out, so the test waits for it rather
        // than reading the row at once.
        waitFor(() -> rv.findViewHolderForAdapterPosition(pos) != null);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private String text(View row, int id) {
        TextView t = row.findViewById(id);
        // A hidden field yields null, which lets tests assert with assertNull that a count or
        // title is not shown.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    private List<String> names(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Walks every adapter position through row, so each row must be able to get a bound
        // holder.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(text(row(rv, i), R.id.tv_ip_Name));
        return out;
    }

    private RecyclerView openPoets(int count) {
        currentFragment(a).requireView().findViewById(R.id.ll_fs_Poets).performClick();
        return list(PoetsFragment.class, R.id.rv_fp_Poets, count);
    }

    /** Opens a poem the way the names list does and waits for its text. */
    private LinesFragment openPoem(long nameId) {
        return openPoem(nameId, -1);
    }

    private LinesFragment openPoem(long nameId, int line) {
        // Opens the reader the same way the names list does; openPoem(nameId) passes -1 when no
        // line is given.
        a.navigateTo("AP_GOTO_LINES", null, LinesFragment.newArguments(nameId, line, "", false, false, true));
        return loaded(nameId);
    }

    private void home() {
        a.onBackPressed();
        // The view check waits until the start screen is really shown again, not only attached.
        waitFor(() -> currentFragment(a) instanceof StartFragment && currentFragment(a).getView() != null);
    }

    private LinesFragment loaded(long nameId) {
        // A poem counts as loaded when the reader shows this name id, its toolbar is enabled and
        // the text is neither empty nor the loading message. The name id check matters when one
        // poem replaces another in the same reader.
        String loading = a.getString(R.string.msg_lines_loading);
        waitFor(() -> {
            Fragment f = currentFragment(a);
            if (!(f instanceof LinesFragment) || f.getView() == null || ((LinesFragment) f).getNameId() != nameId) return false;
            CharSequence t = ((TextView) f.getView().findViewById(R.id.tv_fl_Lines)).getText();
            return f.getView().findViewById(R.id.ll_fl_Toolbar).isEnabled() && t.length() > 0 && !loading.contentEquals(t);
        });
        settle();
        return (LinesFragment) currentFragment(a);
    }

    private CharSequence lines() {
        return ((TextView) view(R.id.tv_fl_Lines)).getText();
    }

    private Layout.Alignment alignAt(int offset) {
        // Returns the alignment of the first AlignmentSpan that covers the character at offset, or
        // null when no span covers it.
        AlignmentSpan[] spans = ((Spanned) lines()).getSpans(offset, offset + 1, AlignmentSpan.class);
        return spans.length == 0 ? null : spans[0].getAlignment();
    }

    private String pageInfo() {
        return ((TextView) view(R.id.tv_fl_PageInfo)).getText().toString();
    }

    /**
     * A depth-first walk of the view tree that gathers every view of the given type, the root
     * included.
     */
    private static <T> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both zero; recycling the event returns it to MotionEvent's
        // pool after dispatch.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void poetsListShowsTitlesAndCountsFiltersByNameAndCountsOpenThePoetsLists() {
        // One star, one bookmark and one note for poem 2117 under poet id 3, which is the second
        // row; the assertions below expect a count of one in each column there.
        try (UserDatabaseHelper user = new UserDatabaseHelper(a)) {
            user.insertStar(3, 2117, "پریسا مهرآیین", "شعر شماره 1", 0);
            user.insertBookmark(3, 2117, 0, 0, 2, "پریسا مهرآیین", "شعر شماره 1", "واژه", 0);
            user.insertNote("یادداشت", "متن", 2117, 3, 0);
        }
        RecyclerView rv = openPoets(4);
        assertEquals(POETS, names(rv));
        // The first poet's row lists its child titles joined with Persian commas, while the second
        // poet has none and its titles field is hidden.
        assertEquals("مثنوی، غزلیات، رباعیات، شعر نو", text(row(rv, 0), R.id.tv_ip_Titles));
        assertNull(text(row(rv, 1), R.id.tv_ip_Titles));
        // The first poet has no stars, so its star count is hidden and not shown as zero.
        assertNull(text(row(rv, 0), R.id.tv_ip_StarCount));
        for (int id : new int[]{R.id.tv_ip_BookmarkCount, R.id.tv_ip_StarCount, R.id.tv_ip_NoteCount})
            assertEquals("۱", text(row(rv, 1), id));

        ((EditText) view(R.id.et_fp_SearchText)).setText("کاوه");
        settle();
        // Typing a name marks the matching row (position 2) with a different background and leaves
        // the other rows in place, so the list still holds four items.
        assertEquals(R.drawable.bg_rv_item_row, shadowOf(row(rv, 2).findViewById(R.id.item_Poet).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_lv_item, shadowOf(row(rv, 0).findViewById(R.id.item_Poet).getBackground()).getCreatedFromResId());
        click(R.id.ib_fp_SearchClear);
        assertEquals("", ((EditText) view(R.id.et_fp_SearchText)).getText().toString());

        // Each count column opens its own list screen, and that screen gets the row's poet id 3 as
        // ARG_POET_ID.
        Object[][] counts = {{R.id.tv_ip_BookmarkCount, BookmarksFragment.class},
                {R.id.tv_ip_StarCount, StarsFragment.class}, {R.id.tv_ip_NoteCount, NotesFragment.class}};
        for (Object[] count : counts) {
            row(rv, 1).findViewById((Integer) count[0]).performClick();
            waitFor(() -> ((Class<?>) count[1]).isInstance(currentFragment(a)));
            assertEquals(3L, currentFragment(a).requireArguments().getLong("ARG_POET_ID"));
            a.onBackPressed();
            // Going back may rebind or recreate the list, so the RecyclerView is fetched again
            // before the next row is clicked.
            rv = list(PoetsFragment.class, R.id.rv_fp_Poets, 4);
        }
    }

    @Test
    public void visibilityDialogHidesAndShowsPoets() {
        openPoets(4);
        for (int round = 0; round < 2; round++) {
            click(R.id.ib_fp_ShowHide);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof PoetVisibilityDialog);
            ListView lv = dialog.findViewById(R.id.lv_dpv_Poets);
            // The ListView lays out its rows after the dialog shows, so the test waits for all
            // four.
            waitFor(() -> lv.getChildCount() == 4);
            CheckBox second = lv.getChildAt(1).findViewById(R.id.cb_ipv_Visible);
            if (round == 0) {
                assertTrue(second.isChecked());
                second.performClick();
            } else {
                assertFalse(second.isChecked());
                dialog.findViewById(R.id.ib_dpv_ShowAll).performClick();
            }
            dialog.findViewById(R.id.btn_dpv_Apply).performClick();
            RecyclerView rv = list(PoetsFragment.class, R.id.rv_fp_Poets, round == 0 ? 3 : 4);
            if (round == 0) {
                // Unchecking the second poet stores its key, 8, as the hidden list, and applying
                // rebuilds the list with three rows.
                assertEquals("8", prefs().getString("poets_Invisible", null));
                assertEquals(Arrays.asList("آرش نیکنام", "کاوه رهنورد", "نگار دلاویز"), names(rv));
            } else {
                // Show all clears the stored value to an empty string rather than removing it.
                assertEquals("", prefs().getString("poets_Invisible", null));
                assertEquals(POETS, names(rv));
            }
        }
    }

    @Test
    public void draggingAHandleReordersPoetsAndStoresTheOrder() {
        RecyclerView rv = openPoets(4);
        View first = row(rv, 0), handle = first.findViewById(R.id.iv_ip_Handle);
        int[] at = new int[2], own = new int[2];
        handle.getLocationInWindow(at);
        rv.getLocationInWindow(own);
        // The handle's centre in the RecyclerView's own coordinates: both window locations are
        // taken, and the list's is subtracted from the handle's.
        float x = at[0] - own[0] + handle.getWidth() / 2f, y = at[1] - own[1] + handle.getHeight() / 2f;
        touch(rv, MotionEvent.ACTION_DOWN, x, y);
        touch(rv, MotionEvent.ACTION_MOVE, x, y + first.getHeight() * 0.6f);
        // The drag moves 1.3 row heights in two steps, well past the next row's midpoint, so the
        // first two rows swap.
        touch(rv, MotionEvent.ACTION_MOVE, x, y + first.getHeight() * 1.3f);
        // Settling before the release lets the drag animation and the swap run before ACTION_UP
        // ends the drag.
        settle();
        touch(rv, MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.3f);
        settle();
        assertEquals(Arrays.asList("پریسا مهرآیین", "آرش نیکنام", "کاوه رهنورد", "نگار دلاویز"), names(rv));
        // The new order is stored as one "WHEN key THEN position" line per poet, with positions
        // from 1 in the new row order.
        assertEquals("WHEN 8 THEN 1\nWHEN 1 THEN 2\nWHEN 9 THEN 3\nWHEN 13 THEN 4\n", prefs().getString("poets_Order", null));
    }

    @Test
    public void titlesLoadedWhileAnotherScreenShowsAreThereOnReturn() {
        RecyclerView rv = openPoets(4);
        row(rv, 0).performClick();
        rv = list(TitlesFragment.class, R.id.rv_ft_Titles, 4);
        row(rv, 0).performClick();
        // Running only the tasks already posted starts the nested titles loading without letting
        // their background load finish.
        shadowOf(Looper.getMainLooper()).idle(); // the nested titles start loading
        // the action bar search opens before they end; its search runs after their load
        a.findViewById(R.id.ib_ma_Search).performClick();
        EditText box = a.findViewById(R.id.actv_ma_Search);
        box.setText("دفتر");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> currentFragment(a) instanceof SearchFragment);
        TextView count = a.findViewById(R.id.tv_fs_Count);
        waitFor(() -> count.length() > 0 && !count.getText().toString().equals(a.getString(R.string.msg_searching)));
        a.onBackPressed();
        // The nested list's two rows appear after returning from search, which shows the load was
        // not lost while another screen was in front.
        list(TitlesFragment.class, R.id.rv_ft_Titles, 2);
    }

    @Test
    public void storedOrderAndHiddenPoetsShapeThePoetsList() {
        // The stored order reverses the default one and "(1,9)" hides two poets, so only the other
        // two remain, in the stored order.
        prefs().edit().putString("poets_Order", "WHEN 13 THEN 1\nWHEN 9 THEN 2\nWHEN 8 THEN 3\nWHEN 1 THEN 4\n")
                .putString("poets_Invisible", "(1,9)").commit();
        assertEquals(Arrays.asList("نگار دلاویز", "پریسا مهرآیین"), names(openPoets(2)));
    }

    @Test
    public void poetOpensNestedTitlesThenPoemsAndBackReturnsStepByStep() {
        RecyclerView rv = openPoets(4);
        row(rv, 0).performClick();
        rv = list(TitlesFragment.class, R.id.rv_ft_Titles, 4);
        assertEquals("مثنوی", text(row(rv, 0), R.id.tv_it_Title));
        assertEquals("(۸۱ مورد)", text(row(rv, 1), R.id.tv_it_Count));
        // The nested titles use the same fragment class, so the test waits for a different
        // fragment instance rather than a different type.
        Fragment top = currentFragment(a);
        row(rv, 0).performClick();
        waitFor(() -> currentFragment(a) != top);
        rv = list(TitlesFragment.class, R.id.rv_ft_Titles, 2);
        assertEquals("آرش نیکنام > مثنوی", title());
        row(rv, 0).performClick();
        rv = list(NamesFragment.class, R.id.rv_fn_Names, 29);
        assertEquals("آرش نیکنام > مثنوی > دفتر اول", title());
        assertEquals("آغاز دفتر", text(row(rv, 0), R.id.tv_in_Name));
        // Counts use Persian digits: the first poem has 220 lines.
        assertEquals("۲۲۰ سطر", text(row(rv, 0), R.id.tv_in_Count));
        row(rv, 0).performClick();
        loaded(2105);

        a.onBackPressed();
        list(NamesFragment.class, R.id.rv_fn_Names, 29);
        a.onBackPressed();
        list(TitlesFragment.class, R.id.rv_ft_Titles, 2);
        a.onBackPressed();
        list(TitlesFragment.class, R.id.rv_ft_Titles, 4);
        a.onBackPressed();
        rv = list(PoetsFragment.class, R.id.rv_fp_Poets, 4);
        row(rv, 1).performClick();
        // The second poet has no child titles, so its row opens the names list directly with 81
        // poems.
        list(NamesFragment.class, R.id.rv_fn_Names, 81);
        a.onBackPressed();
        list(PoetsFragment.class, R.id.rv_fp_Poets, 4);
        a.onBackPressed();
        waitFor(() -> currentFragment(a) instanceof StartFragment);
    }

    @Test
    public void poemReadsAsCoupletsInPagesWithNextAndPreviousPoem() {
        openPoem(2105);
        assertEquals("آرش نیکنام > مثنوی > دفتر اول > آغاز دفتر", title());
        String text = lines().toString();
        // The first line of a couplet takes the normal alignment and the second the opposite one,
        // which places the two halves on either side.
        assertEquals(Layout.Alignment.ALIGN_NORMAL, alignAt(0));
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, alignAt(text.indexOf('\n') + 1));
        assertTrue(text.contains("____"));
        // Poem 2105 has 220 lines, that is 110 couplets, which the reader splits into two pages.
        assertEquals("(۱/۲)", pageInfo());
        assertEquals(View.INVISIBLE, view(R.id.tv_fl_PagePrev).getVisibility());

        click(R.id.tv_fl_PageNext);
        waitFor(() -> "(۲/۲)".equals(pageInfo()));
        assertEquals(View.INVISIBLE, view(R.id.tv_fl_PageNext).getVisibility());
        click(R.id.tv_fl_PageInfo);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("(۱ - ۲)", ((TextView) sheet.findViewById(R.id.tv_sgp_PageRange)).getText().toString());
        EditText number = sheet.findViewById(R.id.et_sgp_Number);
        number.setText("12345678901"); // past an int: out of range, the sheet stays
        number.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(sheet.isShowing());
        // The page sheet accepts a page number written in Persian digits.
        number.setText("۱");
        number.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> "(۱/۲)".equals(pageInfo()));
        assertFalse(sheet.isShowing());

        click(R.id.ib_fl_Next);
        loaded(2106);
        assertEquals("آرش نیکنام > مثنوی > دفتر اول > حکایت شماره 1", title());
        click(R.id.ib_fl_Prev);
        loaded(2105);
    }

    @Test
    public void pagesFollowRecordThresholdAndNumberCoupletsAcrossPages() {
        prefs().edit().putBoolean("linesNumeration", true).commit();
        openPoem(2105);
        // With numbering on, page one holds couplets 1 to 100, and page two starts at 101 and runs
        // to 110.
        assertTrue(lines().toString().startsWith("(۱)"));
        assertTrue(lines().toString().contains("(۱۰۰)"));
        assertFalse(lines().toString().contains("(۱۰۱)"));
        click(R.id.tv_fl_PageNext);
        waitFor(() -> "(۲/۲)".equals(pageInfo()) && lines().toString().startsWith("(۱۰۱)"));
        assertTrue(lines().toString().contains("(۱۱۰)"));

        // a line of the last page, as a bookmark gives it, opens that page with no next page
        home();
        openPoem(2105, 210);
        assertEquals("(۲/۲)", pageInfo());
        assertEquals(View.INVISIBLE, view(R.id.tv_fl_PageNext).getVisibility());

        // With the threshold at 110, the poem's 110 couplets are no longer split, so the page
        // navigation is gone and couplet 110 shows on the single page.
        prefs().edit().putInt("recordThreshold", 110).commit();
        home();
        openPoem(2105);
        assertEquals(View.GONE, view(R.id.ll_fl_PageNav).getVisibility());
        assertTrue(lines().toString().contains("(۱۱۰)"));
    }

    @Test
    public void nextAndPreviousStopAtTheEndsOfATitle() {
        // Poem 2114 is the first of its title and 2116 the last, so Prev starts disabled and Next
        // ends disabled.
        openPoem(2114);
        assertFalse(view(R.id.ib_fl_Prev).isEnabled());
        assertTrue(view(R.id.ib_fl_Next).isEnabled());
        // free verse opens with a couplet; its last line is free and centered
        assertEquals(Layout.Alignment.ALIGN_CENTER, alignAt(lines().toString().lastIndexOf('\n') + 1));
        click(R.id.ib_fl_Next);
        loaded(2115);
        assertTrue(view(R.id.ib_fl_Prev).isEnabled());
        click(R.id.ib_fl_Next);
        loaded(2116);
        assertFalse(view(R.id.ib_fl_Next).isEnabled());
        assertTrue(view(R.id.ib_fl_Prev).isEnabled());

        // the next poem opens at its first page even when the last one was left on its second
        openPoem(2105);
        click(R.id.tv_fl_PageNext);
        waitFor(() -> "(۲/۲)".equals(pageInfo()));
        click(R.id.ib_fl_Next);
        loaded(2106);
        assertEquals(View.GONE, view(R.id.ll_fl_PageNav).getVisibility());
        // A poem that fits one page still shows its text.
        assertTrue(lines().length() > 20);
    }

    @Test
    public void toolbarsAndFloatingToolbarChangeTheReading() throws InterruptedException {
        LinesFragment lines = openPoem(2105);
        View floatBar = view(R.id.fl_fl_ToolbarFloat);
        click(R.id.tv_fl_Lines);
        assertEquals(View.VISIBLE, floatBar.getVisibility());

        // Replace moves the toolbar to the bottom, stores 2 in linesToolbar and aligns the top bar
        // to the parent's bottom.
        click(R.id.ib_fl_Replace);
        settle();
        assertEquals(2, prefs().getInt("linesToolbar", 1));
        RelativeLayout.LayoutParams bar = (RelativeLayout.LayoutParams) view(R.id.rl_fl_TopBar).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, bar.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        click(R.id.ib_ft_FullScreen);
        assertEquals(View.GONE, a.findViewById(R.id.rl_ma_ActionBar).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_fl_TopBar).getVisibility());
        // Back first leaves full screen and keeps the same reader fragment.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_ma_ActionBar).getVisibility());
        assertTrue(currentFragment(a) == lines);

        TextView text = view(R.id.tv_fl_Lines);
        float size = text.getTextSize();
        click(R.id.ib_ft_TextSizeUp);
        // One size step changes the text size by 4 pixels, and the step down brings it back.
        assertEquals(size + 4, text.getTextSize(), 0.01);
        click(R.id.ib_ft_TextSizeDown);
        assertEquals(size, text.getTextSize(), 0.01);
        settle();
        // A size change reloads the poem, so the test waits for the text again.
        loaded(2105);

        View scroll = view(R.id.sv_fl_Lines);
        click(R.id.ib_ft_ScrollBottom);
        settle();
        // Computing the scroll once advances the smooth scroll by one frame, enough to see it
        // move.
        scroll.computeScroll(); // a frame of the smooth scroll
        assertTrue(scroll.getScrollY() > 0);
        click(R.id.ib_ft_ScrollTop);
        settle();
        scroll.computeScroll();
        assertEquals(0, scroll.getScrollY());

        click(R.id.ib_ft_Numeration);
        waitFor(() -> lines().toString().startsWith("(۱)"));
        click(R.id.ib_ft_Divider);
        waitFor(() -> lines().toString().startsWith("(۱)") && !lines().toString().contains("_"));
        click(R.id.ib_ft_TextAlign);
        // The offset skips the number's ")" and the space after it, so it lands on the first
        // letter of the verse.
        waitFor(() -> lines().length() > 0 && alignAt(lines().toString().indexOf(')') + 2) == Layout.Alignment.ALIGN_CENTER);

        click(R.id.ib_ft_TextColor);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
        ShadowDialog.getLatestDialog().dismiss();

        View move = view(R.id.ib_ft_Move);
        touch(move, MotionEvent.ACTION_DOWN, 10, 10);
        touch(move, MotionEvent.ACTION_MOVE, 40, 70);
        touch(move, MotionEvent.ACTION_UP, 40, 70);
        settle();
        // Dragging the move handle stores the float toolbar's new top in floatToolbarTop.
        assertEquals((int) floatBar.getY(), prefs().getInt("floatToolbarTop", -1));

        if (floatBar.getVisibility() != View.VISIBLE) {
            // A tap within 750 ms (real time) of the toolbar being shown is ignored.
            Thread.sleep(800);
            click(R.id.tv_fl_Lines);
        }
        assertEquals(View.VISIBLE, floatBar.getVisibility());
        click(R.id.ib_ft_Back);
        // Back on the float toolbar hides it and leaves the reader in place.
        assertEquals(View.INVISIBLE, floatBar.getVisibility());
        assertTrue(currentFragment(a) == lines);
    }

    @Test
    @Config(shadows = PrintedWebView.class)
    public void poemIsCopiedSharedPrintedAndLookedUp() throws Exception {
        openPoem(2106);
        String firstLine = lines().toString().split("\n")[0];

        click(R.id.ib_fl_Copy);
        String copied = a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith(firstLine));
        // The copied text has no divider underscores.
        assertFalse(copied.contains("_"));

        click(R.id.ib_fl_Share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, a blank line, then the poem.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(title() + "\n\n" + firstLine));

        click(R.id.ib_ft_Print);
        // The printed page carries the HTML-escaped title and the first line.
        assertTrue(PrintedWebView.html.contains(TextUtils.htmlEncode(title())));
        assertTrue(PrintedWebView.html.contains(firstLine));
        // The page loads after the print tap returns: its WebView must live until then.
        for (int i = 0; i < 3; i++) System.gc();
        settle();
        assertNotNull("WebView collected before its page loaded", PrintedWebView.last.get());
        // Only now does the page load finish, as the app's print code would see it.
        PrintedWebView.last.get().performSuccessfulPageLoadClientCallbacks();
        settle();

        int end = 0;
        while (!Character.isWhitespace(firstLine.charAt(end))) end++;
        String word = firstLine.substring(0, end);
        Selection.setSelection((Spannable) ((TextView) view(R.id.tv_fl_Lines)).getText(), 0, end);
        click(R.id.ib_ft_Mean);
        Intent mean = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mean.getAction());
        // The dictionary lookup opens as a custom tab whose query is the URL-encoded word.
        assertTrue(mean.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals("https://www.vajehyab.com/?q=" + URLEncoder.encode(word, "UTF-8"), mean.getDataString());
        click(R.id.ib_ft_WebSearch);
        assertEquals("https://www.google.com/search?q=" + URLEncoder.encode(word, "UTF-8"),
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void tourOnFirstOpenWalksEveryToolAndBackCancelsIt() {
        openPoem(2106);
        View intro = view(R.id.ib_fl_Intro);
        assertEquals(View.VISIBLE, intro.getVisibility());
        List<GuideView> guides = new ArrayList<>();

        // back before the first guide appears stops the tour
        intro.performClick();
        // Back pressed before the first guide appears stops the tour: no guide is shown and the
        // reader stays.
        a.onBackPressed();
        settle();
        collect(a.getWindow().getDecorView(), GuideView.class, guides);
        assertTrue(guides.isEmpty());
        assertTrue(currentFragment(a) instanceof LinesFragment);

        intro.performClick();
        View next = view(R.id.ib_fl_Next);
        int steps = 0;
        // The loop runs until the tour marks itself played; each pass expects exactly one guide
        // and dismisses it with a touch.
        while (!prefs().getBoolean("introPlayedLines", false)) {
            settle();
            guides.clear();
            collect(a.getWindow().getDecorView(), GuideView.class, guides);
            assertEquals(1, guides.size());
            GuideView guide = guides.get(0);
            if (steps++ == 0) {
                LinearLayout box = (LinearLayout) guide.getChildAt(0);
                assertEquals(a.getString(R.string.fl_next_cap), ((TextView) box.getChildAt(0)).getText().toString());
                assertEquals(a.getString(R.string.fl_next_desc), ((TextView) box.getChildAt(1)).getText().toString());
                int[] target = new int[2], shown = new int[2];
                next.getLocationInWindow(target);
                box.getLocationInWindow(shown);
                // The first guide describes the Next button and places its text box below that
                // button.
                assertTrue(shown[1] >= target[1] + next.getHeight());
            }
            touch(guide, MotionEvent.ACTION_UP, 1, 1);
        }
        // The full tour has 23 guides.
        assertEquals(23, steps);
    }

    @Test
    public void restoreButtonOpensTheLastPoemRead() {
        openPoem(2111);
        // Opening a poem stores its id as lastNameId, which the start screen's restore button
        // uses.
        assertEquals(2111L, prefs().getLong("lastNameId", -1));
        home();
        assertEquals(View.VISIBLE, view(R.id.ib_fs_Restore).getVisibility());
        click(R.id.ib_fs_Restore);
        loaded(2111);
        assertEquals("آرش نیکنام > غزلیات > غزل شماره 2", title());
    }

    @Test
    public void actionBarSearchHighlightsTheTermInThePoem() {
        openPoem(2107);
        String text = lines().toString();
        String word = text.substring(0, text.indexOf(' '));
        EditText box = a.findViewById(R.id.actv_ma_Search);

        a.findViewById(R.id.ib_ma_Search).performClick();
        box.setText(word.substring(0, 1));
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A one-letter term is rejected with the error snackbar.
        assertEquals(a.getString(R.string.msg_search_error_text2), snackbar(a.getWindow()));

        box.setText(word);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        Spanned shown = (Spanned) lines();
        BackgroundColorSpan[] marks = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
        assertTrue(marks.length > 0);
        // Each highlight covers exactly the searched word.
        for (BackgroundColorSpan mark : marks)
            assertEquals(word, shown.subSequence(shown.getSpanStart(mark), shown.getSpanEnd(mark)).toString());
    }
}
