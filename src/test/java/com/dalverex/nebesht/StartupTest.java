/*
 * Robolectric tests that drive MainActivity through its start: the first-run language dialog, the
 * copy and hash check of main.db behind a progress panel, the failure dialogs, the start screen's
 * counts and resume button, the section buttons that verify the poem database, the main menu
 * popup, night mode and the news dialog. The helpers here build the activity, press a language
 * button and idle the main looper, then read the latest dialog, popup or started intent from
 * Robolectric's shadows. AppTestSupport's waitFor and settle let background work finish before
 * each assertion. Robolectric gives each test a fresh application, so the preferences and user.db
 * rows a test writes first are what the activity sees.
 */
package com.dalverex.nebesht;

import static com.dalverex.nebesht.AppTestSupport.currentFragment;
import static com.dalverex.nebesht.AppTestSupport.prefs;
import static com.dalverex.nebesht.AppTestSupport.settle;
import static com.dalverex.nebesht.AppTestSupport.startApp;
import static com.dalverex.nebesht.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.database.UserDatabaseHelper;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.dialogs.ErrorReportDialog;
import com.dalverex.nebesht.dialogs.LanguageDialog;
import com.dalverex.nebesht.util.BackgroundTask;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

/** Issue 4: the app starts, first run, the poem database, the start screen, the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /** The app with a db_hash that no copy can match. */
    public static class WrongHashApp extends Nebesht {
        /**
         * Built on the first call and cached, so every later getResources call returns the same
         * wrapper and its override stays in force.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            // The wrapper reuses the real assets, display metrics and configuration, so every
            // string other than the overridden one resolves exactly as it would in the app.
            Resources base = super.getResources();
            if (resources == null)
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the db_hash id is replaced with a fixed constant; any other id
                        // falls through to the real lookup.
                        return id == R.string.db_hash ? "00000000000000000000000000000000" : super.getString(id);
                    }
                };
            return resources;
        }
    }

    /** A clean first launch: the language dialog, then the given language button. */
    private static ActivityController<MainActivity> firstRun(int languageButton) {
        // With no stored appLang, setup leaves the activity waiting on the language dialog instead
        // of building its screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LanguageDialog && dialog.isShowing());
        // Clicking a language recreates the activity, so callers must take controller.get()
        // afterwards rather than keep an earlier instance.
        dialog.findViewById(languageButton).performClick();
        // Idling the main looper runs the work the click posted (the dismissal and the recreate)
        // before the controller is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Waits for setupViews (run after the start screen), which wires the action bar. */
    static void ready(MainActivity activity) {
        // A listener on the menu button is the sign that setupViews has run; a click before then
        // would open no popup.
        waitFor(() -> activity.findViewById(R.id.ib_ma_Menu).hasOnClickListeners());
    }

    /**
     * Returns the latest popup shown anywhere in the application, so it must be read right after
     * the click that opens it.
     */
    static PopupWindow openMenu(MainActivity activity) {
        activity.findViewById(R.id.ib_ma_Menu).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * settle lets the chosen item's work, such as a fragment change or a started activity, finish
     * before the caller asserts.
     */
    static void menu(MainActivity activity, int item) {
        openMenu(activity).getContentView().findViewById(item).performClick();
        settle();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, a hidden dialog or a layout without a standard message view all give "", so
        // polling with equals never has to handle null.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static Dialog shown(Class<? extends Dialog> type) {
        // Searches every dialog shown so far rather than the latest one, since another dialog may
        // have opened after it; the first matching instance still showing wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (type.isInstance(dialog) && dialog.isShowing()) return dialog;
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at the end of the file; each chunk of up to 8192
            // bytes is fed into the digest.
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
        }
        // Signum 1 makes the digest a positive number, and %032x pads with leading zeros, so a
        // digest whose first byte is 0x0a gives "0a…" and always 32 hex characters, matching the
        // stored hash's form.
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }

    @Test
    public void firstLaunchAsksTheLanguageAndComesBackInIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        // No fragment container exists yet because the layout is only built once a language is
        // chosen.
        assertNull(first.findViewById(R.id.fcv_ma_Container));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LanguageDialog && dialog.isShowing());

        dialog.findViewById(R.id.btn_dl_app_lang_English).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("en", prefs().getString("appLang", ""));
        MainActivity activity = controller.get();
        // The language choice recreated the activity to apply the locale, so the controller now
        // holds a new instance.
        assertNotSame(first, activity);
        waitFor(() -> currentFragment(activity) instanceof StartFragment);
        assertEquals("en", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The title comes from the English resources, showing the new locale reached the views and
        // not only the configuration.
        assertEquals("Persian Poems", ((TextView) activity.findViewById(R.id.tv_ma_Title)).getText().toString());
    }

    @Test
    public void languageDialogExitClosesTheApp() {
        ActivityController<MainActivity> controller = firstRun(R.id.btn_dl_app_lang_Exit);
        settle();
        // Exit finishes the activity and stores no language, so appLang stays empty.
        assertTrue(controller.get().isFinishing());
        assertEquals("", prefs().getString("appLang", ""));
    }

    @Test
    public void firstRunCopiesAndChecksThePoemDatabase() throws Exception {
        // A task ahead of the copy on the tasks' one thread holds it back until the panel is seen.
        CountDownLatch hold = new CountDownLatch(1);
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    // Blocks the tasks' thread until the latch opens; an interrupt just lets the
                    // task end.
                    hold.await();
                } catch (InterruptedException ignored) {
                }
                return null;
            }
        }.execute();
        MainActivity activity = firstRun(R.id.btn_dl_app_lang_Persian).get();
        // While the copy is held, the first-run panel is visible and its progress bar has not
        // moved.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_ma_FirstRun).getVisibility());
        ProgressBar progress = activity.findViewById(R.id.pb_ma_Unzip);
        assertEquals(0, progress.getProgress());
        // Opening the latch lets the queued copy run.
        hold.countDown();

        waitFor(() -> currentFragment(activity) instanceof StartFragment);
        // A finished copy leaves the bar at 100 and hides the panel before the start screen shows.
        assertEquals(100, progress.getProgress());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_ma_FirstRun).getVisibility());
        // dbVersion 1 is recorded only after the copy is checked.
        assertEquals(1, prefs().getInt("dbVersion", 0));
        // The copied file's MD5 must equal the db_hash string resource, the same value the
        // wrong-hash test replaces.
        assertEquals(activity.getString(R.string.db_hash), md5(activity.getDatabasePath("main.db")));
        try (PoemDatabase db = new PoemDatabase(activity)) {
            assertEquals("VERIFY_OK", db.verifyData2());
        }
    }

    private static void assertDbFailureDialog(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        // The expected text is built from the failure string with the same argument the app
        // passes, so only a message with that exact argument matches.
        String failure = activity.getString(R.string.msg_db_failure, "130");
        waitFor(() -> failure.equals(dialogMessage()));
        // A failed copy records no version and shows no fragment, so the next start tries again.
        assertEquals(0, prefs().getInt("dbVersion", 0));
        assertNull(currentFragment(activity));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(application = WrongHashApp.class)
    public void aCopyWithAWrongHashIsDeletedAndTheFailureDialogShows() {
        ActivityController<MainActivity> controller = firstRun(R.id.btn_dl_app_lang_English);
        assertDbFailureDialog(controller);
        // A copy whose hash does not match is removed rather than kept.
        assertFalse(controller.get().getDatabasePath("main.db").exists());
    }

    @Test
    public void aCopyThatCannotBeWrittenShowsTheFailureDialog() {
        // A folder in the database's place cannot be deleted or written over.
        Context context = RuntimeEnvironment.getApplication();
        // Making main.db a directory with a child in it means the copy can neither delete it nor
        // write the file.
        assertTrue(new File(context.getDatabasePath("main.db"), "x").mkdirs());
        assertDbFailureDialog(firstRun(R.id.btn_dl_app_lang_English));
    }

    @Test
    public void startScreenShowsTheCountsAndRestoresTheLastPoem() {
        // Seeds user.db for poet 2: one bookmark, two stars (poems 2130 and 2131) and three notes,
        // which the start screen must show as (1), (2) and (3).
        try (UserDatabaseHelper user = new UserDatabaseHelper(RuntimeEnvironment.getApplication())) {
            user.insertBookmark(2, 2130, Color.RED, 0, 3, "p", "t", "w", 1);
            user.insertStar(2, 2130, "p", "t", 1);
            user.insertStar(2, 2131, "p", "t", 1);
            for (String title : new String[]{"a", "b", "c"}) user.insertNote(title, "n", 2130, 2, 1);
        }
        // The resume button opens the poem stored under lastNameId, here 2131 rather than the
        // bookmarked 2130.
        prefs().edit().putLong("lastNameId", 2131).commit();
        MainActivity activity = startApp("en");
        TextView notes = activity.findViewById(R.id.tv_fs_NoteCount);
        // The note count is awaited because the counts load in the background and the views stay
        // hidden until then.
        waitFor(() -> notes.getVisibility() == View.VISIBLE);
        assertEquals("(1)", ((TextView) activity.findViewById(R.id.tv_fs_BookmarkCount)).getText().toString());
        assertEquals("(2)", ((TextView) activity.findViewById(R.id.tv_fs_StarCount)).getText().toString());
        assertEquals("(3)", notes.getText().toString());

        View restore = activity.findViewById(R.id.ib_fs_Restore);
        assertEquals(View.VISIBLE, restore.getVisibility());
        restore.performClick();
        waitFor(() -> currentFragment(activity) instanceof LinesFragment);
        assertEquals(2131, ((LinesFragment) currentFragment(activity)).getNameId());
    }

    @Test
    public void eachSectionButtonVerifiesTheDatabaseThenOpensItsScreen() {
        MainActivity activity = startApp("en");
        // Each entry pairs a start-screen button id with the fragment class its click must show.
        Object[][] sections = {{R.id.ll_fs_Poets, PoetsFragment.class}, {R.id.ll_fs_Search, SearchFragment.class},
                {R.id.ll_fs_Bookmarks, BookmarksFragment.class}, {R.id.ll_fs_Stars, StarsFragment.class},
                {R.id.ll_fs_Notes, NotesFragment.class}, {R.id.ll_fs_Omen, OmenFragment.class},
                {R.id.ll_fs_Bio, BioListFragment.class}, {R.id.ll_fs_Poesy, PoesyFragment.class},
                {R.id.ll_fs_DailyPoem, DailyPoemFragment.class}};
        for (Object[] section : sections) {
            activity.findViewById((Integer) section[0]).performClick();
            waitFor(() -> ((Class<?>) section[1]).isInstance(currentFragment(activity)));
            // Going back to the start screen before each next button makes every click start from
            // the same screen.
            activity.onBackPressed();
            waitFor(() -> currentFragment(activity) instanceof StartFragment);
        }
        // After the sections pass, dbVerify is stored true and dbVersion is left at 1.
        assertTrue(prefs().getBoolean("dbVerify", false));
        assertEquals(1, prefs().getInt("dbVersion", 0));
    }

    @Test
    public void aDatabaseThatFailsVerificationIsNotOpenedAndIsCopiedAgainOnTheNextStart() {
        MainActivity activity = startApp("en");
        // The copied database is opened directly so the test can damage it under the app.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("main.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Removing one poem's lines makes the app's verification fail.
        db.execSQL("DELETE FROM Lines WHERE Name_id = 2130");
        db.close();

        // Poets checks synchronously once and offers the mismatch report for copying.
        activity.findViewById(R.id.ll_fs_Poets).performClick();
        assertEquals(activity.getString(R.string.msg_db_verify), dialogMessage());
        // The failed check is stored as dbVerify false.
        assertFalse(prefs().getBoolean("dbVerify", true));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("comparison failed"));

        // The other sections run the verify task, which resets the database version.
        activity.findViewById(R.id.ll_fs_Search).performClick();
        // Search runs the verify task in the background, so the reset message is polled for.
        waitFor(() -> activity.getString(R.string.msg_db_verify_reset).equals(dialogMessage()));
        // The reset removes the dbVersion key itself, not just its value, and the user stays on
        // the start screen.
        assertFalse(prefs().contains("dbVersion"));
        assertTrue(currentFragment(activity) instanceof StartFragment);

        // With dbVersion gone, the next launch copies main.db again, records version 1, and the
        // fresh copy verifies.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> currentFragment(next) instanceof StartFragment);
        assertEquals(1, prefs().getInt("dbVersion", 0));
        try (PoemDatabase poems = new PoemDatabase(next)) {
            assertEquals("VERIFY_OK", poems.verifyData2());
        }
    }

    @Test
    public void mainMenuItemsDoTheirJobs() {
        MainActivity activity = startApp("en");
        ready(activity);
        View menu = openMenu(activity).getContentView();
        // On the start screen the Home and error-report items are hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.tv_pmm_Home).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.tv_pmm_ErrorReport).getVisibility());
        // Starting SettingsActivity needs no settle; the started intent is recorded at once.
        menu.findViewById(R.id.tv_pmm_Settings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        menu(activity, R.id.tv_pmm_About);
        assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());

        menu(activity, R.id.tv_pmm_Invite);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the invite message with the app name, a newline, then the invitation
        // link resource.
        assertEquals(activity.getString(R.string.msg_invite, MainActivity.appName) + "\n"
                + activity.getString(R.string.invitation_url), send.getStringExtra(Intent.EXTRA_TEXT));

        // Rate: the store page on the web without the store app, the store app with it.
        menu(activity, R.id.tv_pmm_Rate);
        // No app answers the market intent yet, so Rate falls back to the web page.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.dalverex.nebesht"), nextStarted().getData());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        Uri market = Uri.parse("market://details?id=com.dalverex.nebesht");
        // Registering the store as a handler for the market intent makes it resolvable, so the
        // second Rate starts that store component instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        menu(activity, R.id.tv_pmm_Rate);
        Intent rate = nextStarted();
        assertEquals(market, rate.getData());
        assertEquals("com.android.vending", rate.getComponent().getPackageName());

        menu(activity, R.id.tv_pmm_BugReport);
        // The bug report dialog is dismissed so it does not cover the dialogs and popups that
        // follow.
        shown(BugReportDialog.class).dismiss();

        activity.findViewById(R.id.ll_fs_Bookmarks).performClick();
        waitFor(() -> currentFragment(activity) instanceof BookmarksFragment);
        // Home is used from Bookmarks because it is hidden on the start screen itself.
        menu(activity, R.id.tv_pmm_Home);
        waitFor(() -> currentFragment(activity) instanceof StartFragment);

        menu(activity, R.id.tv_pmm_Exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorReportIsOfferedInAPoem() {
        prefs().edit().putLong("lastNameId", 2130).commit();
        MainActivity activity = startApp("en");
        ready(activity);
        activity.findViewById(R.id.ib_fs_Restore).performClick();
        waitFor(() -> currentFragment(activity) instanceof LinesFragment);
        LinesFragment lines = (LinesFragment) currentFragment(activity);
        // The menu is opened only once the poem's title has loaded, and the error-report item must
        // then be visible.
        waitFor(() -> lines.getPageTitle() != null && !lines.getPageTitle().isEmpty());
        View item = openMenu(activity).getContentView().findViewById(R.id.tv_pmm_ErrorReport);
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        settle();
        // The error report dialog must be among those shown after the item's click.
        shown(ErrorReportDialog.class);
    }

    @Test
    public void actionBarShowsWhenAskedVisibleAndHidesWhenAskedHidden() {
        MainActivity activity = startApp("en");
        View bar = activity.findViewById(R.id.rl_ma_ActionBar);
        // Hiding sets GONE rather than INVISIBLE, so the bar takes no space.
        activity.setActionBarVisible(false);
        assertEquals(View.GONE, bar.getVisibility());
        activity.setActionBarVisible(true);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void nightModeButtonAndMenuItemSwitchItAndStoreIt() {
        MainActivity activity = startApp("en");
        ready(activity);
        int night = ContextCompat.getColor(activity, R.color.colorStatusBarNight);
        int day = ContextCompat.getColor(activity, R.color.colorPrimary);
        // Night mode is off by default, with the stored value false.
        assertFalse(prefs().getBoolean("nightMode", true));

        activity.findViewById(R.id.ib_ma_NightMode).performClick();
        settle();
        assertTrue(prefs().getBoolean("nightMode", false));
        // The status bar takes the night colour as soon as the button switches the mode.
        assertEquals(night, activity.getWindow().getStatusBarColor());

        TextView item = openMenu(activity).getContentView().findViewById(R.id.tv_pmm_NightMode);
        // While night mode is on, the menu item offers day mode; clicking it switches back and
        // restores the primary colour.
        assertEquals(activity.getString(R.string.mnu_day_mode), item.getText().toString());
        item.performClick();
        settle();
        assertFalse(prefs().getBoolean("nightMode", true));
        assertEquals(day, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void newsDialogFollowsTheStartOnceAndTheAdContainerStaysHidden() {
        // A stored language skips the language dialog, and the launcher intent is what the news
        // dialog follows.
        prefs().edit().putString("appLang", "en").commit();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // One news dialog carries the notes for both versions.
        waitFor(() -> dialogMessage().contains(activity.getString(R.string.ver_news_50)));
        assertTrue(dialogMessage().contains(activity.getString(R.string.ver_news_40)));
        AlertDialog news = (AlertDialog) ShadowDialog.getLatestDialog();
        // Its neutral button marks both versions as seen under their version keys.
        news.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertTrue(prefs().getBoolean("5.0", false) && prefs().getBoolean("4.0", false));

        FrameLayout ads = activity.findViewById(R.id.fl_ma_adContainer);
        // The banner AdView is added as the container's only child, yet the container itself stays
        // GONE.
        waitFor(() -> ads.getChildCount() == 1);
        settle();
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, ads.getVisibility());

        MainActivity next = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        waitFor(() -> currentFragment(next) instanceof StartFragment);
        ready(next);
        settle();
        // On the next launch the latest dialog is still the old news dialog, so no news was shown
        // again.
        assertSame(news, ShadowDialog.getLatestDialog());
    }
}
