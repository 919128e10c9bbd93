package com.dalverex.nebesht.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the app language (the appLang preference, "fa" by default) to configurations, contexts
 * and activities.
 */
public class LocaleHelper {

    private static Locale getAppLocale(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("appLang", "fa");
        if (lang == null || lang.isEmpty()) lang = "fa";
        return new Locale(lang);
    }

    /**
     * Sets the app locale, and with it the layout direction, on the given configuration.
     */
    public static void updateConfiguration(Context context, Configuration config) {
        if (config == null) return;
        config.setLocale(getAppLocale(context));
    }

    /**
     * Returns a context whose resources use the app locale.
     */
    public static Context wrap(Context context) {
        Locale locale = getAppLocale(context);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    /**
     * Same as applyLocale.
     */
    public static void refreshLocale(Activity activity) {
        applyLocale(activity);
    }

    /**
     * Puts the app locale on the activity's and the application's resources, e.g. before the
     * activity is restarted after a language change.
     */
    public static void applyLocale(Activity activity) {
        Locale locale = getAppLocale(activity);
        updateResources(activity.getResources(), locale);
        updateResources(activity.getApplicationContext().getResources(), locale);
    }

    @SuppressWarnings("deprecation")
    private static void updateResources(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
