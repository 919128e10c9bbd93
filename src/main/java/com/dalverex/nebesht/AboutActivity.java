/*
 * Shows the app's name in the language held in the appLang preference, which defaults to fa, and a
 * version line built from the package's version name.
 */
package com.dalverex.nebesht;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.util.CommonUtils;

/**
 * A plain screen showing the app's name, in the app language, and its version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setScreenName("AboutActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        String lang = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("appLang", "fa");
        TextView nameView = findViewById(R.id.tv_aa_Name);
        // Any value other than fa, in any letter case, picks the English name.
        nameView.setText("fa".equalsIgnoreCase(lang) ? R.string.app_name_fa : R.string.app_name_en);

        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // With no package info the version part is empty, leaving just the label and a space.
            versionName = "";
        }
        TextView versionView = findViewById(R.id.tv_aa_Version);
        // The version string is localized before it is appended after the label and one space.
        versionView.setText(getString(R.string.about_version).concat(" ")
                .concat(CommonUtils.toLocalizedString(CommonUtils.nullToEmpty(versionName))));
    }
}
