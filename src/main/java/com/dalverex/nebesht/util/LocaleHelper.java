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
        // A stored empty value falls back to "fa", like a missing one.
        if (lang == null || lang.isEmpty()) lang = "fa";
        // Language only, with no country, so resources are chosen by language alone.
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
     * Returns the context with its resources in the app locale. The context itself is updated, not
     * replaced, so an activity's base context stays associated with its display.
     */
    public static Context wrap(Context context) {
        // The resources are changed in place, so everything holding them sees the new locale.
        updateResources(context.getResources(), getAppLocale(context));
        return context;
    }

    /**
     * Puts the app locale on the activity's and the application's resources, e.g. before the
     * activity is restarted after a language change.
     */
    public static void applyLocale(Activity activity) {
        Locale locale = getAppLocale(activity);
        updateResources(activity.getResources(), locale);
        // The application's resources are updated too, so text read through the application
        // context matches.
        updateResources(activity.getApplicationContext().getResources(), locale);
    }

    @SuppressWarnings("deprecation")
    private static void updateResources(Resources resources, Locale locale) {
        // A copy is edited so the live configuration changes only through updateConfiguration.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
