package com.dalverex.nebesht;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README "Start"), not a unit test: launches MainActivity as a launcher does
 * from a clean state, goes through the first run (language dialog, database unpack) to the start
 * screen, writes a picture of the window to target/start-screen.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Built like a launcher's intent (MAIN with LAUNCHER) and pointed at MainActivity, so the
        // activity starts as it would from the home screen rather than with an empty intent.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // setup() runs create, start and resume and makes the window visible, so the first-run
        // dialog is already up when it returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();

        // First run: the language dialog; its Persian button stores the choice and recreates.
        Dialog languageDialog = ShadowDialog.getLatestDialog();
        System.out.println("First run, language dialog:");
        printTexts(languageDialog.getWindow().getDecorView());
        languageDialog.findViewById(R.id.btn_dl_app_lang_Persian).performClick();

        // The database is unpacked, then the start screen comes.
        AppTestSupport.waitFor(() -> AppTestSupport.currentFragment(controller.get()) instanceof StartFragment);
        // One wait only proves the start screen is in place; the extra settle rounds let work it
        // queues (counts, later dialogs) finish before the picture is taken.
        for (int i = 0; i < 4; i++) AppTestSupport.settle();
        // Read only after the wait: the language button recreated the activity, so the instance
        // from setup() is no longer the one on screen.
        MainActivity activity = controller.get();

        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on setup() having laid out
        // the decor.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen (" + decor.getWidth() + "x" + decor.getHeight() + ", "
                + file.getAbsolutePath() + "):");
        printTexts(decor);

        // The latest dialog can still be the dismissed language dialog; the identity and isShowing
        // checks keep it from being printed again.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != languageDialog && dialog != null && dialog.isShowing()) {
            System.out.println("Dialog over the start screen:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Depth-first, printing each non-empty text with two spaces in front; isShown also checks the
     * ancestors, so a hidden group skips its whole subtree.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
