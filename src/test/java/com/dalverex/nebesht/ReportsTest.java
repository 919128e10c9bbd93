/*
 * Drives the app under Robolectric through the bug report form, the error report form, the crash
 * prompt and the start-up update check. A local HTTP server, loaded by reflection, answers each
 * request and writes the reports it receives to a file that the tests read back. startServer must
 * run before the app starts, because it points the JVM's HTTP proxy at that server. stopServer
 * runs after each test to stop the server and clear the proxy settings. The latest version code
 * given to the server decides the update check: 52526 gives no dialog, while 52527 gives a dialog
 * announcing that version.
 */
package com.dalverex.nebesht;

import static com.dalverex.nebesht.AppTestSupport.currentFragment;
import static com.dalverex.nebesht.AppTestSupport.prefs;
import static com.dalverex.nebesht.AppTestSupport.settle;
import static com.dalverex.nebesht.AppTestSupport.snackbar;
import static com.dalverex.nebesht.AppTestSupport.startApp;
import static com.dalverex.nebesht.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.dialogs.ErrorReportDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Issue 12: bug and error reports, the crash prompt and the update check, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Gives each test a fresh directory for the reports file, deleted afterwards, so stored
     * reports never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until startServer runs; stopServer checks for null before stopping it.
     */
    private HttpServer server;
    /**
     * File the server appends reports to and stored() reads back; one test passes a directory here
     * so that storing fails.
     */
    private Path reports;

    /**
     * Starts stubs/server/ReportServer (a test source) on a free loopback port. The app posts to
     * its fixed base URL, http://localhost:8585/; the JVM's HTTP proxy setting carries those
     * requests to the stand-in instead.
     */
    private void startServer(int latestVersionCode, Path reportsFile) throws Exception {
        reports = reportsFile;
        // start is a static method, so invoke gets null as its receiver; port 0 lets the system
        // pick a free port, and the real port is read back below.
        server = (HttpServer) Class.forName("ReportServer")
                .getMethod("start", int.class, int.class, Path.class)
                .invoke(null, 0, latestVersionCode, reportsFile);
        // These can only be set after the server is up, since its port is unknown before; an empty
        // nonProxyHosts stops localhost requests from skipping the proxy, which Java's default
        // list would allow.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    @After
    public void stopServer() {
        // stop(0) closes at once without waiting for open exchanges.
        if (server != null) server.stop(0);
        // The properties are JVM-wide, so leaving them set would route later tests' HTTP to a
        // closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    private String stored() throws Exception {
        // Reads as empty before anything is stored, so the contains checks fail instead of
        // throwing.
        return Files.exists(reports) ? new String(Files.readAllBytes(reports), StandardCharsets.UTF_8) : "";
    }

    /** Starts the app and waits until its toolbar is wired. */
    private static MainActivity start(String lang) {
        MainActivity main = startApp(lang);
        waitFor(() -> main.findViewById(R.id.ib_ma_Menu).hasOnClickListeners());
        return main;
    }

    private View menu(MainActivity main) {
        main.findViewById(R.id.ib_ma_Menu).performClick();
        // The menu opens as a popup window; Robolectric's shadow of the application keeps the
        // latest one, and the menu items sit in its content view.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String textOf(View root, int id) {
        TextView view = root.findViewById(id);
        // A missing view reads as empty text, so lastAlert can pass over dialogs that have no
        // message view.
        return view == null ? "" : view.getText().toString();
    }

    /** The newest alert on screen that has a message (the reader may show sheets meanwhile). */
    private static AlertDialog lastAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest, so the most recent match wins; dismissed alerts and alerts
        // with an empty message are skipped.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()
                    && !message(shown.get(i)).isEmpty()) return (AlertDialog) shown.get(i);
        return null;
    }

    private static String message(Dialog dialog) {
        // AlertDialog puts its message under android.R.id.message inside the window's decor view.
        return textOf(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    /** Waits for an alert and returns its message. */
    private static String alert() {
        // Polls because the alert appears only after the background send has been answered.
        waitFor(() -> lastAlert() != null);
        return message(lastAlert());
    }

    @Test
    public void bugReportFromTheMenuIsSentAndRemembersTheSender() throws Exception {
        startServer(52526, folder.getRoot().toPath().resolve("reports.txt"));
        MainActivity main = start("en");

        menu(main).findViewById(R.id.tv_pmm_BugReport).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form instanceof BugReportDialog);
        AutoCompleteTextView section = form.findViewById(R.id.actv_dbr_AppSection);
        // In the en locale the section picker offers 20 sections, and "Home Page" comes first.
        assertEquals(20, section.getAdapter().getCount());
        assertEquals("Home Page", section.getAdapter().getItem(0));

        // Validation runs in order: a description as short as "crash" counts as missing, then a
        // short error message is rejected, then an incomplete email; each failure shows as a
        // snackbar on the form.
        type(form, R.id.tiet_dbr_BugDesc, "crash");
        form.findViewById(R.id.btn_dbr_Send).performClick();
        assertEquals(main.getString(R.string.bug_msg_error_no_desc), snackbar(form.getWindow()));
        type(form, R.id.tiet_dbr_BugDesc, "The poem list stays empty");
        type(form, R.id.tiet_dbr_ErrorMessage, "NPE");
        form.findViewById(R.id.btn_dbr_Send).performClick();
        assertEquals(main.getString(R.string.bug_msg_error_message_error), snackbar(form.getWindow()));
        type(form, R.id.tiet_dbr_ErrorMessage, "");
        type(form, R.id.tiet_dbr_UserEmail, "reader@");
        form.findViewById(R.id.btn_dbr_Send).performClick();
        assertEquals(main.getString(R.string.bug_msg_error_email), snackbar(form.getWindow()));

        // With valid fields the send succeeds, and the server stores the report as "key: value"
        // lines, which the checks below search for.
        section.setText("Home Page");
        type(form, R.id.tiet_dbr_UserName, "Sara");
        type(form, R.id.tiet_dbr_UserEmail, "reader@example.com");
        form.findViewById(R.id.btn_dbr_Send).performClick();
        assertEquals(main.getString(R.string.bug_msg_send_success_thanks), alert());
        assertTrue(stored().contains("section: Home Page\n"));
        assertTrue(stored().contains("description: The poem list stays empty\n"));
        assertTrue(stored().contains("email: reader@example.com\n"));

        // The neutral button closes both the alert and the form; the sender's name and email are
        // then prefilled when the form opens again.
        lastAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertFalse(form.isShowing());
        menu(main).findViewById(R.id.tv_pmm_BugReport).performClick();
        Dialog next = ShadowDialog.getLatestDialog();
        assertEquals("Sara", textOf(next.getWindow().getDecorView(), R.id.tiet_dbr_UserName));
        assertEquals("reader@example.com", textOf(next.getWindow().getDecorView(), R.id.tiet_dbr_UserEmail));
    }

    @Test
    public void bugReportShowsTheServerErrorAndNoConnection() throws Exception {
        // A folder in place of the reports file: the server cannot store the report.
        startServer(52526, folder.newFolder().toPath());
        MainActivity main = start("en");
        menu(main).findViewById(R.id.tv_pmm_BugReport).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        type(form, R.id.tiet_dbr_BugDesc, "The poem list stays empty");
        type(form, R.id.tiet_dbr_UserEmail, "reader@example.com");

        // The server fails to store the report, and the form shows the server's error text in an
        // alert.
        form.findViewById(R.id.btn_dbr_Send).performClick();
        assertTrue(alert().startsWith("The report could not be stored"));

        // With the server stopped, the next send cannot connect; afterwards the send button is
        // enabled again, so the user can retry.
        server.stop(0);
        lastAlert().dismiss();
        form.findViewById(R.id.btn_dbr_Send).performClick();
        assertEquals(main.getString(R.string.bug_msg_not_connected), alert());
        assertTrue(form.findViewById(R.id.btn_dbr_Send).isEnabled());
    }

    @Test
    public void crashIsOfferedAsAReportOnTheNextStart() throws Exception {
        startServer(52526, folder.getRoot().toPath().resolve("reports.txt"));
        // A stored email lets the crash form pass validation without typing.
        prefs().edit().putString("formUserEmail", "reader@example.com").commit();
        // As the runtime does with an exception nothing catches.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("the poem list crashed"));
        // The app's default handler records the crash as a flag in preferences.
        assertTrue(prefs().getBoolean("lastError", false));

        MainActivity main = start("en");
        // On the next start the app offers to report the crash; the neutral button opens the bug
        // form, filled with the exception's toString.
        assertEquals(main.getString(R.string.msg_last_error), alert());
        lastAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the queued main-thread work so the form is shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form instanceof BugReportDialog);
        assertEquals("java.lang.IllegalStateException: the poem list crashed",
                textOf(form.getWindow().getDecorView(), R.id.tiet_dbr_ErrorMessage));

        // The form sends itself.
        assertEquals(main.getString(R.string.bug_msg_send_success_thanks), alert());
        // The report carries the stack trace, whose frames include this test class because the
        // exception was created here.
        assertTrue(stored().contains("at com.dalverex.nebesht.ReportsTest"));
        // A default of true means only a stored false passes, so this proves the flag was cleared
        // after sending.
        assertFalse(prefs().getBoolean("lastError", true));
    }

    @Test
    public void errorReportForTheOpenPoem() throws Exception {
        startServer(52526, folder.getRoot().toPath().resolve("reports.txt"));
        // A stored last poem id lets the restore button on the start screen reopen poem 2105.
        prefs().edit().putLong("lastNameId", 2105).putString("formUserEmail", "reader@example.com").commit();
        MainActivity main = start("en");
        // The error report item stays hidden until a poem is open.
        assertEquals(View.GONE, menu(main).findViewById(R.id.tv_pmm_ErrorReport).getVisibility());
        // Dismisses this popup so that the next menu() call returns the new one.
        shadowOf(app).getLatestPopupWindow().dismiss();

        main.findViewById(R.id.ib_fs_Restore).performClick();
        waitFor(() -> currentFragment(main) instanceof LinesFragment
                && ((LinesFragment) currentFragment(main)).getPageTitle() != null);
        String title = ((LinesFragment) currentFragment(main)).getPageTitle();
        menu(main).findViewById(R.id.tv_pmm_ErrorReport).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form instanceof ErrorReportDialog);
        type(form, R.id.tiet_der_ErrorDesc, "typo");
        form.findViewById(R.id.btn_der_Send).performClick();
        // A description as short as "typo" is rejected as missing.
        assertEquals(main.getString(R.string.error_msg_error_no_desc), snackbar(form.getWindow()));

        type(form, R.id.tiet_der_ErrorDesc, "The second line repeats the first");
        form.findViewById(R.id.btn_der_Send).performClick();
        assertEquals(main.getString(R.string.bug_msg_send_success_thanks), alert());
        assertTrue(stored().contains("--- error report"));
        // The stored report gives the poem's title on one line and its id on the next.
        assertTrue(stored().contains("title: " + title + "\nid: 2105\n"));
    }

    @Test
    public void updateCheckAfterStartShowsTheUpdateDialogThatOpensTheStore() throws Exception {
        startServer(52527, folder.getRoot().toPath().resolve("reports.txt"));
        // Calls startApp directly, because the test waits for the update dialog rather than for
        // the toolbar.
        MainActivity main = startApp("en");

        // The notes view tells the update dialog apart from any other dialog the app shows.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_du_Notes) != null);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        String notes = textOf(update.getWindow().getDecorView(), R.id.tv_du_Notes);
        assertTrue(notes.startsWith(main.getString(R.string.msg_update_exists)));
        assertTrue(notes.contains("\nVersion code 52527 is out."));

        // The positive button opens the app's store page with an ACTION_VIEW intent.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.dalverex.nebesht", store.getDataString());
    }

    @Test
    public void noUpdateDialogWhenTheServerHasNothingNewer() throws Exception {
        startServer(52526, folder.getRoot().toPath().resolve("reports.txt"));
        startApp("en");

        // Nothing appears to wait for, so the test settles repeatedly to give the background check
        // time to finish.
        for (int i = 0; i < 12; i++) settle();

        Dialog latest = ShadowDialog.getLatestDialog();
        // Passes when no dialog was shown, or when the latest dialog is not the update dialog.
        assertTrue(latest == null || latest.findViewById(R.id.tv_du_Notes) == null);
    }
}
