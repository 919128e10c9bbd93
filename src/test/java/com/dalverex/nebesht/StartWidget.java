/*
 * Draws the app widget as a home screen would show it and saves the picture as a PNG. The app is
 * started once in Persian and finished so its poem database exists. A WidgetProvider instance is
 * then created on Robolectric's widget manager, given fixed size options and allowed to settle.
 * Its view is measured and drawn inside a padded, coloured frame.
 */
package com.dalverex.nebesht;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Start command for the widget (README): places the widget on Robolectric's stand-in launcher at
 * the size of four by two home-screen cells and writes a picture of it to target/widget.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class StartWidget {

    @Test
    public void placeWidgetAndDrawIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's first start unpacks the poem database the widget reads.
        AppTestSupport.startApp("fa").finish();

        AppWidgetManager launcher = AppWidgetManager.getInstance(app);
        // createWidget returns the new widget's id, which the options update and getViewFor below
        // both use.
        int id = shadowOf(launcher).createWidget(WidgetProvider.class, R.layout.app_widget);
        Bundle size = new Bundle();
        // The minimum and maximum are set equal, so the provider sees one fixed size of 320 by 180
        // dp.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);
        launcher.updateAppWidgetOptions(id, size);
        // settle lets the provider's work from the options update finish before the view is taken.
        AppTestSupport.settle();

        // The launcher's view: the widget's RemoteViews applied into a parent, on a wallpaper.
        View widget = shadowOf(launcher).getViewFor(id);
        // Under the xhdpi qualifier, 320, 180 and 16 dp become 640, 360 and 32 pixels.
        int width = px(app, 320), height = px(app, 180), margin = px(app, 16);
        FrameLayout home = new FrameLayout(app);
        home.setBackgroundColor(Color.rgb(38, 70, 83));
        home.setPadding(margin, margin, margin, margin);
        home.addView(widget, new FrameLayout.LayoutParams(width, height));
        // Exact specs of the widget size plus margins on each side give the frame a 704 by 424
        // pixel size, with the widget filling the space inside the padding.
        home.measure(View.MeasureSpec.makeMeasureSpec(width + 2 * margin, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height + 2 * margin, View.MeasureSpec.EXACTLY));
        home.layout(0, 0, home.getMeasuredWidth(), home.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(home.getMeasuredWidth(), home.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        home.draw(new Canvas(bitmap));

        File file = new File("target/widget.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress returns false when it cannot write the PNG, which fails the test instead of
            // leaving a bad file unnoticed.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Widget picture: " + file.getAbsolutePath());
    }

    /**
     * Converts dp to pixels with the display metrics of the configured density, truncating toward
     * zero.
     */
    private static int px(Application app, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                app.getResources().getDisplayMetrics());
    }
}
