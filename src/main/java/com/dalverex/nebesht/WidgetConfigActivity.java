/*
 * Lets the user edit the home-screen widget's look and behaviour, and writes each change at once
 * to the default SharedPreferences under the widget* keys that WidgetProvider reads when it
 * redraws. onCreate binds the views, fills them from stored values in loadSettings, and only then
 * attaches the listeners, so restoring the saved state does not write it back. Each listener saves
 * one value; nothing extra is saved on exit. Leaving by Back returns RESULT_OK with the widget id
 * and, when the screen was started without an intent action, broadcasts an update so every widget
 * redraws with the new settings.
 */
package com.dalverex.nebesht;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.dialogs.ColorPickerDialog;
import com.dalverex.nebesht.dialogs.PoetSelectionDialog;
import com.dalverex.nebesht.util.CommonUtils;

public class WidgetConfigActivity extends BaseActivity {

    /**
     * Widget id from the launch extras; it keeps the int default 0 when the activity is started
     * without extras.
     */
    private int widgetId;
    /**
     * These controls are bound in onCreate and filled by loadSettings before their change
     * listeners exist, so the listeners see only user edits.
     */
    private RadioGroup fontSizeGroup;
    private TextView updateIntervalText;
    private AppCompatSeekBar updateIntervalSeekBar;
    private CheckBox showTitleCheck;
    private CheckBox titleTouchCheck;
    private CheckBox textTouchCheck;
    private RadioGroup themeGroup;
    private ImageButton textColorButton;
    private ImageButton bgColorButton;
    private AppCompatSeekBar alphaSeekBar;
    private CheckBox showDateCheck;
    private CheckBox longDateCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setScreenName("WidgetConfigActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_config);
        MainActivity.applyTheme(this, findViewById(android.R.id.content), findViewById(R.id.fl_wc_ActionBar));

        // launched while adding a widget: confirm it right away and close
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing id yields INVALID_APPWIDGET_ID rather than 0, so the check below also
            // covers extras that lack the key.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }

            // The host expects the widget id back in the result; RESULT_OK tells it to keep the
            // new widget instead of removing it.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        fontSizeGroup = findViewById(R.id.rg_wc_FontSize);
        updateIntervalText = findViewById(R.id.tv_wc_UpdateInterval);
        updateIntervalSeekBar = findViewById(R.id.sb_wc_UpdateInterval);
        Button dailyPoemPoetsButton = findViewById(R.id.btn_wc_DailyPoemPoets);
        showTitleCheck = findViewById(R.id.cb_wc_ShowTitle);
        titleTouchCheck = findViewById(R.id.cb_wc_TitleTouch);
        textTouchCheck = findViewById(R.id.cb_wc_TextTouch);
        themeGroup = findViewById(R.id.rg_wc_Theme);
        textColorButton = findViewById(R.id.ib_wc_TextColor);
        bgColorButton = findViewById(R.id.ib_wc_BgColor);
        alphaSeekBar = findViewById(R.id.sb_wc_WidgetAlpha);
        showDateCheck = findViewById(R.id.cb_wc_ShowDate);
        longDateCheck = findViewById(R.id.cb_wc_ShowDateLong);

        // The poet picker, its label and its divider are hidden or shown together; the two sibling
        // views simply copy the button's visibility.
        dailyPoemPoetsButton.setVisibility(Nebesht.isPoetSelectionDisabled() ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_wc_DailyPoemPoets).setVisibility(dailyPoemPoetsButton.getVisibility());
        findViewById(R.id.v_wc_DailyPoemPoets).setVisibility(dailyPoemPoetsButton.getVisibility());

        findViewById(R.id.iv_wc_Info).setOnClickListener(this::onInfoClick);
        // Must run before the listeners below are attached: check() and setChecked() fire change
        // callbacks, so loading afterwards would rewrite every preference with the value just
        // read.
        loadSettings();
        dailyPoemPoetsButton.setOnClickListener(this::onDailyPoemPoetsClick);
        fontSizeGroup.setOnCheckedChangeListener(this::onFontSizeChanged);
        updateIntervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are saved. The seek bar is zero-based, so progress 0
                // stores 1 hour and progress 23 stores 24; the label is refreshed on every change.
                if (fromUser)
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("widgetUpdateInterval", progress + 1)
                            .apply();
                String p = CommonUtils.toLocalizedInt(progress + 1);
                updateIntervalText.setText(getString(R.string.conf_widget_interval_hour, p));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        showTitleCheck.setOnCheckedChangeListener(this::onShowTitleChanged);
        titleTouchCheck.setOnCheckedChangeListener(this::onTitleTouchChanged);
        textTouchCheck.setOnCheckedChangeListener(this::onTextTouchChanged);
        themeGroup.setOnCheckedChangeListener(this::onThemeChanged);
        textColorButton.setOnClickListener(this::onTextColorClick);
        bgColorButton.setOnClickListener(this::onBgColorClick);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress is stored unchanged; WidgetProvider passes it to
                // ColorUtils.setAlphaComponent as the alpha of the background color.
                if (fromUser)
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("widgetAlpha", progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        showDateCheck.setOnCheckedChangeListener(this::onShowDateChanged);
        longDateCheck.setOnCheckedChangeListener(this::onLongDateChanged);
    }

    private void onInfoClick(View view) {
        showInfoDialog();
    }

    /**
     * The idList argument is ignored; the same fixed message is always shown.
     */
    private void showPoetsSavedMessage(String idList) {
        CommonUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_export_done, Snackbar.LENGTH_LONG);
    }

    /**
     * Color picker callback: saves the chosen background color and tints the button so the screen
     * shows the choice without reloading.
     */
    private void setBgColor(int color) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sharedPreferences.edit().putInt("widgetColor", color).apply();
        bgColorButton.setColorFilter(color);
    }

    private void onBgColorClick(View view) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The picker starts from the stored background color, or black when none is stored, and
        // hands the user's choice to setBgColor.
        new ColorPickerDialog(
                this, sharedPreferences.getInt("widgetColor", Color.BLACK), true, Color.BLACK, false, this::setBgColor).show();
    }

    private void onShowDateChanged(CompoundButton buttonView, boolean showWidgetDate) {
        // The long-date option matters only while the date is shown, so it is disabled rather than
        // unchecked; its own stored value is left as it was.
        longDateCheck.setEnabled(showWidgetDate);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("widgetShowDate", showWidgetDate)
                .apply();
    }

    private void onLongDateChanged(CompoundButton buttonView, boolean showLongDate) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("widgetDateLong", showLongDate)
                .apply();
    }

    private void onDailyPoemPoetsClick(View view) {
        // The dialog reports back through showPoetsSavedMessage once the selection is saved.
        new PoetSelectionDialog(this, this::showPoetsSavedMessage).show();
    }

    private void onFontSizeChanged(RadioGroup radioGroup, int checkedId) {
        // The three buttons map to 12, 14 and 18 sp; loadSettings maps the same three numbers back
        // to buttons, so a new size has to be added in both places.
        if (checkedId == R.id.rb_wc_font_size_Small) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putInt("widgetFontSize", 12)
                    .apply();
        } else if (checkedId == R.id.rb_wc_font_size_Medium) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putInt("widgetFontSize", 14)
                    .apply();
        } else if (checkedId == R.id.rb_wc_font_size_Large) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putInt("widgetFontSize", 18)
                    .apply();
        }
    }

    private void onShowTitleChanged(CompoundButton buttonView, boolean showTitle) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("widgetShowTitle", showTitle)
                .apply();
    }

    private void onTitleTouchChanged(CompoundButton buttonView, boolean touchTitle) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("widgetTitleTouch", touchTitle)
                .apply();
    }

    private void onTextTouchChanged(CompoundButton buttonView, boolean touchText) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("widgetTextTouch", touchText)
                .apply();
    }

    private void onThemeChanged(RadioGroup radioGroup, int checkedId) {
        // Dark is stored as 1 and light as 2; WidgetProvider treats every value other than 1 as
        // light.
        if (checkedId == R.id.rb_wc_theme_Dark) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putInt("widgetTheme", 1)
                    .apply();
        } else if (checkedId == R.id.rb_wc_theme_Light) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putInt("widgetTheme", 2)
                    .apply();
        }
    }

    /**
     * Color picker callback for the text color: saves it and tints the button to match.
     */
    private void setWidgetTextColor(int color) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sharedPreferences.edit().putInt("widgetTextColor", color).apply();
        textColorButton.setColorFilter(color);
    }

    private void onTextColorClick(View view) {
        // R.color.widgetText is the fallback text color here, in loadSettings and in
        // WidgetProvider, so all three agree when nothing is stored.
        int defaultColor = ContextCompat.getColor(getApplicationContext(), R.color.widgetText);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        new ColorPickerDialog(
                this, sharedPreferences.getInt("widgetTextColor", defaultColor), true, defaultColor, false, this::setWidgetTextColor).show();
    }

    private void loadSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults match the ones WidgetProvider uses. A stored size other than 12, 14 or 18
        // leaves no button checked.
        switch (sharedPreferences.getInt("widgetFontSize", 14)) {
            case 12: fontSizeGroup.check(R.id.rb_wc_font_size_Small);  break;
            case 14: fontSizeGroup.check(R.id.rb_wc_font_size_Medium); break;
            case 18: fontSizeGroup.check(R.id.rb_wc_font_size_Large);  break;
        }
        // Interval in hours, default 24; the zero-based seek bar needs progress 23 for it. The
        // label is set here because the seek bar listener that normally updates it is not attached
        // yet.
        int interval = sharedPreferences.getInt("widgetUpdateInterval", 24);
        updateIntervalSeekBar.setProgress(interval - 1);
        updateIntervalText.setText(
                getString(R.string.conf_widget_interval_hour, CommonUtils.toLocalizedInt(interval)));
        showTitleCheck.setChecked(sharedPreferences.getBoolean("widgetShowTitle", true));
        titleTouchCheck.setChecked(sharedPreferences.getBoolean("widgetTitleTouch", true));
        textTouchCheck.setChecked(sharedPreferences.getBoolean("widgetTextTouch", true));
        // 1 selects the dark button and 2 the light one; any other stored value leaves the theme
        // group unchecked.
        int theme = sharedPreferences.getInt("widgetTheme", 1);
        switch (theme) {
            case 1: themeGroup.check(R.id.rb_wc_theme_Dark) ; break;
            case 2: themeGroup.check(R.id.rb_wc_theme_Light); break;
        }
        int defaultTextColor = ContextCompat.getColor(getApplicationContext(), R.color.widgetText);
        textColorButton.setColorFilter(
                sharedPreferences.getInt("widgetTextColor", defaultTextColor));
        bgColorButton.setColorFilter(
                sharedPreferences.getInt("widgetColor", Color.BLACK));
        // 51 out of 255 is 20% opacity, the same default WidgetProvider applies to the background.
        alphaSeekBar.setProgress(
                sharedPreferences.getInt("widgetAlpha", 51));
        showDateCheck.setChecked(sharedPreferences.getBoolean("widgetShowDate", true));
        longDateCheck.setChecked(sharedPreferences.getBoolean("widgetDateLong", true));
        // Mirrors onShowDateChanged, which is not yet attached and so does not run for this load.
        longDateCheck.setEnabled(showDateCheck.isChecked());
    }

    private void showInfoDialog() {
        // Explains the widget's refresh button: its icon, tinted to the primary text color, is
        // placed under the message; setPadding takes pixels.
        ImageView imageView = new ImageView(this);
        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.textPrimary));
        imageView.setImageResource(R.drawable.ic_widget_refresh);
        imageView.setPadding(20, 20, 20, 0);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.conf_widget_info_title);
        dialog.setMessage(R.string.conf_widget_info_desc);
        dialog.setNeutralButton(R.string.msg_close, null);
        dialog.setView(imageView);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with the launch widget id, or INVALID_APPWIDGET_ID when there are no
        // extras, before closing.
        try {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            int widgetID = (extras != null)
                    ? extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                    : AppWidgetManager.INVALID_APPWIDGET_ID;

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
            setResult(RESULT_OK, resultValue);

            // WidgetProvider's config action starts this screen with an intent that has no action;
            // in that case every widget of the provider is asked to redraw through WIDGET_UPDATE,
            // which WidgetProvider.onReceive routes to onUpdate.
            if (intent.getAction() == null) {
                intent = new Intent(getApplicationContext(), WidgetProvider.class);
                intent.setAction("com.exampledev.nebesht.action.WIDGET_UPDATE");
                intent.putExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(getApplicationContext())
                                .getAppWidgetIds(new ComponentName(
                                        getApplicationContext(), WidgetProvider.class)));

                sendBroadcast(intent);
            }
            finish();

        } catch (Exception e) {
            // If anything above throws, the default back handling still lets the user leave.
            super.onBackPressed();
        }
    }

}
