package com.dalverex.nebesht.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.util.LocaleHelper;

public class BaseActivity extends AppCompatActivity {

    /**
     * Holds the name of this activity. This value is used while saving activity states.
     */
    private String screenName;

    /**
     * Gets the screenName of this activity.
     * If it's not set, returns an empty string.
     */
    private String getScreenName()
    {
        return (screenName == null) ? "" : screenName;
    }

    /**
     * Saves activity states to default SharedPreferences.
     * @param key key name.
     * @param value key value.
     */
    @SuppressLint("ApplySharedPref")
    private void saveToPrefs(String key, String value)
    {
        // commit() writes synchronously, so the last lifecycle step is stored even if the process
        // dies straight after.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putString(key, value)
                .commit();
    }

    /**
     * Sets the screenName of this activity.
     * This value is used while saving activity states.
     * @param name screenName.
     */
    protected void setScreenName(String name)
    {
        this.screenName = name;
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Applies the app locale to the override configuration before the base class uses it.
        LocaleHelper.updateConfiguration(getBaseContext(), overrideConfiguration);
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so resources load in the locale chosen by the app.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each lifecycle step records the screen name before the base call; an unnamed screen
        // records an empty string.
        saveToPrefs("lastActivityCreate", getScreenName());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        saveToPrefs("lastActivityDestroy", getScreenName());
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        saveToPrefs("lastActivityPause", getScreenName());
        super.onPause();
    }

    @Override
    protected void onResume() {
        saveToPrefs("lastActivityResume", getScreenName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        saveToPrefs("lastActivityStart", getScreenName());
        super.onStart();
    }

    @Override
    protected void onStop() {
        saveToPrefs("lastActivityStop", getScreenName());
        super.onStop();
    }
}
