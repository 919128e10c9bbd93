/*
 * Robolectric tests drive the Settings screen end to end. Each test starts MainActivity in a
 * chosen language, opens SettingsActivity through the main menu, changes its controls, leaves with
 * back, and then checks both the stored preferences and how the app behaves afterwards.
 * openSettings keeps the MainActivity controller in a field, so backToApp can pause and resume
 * that same activity, which is when the tests expect it to apply changed settings. Tests that need
 * a fresh start use AppTestSupport.startApp instead. Preferences written before openSettings shape
 * what the app shows when Settings opens.
 */
package com.dalverex.nebesht;

import static com.dalverex.nebesht.AppTestSupport.currentFragment;
import static com.dalverex.nebesht.AppTestSupport.prefs;
import static com.dalverex.nebesht.AppTestSupport.settle;
import static com.dalverex.nebesht.AppTestSupport.snackbar;
import static com.dalverex.nebesht.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.database.UserDatabaseHelper;
import com.dalverex.nebesht.dialogs.ColorPickerDialog;
import com.dalverex.nebesht.dialogs.PoetSelectionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Issue 11: settings, language and About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Controller of the MainActivity built by openSettings, replaced on each call; backToApp and
     * the checks made after Settings closes use it.
     */
    private ActivityController<MainActivity> main;

    /** Starts the app in the language and opens Settings from its main menu. */
    private SettingsActivity openSettings(String lang) {
        // The language is committed before MainActivity is built, so the activity reads it at its
        // start.
        prefs().edit().putString("appLang", lang).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The menu is tapped only after the start screen is shown, since waitFor polls until
        // StartFragment is current.
        waitFor(() -> currentFragment(main.get()) instanceof StartFragment);
        StartupTest.ready(main.get());
        StartupTest.menu(main.get(), R.id.tv_pmm_Settings);
        // SettingsActivity is built from the intent MainActivity really started, so it gets
        // whatever extras the app put there.
        Intent intent = StartupTest.nextStarted();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Back from Settings to the app. */
    private void backToApp(SettingsActivity settings) {
        // Back must finish Settings when every field is valid; the bounds test shows it stays open
        // otherwise.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Pausing and resuming the still-open MainActivity mimics returning to it from Settings.
        main.pause().resume();
        settle();
    }

    /** Settings shows one bar, its layout's own with the screen's title, at the window's top: the theme gives none. */
    private static void assertOwnBarOnly(SettingsActivity settings) {
        // A null support action bar shows the theme supplies none, and a top of 0 in the window
        // shows nothing sits above the layout's own bar.
        assertNull(settings.getSupportActionBar());
        ViewGroup bar = settings.findViewById(R.id.ll_sa_ActionBar);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        assertEquals(0, at[1]);
        assertEquals(settings.getString(R.string.sett_title), ((TextView) bar.getChildAt(0)).getText().toString());
    }

    private static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Sets the text directly, without focus or key events, as if the user had typed it.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Choosing Persian stores "fa", closes Settings and starts a new Settings intent, which the
     * test builds by hand. That copy shows Persian checked and runs in the "fa" locale. Leaving it
     * also finishes MainActivity, whose relaunch comes up in Persian with a right-to-left layout.
     */
    @Test
    public void languageChoiceBringsSettingsAndTheAppBackInIt() {
        SettingsActivity settings = openSettings("en");
        assertOwnBarOnly(settings);
        assertTrue(((CompoundButton) settings.findViewById(R.id.rb_sa_lang_English)).isChecked());
        click(settings, R.id.rb_sa_lang_Persian);
        assertEquals("fa", prefs().getString("appLang", ""));
        assertTrue(settings.isFinishing());
        Intent again = StartupTest.nextStarted();
        assertEquals(SettingsActivity.class.getName(), again.getComponent().getClassName());
        SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class, again).setup().get();
        assertTrue(((CompoundButton) restarted.findViewById(R.id.rb_sa_lang_Persian)).isChecked());
        assertOwnBarOnly(restarted);
        assertEquals("fa", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // Leaving Settings after a language change makes MainActivity finish, and the next started
        // intent is the app's relaunch.
        backToApp(restarted);
        assertTrue(main.get().isFinishing());
        MainActivity app = Robolectric.buildActivity(MainActivity.class, StartupTest.nextStarted()).setup().get();
        waitFor(() -> currentFragment(app) instanceof StartFragment);
        assertEquals(app.getString(R.string.persian_poems), ((TextView) app.findViewById(R.id.tv_ma_Title)).getText().toString());
        assertEquals("fa", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, app.getWindow().getDecorView().getLayoutDirection());
    }

    /**
     * lastNameId gives a last-read place, so the Restore button can open LinesFragment. Every
     * reading option is changed in Settings, then checked both in the preferences and on the
     * reader's text and toolbars.
     */
    @Test
    public void readingSettingsAreStoredAndUsedByTheReader() {
        // no intro sheet: its showing of the floating toolbar would race the tap below
        prefs().edit().putLong("lastNameId", 2130).putBoolean("floatToolbarInfo", false)
                .putBoolean("imageCreatorSeen", true).putBoolean("pageNavIntro", true).commit();
        SettingsActivity settings = openSettings("en");
        // The Large size is stored as fontSize 3, as asserted below.
        click(settings, R.id.rb_sa_font_size_Large);
        click(settings, R.id.ib_sa_TextColor);
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.sb_dcp_Red)).setProgress(200);
        picker.findViewById(R.id.btn_dcp_Select).performClick();
        SeekBar lineSpace = settings.findViewById(R.id.sb_sa_LineSpace);
        // The bar starts at position 4, and one step right gives position 5, which is stored as
        // the multiplier 1.625.
        assertEquals(4, lineSpace.getProgress());
        // A key press moves the bar one step and, unlike setProgress, reports the change as coming
        // from the user.
        lineSpace.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        click(settings, R.id.cb_sa_Numeration);
        click(settings, R.id.cb_sa_Divider);
        click(settings, R.id.rb_sa_align_Center);
        click(settings, R.id.rb_sa_lines_toolbar_Bottom);
        click(settings, R.id.cb_sa_FloatToolbarAutoHide);
        // A one-second delay keeps the wait for the toolbar to hide at the end of this test short.
        type(settings, R.id.et_sa_FloatToolbarAutoHideDelay, "1");
        click(settings, R.id.cb_sa_FloatToolbarCanMove);
        backToApp(settings);

        // The default of 0 cannot pass the red check, so the colour must have been written.
        int color = prefs().getInt("linesTextColor", 0);
        assertEquals(200, android.graphics.Color.red(color));
        assertEquals(3, prefs().getInt("fontSize", 0));
        assertEquals(1.625f, prefs().getFloat("linesLineSpace", 0), 0.001f);
        assertEquals(1, prefs().getInt("floatToolbarAutoHideDelay", 0));

        MainActivity app = main.get();
        click(app, R.id.ib_fs_Restore);
        waitFor(() -> currentFragment(app) instanceof LinesFragment);
        TextView text = app.findViewById(R.id.tv_fl_Lines);
        // "(1)" followed by a line break appears only once numbered lines have loaded, because
        // Numeration was clicked.
        waitFor(() -> text.getText().toString().contains("(1)\n"));
        settle();
        // settle lets the reader apply the stored style before size, colour and spacing are read
        // from the view.
        assertEquals(app.getResources().getDimension(R.dimen.textLarge), text.getTextSize(), 0.01f);
        assertEquals(color, text.getCurrentTextColor());
        assertEquals(1.625f, text.getLineSpacingMultiplier(), 0.001f);
        Spanned lines = (Spanned) text.getText();
        assertTrue(lines.toString().contains("(1)\n"));
        // No line carries its own size span, and any alignment span differs from normal because
        // Center was chosen.
        assertEquals(0, lines.getSpans(0, lines.length(), AbsoluteSizeSpan.class).length);
        for (AlignmentSpan span : lines.getSpans(0, lines.length(), AlignmentSpan.class))
            assertNotEquals(Layout.Alignment.ALIGN_NORMAL, span.getAlignment());
        RelativeLayout.LayoutParams bar = (RelativeLayout.LayoutParams) app.findViewById(R.id.rl_fl_TopBar).getLayoutParams();
        // The Bottom choice pins the lines toolbar to the parent's bottom.
        assertEquals(RelativeLayout.TRUE, bar.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        // The floating toolbar comes with a tap, cannot be moved, and hides after a second.
        text.performClick();
        View toolbar = app.findViewById(R.id.fl_fl_ToolbarFloat);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // CanMove was clicked off, so the floating toolbar's Move button is disabled.
        assertFalse(app.findViewById(R.id.ib_ft_Move).isEnabled());
        settle();
        // The toolbar must leave the visible state once the one-second auto-hide delay has run.
        waitFor(() -> toolbar.getVisibility() != View.VISIBLE);
    }

    /**
     * The auto-hide checkbox enables the delay field. Clearing the enable switch disables all
     * three options and stores false at once, without leaving Settings.
     */
    @Test
    public void floatingToolbarOptionsFollowItsSwitch() {
        SettingsActivity settings = openSettings("en");
        CheckBox enable = settings.findViewById(R.id.cb_sa_FloatToolbarEnable);
        View autoHide = settings.findViewById(R.id.cb_sa_FloatToolbarAutoHide);
        View delay = settings.findViewById(R.id.et_sa_FloatToolbarAutoHideDelay);
        View canMove = settings.findViewById(R.id.cb_sa_FloatToolbarCanMove);
        assertTrue(enable.isChecked() && autoHide.isEnabled() && canMove.isEnabled());
        assertFalse(delay.isEnabled());
        autoHide.performClick();
        assertTrue(delay.isEnabled());
        enable.performClick();
        assertFalse(autoHide.isEnabled() || delay.isEnabled() || canMove.isEnabled());
        // A default of true makes this fail unless false was actually written.
        assertFalse(prefs().getBoolean("floatToolbarEnable", true));
    }

    /**
     * The page size defaults to 100; 250 and 0 are stored on back, and 0 is a valid search limit.
     * Always-exact then checks the exact box on the search screen.
     */
    @Test
    public void searchAndPageSettingsAreStoredAndUsed() {
        SettingsActivity settings = openSettings("en");
        assertEquals("100", ((EditText) settings.findViewById(R.id.et_sa_RecordThreshold)).getText().toString());
        type(settings, R.id.et_sa_RecordThreshold, "250");
        type(settings, R.id.et_sa_ResultCount, "0");
        click(settings, R.id.cb_sa_AlwaysExact);
        backToApp(settings);
        assertEquals(250, prefs().getInt("recordThreshold", 0));
        // The default of -1 tells a stored 0 apart from a missing key.
        assertEquals(0, prefs().getInt("searchLimit", -1));

        click(main.get(), R.id.ll_fs_Search);
        waitFor(() -> currentFragment(main.get()) instanceof SearchFragment);
        assertTrue(((CheckBox) main.get().findViewById(R.id.cb_fs_ExactSearch)).isChecked());
    }

    /**
     * Each row fills all three fields and presses back: Settings stays open, shows that field's
     * message and focuses the field. The rows imply these bounds: a search limit of 0 to 10000
     * that must not be empty, a page size of 100 to 500, and a delay of 1 to 30. Fields are
     * checked in the order limit, page, delay, and each row fails at one field while the fields
     * before it are valid.
     */
    @Test
    public void valuesOutOfBoundsKeepSettingsOpenWithTheirMessage() {
        SettingsActivity settings = openSettings("en");
        String limitError = settings.getString(R.string.sett_search_limit_error);
        String pageError = settings.getString(R.string.sett_record_threshold_error);
        String delayError = settings.getString(R.string.sett_lines_float_toolbar_auto_hide_delay_error);
        // search limit, page size, auto-hide delay; the message; the field that takes the focus
        Object[][] cases = {
                {"", "300", "4", limitError, R.id.et_sa_ResultCount},
                {"10001", "300", "4", limitError, R.id.et_sa_ResultCount},
                {"10000", "99", "4", pageError, R.id.et_sa_RecordThreshold},
                {"0", "501", "4", pageError, R.id.et_sa_RecordThreshold},
                {"0", "100", "0", delayError, R.id.et_sa_FloatToolbarAutoHideDelay},
                {"0", "500", "31", delayError, R.id.et_sa_FloatToolbarAutoHideDelay}};
        click(settings, R.id.cb_sa_FloatToolbarAutoHide); // a disabled delay field cannot take the focus
        // Fields are typed in the order they are checked, and the same field survives across rows
        // unless retyped.
        for (Object[] c : cases) {
            type(settings, R.id.et_sa_ResultCount, (String) c[0]);
            type(settings, R.id.et_sa_RecordThreshold, (String) c[1]);
            type(settings, R.id.et_sa_FloatToolbarAutoHideDelay, (String) c[2]);
            settings.onBackPressed();
            assertFalse(settings.isFinishing());
            assertEquals(c[3], snackbar(settings.getWindow()));
            assertTrue(settings.findViewById((Integer) c[4]).hasFocus());
        }
        // Fields before the one in error are stored, later ones are not.
        assertEquals(0, prefs().getInt("searchLimit", -1));
        // 500 comes from the last row, whose page size was valid. The valid delay of 4 in earlier
        // rows never reached storage, because a field before it failed each time.
        assertEquals(500, prefs().getInt("recordThreshold", -1));
        assertFalse(prefs().contains("floatToolbarAutoHideDelay"));
        // 30 is the upper bound and is accepted, so back now finishes Settings.
        type(settings, R.id.et_sa_FloatToolbarAutoHideDelay, "30");
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(30, prefs().getInt("floatToolbarAutoHideDelay", -1));
    }

    /**
     * Clearing show-last and bookmark-count and turning on screen-light changes the resumed app at
     * once for the screen flag, and changes the next start for the hidden views.
     */
    @Test
    public void startScreenAndScreenSettingsAreStoredAndUsed() {
        prefs().edit().putLong("lastNameId", 2130).commit();
        SettingsActivity settings = openSettings("en");
        MainActivity app = main.get();
        assertEquals(View.VISIBLE, app.findViewById(R.id.ib_fs_Restore).getVisibility());
        click(settings, R.id.cb_sa_ShowLast);
        click(settings, R.id.cb_sa_ShowBookmarkCount);
        click(settings, R.id.cb_sa_ScreenLight);
        backToApp(settings);
        // The keep-screen-on flag is on MainActivity's window once it resumes.
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(prefs().getBoolean("showLastLine", true) || prefs().getBoolean("showBookmarkCount", true));

        // A bookmark is added so the count would have something to show; it must stay hidden
        // anyway.
        try (UserDatabaseHelper user = new UserDatabaseHelper(app)) {
            user.insertBookmark(2, 2130, 0, 0, 3, "p", "t", "w", 1);
        }
        MainActivity next = AppTestSupport.startApp("en");
        // Two settles let the start screen finish its loading before visibilities are read.
        settle();
        settle();
        assertEquals(View.GONE, next.findViewById(R.id.ib_fs_Restore).getVisibility());
        assertEquals(View.GONE, next.findViewById(R.id.tv_fs_BookmarkCount).getVisibility());
    }

    /**
     * Choosing Night stores nightMode and recolours Settings' bar at once, and the app's bar after
     * return.
     */
    @Test
    public void displayModeDecidesNightModeAtEachStart() {
        SettingsActivity settings = openSettings("en");
        View bar = settings.findViewById(R.id.ll_sa_ActionBar);
        int night = ContextCompat.getColor(settings, R.color.colorStatusBarNight);
        assertTrue(((CompoundButton) settings.findViewById(R.id.rb_sa_display_mode_System)).isChecked());
        click(settings, R.id.rb_sa_display_mode_Night);
        assertTrue(prefs().getBoolean("nightMode", false));
        assertEquals(night, ((ColorDrawable) bar.getBackground()).getColor());
        backToApp(settings);
        View appBar = main.get().findViewById(R.id.rl_ma_ActionBar);
        assertEquals(night, ((ColorDrawable) appBar.getBackground()).getColor());

        // Normal forces day, Night forces night, Last keeps the last choice, System follows the system.
        Object[][] cases = {{1, true, false}, {2, false, true}, {3, true, true}, {3, false, false}, {4, true, false}};
        for (Object[] c : cases) {
            prefs().edit().putInt("displayMode", (Integer) c[0]).putBoolean("nightMode", (Boolean) c[1]).commit();
            AppTestSupport.startApp("en");
            // The default is the opposite of the expected value, so a missing key fails.
            assertEquals(c[2], prefs().getBoolean("nightMode", !(Boolean) c[2]));
        }
        // displayMode is still 4 from the last row, so once the system reports night the start
        // turns nightMode on.
        RuntimeEnvironment.setQualifiers("+night");
        AppTestSupport.startApp("en");
        assertTrue(prefs().getBoolean("nightMode", false));
    }

    /**
     * The poet dialog opens with 4 selected. After select-none and one pick, Save stores that
     * poet's id in parentheses, and reopening shows 1 selected. Reset order removes the stored
     * poet order.
     */
    @Test
    public void dailyPoemPoetsAreChosenAndThePoetsOrderIsReset() {
        SettingsActivity settings = openSettings("en");
        click(settings, R.id.btn_sa_DailyPoemPoets);
        PoetSelectionDialog dialog = (PoetSelectionDialog) ShadowDialog.getLatestDialog();
        settle();
        TextView count = dialog.findViewById(R.id.tv_lsp_SelCount);
        assertEquals(settings.getString(R.string.items_count, "4"), count.getText().toString());
        dialog.findViewById(R.id.ib_lsp_PoetsSelNone).performClick();
        ListView list = dialog.findViewById(R.id.lv_lsp_Poets);
        // The list needs a settle to lay out its rows before getChildAt can return one.
        settle();
        list.getChildAt(1).findViewById(R.id.cb_isp_Poet).performClick();
        assertEquals(settings.getString(R.string.items_count, "1"), count.getText().toString());
        dialog.findViewById(R.id.btn_dsp_Save).performClick();
        assertEquals("(" + list.getItemIdAtPosition(1) + ")", prefs().getString("dailyPoemPoets", ""));
        assertEquals(settings.getString(R.string.msg_export_done), snackbar(settings.getWindow()));

        click(settings, R.id.btn_sa_DailyPoemPoets);
        settle();
        TextView again = ShadowDialog.getLatestDialog().findViewById(R.id.tv_lsp_SelCount);
        assertEquals(settings.getString(R.string.items_count, "1"), again.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // A sample order is committed so that its removal can be checked.
        prefs().edit().putString("poets_Order", "WHEN 8 THEN 1\nWHEN 1 THEN 2\n").commit();
        click(settings, R.id.btn_sa_ResetOrder);
        assertFalse(prefs().contains("poets_Order"));
        assertEquals(settings.getString(R.string.msg_poet_order_reset), snackbar(settings.getWindow()));
    }

    /**
     * The content resolver returns streams that throw, so export fails on write and import fails
     * on read. Each failure's snackbar shows the app's error text, a line break and the exception
     * message.
     */
    @Test
    public void aBackupOrRestoreThatFailsShowsItsErrorAndNoDoneMessage() {
        SettingsActivity settings = openSettings("en");
        Uri uri = Uri.parse("content://documents/nebesht_user.db");
        shadowOf(settings.getContentResolver()).registerOutputStream(uri, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        shadowOf(settings.getContentResolver()).registerInputStream(uri, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("Connection lost");
            }
        });
        Object[][] steps = {{R.id.btn_sa_Export, settings.getString(R.string.msg_export_error) + "\nNo space left on device"},
                {R.id.btn_sa_Import, settings.getString(R.string.msg_import_error) + "\nConnection lost"}};
        for (Object[] step : steps) {
            click(settings, (Integer) step[0]);
            // The button starts a picker for a result, and receiveResult answers it with the uri
            // as if the user had chosen it.
            ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
            shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
            settle();
            if (step[0].equals(R.id.btn_sa_Import))
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals(step[1], snackbar(settings.getWindow()));
            settle();
            // After a further settle no snackbar is shown, so no done message follows the error.
            assertNull(settings.findViewById(R.id.snackbar_text));
        }
    }

    /**
     * About opens from Settings and from the main menu, shows the English name and version 5.0,
     * and starts nothing further.
     */
    @Test
    public void aboutOpensFromTheMenuAndFromSettings() {
        SettingsActivity settings = openSettings("en");
        click(settings, R.id.btn_sa_About);
        Intent fromSettings = StartupTest.nextStarted();
        assertEquals(AboutActivity.class.getName(), fromSettings.getComponent().getClassName());
        StartupTest.menu(main.get(), R.id.tv_pmm_About);
        Intent fromMenu = StartupTest.nextStarted();
        assertEquals(AboutActivity.class.getName(), fromMenu.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, fromMenu).setup().get();
        assertEquals(about.getString(R.string.app_name_en), ((TextView) about.findViewById(R.id.tv_aa_Name)).getText().toString());
        assertEquals(about.getString(R.string.about_version) + " 5.0", ((TextView) about.findViewById(R.id.tv_aa_Version)).getText().toString());
        // AboutActivity itself starts no other activity.
        assertNull(StartupTest.nextStarted());
    }
}
