/*
 * Drives the app under Robolectric to check four start-screen features: the five-slot daily poem
 * list, the omen draw, the letter-based couplet search (poesy) and poet biographies. The first
 * group of tests seeds SharedPreferences and starts MainActivity through AppTestSupport. Each then
 * clicks into a feature with open and reads rows, dialogs, popups and fragment arguments, with
 * readerNameId reporting which poem the reader received. The second group calls DailyPoemFragment
 * and PoemDatabase directly and compares their results with counts and lines read straight from
 * the copied main.db. Stored text sits 16 code points higher: database helpers undo that with
 * unshift, and count applies it to the search letter with shift.
 */
package com.dalverex.nebesht;

import static com.dalverex.nebesht.AppTestSupport.currentFragment;
import static com.dalverex.nebesht.AppTestSupport.prefs;
import static com.dalverex.nebesht.AppTestSupport.settle;
import static com.dalverex.nebesht.AppTestSupport.startApp;
import static com.dalverex.nebesht.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.model.PoesyResult;
import com.dalverex.nebesht.model.OmenPair;
import com.dalverex.nebesht.util.BackgroundTask;
import com.dalverex.nebesht.util.CommonUtils;
import com.dalverex.nebesht.util.DateFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Daily poem, omen, poesy and biographies, from the start screen (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class DailyOmenPoesyBioTest {

    // --- jobs through MainActivity ---

    @Test
    public void dailyPoemShowsFiveDaysReloadsFromChosenPoetAndOpensReader() {
        // Slot i is seeded with poem 2130+i and fake dates, and dailyPoemLastDate is set to today
        // so the fragment shows these five unchanged instead of rotating them; only slot 1 carries
        // today's real date.
        String todayFa = DateFormatter.formatDate((byte) 1, true, (byte) 1);
        SharedPreferences.Editor ed = prefs().edit().putString("dailyPoemLastDate", todayFa);
        for (int i = 1; i <= 5; i++)
            ed.putLong("dailyPoemNameId" + i, 2130 + i)
                    .putString("dailyPoemDate" + i, i == 1 ? todayFa : "fa" + i)
                    .putString("dailyPoemDateEn" + i, "en" + i);
        ed.commit();
        MainActivity activity = startApp("fa");
        open(activity, R.id.ll_fs_DailyPoem, DailyPoemFragment.class);
        RecyclerView list = activity.findViewById(R.id.rv_fdp_Poems);
        // The adapter is set once loading finishes, so an item count of 5 confirms every seeded
        // slot was found.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        assertEquals(todayFa, rowText(list, 0, R.id.tv_idp_Date));
        assertEquals("fa3", rowText(list, 2, R.id.tv_idp_Date));
        // Row 0 is slot 1, so it shows poem 2131; row 2 is slot 3 and keeps its stored date "fa3".
        assertEquals(firstLine(2131), rowText(list, 0, R.id.tv_idp_Line1));

        // poets button: choose only the poet whose root title is 9, then reload today's poem
        activity.findViewById(R.id.ib_fdp_Poets).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView poets = dialog.findViewById(R.id.lv_lsp_Poets);
        // The dialog lists four poets; after clearing all of them, checking the third one must
        // store the filter string "(9)".
        waitFor(() -> poets.getChildCount() == 4);
        dialog.findViewById(R.id.ib_lsp_PoetsSelNone).performClick();
        settle();
        poets.getChildAt(2).findViewById(R.id.cb_isp_Poet).performClick();
        dialog.findViewById(R.id.btn_dsp_Save).performClick();
        settle();
        assertEquals("(9)", prefs().getString("dailyPoemPoets", ""));

        // Reload picks another poem from the filtered poet for slot 1 alone, stores its id back in
        // dailyPoemNameId1 and keeps today's date on the row.
        row(list, 0).findViewById(R.id.ib_idp_Reload).performClick();
        settle();
        long reloaded = prefs().getLong("dailyPoemNameId1", -1);
        assertNotEquals(2131, reloaded);
        assertEquals(9, rootTitleOf(reloaded));
        assertEquals(firstLine(reloaded), rowText(list, 0, R.id.tv_idp_Line1));
        assertEquals(todayFa, rowText(list, 0, R.id.tv_idp_Date));

        // Row 3 is slot 4, seeded with 2130+4, so the reader must open poem 2134.
        row(list, 3).performClick();
        assertEquals(2134, readerNameId(activity));
    }

    /**
     * Slot 2 holds id 99999, which matches no poem, so only four rows appear; dates stay with
     * their own poems instead of shifting up, e.g. row 1 shows poem 2133 with "fa3", not "fa2".
     */
    @Test
    public void dailyPoemMissingFromTheDatabaseLeavesTheOthersTheirOwnDates() {
        String todayFa = DateFormatter.formatDate((byte) 1, true, (byte) 1);
        SharedPreferences.Editor ed = prefs().edit().putString("dailyPoemLastDate", todayFa);
        for (int i = 1; i <= 5; i++)
            ed.putLong("dailyPoemNameId" + i, i == 2 ? 99999 : 2130 + i).putString("dailyPoemDate" + i, "fa" + i);
        ed.commit();
        MainActivity activity = startApp("fa");
        open(activity, R.id.ll_fs_DailyPoem, DailyPoemFragment.class);
        RecyclerView list = activity.findViewById(R.id.rv_fdp_Poems);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        assertEquals("fa1", rowText(list, 0, R.id.tv_idp_Date));
        assertEquals(firstLine(2133), rowText(list, 1, R.id.tv_idp_Line1));
        assertEquals("fa3", rowText(list, 1, R.id.tv_idp_Date));
        assertEquals("fa5", rowText(list, 3, R.id.tv_idp_Date));
    }

    @Test
    public void omenShowsIntroDrawsTwoPoemsAndOpensEach() throws Exception {
        // Clears the first-load info sheets so that onBackPressed leaves the reader rather than
        // closing a sheet.
        noReaderInfoSheets();
        MainActivity activity = startApp("fa");
        open(activity, R.id.ll_fs_Omen, OmenFragment.class);
        TextView intro = activity.findViewById(R.id.tv_fo_Intro);
        // Clicking the intro header reveals text loaded from the omen.html asset; both sides are
        // trimmed because asset adds a newline after the last line.
        activity.findViewById(R.id.ll_fo_Intro).performClick();
        assertEquals(View.VISIBLE, intro.getVisibility());
        assertEquals(asset("omen.html").trim(), intro.getText().toString().trim());

        // The draw completes asynchronously, so the test waits for the omens block to become
        // visible before reading both texts.
        activity.findViewById(R.id.btn_fo_OmenGo).performClick();
        View omens = activity.findViewById(R.id.ll_fo_Omens);
        waitFor(() -> omens.getVisibility() == View.VISIBLE);
        String omen = ((TextView) activity.findViewById(R.id.tv_fo_Omen)).getText().toString();
        String next = ((TextView) activity.findViewById(R.id.tv_fo_OmenNext)).getText().toString();

        activity.findViewById(R.id.ll_fo_Omen).performClick();
        long id = readerNameId(activity);
        // The drawn poem must lie in 2130 to 2622, and the second card opens the poem right after
        // it, id + 1; each card's text begins with its poem's first line.
        assertTrue(id >= 2130 && id <= 2622);
        assertTrue(omen.startsWith(firstLine(id)));
        activity.onBackPressed();
        waitFor(() -> currentFragment(activity) instanceof OmenFragment);
        activity.findViewById(R.id.ll_fo_OmenNext).performClick();
        assertEquals(id + 1, readerNameId(activity));
        assertTrue(next.startsWith(firstLine(id + 1)));
    }

    @Test
    public void poesyListsCoupletsOfLetterFromChosenPoetsOpensOneAndBackCancels() throws Exception {
        noReaderInfoSheets();
        MainActivity activity = startApp("fa");
        PoesyFragment poesy = open(activity, R.id.ll_fs_Poesy, PoesyFragment.class);
        // The options popup holds the same poet list as the daily poem dialog; leaving only the
        // third poet checked limits results to root title 9, as the row checks below assert.
        activity.findViewById(R.id.ib_fp_ShowOptions).performClick();
        settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView poets = popup.getContentView().findViewById(R.id.lv_lsp_Poets);
        popup.getContentView().findViewById(R.id.ib_lsp_PoetsSelNone).performClick();
        settle();
        poets.getChildAt(2).findViewById(R.id.cb_isp_Poet).performClick();
        popup.dismiss();

        RecyclerView letters = activity.findViewById(R.id.rv_fp_Alphabets);
        RecyclerView results = activity.findViewById(R.id.rv_fp_Results);
        TextView count = activity.findViewById(R.id.tv_fp_Count);
        // clickLetter checks that strip positions 2 and 7 hold the expected letters before
        // clicking, so a reordered strip fails there rather than in the results.
        for (int position : new int[]{2, 7}) {
            String letter = position == 2 ? "\u0628" : "\u0686";
            clickLetter(letters, position, letter);
            waitFor(() -> results.getVisibility() == View.VISIBLE && results.getChildCount() > 0);
            settle();
            // The results list is read by reflection, and the count label must show its size in
            // localized digits.
            List<PoesyResult> found = field(poesy, "results");
            assertFalse(found.isEmpty());
            assertEquals(activity.getString(R.string.msg_search_found,
                    CommonUtils.toLocalizedString(String.valueOf(found.size()))), count.getText().toString());
            for (int i = 0; i < results.getChildCount(); i++) {
                View row = results.getChildAt(i);
                // Rows are matched to results through their adapter position, since the visible
                // children need not start at position 0.
                PoesyResult r = found.get(results.getChildAdapterPosition(row));
                assertEquals(r.getFirstLine(), ((TextView) row.findViewById(R.id.tv_ipr_Line1)).getText().toString());
                assertTrue(r.getFirstLine().startsWith(letter));
                assertEquals(9, rootTitleOf(r.getId()));
            }
        }
        // After the second letter's search, result 1 must open the reader at its poem and at its
        // line order, passed as ARG_ORDER.
        PoesyResult picked = ((List<PoesyResult>) field(poesy, "results")).get(1);
        results.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(picked.getId(), readerNameId(activity));
        assertEquals(picked.getPosition(), ((LinesFragment) currentFragment(activity)).requireArguments().getInt("ARG_ORDER"));

        activity.onBackPressed();
        waitFor(() -> currentFragment(activity) == poesy);
        settle();
        // A new search is started and back is pressed while it may still run; the captured
        // searchTask must end cancelled and the app must return to the start screen.
        clickLetter(letters, 1, "\u0627");
        BackgroundTask<?, ?, ?> running = field(poesy, "searchTask");
        activity.onBackPressed();
        assertTrue(running.isCancelled());
        waitFor(() -> currentFragment(activity) instanceof StartFragment);
    }

    @Test
    public void biographyListOpensPoetBioWithSourceLine() throws Exception {
        // English locale, so the source line reads "Source: free encyclopedias".
        MainActivity activity = startApp("en");
        open(activity, R.id.ll_fs_Bio, BioListFragment.class);
        ListView list = activity.findViewById(R.id.lv_fbl_BioList);
        waitFor(() -> list.getChildCount() == 4);
        // The third listed poet's biography comes from the asset bios/9; the expected text is that
        // asset, which ends in a newline, then a blank line and the bio_source string.
        TextView name = list.getChildAt(2).findViewById(R.id.tv_ibp_Poet);
        String poet = name.getText().toString();
        name.performClick();
        waitFor(() -> currentFragment(activity) instanceof BioFragment);
        TextView bio = activity.findViewById(R.id.tv_fb_Bio);
        String expected = asset("bios/9") + "\n\n" + activity.getString(R.string.bio_source);
        waitFor(() -> expected.equals(bio.getText().toString()));
        assertTrue(expected.endsWith("Source: free encyclopedias"));
        // The title bar shows the bio label with the poet's name on a second line.
        assertEquals(activity.getString(R.string.bio) + "\n" + poet, activity.getTitleText());
    }

    // --- rules ---

    @Test
    public void dailyPoemsRotateOncePerDayKeepingFiveSlotsWithStoredDates() {
        // dailyPoemLastDate "old" differs from today, so ensureDailyPoemsForToday must rotate
        // once; the slots start with 2141 to 2145 and dates "faN"/"enN", and ensureDatabase runs
        // first because the call reads the database.
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor ed = prefs().edit().putString("dailyPoemLastDate", "old")
                .putString("dailyPoemPoets", "(9)");
        for (int i = 1; i <= 5; i++)
            ed.putLong("dailyPoemNameId" + i, 2140 + i).putString("dailyPoemDate" + i, "fa" + i)
                    .putString("dailyPoemDateEn" + i, "en" + i);
        ed.commit();
        new PoemDatabase(app).ensureDatabase(null);
        DailyPoemFragment.ensureDailyPoemsForToday(app);

        String todayFa = DateFormatter.formatDate((byte) 1, true, (byte) 1);
        String todayEn = DateFormatter.formatDate((byte) 2, true, (byte) 2);
        // Slot 1 gets a new poem of root title 9 that is none of the five seeded ids, the widget's
        // poem id is set to the same value, and slot 1's dates become today's in both calendars.
        long today = prefs().getLong("dailyPoemNameId1", -1);
        assertEquals(9, rootTitleOf(today));
        assertTrue(today < 2141 || today > 2145);
        assertEquals(today, prefs().getLong("widgetPoemNameId", -1));
        assertEquals(todayFa, prefs().getString("dailyPoemDate1", ""));
        assertEquals(todayEn, prefs().getString("dailyPoemDateEn1", ""));
        assertEquals(todayFa, prefs().getString("dailyPoemLastDate", ""));
        // Every other slot takes the previous slot's values: slot 2 gets 2141, "fa1", "en1" and
        // slot 5 gets 2144, "fa4", "en4", so 2145 drops out.
        for (int i = 2; i <= 5; i++) {
            assertEquals(2140 + i - 1, prefs().getLong("dailyPoemNameId" + i, -1));
            assertEquals("fa" + (i - 1), prefs().getString("dailyPoemDate" + i, ""));
            assertEquals("en" + (i - 1), prefs().getString("dailyPoemDateEn" + i, ""));
        }
        // the same day again changes nothing
        DailyPoemFragment.ensureDailyPoemsForToday(app);
        assertEquals(today, prefs().getLong("dailyPoemNameId1", -1));
        // Slot 5 still holding 2144 shows that the second call on the same day did not shift
        // again.
        assertEquals(2144, prefs().getLong("dailyPoemNameId5", -1));

        // Persian solar date with Persian digits; English Gregorian date with Latin digits
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        // The solar year is the Gregorian year minus 621 or 622, depending on whether the solar
        // new year has passed, so either value written in Persian digits is accepted.
        assertTrue(todayFa, todayFa.contains(persianDigits(year - 621)) || todayFa.contains(persianDigits(year - 622)));
        assertTrue(todayEn, todayEn.contains(String.valueOf(year)));
    }

    @Test
    public void dailyShuffleAndWidgetPoemsEndWhenTheChosenPoetHasNoOtherPoem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app is started first so main.db has been copied into place before it is edited
        // read-write.
        MainActivity activity = startApp("fa");
        long only;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("main.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // the poet of root title 8 keeps one poem; the others go to the poet of root title 1
            db.execSQL("UPDATE Names SET Title_id = 1 WHERE Title_id = 8 AND ID > (SELECT MIN(ID) FROM Names WHERE Title_id = 8)");
            // After the UPDATE only the lowest Names ID keeps Title_id 8, so this query returns
            // exactly one id.
            only = DatabaseUtils.longForQuery(db, "SELECT ID FROM Names WHERE Title_id = 8", null);
        }
        // dailyPoemPoets "(8)" limits picks to that poet, and slot 1 already holds its one poem,
        // so no different poem exists to choose.
        SharedPreferences.Editor ed = prefs().edit().putString("dailyPoemPoets", "(8)").putString("dailyPoemLastDate", "old");
        for (int i = 1; i <= 5; i++) ed.putLong("dailyPoemNameId" + i, i == 1 ? only : 2130 + i);
        ed.commit();
        // a new day, the poet's one poem stored already
        assertTrue(ends(() -> DailyPoemFragment.ensureDailyPoemsForToday(app)));
        // The call ran through ends, so a search for a different poem that never stops fails the
        // test after 20 seconds instead of hanging it; the day still rolls over and slot 1 keeps
        // the only poem.
        assertEquals(DateFormatter.formatDate((byte) 1, true, (byte) 1), prefs().getString("dailyPoemLastDate", ""));
        assertEquals(only, prefs().getLong("dailyPoemNameId1", -1));
        // the widget's interval passes
        assertTrue(ends(() -> DailyPoemFragment.updateWidgetPoem(app, 0, 0)));
        // The widget likewise falls back to the only poem.
        assertEquals(only, prefs().getLong("widgetPoemNameId", -1));
        // shuffle on today's poem
        open(activity, R.id.ll_fs_DailyPoem, DailyPoemFragment.class);
        RecyclerView list = activity.findViewById(R.id.rv_fdp_Poems);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View reload = row(list, 0).findViewById(R.id.ib_idp_Reload);
        // The reload click also runs on a separate thread for the same reason, and the row then
        // still shows the only poem.
        assertTrue(ends(reload::performClick));
        settle();
        assertEquals(only, prefs().getLong("dailyPoemNameId1", -1));
        assertEquals(firstLine(only), rowText(list, 0, R.id.tv_idp_Line1));
    }

    @Test
    public void omenDrawsFrom2130To2622AndTheNextPoem() {
        Context app = RuntimeEnvironment.getApplication();
        PoemDatabase db = new PoemDatabase(app);
        db.ensureDatabase(null);
        // Across 200 random draws, each pair must fall in 2130 to 2622, pair with the next id, and
        // begin with each poem's first line; the first text also ends with the " . . . . . "
        // trailer.
        for (int i = 0; i < 200; i++) {
            OmenPair r = db.getRandomVersePair();
            assertTrue(r.getPoemId() >= 2130 && r.getPoemId() <= 2622);
            assertEquals(r.getPoemId() + 1, r.getNextPoemId());
            assertTrue(r.getText().toString().startsWith(firstLine(r.getPoemId())));
            assertTrue(r.getNextText().toString().startsWith(firstLine(r.getNextPoemId())));
            assertTrue(r.getText().toString().endsWith(" . . . . . "));
        }
        // every draw in the range finds lines for both poems on the shipped database
        try (Cursor c = mainDb().rawQuery("SELECT COUNT(DISTINCT Name_id) FROM Lines WHERE TOrder = 1 AND Name_id BETWEEN 2130 AND 2623", null)) {
            // The range 2130 to 2623 holds 494 ids, so a count of 494 means every id in it has a
            // line at order 1, including 2623 as the next poem of a draw at 2622.
            c.moveToFirst();
            assertEquals(494, c.getInt(0));
        }
    }

    @Test
    public void poesyMatchesCoupletsWhoseFirstLineStartsWithTheLetter() {
        Context app = RuntimeEnvironment.getApplication();
        PoemDatabase db = new PoemDatabase(app);
        db.ensureDatabase(null);
        // An empty poet filter searches all poets, while "(8,13)" restricts the search to those
        // two, which the expected count writes as an IN clause on Poets.Title_id.
        ArrayList<PoesyResult> alef = db.searchCouplets("\u0627", "");
        ArrayList<PoesyResult> madda = db.searchCouplets("\u0622", "(8,13)");
        // count caps at 100, so each result list must be capped the same way; a letter with 250
        // matching lines would expect 100.
        assertEquals(count("\u0627", ""), alef.size());
        assertEquals(count("\u0622", " AND t.Title_id IN (8,13)"), madda.size());
        Set<Long> roots = new HashSet<>();
        for (PoesyResult r : madda) roots.add(rootTitleOf(r.getId()));
        // The madda results must cover both root titles 8 and 13 and no other.
        assertTrue(roots.contains(8L) && roots.contains(13L) && roots.size() == 2);
        for (PoesyResult r : alef) {
            assertTrue(r.getFirstLine().startsWith("\u0627"));
            // Each result's second line is the stored line at the order right after its position.
            assertEquals(lineAt(r.getId(), r.getPosition() + 1), r.getSecondLine());
        }
        // An empty letter returns no results.
        assertTrue(db.searchCouplets("", "").isEmpty());
    }

    // --- helpers ---

    /** No info sheet on the poem's first load: the one that shows the floating toolbar takes the first back press. */
    private static void noReaderInfoSheets() {
        prefs().edit().putBoolean("floatToolbarInfo", false).putBoolean("imageCreatorSeen", true)
                .putBoolean("pageNavIntro", true).commit();
    }

    /**
     * Clicks a start-screen button and waits until the expected fragment is current and its view
     * exists, since the transaction and view creation finish asynchronously; returns it cast to
     * the requested type.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T open(MainActivity activity, int button, Class<T> type) {
        activity.findViewById(button).performClick();
        waitFor(() -> type.isInstance(currentFragment(activity)) && currentFragment(activity).getView() != null);
        return (T) currentFragment(activity);
    }

    /**
     * Waits for the reader fragment, then returns the poem id it was opened with, taken from its
     * arguments.
     */
    private static long readerNameId(MainActivity activity) {
        waitFor(() -> currentFragment(activity) instanceof LinesFragment);
        return currentFragment(activity).requireArguments().getLong("ARG_NAME_ID");
    }

    /**
     * Scrolls the row into view and settles layout first, since findViewHolderForAdapterPosition
     * returns null for a row that has not been laid out.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    // position in the alphabet strip (Persian order)
    private static void clickLetter(RecyclerView letters, int position, String letter) {
        // The label check ensures the intended letter is clicked, even if the strip's order
        // changes.
        View row = row(letters, position);
        assertEquals(letter, ((TextView) row.findViewById(R.id.tv_ia_Alphabet)).getText().toString());
        row.performClick();
    }

    /**
     * Reads a field by reflection; getDeclaredField looks only at the runtime class itself, not
     * its superclasses, and throws NoSuchFieldException when the name is absent.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Runs the call on a thread of its own; false when it has not ended after 20 seconds (a hang). */
    private static boolean ends(Runnable call) throws InterruptedException {
        // A daemon thread cannot keep the JVM alive if the call hangs; join waits at most 20000 ms
        // before isAlive is checked.
        Thread thread = new Thread(call);
        thread.setDaemon(true);
        thread.start();
        thread.join(20000);
        return !thread.isAlive();
    }

    /**
     * Reads the asset line by line and appends a newline after every line, including the last, so
     * any non-empty result ends in "\n".
     */
    private static String asset(String path) throws Exception {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open(path)))) {
            StringBuilder sb = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) sb.append(line).append("\n");
            return sb.toString();
        }
    }

    private static String persianDigits(int n) {
        StringBuilder sb = new StringBuilder();
        // Each ASCII digit maps to 0x06F0 plus its value, e.g. "13" becomes U+06F1 U+06F3.
        for (char c : String.valueOf(n).toCharArray()) sb.append((char) (c - '0' + 0x06F0));
        return sb.toString();
    }

    // the shipped database as the app copied it, read directly
    private static SQLiteDatabase mainDb() {
        // Opened read-only at main.db's path; every caller closes it with try-with-resources.
        return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("main.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Lowers every char by 16, reversing shift, so stored line text compares equal to the text the
     * app displays.
     */
    private static String unshift(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) sb.append((char) (c - 16));
        return sb.toString();
    }

    /**
     * Raises every char by 16 so a search letter can be compared with stored text inside SQL.
     */
    private static String shift(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) sb.append((char) (c + 16));
        return sb.toString();
    }

    /**
     * Returns the trimmed, unshifted text of the line at that order, or "" when the poem has no
     * such line.
     */
    private static String lineAt(long nameId, int order) {
        try (SQLiteDatabase db = mainDb(); Cursor c = db.rawQuery("SELECT Text FROM Lines WHERE Name_id = ? AND TOrder = ?",
                new String[]{String.valueOf(nameId), String.valueOf(order)})) {
            return c.moveToFirst() ? unshift(c.getString(0)).trim() : "";
        }
    }

    private static String firstLine(long nameId) {
        return lineAt(nameId, 1);
    }

    /**
     * Follows Names to Titles to Poets and returns the poet's Title_id, the root title the tests
     * compare; returns -1 when the poem id is not found.
     */
    private static long rootTitleOf(long nameId) {
        try (SQLiteDatabase db = mainDb(); Cursor c = db.rawQuery("SELECT p.Title_id FROM Names n JOIN Titles t ON n.Title_id = t.ID "
                + "JOIN Poets p ON t.Poet_id = p.ID WHERE n.ID = ?", new String[]{String.valueOf(nameId)})) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /**
     * Counts lines with Align 0 whose stored first char equals the shifted letter, narrowed by the
     * optional filter on Poets alias t and capped at 100; the filter is appended as raw SQL, so it
     * must begin with " AND".
     */
    private static int count(String letter, String filter) {
        try (SQLiteDatabase db = mainDb(); Cursor c = db.rawQuery("SELECT COUNT(*) FROM Lines l JOIN Names n ON l.Name_id = n.ID "
                + "JOIN Titles t0 ON n.Title_id = t0.ID JOIN Poets t ON t0.Poet_id = t.ID WHERE l.Align = 0 AND substr(l.Text, 1, 1) = ?"
                + filter, new String[]{shift(letter)})) {
            c.moveToFirst();
            return Math.min(c.getInt(0), 100);
        }
    }
}
