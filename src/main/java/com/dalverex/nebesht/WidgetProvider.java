/*
 * Draws and drives the app's home-screen widgets. onReceive turns the custom broadcasts fired by
 * the widget's buttons into either a redraw of all widgets or an activity launch, while standard
 * widget broadcasts reach onUpdate and onAppWidgetOptionsChanged through the base class.
 * updateWidgets first advances the shown poem by the stored interval, then for each widget builds
 * RemoteViews from PoemDatabase, wires every button to a broadcast back to this class, and applies
 * the look saved by WidgetConfigActivity through applyWidgetStyle. All settings come from the
 * default SharedPreferences.
 */
package com.dalverex.nebesht;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.util.DateFormatter;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without an action goes straight to the base class, skipping the widget id
        // lookup and the custom actions below.
        if (intent == null || intent.getAction() == null) {
            super.onReceive(context, intent);
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Ids of every placed widget of this provider; each redraw action below refreshes all of
        // them.
        int[] allAppWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, WidgetProvider.class));

        switch (intent.getAction()) {
            // WIDGET_UPDATE comes from WidgetConfigActivity on Back and date from a tap on the
            // date text; both rebuild every widget, which also recomputes the date string.
            case "com.exampledev.nebesht.action.WIDGET_UPDATE":
            case "com.exampledev.nebesht.action.date":
                onUpdate(context, appWidgetManager, allAppWidgetIds);
                break;

            case "com.exampledev.nebesht.action.config":
                // NEW_TASK is needed because a receiver's context is not an activity. The intent
                // carries no action and no widget id, which is how WidgetConfigActivity tells this
                // path from the launcher's configure request.
                Intent iConfig = new Intent(context, WidgetConfigActivity.class);
                iConfig.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(iConfig);
                break;

            case "com.exampledev.nebesht.action.reload":
                // A zero interval has always passed, so reload picks another poem.
                try { DailyPoemFragment.updateWidgetPoem(context, 0, 0); } catch (Exception e) { }
                // Exceptions from choosing the new poem are swallowed, so the widgets still redraw
                // and the Toast still appears.
                onUpdate(context, appWidgetManager, allAppWidgetIds);
                Toast.makeText(context, R.string.msg_widget_updated, Toast.LENGTH_LONG).show();
                break;

            case "com.exampledev.nebesht.action.search":
                // The three navigation cases start MainActivity with from set to appWidget and an
                // action extra naming the target; only gotoapp also clears the existing task.
                Intent iSearch = new Intent(context, MainActivity.class);
                iSearch.setAction("com.dalverex.nebesht.action.search");
                iSearch.putExtra("from", "appWidget");
                iSearch.putExtra("action", "gotoSearch");
                iSearch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(iSearch);
                break;

            case "com.exampledev.nebesht.action.gotoapp":
                Intent iMain = new Intent(context, MainActivity.class);
                iMain.setAction("com.dalverex.nebesht.action.gotoapp");
                iMain.putExtra("from", "appWidget");
                iMain.putExtra("action", "gotoApp");
                iMain.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(iMain);
                break;

            case "com.exampledev.nebesht.action.gotopoem":
                Intent intentPoem = new Intent(context, MainActivity.class);
                // nameId is the extra placed by the title and text PendingIntent in updateWidgets;
                // -1 when it is absent.
                long nameId = intent.getLongExtra("nameId", -1);
                intentPoem.setAction("com.dalverex.nebesht.action.gotopoem");
                intentPoem.putExtra("from", "appWidget");
                intentPoem.putExtra("action", "gotoPoem");
                intentPoem.putExtra("nameId", nameId);
                intentPoem.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentPoem);
                break;
        }

        // The base class runs last for every action; it dispatches the standard widget broadcasts
        // to onUpdate and the other callbacks, and the custom actions above match none of them.
        super.onReceive(context, intent);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // A resize changes the space the poem preview can fill, so only the resized widget is
        // rebuilt.
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Hours become milliseconds: the default 24 gives 86,400,000, exactly one day, which takes
        // the daily-poem path; 6 hours gives 21,600,000 and goes to updateWidgetPoem together with
        // the last update time.
        long updateInterval = sharedPreferences.getInt("widgetUpdateInterval", 24) * 3600000L;
        long lastUpdate = sharedPreferences.getLong("widgetLastUpdateMillis", 0L);
        try {
            if (updateInterval == 86400000L) { //one day
                DailyPoemFragment.ensureDailyPoemsForToday(context);
            } else {
                DailyPoemFragment.updateWidgetPoem(context, updateInterval, lastUpdate);
            }
        } catch (Exception e) { }

        String poemTitle;
        Spannable poemLines;
        boolean titleTouch = sharedPreferences.getBoolean("widgetTitleTouch", true);
        boolean textTouch = sharedPreferences.getBoolean("widgetTextTouch", true);
        // Read once per pass, so every widget in this call shows the same poem; -1 when no id is
        // stored.
        long nameId = sharedPreferences.getLong("widgetPoemNameId", -1);
        // The stored sp size is converted to pixels for measuring the preview, e.g. 14 sp at a
        // scaled density of 2 gives 28 px; applyWidgetStyle later passes the unconverted sp number
        // to setTextSize.
        int fontSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sharedPreferences.getInt("widgetFontSize", 14),
                context.getResources().getDisplayMetrics());

        for (int appWidgetId : appWidgetIds) {

            // Both stay -1 when no size is available, either before Jelly Bean or when the host
            // returns no options bundle.
            float maxHeight = -1;
            float minWidth = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bundle newOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
                if (newOptions != null) {
                    int dipMaxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                    int dipMinWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                    // widget size in pixels, used to fit the preview
                    maxHeight = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, dipMaxHeight,
                            context.getResources().getDisplayMetrics());
                    minWidth = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, dipMinWidth,
                            context.getResources().getDisplayMetrics());
                }
            }

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
            // The loading label is shown in the new views and hidden again at the end of
            // applyWidgetStyle.
            views.setViewVisibility(R.id.tv_widget_Loading, View.VISIBLE);

            // Starts as the database error message and an empty title; each is replaced only when
            // its own query returns.
            poemLines = new SpannableString(
                    context.getString(R.string.msg_widget_db_error));
            poemTitle = "";
            try {
                PoemDatabase poemDatabase = new PoemDatabase(context);
                // On any failure the database is closed and the throwable rethrown; Exceptions are
                // then caught by the outer handler, while Errors leave updateWidgets.
                try {
                    poemLines = poemDatabase.getLinesPreview(nameId, fontSize, maxHeight, minWidth);
                    poemTitle = poemDatabase.getNamePath(nameId);
                } catch (Throwable e) {
                    try {
                        poemDatabase.close();
                    } catch (Throwable ignored) { }
                    throw e;
                }
                try {
                    poemDatabase.close();
                } catch (Exception e) { }
            } catch (Exception e) {
                // keep whatever was loaded before the failure
            }

            views.setTextViewText(R.id.tv_widget_Text, poemLines);
            views.setTextViewText(R.id.tv_widget_Title, poemTitle);

            Intent intent;
            PendingIntent pendingIntent;
            // One PendingIntent serves both title and text taps. FLAG_UPDATE_CURRENT replaces the
            // extras of a matching existing PendingIntent, so the current nameId is the one
            // onReceive gets.
            if (titleTouch || textTouch) {
                intent = new Intent(context, WidgetProvider.class);
                Bundle bundle = new Bundle();
                bundle.putLong("nameId", nameId);
                intent.setAction("com.exampledev.nebesht.action.gotopoem");
                intent.putExtras(bundle);
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (titleTouch) views.setOnClickPendingIntent(R.id.tv_widget_Title, pendingIntent);
                if (textTouch) views.setOnClickPendingIntent(R.id.tv_widget_Text, pendingIntent);
            }

            // Each remaining button gets a broadcast back to this class. They share request code 0
            // but differ in action, and intents with different actions give distinct
            // PendingIntents.
            intent = new Intent(context, WidgetProvider.class);
            intent.setAction("com.exampledev.nebesht.action.reload");
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.ib_widget_Reload, pendingIntent);

            intent = new Intent(context, WidgetProvider.class);
            intent.setAction("com.exampledev.nebesht.action.search");
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.ib_widget_Search, pendingIntent);

            intent = new Intent(context, WidgetProvider.class);
            intent.setAction("com.exampledev.nebesht.action.gotoapp");
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.iv_widget_Logo, pendingIntent);

            intent = new Intent(context, WidgetProvider.class);
            intent.setAction("com.exampledev.nebesht.action.config");
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.ib_widget_Config, pendingIntent);

            // Tapping the date triggers a redraw of all widgets rather than opening anything.
            intent = new Intent(context, WidgetProvider.class);
            intent.setAction("com.exampledev.nebesht.action.date");
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.tv_widget_Date, pendingIntent);

            // Styling comes after the content and before the push, so the views sent to the host
            // already carry colors, visibility and the hidden loading label.
            applyWidgetStyle(context, views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Applies the look settings written by WidgetConfigActivity to the given views; apart from the
     * date it leaves the text content alone.
     */
    private static void applyWidgetStyle(Context context, RemoteViews views) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showTitle = sharedPreferences.getBoolean("widgetShowTitle", true);
        boolean showDate = sharedPreferences.getBoolean("widgetShowDate", true);
        int theme = sharedPreferences.getInt("widgetTheme", 1);
        int textColor = sharedPreferences.getInt("widgetTextColor", ContextCompat.getColor(context, R.color.widgetText));
        int fontSize = sharedPreferences.getInt("widgetFontSize", 14);

        views.setViewVisibility(R.id.ll_widget_Title, showTitle ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.iv_widget_TitleBackground, showTitle ? View.VISIBLE : View.GONE);
        views.setTextColor(R.id.tv_widget_Title, textColor);
        // A plain float passed to setTextSize is in sp; the title is 2 sp smaller than the body,
        // so 14 gives a 12 sp title.
        views.setFloat(R.id.tv_widget_Title, "setTextSize", fontSize-2);
        views.setTextColor(R.id.tv_widget_Text, textColor);
        views.setFloat(R.id.tv_widget_Text, "setTextSize", fontSize);

        if (showDate) {
            boolean showLongDate = sharedPreferences.getBoolean("widgetDateLong", true);
            // A missing or empty language code counts as fa; fa in any letter case selects one
            // pair of formatToday arguments and every other code selects the other pair.
            String code = sharedPreferences.getString("appLang", "fa");
            if (code == null || code.isEmpty()) code = "fa";
            views.setTextColor(R.id.tv_widget_Date, textColor);
            views.setTextViewText(
                    R.id.tv_widget_Date,
                    "fa".equalsIgnoreCase(code)
                            ? DateFormatter.formatToday(
                                    (byte) 1,
                                    showLongDate,
                                    (byte) 1)
                            : DateFormatter.formatToday(
                                    (byte) 2,
                                    showLongDate,
                                    (byte) 2));
            views.setViewVisibility(R.id.tv_widget_Date, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.tv_widget_Date, View.GONE);
        }

        // Theme 1 picks the dark drawables; every other value picks the light ones.
        views.setImageViewResource(R.id.iv_widget_TitleBackground,
                theme == 1 ? R.drawable.bg_widget_title_dark : R.drawable.bg_widget_title_light);

        views.setImageViewResource(R.id.iv_widget_Background,
                theme == 1 ? R.drawable.bg_widget_background_dark : R.drawable.bg_widget_background_light);

        // Icons use the text color with its alpha replaced by 179 of 255, about 70% opacity.
        int iconColor = ColorUtils.setAlphaComponent(textColor, 179);
        views.setInt(R.id.iv_widget_TitleLogo, "setColorFilter", iconColor);
        views.setInt(R.id.ib_widget_Reload, "setColorFilter", iconColor);
        views.setInt(R.id.ib_widget_Search, "setColorFilter", iconColor);
        views.setInt(R.id.ib_widget_Config, "setColorFilter", iconColor);
        int alpha = sharedPreferences.getInt("widgetAlpha", 51);
        // The background drawable is tinted with the stored background color, its alpha replaced
        // by the stored one; the default 51 of 255 gives 20% opaque black.
        views.setInt(R.id.iv_widget_Background, "setColorFilter",
                ColorUtils.setAlphaComponent(sharedPreferences.getInt("widgetColor", Color.BLACK), alpha));

        views.setViewVisibility(R.id.tv_widget_Loading, View.GONE);
    }

}
