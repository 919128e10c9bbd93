/*
 * Tests the home-screen widget by placing it through Robolectric's shadow AppWidgetManager,
 * reading its rendered views by id, tapping them to capture the started intents, and checking the
 * values the app keeps in shared preferences. The helpers all share the app context, so the
 * widgets they create, render and click are always the same set. Preferences written before
 * placeWidget are seen by the widget's first render. The chosen poem is read back from the
 * "widgetPoemNameId" preference, which lets each test compare it with the database and the
 * rendered title.
 */
package com.dalverex.nebesht;

import static com.dalverex.nebesht.AppTestSupport.currentFragment;
import static com.dalverex.nebesht.AppTestSupport.prefs;
import static com.dalverex.nebesht.AppTestSupport.settle;
import static com.dalverex.nebesht.AppTestSupport.snackbar;
import static com.dalverex.nebesht.AppTestSupport.startApp;
import static com.dalverex.nebesht.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.util.DateFormatter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** Issue 10: the home-screen widget on Robolectric's stand-in launcher, and its settings. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * All helpers resolve AppWidgetManager from this one context; widgets placed through another
     * context would not show up in launcher().
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowAppWidgetManager launcher() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /** Starts the app once (it unpacks the database) and places the widget. */
    private int placeWidget(String lang) {
        // The activity is finished straight away, so only the widget remains; createWidget
        // inflates R.layout.app_widget and runs the provider, and its id is the handle getViewFor
        // needs.
        startApp(lang).finish();
        return launcher().createWidget(WidgetProvider.class, R.layout.app_widget);
    }

    private String text(int widgetId, int viewId) {
        // The cast assumes the id names a TextView in the widget's current rendering.
        return ((TextView) launcher().getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private Intent tap(int widgetId, int viewId) {
        launcher().getViewFor(widgetId).findViewById(viewId).performClick();
        // The click's work is posted, so the looper is idled first; getNextStartedActivity then
        // consumes the intent, so each tap returns only the activity it started, or null if none.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private long poemId() {
        // -1 means no poem has been chosen yet, which is why tests check for a value above 0.
        return prefs().getLong("widgetPoemNameId", -1);
    }

    @Test
    public void showsPoemTitleAndDateInItsSettings() {
        // commit writes synchronously, so the first render already uses yellow text at 18 sp.
        prefs().edit().putInt("widgetTextColor", Color.YELLOW).putInt("widgetFontSize", 18).commit();
        int id = placeWidget("fa");

        assertTrue(poemId() > 0);
        assertEquals(new PoemDatabase(app).getNamePath(poemId()), text(id, R.id.tv_widget_Title));
        String lines = text(id, R.id.tv_widget_Text);
        assertTrue(lines.trim().length() > 10);
        assertNotEquals(app.getString(R.string.msg_widget_db_error), lines);
        // For "fa" the date must match formatToday((byte) 1, true, (byte) 1); the English test
        // expects (2, true, 2) instead.
        assertEquals(DateFormatter.formatToday((byte) 1, true, (byte) 1), text(id, R.id.tv_widget_Date));
        TextView poem = launcher().getViewFor(id).findViewById(R.id.tv_widget_Text);
        assertEquals(Color.YELLOW, poem.getCurrentTextColor());
        // The size is compared in pixels after converting 18 sp with the display metrics, with a
        // 0.01 float tolerance.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                app.getResources().getDisplayMetrics()), poem.getTextSize(), 0.01);
        assertEquals(View.GONE, launcher().getViewFor(id).findViewById(R.id.tv_widget_Loading).getVisibility());
    }

    /** A launcher's periodic update changes the poem only once the interval has passed; English shows a Gregorian date. */
    @Test
    public void updateChangesPoemOnlyAfterItsInterval() {
        prefs().edit().putInt("widgetUpdateInterval", 2).commit();
        int id = placeWidget("en");
        long first = poemId();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});

        // Sent right after placing, so the interval has not passed and the poem id must stay the
        // same.
        app.sendBroadcast(update);
        settle();
        assertEquals(first, poemId());

        // Backdating the last update by 3 * 3600000 ms, three hours, puts it past the interval of
        // 2, so the next broadcast must pick a new poem.
        prefs().edit().putLong("widgetLastUpdateMillis", System.currentTimeMillis() - 3 * 3600000L).commit();
        app.sendBroadcast(update);
        settle();
        assertNotEquals(first, poemId());
        assertEquals(new PoemDatabase(app).getNamePath(poemId()), text(id, R.id.tv_widget_Title));
        assertEquals(DateFormatter.formatToday((byte) 2, true, (byte) 2), text(id, R.id.tv_widget_Date));
    }

    @Test
    public void reloadShowsAnotherPoem() {
        int id = placeWidget("fa");
        long first = poemId();

        // Reload changes the poem at once, with no interval check.
        tap(id, R.id.ib_widget_Reload);

        assertNotEquals(first, poemId());
        assertEquals(new PoemDatabase(app).getNamePath(poemId()), text(id, R.id.tv_widget_Title));
    }

    @Test
    public void tapsOpenThePoemSearchAppAndSettings() {
        int id = placeWidget("fa");

        Intent poem = tap(id, R.id.tv_widget_Text);
        MainActivity reader = Robolectric.buildActivity(MainActivity.class, poem).setup().get();
        // The fragment switch happens asynchronously, so waitFor polls until LinesFragment is
        // shown before its poem id is compared.
        waitFor(() -> currentFragment(reader) instanceof LinesFragment);
        assertEquals(poemId(), ((LinesFragment) currentFragment(reader)).getNameId());

        Intent search = tap(id, R.id.ib_widget_Search);
        MainActivity searcher = Robolectric.buildActivity(MainActivity.class, search).setup().get();
        waitFor(() -> currentFragment(searcher) instanceof SearchFragment);

        Intent logo = tap(id, R.id.iv_widget_Logo);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logo).setup().get();
        waitFor(() -> currentFragment(main) instanceof StartFragment);

        Intent settings = tap(id, R.id.ib_widget_Config);
        // Settings open WidgetConfigActivity, checked by class name only.
        assertEquals(WidgetConfigActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void settingsScreenAppliesItsOptionsToTheWidget() {
        int id = placeWidget("en");
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class,
                tap(id, R.id.ib_widget_Config)).setup().get();
        // Large font is later checked as 18 sp, Light theme as the light background drawable, and
        // the long-date box as formatToday's second argument turning false.
        config.findViewById(R.id.rb_wc_font_size_Large).performClick();
        config.findViewById(R.id.rb_wc_theme_Light).performClick();
        // Toggling ShowTitle is checked below as the title row becoming GONE.
        config.findViewById(R.id.cb_wc_ShowTitle).performClick();
        config.findViewById(R.id.cb_wc_ShowDateLong).performClick();
        // Toggling TextTouch turns the "widgetTextTouch" preference to false.
        config.findViewById(R.id.cb_wc_TextTouch).performClick();
        // One minus step on the interval bar must leave 23; one plus step on the alpha bar must
        // raise it above 51.
        press(config.findViewById(R.id.sb_wc_UpdateInterval), KeyEvent.KEYCODE_MINUS);
        press(config.findViewById(R.id.sb_wc_WidgetAlpha), KeyEvent.KEYCODE_PLUS);
        config.findViewById(R.id.ib_wc_BgColor).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.sb_dcp_Red)).setProgress(200);
        picker.findViewById(R.id.btn_dcp_Select).performClick();
        config.findViewById(R.id.ib_wc_TextColor).performClick();
        picker = ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.sb_dcp_Green)).setProgress(0);
        picker.findViewById(R.id.btn_dcp_Select).performClick();
        assertEquals(23, prefs().getInt("widgetUpdateInterval", 0));
        assertEquals(false, prefs().getBoolean("widgetTextTouch", true));
        assertTrue(prefs().getInt("widgetAlpha", 51) > 51);

        // Leaving the settings screen saves the options and broadcasts a widget update.
        config.onBackPressed();
        // Robolectric hands a broadcast to the receiver with the sender's context, and keeps
        // widgets per context; the system's AppWidgetManager is one, so pass the update on.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is re-sent from the app context so the receiver updates the widget
        // that launcher() knows.
        app.sendBroadcast(sent.get(sent.size() - 1));
        settle();

        View widget = launcher().getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.ll_widget_Title).getVisibility());
        assertEquals(DateFormatter.formatToday((byte) 2, false, (byte) 2), text(id, R.id.tv_widget_Date));
        TextView poem = widget.findViewById(R.id.tv_widget_Text);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                app.getResources().getDisplayMetrics()), poem.getTextSize(), 0.01);
        assertEquals(prefs().getInt("widgetTextColor", 0), poem.getCurrentTextColor());
        assertEquals(0, Color.green(poem.getCurrentTextColor()));
        ImageView background = widget.findViewById(R.id.iv_widget_Background);
        assertEquals(R.drawable.bg_widget_background_light,
                shadowOf(background.getDrawable()).getCreatedFromResId());
        // The background drawable keeps its resource id, while its color and alpha come from a
        // PorterDuff color filter.
        assertEquals(Color.argb(prefs().getInt("widgetAlpha", 0), 200, 0, 0),
                ((PorterDuffColorFilter) background.getColorFilter()).getColor());
    }

    private static void press(View view, int keyCode) {
        // Only key-down is sent; that is enough for the seek bar to move one step.
        view.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** Opened by the launcher while adding the widget, the settings screen confirms at once. */
    @Test
    public void settingsScreenConfirmsANewWidgetAtOnce() {
        // 7 is any widget id; the test only checks that it comes back unchanged in the result
        // intent.
        Intent add = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, WidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class, add).setup().get();

        // With a configure intent, the screen finishes in onCreate with RESULT_OK and returns the
        // same widget id.
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(7, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    /** Launches the app from the launcher icon, waits for the news dialog and taps its add-widget button. */
    private MainActivity addWidgetFromNews() {
        // Launching with ACTION_MAIN bypasses startApp, so the language preference is set by hand
        // first.
        prefs().edit().putString("appLang", "fa").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        return main;
    }

    @Test
    public void newsDialogAsksTheLauncherToPinTheWidget() {
        // With pinning supported, the request is expected to leave exactly one widget of this
        // provider.
        launcher().setRequestPinAppWidgetSupported(true);
        MainActivity main = addWidgetFromNews();

        assertEquals(1, AppWidgetManager.getInstance(main)
                .getAppWidgetIds(new ComponentName(main, WidgetProvider.class)).length);
    }

    @Test
    public void pinningSaysWhenTheLauncherCannot() {
        launcher().setRequestPinAppWidgetSupported(false);
        MainActivity main = addWidgetFromNews();

        // Without pin support, the app shows its "not supported" message in a snackbar instead.
        assertEquals(main.getString(R.string.msg_widget_pin_not_supported), snackbar(main.getWindow()));
    }
}
