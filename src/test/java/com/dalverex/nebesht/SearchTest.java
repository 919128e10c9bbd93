/*
 * Exercises search in the Persian locale: the result count and rows, opening a hit with its
 * matches highlighted, the options popup saved to preferences, search history, validation
 * messages, the number sheet, voice input, and search limited to a poet or title. Tests also call
 * PoemDatabase queries directly. Because searches run in the background, the UI helpers type a
 * query, tap go, then poll the count line until it is neither empty nor the "searching" message.
 * Rows are read by binding a fresh view holder, so positions that are not laid out can be checked
 * as well. The expected counts are fixed numbers for the poem data the app opens.
 */
package com.dalverex.nebesht;

import static com.dalverex.nebesht.AppTestSupport.currentFragment;
import static com.dalverex.nebesht.AppTestSupport.prefs;
import static com.dalverex.nebesht.AppTestSupport.settle;
import static com.dalverex.nebesht.AppTestSupport.snackbar;
import static com.dalverex.nebesht.AppTestSupport.startApp;
import static com.dalverex.nebesht.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.model.SearchResult;
import com.dalverex.nebesht.util.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The two terms used throughout; per the tests, FANUS matches 13 poems and BARAN matches 100.
     */
    private static final String FANUS = "فانوس", BARAN = "باران";

    /**
     * Taps the search entry on the start screen, then waits for the fragment and settles so that
     * its views are ready.
     */
    private static SearchFragment openSearch(MainActivity a) {
        a.findViewById(R.id.ll_fs_Search).performClick();
        waitFor(() -> currentFragment(a) instanceof SearchFragment);
        settle();
        return (SearchFragment) currentFragment(a);
    }

    private static String countText(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_fs_Count)).getText().toString();
    }

    private static String found(Activity a, int n) {
        // Builds the count message the same way the app does, with localized digits, so it matches
        // the text shown in the fa locale.
        return a.getString(R.string.msg_search_found, CommonUtils.toLocalizedString(String.valueOf(n)));
    }

    /** Types the query, taps go, waits for the count line and returns the result list. */
    private static RecyclerView search(MainActivity a, String query) {
        ((TextView) a.findViewById(R.id.actv_fs_Query)).setText(query);
        a.findViewById(R.id.ib_fs_Go).performClick();
        return waitForResults(a);
    }

    private static RecyclerView waitForResults(MainActivity a) {
        String searching = a.getString(R.string.msg_searching);
        // The count line is empty before the first result and shows the searching message while a
        // search runs; either one means the search has not finished.
        waitFor(() -> !countText(a).isEmpty() && !countText(a).equals(searching));
        settle();
        return a.findViewById(R.id.rv_fs_Result);
    }

    /** A result row as "title | found text". */
    @SuppressWarnings("unchecked")
    private static String row(RecyclerView rv, int position) {
        // Creating and binding a holder renders any position, not just the rows on screen; the
        // Desc text comes first, so startsWith checks test that view and endsWith checks test the
        // Title.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, 0);
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.tv_isr_Desc)).getText() + " | "
                + ((TextView) holder.itemView.findViewById(R.id.tv_isr_Title)).getText();
    }

    @Test
    public void searchShowsCountAndOpensPoemWithHighlightAndBackReturns() {
        MainActivity a = startApp("fa");
        openSearch(a);
        RecyclerView rv = search(a, FANUS);
        // Both the count line and the adapter show 13 hits.
        assertEquals(found(a, 13), countText(a));
        assertEquals(13, rv.getAdapter().getItemCount());
        assertTrue(row(rv, 0).contains(FANUS));

        // Tapping the first row opens its poem on the lines screen.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> currentFragment(a) instanceof LinesFragment);
        TextView lines = a.findViewById(R.id.tv_fl_Lines);
        // Polls until the poem text has loaded, since it fills in after the fragment appears.
        waitFor(() -> lines.getText().toString().contains(FANUS));
        settle();
        Spanned text = (Spanned) lines.getText();
        // Matches are marked with background color spans; the first span covers exactly the
        // searched term.
        BackgroundColorSpan[] marks = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertTrue(marks.length > 0);
        assertEquals(FANUS, text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString());

        // back closes what the poem screen shows over the text first, then returns to the results
        for (int i = 0; i < 3 && !(currentFragment(a) instanceof SearchFragment); i++) {
            // Up to three presses, because each press first closes something shown over the poem
            // text.
            a.onBackPressed();
            settle();
        }
        assertTrue(currentFragment(a) instanceof SearchFragment);
        // The results are still there after the round trip, without searching again.
        assertEquals(found(a, 13), countText(a));
        assertEquals(13, ((RecyclerView) a.findViewById(R.id.rv_fs_Result)).getAdapter().getItemCount());
    }

    @Test
    public void optionsPopupSetsPlaceTypeAndPoetsAndExactSearchUsesThem() {
        MainActivity a = startApp("fa");
        openSearch(a);
        a.findViewById(R.id.ib_fs_ShowOptions).performClick();
        settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View v = popup.getContentView();
        // Sets the place to names and the type to whole word, then clears every poet so that
        // exactly one can be checked.
        v.findViewById(R.id.rb_fs_Names).performClick();
        v.findViewById(R.id.rb_fs_WholeWord).performClick();
        v.findViewById(R.id.ib_lsp_PoetsSelNone).performClick();
        ListView poets = v.findViewById(R.id.lv_lsp_Poets);
        ListAdapter adapter = poets.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView builds each row so that its checkbox can be found by the poet's name;
            // clicking it updates the selection count to 1.
            CheckBox cb = adapter.getView(i, null, poets).findViewById(R.id.cb_isp_Poet);
            if (cb.getText().toString().equals("آرش نیکنام")) cb.performClick();
        }
        assertEquals(a.getString(R.string.items_count, CommonUtils.toLocalizedInt(1)),
                ((TextView) v.findViewById(R.id.tv_lsp_SelCount)).getText().toString());
        // Closing the popup saves the choices: the type as its radio button id, the place as 2 for
        // names, and the poets as a parenthesized id list.
        popup.dismiss();
        settle();
        assertEquals(R.id.rb_fs_WholeWord, prefs().getInt("lastSearchPreferencesType", 0));
        assertEquals(2, prefs().getInt("lastSearchPreferencesPlace", 0));
        assertEquals("(1)", prefs().getString("lastSearchPreferencesPoets", null));

        // whole number 12 in the names of the first poet only
        RecyclerView rv = search(a, "12");
        // Four names by the chosen poet contain the whole number 12, and every row starts with
        // that poet's name.
        assertEquals(4, rv.getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) assertTrue(row(rv, i), row(rv, i).matches("آرش نیکنام \\| .* 12"));
        // exact search drops the spaces on both sides, so a missing space still finds the name
        search(a, "غزل شماره12");
        // Without exact search, the query with a missing space matches nothing.
        assertEquals(a.getString(R.string.msg_search_not_found), countText(a));
        a.findViewById(R.id.cb_fs_ExactSearch).performClick();
        // With exact search on, the same query finds one name.
        assertEquals(1, search(a, "غزل شماره12").getAdapter().getItemCount());
    }

    @Test
    public void historyOffersEarlierTerms() {
        MainActivity a = startApp("fa");
        openSearch(a);
        search(a, FANUS);
        // A repeated term is kept once, so three searches leave two offers.
        search(a, FANUS);
        search(a, BARAN);
        AutoCompleteTextView query = a.findViewById(R.id.actv_fs_Query);
        assertEquals(2, query.getAdapter().getCount());
        // Going back and reopening the screen still offers both terms.
        a.onBackPressed();
        waitFor(() -> currentFragment(a) instanceof StartFragment);
        openSearch(a);
        query = a.findViewById(R.id.actv_fs_Query);
        ArrayList<String> offered = new ArrayList<>();
        for (int i = 0; i < query.getAdapter().getCount(); i++) offered.add((String) query.getAdapter().getItem(i));
        assertTrue(offered.containsAll(Arrays.asList(FANUS, BARAN)));
        assertEquals(2, offered.size());
        // typing narrows the offers to the terms that start with the text
        AutoCompleteTextView typed = query;
        typed.setText("با");
        // Filtering happens asynchronously, so the test polls until one offer is left.
        waitFor(() -> typed.getAdapter().getCount() == 1);
        assertEquals(BARAN, typed.getAdapter().getItem(0));
    }

    @Test
    public void rejectedQueriesAndOptionsGiveTheCodesMessages() {
        MainActivity a = startApp("fa");
        openSearch(a);
        TextView query = a.findViewById(R.id.actv_fs_Query);
        View go = a.findViewById(R.id.ib_fs_Go);
        // Each case pairs a query with the snackbar message expected when go is tapped.
        Object[][] cases = {
                {"", R.string.msg_search_error_text},
                {"گل-باران", R.string.msg_search_info_auto_many_words}, // the normal type turns many words
                {FANUS, R.string.msg_search_error_no_words},            // many words need a dash
                {" ب ", R.string.msg_search_error_text},
                {FANUS + "-", R.string.msg_search_error_no_words},      // and two words
                {FANUS + "-ب", R.string.msg_search_error_text},         // of two letters each
        };
        for (Object[] c : cases) {
            query.setText((String) c[0]);
            go.performClick();
            assertEquals(a.getString((Integer) c[1]), snackbar(a.getWindow()));
            // This case switches the stored type to many words by itself and still runs the
            // search, which finds 3 lines.
            if (c[1].equals(R.string.msg_search_info_auto_many_words)) {
                assertEquals(R.id.rb_fs_ManyWords, prefs().getInt("lastSearchPreferencesType", 0));
                assertEquals(3, waitForResults(a).getAdapter().getItemCount());
            }
        }

        // stored options the code rejects, read when the screen opens
        prefs().edit().putInt("lastSearchPreferencesType", -1).commit();
        reopen(a);
        a.findViewById(R.id.ib_fs_Go).performClick();
        assertEquals(a.getString(R.string.msg_search_error_type), snackbar(a.getWindow()));
        // A valid type together with place -1 gives the place error instead.
        prefs().edit().putInt("lastSearchPreferencesType", R.id.rb_fs_Normal).putInt("lastSearchPreferencesPlace", -1).commit();
        reopen(a);
        a.findViewById(R.id.ib_fs_Go).performClick();
        assertEquals(a.getString(R.string.msg_search_error_place), snackbar(a.getWindow()));
    }

    private static void reopen(MainActivity a) {
        // Keeps the query text so that the next tap tests the stored options rather than an empty
        // query.
        String query = ((TextView) a.findViewById(R.id.actv_fs_Query)).getText().toString();
        a.onBackPressed();
        waitFor(() -> currentFragment(a) instanceof StartFragment);
        openSearch(a);
        ((TextView) a.findViewById(R.id.actv_fs_Query)).setText(query);
    }

    @Test
    public void numberSheetFindsPoemsWithThatNumber() {
        MainActivity a = startApp("fa");
        openSearch(a);
        a.findViewById(R.id.btn_fs_Number).performClick();
        settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        EditText number = sheet.findViewById(R.id.et_ssn_Number);
        // Persian digits are accepted, and the search starts as the text changes, without a tap.
        number.setText("۱۲");
        RecyclerView rv = waitForResults(a);
        assertEquals(9, rv.getAdapter().getItemCount());
        // Nine poems have the number 12, and every row ends with it.
        for (int i = 0; i < 9; i++) assertTrue(row(rv, i), row(rv, i).endsWith(" 12"));

        // Clearing the number empties both the count line and the list.
        number.setText("");
        settle();
        assertEquals("", countText(a));
        assertEquals(0, rv.getAdapter().getItemCount());
        // Text that is not a number gives a toast, not a snackbar.
        number.setText("x");
        settle();
        assertEquals(a.getString(R.string.msg_search_number_error), ShadowToast.getTextOfLatestToast());

        // Latin digits work too, and the search action closes the sheet.
        number.setText("12");
        number.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertFalse(sheet.isShowing());
        waitForResults(a);
        assertEquals(found(a, 9), countText(a));
    }

    @Test
    public void voiceSearchAsksRecognizerInPersianAndSearchesItsText() {
        MainActivity a = startApp("fa");
        openSearch(a);
        // With activity checks on, starting an intent that nothing resolves throws, which stands
        // for a device without a recognizer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.ib_fs_Voice).performClick();
        assertEquals(a.getString(R.string.msg_speech_error), snackbar(a.getWindow()));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        a.findViewById(R.id.ib_fs_Voice).performClick();
        // The recognizer is asked to listen in Persian.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("fa", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The recognizer returns two candidates; only the first one fills the query, and its
        // search finds 100 hits.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(BARAN, "بارون")));
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, heard);
        assertEquals(BARAN, ((TextView) a.findViewById(R.id.actv_fs_Query)).getText().toString());
        assertEquals(100, waitForResults(a).getAdapter().getItemCount());
    }

    /** Opens the action bar search on the current screen and searches the term. */
    private static void topSearch(MainActivity a, String term) {
        // Searching from the action bar switches to the search screen, limited to the screen it
        // started from.
        a.findViewById(R.id.ib_ma_Search).performClick();
        AutoCompleteTextView input = a.findViewById(R.id.actv_ma_Search);
        input.setText(term);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> currentFragment(a) instanceof SearchFragment);
        waitForResults(a);
    }

    /** The poets list row showing the name, or null while the list is still loading. */
    private static View poetRow(MainActivity a, String name) {
        RecyclerView poets = a.findViewById(R.id.rv_fp_Poets);
        // Only the laid-out children are scanned, so this finds rows that are on screen.
        for (int i = 0; i < poets.getChildCount(); i++) {
            View item = poets.getChildAt(i);
            if (((TextView) item.findViewById(R.id.tv_ip_Name)).getText().toString().equals(name))
                return item;
        }
        return null;
    }

    private static void openPoet(MainActivity a, String name, Class<?> screen) {
        // the list is filled by a background task after a delay: wait for the row itself
        waitFor(() -> poetRow(a, name) != null);
        // The row is looked up again because the earlier lookup only served the wait.
        poetRow(a, name).performClick();
        waitFor(() -> screen.isInstance(currentFragment(a)));
        settle();
    }

    @Test
    public void actionBarSearchFindsWithinThePoetOrTitleOnly() {
        MainActivity a = startApp("fa");
        a.findViewById(R.id.ll_fs_Poets).performClick();
        waitFor(() -> currentFragment(a) instanceof PoetsFragment);
        settle();
        // a poet's titles: فانوس is in 13 poems, 5 of them by this poet
        openPoet(a, "آرش نیکنام", TitlesFragment.class);
        topSearch(a, FANUS);
        RecyclerView rv = a.findViewById(R.id.rv_fs_Result);
        // Within one poet, FANUS gives 5 of its 13 hits, and the query is carried into the search
        // field.
        assertEquals(5, rv.getAdapter().getItemCount());
        for (int i = 0; i < 5; i++) assertTrue(row(rv, i), row(rv, i).startsWith("آرش نیکنام"));
        assertEquals(FANUS, ((TextView) a.findViewById(R.id.actv_fs_Query)).getText().toString());

        // Back returns through the titles screen to the poets list.
        a.onBackPressed();
        waitFor(() -> currentFragment(a) instanceof TitlesFragment);
        a.onBackPressed();
        waitFor(() -> currentFragment(a) instanceof PoetsFragment);
        settle();
        // a title's poems: باران is in 100 poems, 12 of them under this title
        openPoet(a, "پریسا مهرآیین", NamesFragment.class);
        topSearch(a, BARAN);
        rv = a.findViewById(R.id.rv_fs_Result);
        // Within one title, BARAN gives 12 of its 100 hits.
        assertEquals(12, rv.getAdapter().getItemCount());
        for (int i = 0; i < 12; i++) assertTrue(row(rv, i), row(rv, i).startsWith("پریسا مهرآیین"));
    }

    @Test
    public void highlightOfAWordThatCanMatchNoTextEnds() throws InterruptedException {
        // "ی?" can match empty text: the highlight must still move on and finish
        Spanned[] marked = new Spanned[1];
        // Runs on a daemon thread joined with a timeout, so a highlight that never ends fails the
        // test instead of hanging it.
        Thread t = new Thread(() -> marked[0] = PoemDatabase.highlightMatches(
                new SpannableString("دل و دین"), "دل-ی?", false, false));
        t.setDaemon(true);
        t.start();
        t.join(10000);
        assertFalse("the highlight never ends", t.isAlive());
        BackgroundColorSpan[] marks = marked[0].getSpans(0, marked[0].length(), BackgroundColorSpan.class);
        // The first mark covers the first two characters, the word before the optional part.
        assertEquals(0, marked[0].getSpanStart(marks[0]));
        assertEquals(2, marked[0].getSpanEnd(marks[0]));
    }

    @Test
    public void queryRulesOfEachTypeAndPlaceThePoetFilterAndTheLimit() {
        startApp("fa");
        PoemDatabase db = new PoemDatabase(RuntimeEnvironment.getApplication());
        // A limit of 0 turns the cap off, so every count below is complete.
        prefs().edit().putInt("searchLimit", 0).commit();
        // Search types are the ids of the radio buttons in the options popup.
        int normal = R.id.rb_fs_Normal, start = R.id.rb_fs_Start, end = R.id.rb_fs_End,
                whole = R.id.rb_fs_WholeWord, many = R.id.rb_fs_ManyWords, single = R.id.rb_fs_ManyWordsSinglePoem;
        // lines: each type, then exact search (spaces ignored on both sides)
        assertEquals(281, db.searchLines(normal, "", "در", false, null).size());
        assertEquals(95, db.searchLines(start, "", "در", false, null).size());
        assertEquals(89, db.searchLines(end, "", "است", false, null).size());
        assertEquals(223, db.searchLines(whole, "", "در", false, null).size());   // not دریا
        assertEquals(89, db.searchLines(whole, "", "است", false, null).size());   // last word of a line
        assertEquals(436, db.searchLines(whole, "", "چو", false, null).size());   // first word of a line
        assertEquals(3, db.searchLines(many, "", "گل-باران", false, null).size()); // in this order in one line
        assertEquals(0, db.searchLines(many, "", "باران-گل", false, null).size());
        assertEquals(9, db.searchLines(single, "", "باران-گل", false, null).size()); // anywhere in one poem
        // With exact search, a space inside the query is ignored, so it finds the same 13 hits as
        // FANUS; without exact search it finds none.
        ArrayList<SearchResult> hits = db.searchLines(normal, "", "فانو س", true, null);
        assertEquals(13, hits.size());
        assertEquals(0, db.searchLines(normal, "", "فانو س", false, null).size());
        // Line hits have type 0 and an order of at least 1; name hits have type 1, as checked
        // further down.
        assertEquals(0, hits.get(0).getType());
        assertTrue(hits.get(0).getOrder() >= 1);

        // names: each type; ends-with has no names query, so it finds nothing
        assertEquals(9, db.searchNameTitles(normal, "", "12", false, null).size());
        assertEquals(241, db.searchNameTitles(start, "", "غزل", false, null).size());
        assertEquals(0, db.searchNameTitles(end, "", "12", false, null).size());
        assertEquals(9, db.searchNameTitles(whole, "", "12", false, null).size());
        assertEquals(12, db.searchNameTitles(whole, "", "1", false, null).size());
        assertEquals(3, db.searchNameTitles(many, "", "غزل-12", false, null).size());
        assertEquals(3, db.searchNameTitles(single, "", "غزل-12", false, null).size());
        assertEquals(3, db.searchNameTitles(normal, "", "غزل شماره12", true, null).size());
        assertEquals(0, db.searchNameTitles(normal, "", "غزل شماره12", false, null).size());
        assertEquals(1, db.searchNameTitles(normal, "", "12", false, null).get(0).getType());

        // poet filter: root title ids of the chosen poets
        assertEquals(5, db.searchLines(normal, "(1)", FANUS, false, null).size());
        assertEquals(1, db.searchLines(single, "(8,9)", "باران-گل", false, null).size());
        assertEquals(4, db.searchNameTitles(normal, "(1)", "12", false, null).size());
        // scope: a poet's root title and one of its titles together; a title of another poet finds nothing
        assertEquals(18, db.searchLinesInScope(13, 14, BARAN, false, null).size());
        assertEquals(0, db.searchLinesInScope(1, 14, BARAN, false, null).size());

        // search limit: 100 unless set, 0 for none
        assertEquals(138, db.searchNameTitles(normal, "", "1", false, null).size());
        prefs().edit().putInt("searchLimit", 7).commit();
        assertEquals(7, db.searchNameTitles(normal, "", "1", false, null).size());
        assertEquals(7, db.searchLines(single, "", "باران-گل", false, null).size());
        prefs().edit().remove("searchLimit").commit();
        assertEquals(100, db.searchNameTitles(normal, "", "1", false, null).size());
    }
}
