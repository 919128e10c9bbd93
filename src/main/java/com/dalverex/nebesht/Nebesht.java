package com.dalverex.nebesht;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import androidx.preference.PreferenceManager;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * The application class, and the feature flags of this build ("playStoreAll": every poet, on the
 * store).
 */
public class Nebesht extends Application {

    /**
     * The running application, for static helpers that need a context. Set in onCreate.
     */
    private static Nebesht instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only after super.onCreate. Until then getAppContext returns null and isIntegrityOk
        // returns false.
        instance = this;

        // An uncaught exception is written to files/last_error.log and flagged with the lastError
        // preference, so the next start offers to report it; the previous handler still runs.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is called after the error is saved, so its behaviour is kept. When
        // there is none, the error is only saved.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            saveLastError(error);
            if (previousHandler != null)
                previousHandler.uncaughtException(thread, error);
        });
    }

    /**
     * The first line of the log is the exception itself; BugReportDialog shows it as the error
     * message. commit() writes at once, because the process is about to end.
     */
    @SuppressLint("ApplySharedPref")
    private void saveLastError(Throwable error) {
        // Everything is caught, so a failure while saving cannot replace the original error before
        // the previous handler runs.
        try {
            StringWriter writer = new StringWriter();
            error.printStackTrace(new PrintWriter(writer));
            // MODE_PRIVATE replaces the file, so only the last crash is kept.
            try (FileOutputStream out = openFileOutput("last_error.log", Context.MODE_PRIVATE)) {
                out.write(writer.toString().getBytes(StandardCharsets.UTF_8));
            }
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("lastError", true).commit();
        } catch (Throwable ignore) {
        }
    }

    /**
     * The application context, or null before the application has been created.
     */
    public static Context getAppContext() {
        return instance == null ? null : instance.getApplicationContext();
    }

    /**
     * True when the app runs under the application id its classes were built in; a copy
     * repackaged under another id fails.
     */
    public static boolean isIntegrityOk() {
        if (instance == null) return false;
        String className = Nebesht.class.getName();
        // This is the package of this class, e.g. "a.b.Nebesht" gives "a.b"; it must equal the
        // running package name exactly.
        String builtPackage = className.substring(0, className.lastIndexOf('.'));
        return builtPackage.equals(instance.getPackageName());
    }

    /**
     * Full version means one poet's works; this build holds every poet.
     */
    public static boolean isFullVersion() {
        return false;
    }

    public static boolean isSinglePoet() {
        return false;
    }

    public static boolean isOmenVisible() {
        return true;
    }

    public static boolean isPoesyVisible() {
        return true;
    }

    public static boolean isOptionsHidden() {
        return false;
    }

    public static boolean isPoetSelectionDisabled() {
        return false;
    }

    public static boolean isPoetSelectionHidden() {
        return false;
    }

    public static boolean isPoetSearchHidden() {
        return false;
    }

    /**
     * Prefix of the exported user database file name, e.g. "nebesht_user.db".
     */
    public static String getBackupFilePrefix() {
        return "nebesht_";
    }
}
