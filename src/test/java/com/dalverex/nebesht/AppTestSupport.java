package com.dalverex.nebesht;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the app as a launcher does and lets its main looper and background tasks run. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Launches MainActivity with the given app language and waits for the start screen. */
    static MainActivity startApp(String lang) {
        // commit() writes before it returns, so the activity reads the language as it is created.
        prefs().edit().putString("appLang", lang).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> currentFragment(activity) instanceof StartFragment);
        return activity;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The fragment shown in the main container. */
    static Fragment currentFragment(MainActivity activity) {
        // A visible fragment in the container wins. The lookup by id covers the moments when none
        // is visible.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getId() == R.id.fcv_ma_Container && f.isVisible()) return f;
        return activity.getSupportFragmentManager().findFragmentById(R.id.fcv_ma_Container);
    }

    /** Runs the main looper (advancing its clock) and background tasks until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Up to 2000 steps: 100 s of looper clock and at least 20 s of real time.
        for (int i = 0; i < 2000; i++) {
            if (condition.getAsBoolean()) return;
            step();
        }
        // Checked once more so that a timeout fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * The text of the window's snackbar once it shows; it is then let go before the test goes on, as
     * material's SnackbarManager holds a snackbar queued behind another only weakly (a GC can drop it).
     */
    static String snackbar(Window window) {
        waitFor(() -> window.getDecorView().findViewById(R.id.snackbar_text) != null);
        String text = ((TextView) window.getDecorView().findViewById(R.id.snackbar_text)).getText().toString();
        waitFor(() -> window.getDecorView().findViewById(R.id.snackbar_text) == null);
        return text;
    }

    /** Lets posted, delayed and background work run for a while. */
    static void settle() {
        // 20 steps move the looper clock on by 1 s.
        for (int i = 0; i < 20; i++) step();
    }

    private static void step() {
        // idleFor advances the paused looper's clock, so delayed posts run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            // Background threads run on real time; the sleep gives them a chance to finish.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
