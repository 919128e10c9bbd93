/*
 * Robolectric tests, with real bitmap drawing, for turning poem text into a picture. Most tests
 * drive the app the way a user would: they select lines in the reader, tap the image button, open
 * ImageActivity with the intent it sends, and wait for a render. They then change settings through
 * dialogs, save, share, or hit the error paths. The size label is the render signal shared by the
 * helpers: it is empty while a render runs and filled once it ends. The last tests call
 * BitmapTextRenderer directly to check its layout rules with fixed properties.
 */
package com.dalverex.nebesht;

import static com.dalverex.nebesht.AppTestSupport.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.dalverex.nebesht.controls.TouchImageView;
import com.dalverex.nebesht.font.BitmapTextRenderer;
import com.dalverex.nebesht.font.BitmapTextRenderer.Line;
import com.dalverex.nebesht.util.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Native graphics mode makes Bitmap drawing real, so the pixel reads, widths and sameAs
 * comparisons below see actually rendered content.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageExportTest {

    /** Opens poem id in the reader, selects the given shown lines (dividers count; none when toLine < 0) and taps the image button. */
    private static Intent imageIntentFromReader(long id, int fromLine, int toLine) {
        // Each test that starts here gets a fresh English-language MainActivity from the shared
        // support code.
        MainActivity main = AppTestSupport.startApp("en");
        // The reader screen for this poem id is shown, with the other flags off, so its text view
        // holds the poem's shown lines.
        main.navigateTo("AP_GOTO_LINES", null, LinesFragment.newArguments(id, 1, "", false, false, false));
        TextView text = readerText(main);
        if (toLine >= 0) {
            String s = text.getText().toString();
            int start = 0, end;
            // start moves past fromLine newlines; for "a\nb\nc" and fromLine 1 it stops at index
            // 2, the start of "b".
            for (int i = 0; i < fromLine; i++) start = s.indexOf('\n', start) + 1;
            end = start;
            for (int i = fromLine; i <= toLine; i++) end = s.indexOf('\n', end + 1);
            // When the last line has no trailing newline, indexOf gives -1 and the selection runs
            // to the end of the text.
            Selection.setSelection((Spannable) text.getText(), start, end < 0 ? s.length() : end);
        }
        main.findViewById(R.id.ib_fl_Image).performClick();
        // getNextStartedActivity also removes the intent from the shadow's queue, so later checks
        // see only newer launches.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static TextView readerText(MainActivity main) {
        // The reader view can exist before its text is loaded; the divider run "___" appearing in
        // the text is taken as the sign that the poem's lines are in place.
        await(() -> main.findViewById(R.id.tv_fl_Lines) != null
                && ((TextView) main.findViewById(R.id.tv_fl_Lines)).getText().toString().contains("___"));
        return main.findViewById(R.id.tv_fl_Lines);
    }

    private static ImageActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, which starts its first
        // render.
        ImageActivity ia = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        waitRendered(ia);
        return ia;
    }

    private static void waitRendered(ImageActivity ia) {
        // The size label is cleared when a render starts and filled when it ends, so a non-empty
        // label means the current render has finished.
        await(() -> sizeText(ia).length() > 0);
    }

    /** Like AppTestSupport.waitFor, with room for renders on a busy machine (up to a minute of real time). */
    private static void await(BooleanSupplier condition) {
        // The deadline is measured on the wall clock, not the emulated clock, so a slow render on
        // a busy machine still gets its full minute.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            // Posted main-thread work runs only when the looper is idled, so each pass advances it
            // 20 ms and then pauses before checking the condition again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            SystemClock.sleep(20);
        }
    }

    private static String sizeText(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_ia_BitmapSize)).getText().toString();
    }

    private static Bitmap preview(ImageActivity ia) {
        await(() -> ((TouchImageView) ia.findViewById(R.id.iv_ia_Preview)).getDrawable() != null);
        // The cast assumes the preview always holds a BitmapDrawable once a render is shown.
        return ((BitmapDrawable) ((TouchImageView) ia.findViewById(R.id.iv_ia_Preview)).getDrawable()).getBitmap();
    }

    /** Moves a seek bar as the user's finger would (the dialogs act only on user changes). */
    private static void drag(Dialog d, int barId, int progress) {
        SeekBar bar = d.findViewById(barId);
        // setProgress by itself reports fromUser = false, which the dialogs ignore; the explicit
        // listener call with true is what makes them act.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /** Taps a setting row, changes its dialog and selects; the preview is drawn again and the pairs (key, value) are stored. */
    private static void setting(ImageActivity ia, int rowId, Consumer<Dialog> change, int selectId, Object... stored) {
        // The old bitmap is kept so the check after the change can prove a new bitmap object
        // replaced it.
        Bitmap before = preview(ia);
        ia.findViewById(rowId).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        AppTestSupport.settle();
        change.accept(d);
        d.findViewById(selectId).performClick();
        // The label must be empty right after Select, so the redraw starts at once rather than
        // later.
        assertEquals("render started", "", sizeText(ia));
        waitRendered(ia);
        // assertNotSame checks object identity only; pixels are not compared here.
        assertNotSame(before, preview(ia));
        // stored holds key, value pairs at even and odd indexes, compared with the raw stored
        // object, so the boxed type must match: 30f passes only if a Float was stored, and an
        // Integer 30 would fail.
        for (int i = 0; i < stored.length; i += 2) assertEquals((String) stored[i], stored[i + 1], prefs().getAll().get((String) stored[i]));
    }

    private static void color(Dialog d, int r, int g, int b) {
        // The color dialog's three bars are set in red, green, blue order, each as a user drag.
        drag(d, R.id.sb_dcp_Red, r);
        drag(d, R.id.sb_dcp_Green, g);
        drag(d, R.id.sb_dcp_Blue, b);
    }

    /** The message of the last shown alert (the info sheet may open after it). */
    private static String dialogMessage() {
        // Stays empty when no shown dialog has a standard message view.
        String text = "";
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs and dialogs without a message view, such as the info sheet, are
            // skipped, so the last showing alert wins.
            TextView message = d.isShowing() ? d.findViewById(android.R.id.message) : null;
            if (message != null) text = message.getText().toString();
        }
        return text;
    }

    // ---- jobs ----

    @Test
    public void rendersSelectedCoupletWithStoredSettings() {
        // Four columns and 30-unit side margins are stored before the screen opens, so the first
        // render must already use them.
        prefs().edit().putInt("imageColType", 4).putInt("imageMarginLeft", 30).putInt("imageMarginRight", 30).commit();
        Intent intent = imageIntentFromReader(2107, 0, 1);
        assertEquals(2107L, intent.getLongExtra("ARG_NAME_ID", -1));
        ImageActivity ia = open(intent);
        Bitmap bmp = preview(ia);
        // The label is written as "(WxH ~ …", and the first part must match the preview bitmap's
        // size.
        assertTrue(sizeText(ia).startsWith("(" + bmp.getWidth() + "x" + bmp.getHeight() + " ~ "));
        // One couplet, two columns on one row: wider than high, background from the defaults.
        assertTrue(bmp.getWidth() > bmp.getHeight());
        assertEquals(0xFFE6E4E3, bmp.getPixel(bmp.getWidth() / 2, 40));
        // A couplet follows the verse pattern, so the column-type row stays enabled; the share
        // test shows the opposite case.
        assertTrue(ia.findViewById(R.id.tv_ia_ColType).isEnabled());
    }

    @Test
    public void randomPoemFromNewsDialogAndReaderIntro() {
        prefs().edit().putString("appLang", "en").commit();
        // The app is built directly from a MAIN intent so that the start screen and its news
        // dialog appear.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        await(() -> AppTestSupport.currentFragment(main) instanceof StartFragment);
        AlertDialog news = (AlertDialog) ShadowDialog.getLatestDialog();
        // The news dialog's positive button launches the image screen for a poem.
        news.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent fromNews = shadowOf(main).getNextStartedActivity();
        // ARG_TEXT carries the name of the preference key to mark once the screen is seen.
        assertEquals("imageCreatorSeen", fromNews.getStringExtra("ARG_TEXT"));
        assertTrue(fromNews.getLongExtra("ARG_NAME_ID", -1) > 0);

        prefs().edit().putBoolean("floatToolbarInfo", false).commit();
        main.navigateTo("AP_GOTO_LINES", null, LinesFragment.newArguments(2111, 1, "", false, false, false));
        // The test waits for a dialog other than the news one to be showing, which is the reader's
        // intro.
        await(() -> ShadowDialog.getLatestDialog() != news && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent fromIntro = shadowOf(main).getNextStartedActivity();
        assertEquals("imageCreatorSeen", fromIntro.getStringExtra("ARG_TEXT"));

        ImageActivity ia = open(fromIntro);
        // After the screen opens, the key named in ARG_TEXT is stored as true.
        assertTrue(prefs().getBoolean("imageCreatorSeen", false));
        assertTrue(preview(ia).getHeight() > 0);
    }

    @Test
    public void eachSettingRedrawsAndIsStored() {
        ImageActivity ia = open(imageIntentFromReader(2107, 0, 3));
        setting(ia, R.id.tv_ia_Font, d -> {
            d.findViewById(R.id.rb_dtf_Vazir).performClick();
            d.findViewById(R.id.rb_dtf_FakeBold).performClick();
        }, R.id.btn_dtf_Select, "imageTextFont", "vazir", "imageFakeBold", true);
        // Progress 22 is stored as 30f, and the title size below stores 12 as 20f, so this size
        // bar stores its progress plus 8.
        setting(ia, R.id.tv_ia_TextSize, d -> drag(d, R.id.sb_dts_Size, 22), R.id.btn_dts_Select, "imageTextSize", 30f);
        setting(ia, R.id.tv_ia_TextColor, d -> color(d, 10, 20, 30), R.id.btn_dcp_Select, "imageTextColor", Color.rgb(10, 20, 30));
        setting(ia, R.id.tv_ia_BgColor, d -> color(d, 250, 250, 200), R.id.btn_dcp_Select, "imageBgColor", Color.rgb(250, 250, 200));
        assertEquals(Color.rgb(250, 250, 200), preview(ia).getPixel(2, 2));
        // Margins: left alone first, then the lock averages all four, then one bar moves all.
        setting(ia, R.id.tv_ia_ImageMargin, d -> {
            drag(d, R.id.sb_dim_Left, 10);
            d.findViewById(R.id.tb_dim_PropLock).performClick();
            // With the lock on, every margin bar takes the mean of the four, so Right shows 52
            // before any further drag.
            assertEquals(52, ((SeekBar) d.findViewById(R.id.sb_dim_Right)).getProgress());
            // Once locked, moving Top alone sets all four margins to 30.
            drag(d, R.id.sb_dim_Top, 30);
        }, R.id.btn_dim_Select, "imageMarginTop", 30, "imageMarginLeft", 30, "imageMarginBottom", 30, "imageMarginRight", 30,
                "imageMarginLock", true);
        setting(ia, R.id.tv_ia_ColType, d -> d.findViewById(R.id.rb_dct_ColType3).performClick(), R.id.btn_dct_Select, "imageColType", 3);
        setting(ia, R.id.tv_ia_Style, d -> d.findViewById(R.id.rb_dts_FillStroke).performClick(), R.id.btn_dts_Select, "imageTextStyle", 3);
        setting(ia, R.id.tv_ia_NumSpace, d -> drag(d, R.id.sb_dns_NumSpace, 3), R.id.btn_dns_Select, "imageNumSpace", 3);
        // The same spacing bar stores 8 as 2f here and 40 as 40f for verse spacing, so the two
        // rows map progress differently.
        setting(ia, R.id.tv_ia_LineSpacing, d -> drag(d, R.id.sb_dls_Space, 8), R.id.btn_dls_Select, "imageLineSpace", 2f);
        setting(ia, R.id.tv_ia_VerseSpacing, d -> drag(d, R.id.sb_dls_Space, 40), R.id.btn_dls_Select, "imageVerseSpace", 40f);
        setting(ia, R.id.tv_ia_StrokeColor, d -> color(d, 0, 0, 255), R.id.btn_dcp_Select, "imageStrokeColor", Color.BLUE);
        setting(ia, R.id.tv_ia_StrokeWidth, d -> drag(d, R.id.sb_dsw_Width, 5), R.id.btn_dsw_Select, "imageStrokeWidth", 5f);
        setting(ia, R.id.tv_ia_ShadowColor, d -> color(d, 0, 255, 0), R.id.btn_dcp_Select, "imageShadowColor", Color.GREEN);
        // Progress 9 is stored as a radius of 10f.
        setting(ia, R.id.tv_ia_ShadowRadius, d -> drag(d, R.id.sb_dsr_Radius, 9), R.id.btn_dsr_Select, "imageShadowRadius", 10f);
        // Offsets (the Y row opens the same dialog): X alone, then the lock takes the mean, then Y moves both.
        setting(ia, R.id.tv_ia_ShadowYOffset, d -> {
            drag(d, R.id.sb_dso_OffsetX, 20);
            d.findViewById(R.id.tb_dso_PropLock).performClick();
            // The lock sets Y to the mean of the two bars, which is 18 after X was moved to 20.
            assertEquals(18, ((SeekBar) d.findViewById(R.id.sb_dso_OffsetY)).getProgress());
            // Progress 12 is stored as -3f on both axes, so the bar's progress is shifted from the
            // stored offset.
            drag(d, R.id.sb_dso_OffsetY, 12);
        }, R.id.btn_dso_Select, "imageShadowOffsetX", -3f, "imageShadowOffsetY", -3f, "imageShadowOffsetLock", true);
        setting(ia, R.id.tv_ia_TitleColor, d -> color(d, 255, 0, 0), R.id.btn_dcp_Select, "imageTitleColor", Color.RED);
        setting(ia, R.id.tv_ia_TitleSize, d -> drag(d, R.id.sb_dts_Size, 12), R.id.btn_dts_Select, "imageTitleSize", 20f);
        setting(ia, R.id.tv_ia_BorderColor, d -> color(d, 0, 0, 0), R.id.btn_dcp_Select, "imageBorderColor", Color.BLACK);
        setting(ia, R.id.tv_ia_BorderOptions, d -> {
            drag(d, R.id.sb_dib_Width, 6);
            drag(d, R.id.sb_dib_Space, 20);
            drag(d, R.id.sb_dib_Radius, 10);
        }, R.id.btn_dib_Select, "imageBorderWidth", 6f, "imageBorderSpace", 20f, "imageBorderRadius", 10f);
        setting(ia, R.id.tv_ia_VerseLineColor, d -> color(d, 255, 0, 255), R.id.btn_dcp_Select, "imageVereLineColor", Color.MAGENTA);
        setting(ia, R.id.tv_ia_VerseLineWidth, d -> drag(d, R.id.sb_dsw_Width, 3), R.id.btn_dsw_Select, "imageVereLineWidth", 3f);

        // Each section's switch: off is stored, and all but the general one redraw.
        String[] keys = {"imageSettingStroke", "imageSettingShadow", "imageSettingTitle", "imageSettingBorder", "imageSettingVereLine"};
        int[] switches = {R.id.sw_ia_SettingsStroke, R.id.sw_ia_SettingsShadow, R.id.sw_ia_SettingsTitle,
                R.id.sw_ia_SettingsBorder, R.id.sw_ia_SettingsVerseLine};
        // Each switch is turned off in turn; the height is read first so the title case can
        // compare against it.
        for (int i = 0; i < keys.length; i++) {
            int h = preview(ia).getHeight();
            ia.findViewById(switches[i]).performClick();
            assertFalse(keys[i], prefs().getBoolean(keys[i], true));
            // An empty label right after the click proves the switch started a redraw.
            assertEquals("", sizeText(ia));
            waitRendered(ia);
            // Index 2 is the title switch, and removing the title row must make the picture
            // shorter.
            if (i == 2) assertTrue("no title, less height", preview(ia).getHeight() < h);
        }
        ia.findViewById(R.id.sw_ia_SettingsGeneral).performClick();
        assertFalse(prefs().getBoolean("imageSettingGeneral", true));
        // The general switch is stored as off but starts no render, so the label keeps its text.
        assertNotEquals("", sizeText(ia));
    }

    @Test
    public void outlineStyleDrawsVersesAsOutlinesAndItsSampleFitsTheDialog() {
        // With the title off, the preview holds only verses, so the style change shows in the
        // verse pixels.
        prefs().edit().putBoolean("imageSettingTitle", false).commit(); // the verses alone
        ImageActivity ia = open(imageIntentFromReader(2107, 0, 1));
        // A copy is taken because the preview's own bitmap is replaced by the next render.
        Bitmap filled = preview(ia).copy(Bitmap.Config.ARGB_8888, false);
        setting(ia, R.id.tv_ia_Style, d -> {
            d.findViewById(R.id.rb_dts_Stroke).performClick();
            AppTestSupport.settle();
            // The sample verse is sized in the font it is drawn in: it reaches near both sides and is not cut at both
            // (an outline may touch one edge, as glyphs' ink differs from their advance by machine).
            Bitmap sample = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.iv_dts_Sample)).getDrawable()).getBitmap();
            // left starts past the last column and right before the first, so a sample with no ink
            // fails the span check below.
            int left = sample.getWidth(), right = -1;
            for (int x = 0; x < sample.getWidth(); x++)
                for (int y = 0; y < sample.getHeight(); y++)
                    if (Color.alpha(sample.getPixel(x, y)) != 0) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
            // The sample passes when its ink does not touch both edges and spans more than 90% of
            // the width; for a 300-pixel sample, right − left must exceed 270.
            assertTrue("clipped or underfilled: " + left + ".." + right + " of " + sample.getWidth(),
                    (left > 0 || right < sample.getWidth() - 1) && right - left > sample.getWidth() * 0.9);
        }, R.id.btn_dts_Select, "imageTextStyle", 2);
        // sameAs compares pixels, so the outline render must differ from the filled copy.
        assertFalse("outlines, not filled text", filled.sameAs(preview(ia)));
    }

    @Test
    public void fileFormatZoomAndFullScreen() {
        ImageActivity ia = open(imageIntentFromReader(2111, 0, 1));
        ia.findViewById(R.id.ib_ia_FileFormat).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rb_dif_PNG).performClick();
        // Progress 50 is stored as quality 60 below, so the quality bar is also shifted from its
        // stored value.
        drag(d, R.id.sb_dif_Quality, 50);
        d.findViewById(R.id.btn_dif_Select).performClick();
        // PNG is stored as format 1, the value the save test presets.
        assertEquals(1, prefs().getInt("imageFileFormat", 0));
        assertEquals(60, prefs().getInt("imageQuality", 0));
        // A long press on the bar copies the render settings.
        ia.findViewById(R.id.rl_ia_ActionBar).performLongClick();
        assertTrue(ia.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString()
                .startsWith("TextPainter Properties:\nmNameId= 2111"));

        TouchImageView preview = ia.findViewById(R.id.iv_ia_Preview);
        TextView zoom = ia.findViewById(R.id.tv_ia_Zoom);
        ia.findViewById(R.id.ib_ia_ZoomIn).performClick();
        ia.findViewById(R.id.ib_ia_ZoomIn).performClick();
        ia.findViewById(R.id.ib_ia_ZoomOut).performClick();
        // Two steps in and one step out leave a net single step, a zoom of 1.1.
        assertEquals(1.1f, preview.getCurrentZoom(), 0.001f);
        AppTestSupport.settle();
        // The zoom label shows the same value as a localized percentage.
        assertEquals(CommonUtils.toLocalizedString("110%"), zoom.getText().toString());

        ia.findViewById(R.id.ib_ia_FullScreen).performClick();
        AppTestSupport.settle();
        assertEquals(View.GONE, ia.findViewById(R.id.rl_ia_ActionBar).getVisibility());
        assertEquals(View.GONE, ia.findViewById(R.id.ll_ia_SettingsAll).getVisibility());
        assertEquals(View.GONE, ia.findViewById(R.id.ll_ia_Buttons).getVisibility());
        assertEquals(View.VISIBLE, ia.findViewById(R.id.ib_ia_FullScreenBack).getVisibility());
        // Entering full screen also resets the zoom to 1.
        assertEquals(1f, preview.getCurrentZoom(), 0);
        // Back leaves full screen first and keeps the screen open.
        ia.onBackPressed();
        AppTestSupport.settle();
        assertEquals(View.VISIBLE, ia.findViewById(R.id.rl_ia_ActionBar).getVisibility());
        assertEquals(View.GONE, ia.findViewById(R.id.ib_ia_FullScreenBack).getVisibility());
        assertFalse(ia.isFinishing());
    }

    @Test
    public void saveWritesChosenFormatToPickedDocument() throws Exception {
        prefs().edit().putInt("imageFileFormat", 1).commit();
        // Negative line numbers make no selection, so the whole poem is drawn.
        ImageActivity ia = open(imageIntentFromReader(2107, -1, -1));
        ShadowActivity sa = shadowOf(ia);
        while (sa.getNextStartedActivityForResult() != null) ; // the reader's launch of this screen
        // With this check on, an intent that resolves to no activity fails to start, so Save must
        // show the app's own error message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no document picker: the code's message
        ia.findViewById(R.id.btn_ia_Save).performClick();
        await(() -> dialogMessage().equals(ia.getString(R.string.msg_saf_error)));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        ia.findViewById(R.id.btn_ia_Save).performClick();
        await(() -> sa.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        // The picker must use request code 115, and the result below is delivered to that request.
        assertEquals(115, pick.requestCode);
        // The suggested name is Nebesht_ plus the date and time, with the .png extension from the
        // stored format.
        assertTrue(pick.intent.getStringExtra(Intent.EXTRA_TITLE).matches("Nebesht_\\d{4}_\\d\\d_\\d\\d-\\d\\d_\\d\\d_\\d\\d\\.png"));

        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Apoem.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes to this document URI go to the byte buffer, so the saved file can be read back in
        // memory.
        shadowOf(ia.getContentResolver()).registerOutputStream(uri, out);
        sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        byte[] bytes = out.toByteArray();
        // The first four bytes are the start of the PNG signature, so the stored format was
        // honored.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));
        // Saving to a document reports its URI string to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(uri.toString()));
        // The saved picture of the whole poem, for a person to look at.
        File png = new File("target/image-export-2107.png");
        try (FileOutputStream f = new FileOutputStream(png)) {
            f.write(bytes);
        }
    }

    @Test
    public void shareSendsJpegFileThroughFileProvider() throws Exception {
        prefs().edit().putInt("imageQuality", 70).commit();
        // From the second hemistich on: no verse pattern, so the verse-only settings are off.
        ImageActivity ia = open(imageIntentFromReader(2111, 1, 3));
        assertFalse(ia.findViewById(R.id.tv_ia_ColType).isEnabled());
        assertFalse(ia.findViewById(R.id.sw_ia_SettingsVerseLine).isEnabled());
        ia.findViewById(R.id.btn_ia_Share).performClick();
        await(() -> shadowOf(ia).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(ia).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dalverex.nebesht.provider", uri.getAuthority());
        // The URI is set both as the stream extra and as the intent's data, together with read
        // permission, so the receiving app can open it.
        assertEquals(uri, send.getData());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Sharing writes exactly one Nebesht_*.jpg file into the app's external files directory,
        // and its FileProvider URI must equal the shared one.
        File[] files = ia.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("Nebesht_") && name.endsWith(".jpg"));
        assertEquals(1, files.length);
        assertEquals(uri, FileProvider.getUriForFile(ia, "com.dalverex.nebesht.provider", files[0]));
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(files[0])) {
            assertEquals(2, in.read(head));
        }
        // 0xFF 0xD8 is the JPEG start-of-image marker, so sharing uses JPEG even though Save is
        // set to PNG elsewhere.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
        // Unlike Save, sharing reports nothing to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void missingIdMissingLinesAndBlankSelectionGiveTheCodesMessages() {
        MainActivity main = AppTestSupport.startApp("en");
        ImageActivity noId = Robolectric.buildActivity(ImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)).setup().get();
        // With no ARG_NAME_ID extra, the screen shows the no-input message before any render.
        assertEquals(noId.getString(R.string.msg_image_no_input), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTestSupport.settle();
        assertTrue(noId.isFinishing());

        // An id without lines draws nothing and reports the task error.
        ImageActivity noLines = Robolectric.buildActivity(ImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class).putExtra("ARG_NAME_ID", 999999L)).setup().get();
        // The expected text is the error title, a blank line, the detail message and a trailing
        // newline.
        String noText = noLines.getString(R.string.msg_image_task_error) + "\n\n" + noLines.getString(R.string.msg_image_task_error_msg) + "\n";
        await(() -> dialogMessage().equals(noText));
        // A failed task leaves the preview empty and the size label blank.
        assertNull(((TouchImageView) noLines.findViewById(R.id.iv_ia_Preview)).getDrawable());
        assertEquals("", sizeText(noLines));

        // A selection of a divider only holds no verse text.
        main.navigateTo("AP_GOTO_LINES", null, LinesFragment.newArguments(2107, 1, "", false, false, false));
        TextView text = readerText(main);
        int start = text.getText().toString().indexOf("___");
        // Ten characters from the first divider select only divider text and no verse.
        Selection.setSelection((Spannable) text.getText(), start, start + 10);
        main.findViewById(R.id.ib_fl_Image).performClick();
        ImageActivity blank = Robolectric.buildActivity(ImageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The message must carry both the task error title and the extraction failure detail.
        await(() -> dialogMessage().startsWith(blank.getString(R.string.msg_image_task_error))
                && dialogMessage().contains("text selection extraction failed"));
        assertEquals("", sizeText(blank));
    }

    // ---- renderer rules ----

    private static BitmapTextRenderer renderer(int colType, int top, int side, boolean title) {
        // Each call builds a fresh renderer on the test application's context.
        BitmapTextRenderer r = new BitmapTextRenderer(RuntimeEnvironment.getApplication());
        // Only colType, top, side (passed twice) and title vary between calls; every other
        // property is fixed, so render sizes differ only through those four inputs.
        assertEquals("SET_PROP_OK", r.setProperties("DEFAULT", 30f, false, Color.BLACK, Color.WHITE, top, side, 0, side,
                colType, 1, 1, 1.25f, 20f, false, 0, 0, false, 0, 0, 0, 0, title, Color.BLACK, 20f,
                false, 0, 0, 0, 0, true, Color.GRAY, 2f));
        return r;
    }

    private static ArrayList<Line> lines(int... aligns) {
        ArrayList<Line> list = new ArrayList<>();
        // The list size is appended so each line's text differs; a holds the alignment, and
        // alternating 0 and 1 is the verse pattern.
        for (int a : aligns) list.add(new Line("word and another word " + list.size(), 0, 0, a));
        return list;
    }

    @Test
    public void columnTypesWidenTheImageAndTypeFourPairsHemistichs() {
        ArrayList<Line> verses = lines(0, 1, 0, 1);
        Bitmap[] b = new Bitmap[5];
        // Index 0 is left unused so that b[t] holds column type t.
        for (int t = 1; t <= 4; t++) b[t] = renderer(t, 0, 0, false).render(verses, "", false);
        // Type 1 is 1.1 times a base width; if b[1] is 1100 pixels wide, base is 1000, type 2
        // about 1600 and type 3 about 2200, within 2 pixels.
        double base = b[1].getWidth() / 1.1;
        assertEquals(base * 1.6, b[2].getWidth(), 2);
        assertEquals(base * 2.2, b[3].getWidth(), 2);
        // Type 4 keeps the width of type 3.
        assertEquals(b[3].getWidth(), b[4].getWidth());
        // Heights differ only by the watermark row, a tenth of the width.
        assertEquals(b[1].getHeight() - b[1].getWidth() / 10, b[3].getHeight() - b[3].getWidth() / 10, 1);
        // Type 4 puts two hemistichs on one row, so it needs fewer rows than type 3.
        assertTrue("two hemistichs share a row", b[4].getHeight() < b[3].getHeight());
    }

    @Test
    public void onlyAlternatingVersesGetTheVerseLayout() {
        // A pattern must start with 0 and alternate with 1; starting with 1 or using alignment 2
        // fails.
        assertTrue(BitmapTextRenderer.isAlternatingPattern(lines(0, 1, 0)));
        assertFalse(BitmapTextRenderer.isAlternatingPattern(lines(1, 0)));
        assertFalse(BitmapTextRenderer.isAlternatingPattern(lines(0, 2)));
        // Verses take the column width plus side margins; other text wraps at 1.1 of its width, no margins.
        int verse = renderer(1, 0, 0, false).render(lines(0, 1), "", false).getWidth();
        // A side margin of 100 adds 200 pixels, one margin on each side, to a verse render.
        assertEquals(verse + 200, renderer(1, 0, 100, false).render(lines(0, 1), "", false).getWidth());
        int prose = renderer(1, 0, 0, false).render(lines(1, 0), "", false).getWidth();
        // Non-verse text keeps the same width whatever the side margins are.
        assertEquals(prose, renderer(1, 0, 100, false).render(lines(1, 0), "", false).getWidth());
        // An empty line list gives no bitmap at all.
        assertNull(renderer(1, 0, 0, false).render(new ArrayList<>(), "", false));
    }

    @Test
    public void aSecondRenderDrawsAsAFreshRenderer() {
        ArrayList<Line> shortVerses = new ArrayList<>(Arrays.asList(new Line("one two", 0, 0, 0), new Line("three", 0, 0, 1)));
        BitmapTextRenderer r = renderer(1, 0, 0, false);
        // Rendering the same verses twice on one renderer must give identical pixels.
        assertTrue("verses again", r.render(lines(0, 1), "", false).sameAs(r.render(lines(0, 1), "", false)));
        // A reused renderer drawing shorter verses must match a fresh one, so nothing from the
        // longer render carries over.
        assertTrue("shorter verses", renderer(1, 0, 0, false).render(shortVerses, "", false).sameAs(r.render(shortVerses, "", false)));
        // A fresh renderer is used so that the wrapped-text check starts from no earlier render.
        r = renderer(1, 0, 0, false);
        assertTrue("wrapped text again", r.render(lines(1, 0), "", false).sameAs(r.render(lines(1, 0), "", false)));
    }

    @Test
    public void topMarginAndTitleAddBlankAndTitleRows() {
        Bitmap plain = renderer(1, 0, 0, false).render(lines(0, 1), "Poet > Book", false);
        Bitmap margin = renderer(1, 80, 0, false).render(lines(0, 1), "Poet > Book", false);
        Bitmap titled = renderer(1, 80, 0, true).render(lines(0, 1), "Poet > Book", false);
        // A top margin of 80 adds exactly 80 pixel rows.
        assertEquals(plain.getHeight() + 80, margin.getHeight());
        // Those added rows must be pure background, white in these properties.
        for (int y = 0; y < 80; y++)
            for (int x = 0; x < margin.getWidth(); x++)
                assertEquals(Color.WHITE, margin.getPixel(x, y));
        // The title adds rows beyond the margin.
        assertTrue(titled.getHeight() > margin.getHeight());
    }
}
