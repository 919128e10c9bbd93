/*
 * Robolectric tests for the user data kept in user.db through UserDatabaseHelper: bookmarks on
 * selected words, stars, linked and free notes, note export, backup and restore from
 * SettingsActivity, the counts on the start screen and poets list, and the upgrade of a version 1
 * database. Most tests seed rows straight into user.db, launch the app in Persian with
 * startApp("fa"), move through screens by clicking, then check both the views and the rows. The
 * helpers pair each click with settle and wait for a fragment type or a laid-out list row, and
 * waitLines waits until a poem is fully loaded. A list is looked up again after each back press,
 * since returning rebuilds the screen.
 */
package com.dalverex.nebesht;

import static com.dalverex.nebesht.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.database.UserDatabaseHelper;
import com.dalverex.nebesht.model.Choice;
import com.dalverex.nebesht.model.Note;
import com.dalverex.nebesht.model.StarItem;
import com.dalverex.nebesht.model.Bookmark;
import com.dalverex.nebesht.util.CommonUtils;
import com.dalverex.nebesht.util.TagSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Issue 7: bookmarks, stars, notes, note export, backup and restore of user.db, and the counts. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

    // region helpers
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static UserDatabaseHelper db() {
        // Each call builds a new helper on the application context, so rows written here are read
        // by the app's own helper.
        return new UserDatabaseHelper(app());
    }

    /** Opens a poem through the start screen's "resume last poem" button. */
    private static MainActivity openPoem(long nameId) {
        // The resume button opens the poem stored under lastNameId, so the value is written before
        // the app starts.
        prefs().edit().putLong("lastNameId", nameId).commit();
        MainActivity a = startApp("fa");
        a.findViewById(R.id.ib_fs_Restore).performClick();
        waitLines(a);
        return a;
    }

    private static void waitLines(MainActivity a) {
        // A poem counts as loaded only when its fragment shows, the star button is enabled and the
        // text is longer than 50 characters, so an empty or half-loaded text does not pass.
        waitFor(() -> currentFragment(a) instanceof LinesFragment && a.findViewById(R.id.ib_fl_Star).isEnabled()
                && ((TextView) a.findViewById(R.id.tv_fl_Lines)).getText().length() > 50);
        settle();
    }

    private static void until(MainActivity a, Class<? extends Fragment> type) {
        waitFor(() -> type.isInstance(currentFragment(a)));
        settle();
    }

    private static void open(MainActivity a, int button, Class<? extends Fragment> type) {
        a.findViewById(button).performClick();
        until(a, type);
    }

    /** Presses back (the poem's first press may only close its floating toolbar) until the screen shows. */
    private static void back(MainActivity a, Class<? extends Fragment> to) {
        // At most three presses, stopping early once the wanted screen shows; until then waits in
        // case the change finishes later.
        for (int i = 0; i < 3 && !to.isInstance(currentFragment(a)); i++) {
            a.onBackPressed();
            settle();
        }
        until(a, to);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    /** The row at the position, once the list has loaded and laid it out (the poets list loads in the background). */
    private static View row(RecyclerView rv, int position) {
        // findViewHolderForAdapterPosition stays null until the row is bound and laid out, so it
        // is polled before use.
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks a view inside a list row. */
    private static void clickRow(RecyclerView rv, int position, int id) {
        View row = row(rv, position);
        (id == 0 ? row : row.findViewById(id)).performClick();
        settle();
    }

    private static RecyclerView list(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Answers the newest dialog and returns its message. */
    private static String answer(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The message is read before the click because the button dismisses the dialog; the newest
        // dialog must be an AlertDialog with a standard message.
        String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) d).getButton(which).performClick();
        settle();
        return msg;
    }

    /** Selects words n (0-based) to n+words-1 of the poem text and returns {start, end}. */
    private static int[] selectWord(TextView lines, int n, int words) {
        // Letters mark words; anything else separates them. For "ab, cd ef" with n=1 and words=1,
        // the first pass ends at 2, the second skips ", " to 4, sets s=4 and stops at 6, giving
        // {4, 6}. The text must hold at least n+words words, or charAt runs past the end.
        String t = lines.getText().toString();
        int s = 0, e = 0;
        for (int i = 0; i < n + words; i++) {
            while (!Character.isLetter(t.charAt(e))) e++;
            if (i == n) s = e;
            while (Character.isLetter(t.charAt(e))) e++;
        }
        Selection.setSelection((Spannable) lines.getText(), s, e);
        return new int[]{s, e};
    }

    private static String count(int n) {
        // Digits are localized as the app shows them, so the expected count matches the Persian
        // screen.
        return "(" + CommonUtils.toLocalizedInt(n) + ")";
    }
    // endregion

    @Test
    public void bookmarkSelectedWord() {
        MainActivity a = openPoem(2117);
        TextView lines = a.findViewById(R.id.tv_fl_Lines);
        int[] w = selectWord(lines, 0, 1);
        click(a, R.id.ib_ft_Bookmark);
        assertEquals(a.getString(R.string.msg_bookmark_added), snackbar(a.getWindow()));
        // The new span is awaited because the poem's text is rebuilt after the bookmark is stored.
        waitFor(() -> ((Spanned) lines.getText()).getSpans(0, lines.length(), TagSpan.class).length == 1);
        Spanned shown = (Spanned) lines.getText();
        TagSpan span = shown.getSpans(0, shown.length(), TagSpan.class)[0];
        // The bookmark span covers exactly the selected word.
        assertEquals(w[0], shown.getSpanStart(span));
        assertEquals(w[1], shown.getSpanEnd(span));

        // a second word is a new bookmark in the next colour
        selectWord(lines, 1, 1);
        click(a, R.id.ib_ft_Bookmark);
        answer(DialogInterface.BUTTON_POSITIVE); // "new"
        assertEquals(a.getString(R.string.msg_bookmark_added), snackbar(a.getWindow()));
        ArrayList<Bookmark> saved = db().getBookmarks(0);
        assertEquals(2, saved.size());
        // The two bookmarks differ in colour, and both belong to poet 3 as well as to the full
        // list.
        assertNotEquals(saved.get(0).getColor(), saved.get(1).getColor());
        assertEquals(2, db().getBookmarks(3).size());
        assertEquals(2117, saved.get(0).getNameId());

        // the same word again is refused, and so is a selection of two words
        waitLines(a);
        selectWord(lines, 0, 1);
        click(a, R.id.ib_ft_Bookmark);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Bookmarking the same word again is refused with the duplicate message.
        assertEquals(a.getString(R.string.msg_bookmark_duplicate), snackbar(a.getWindow()));
        selectWord(lines, 0, 2);
        click(a, R.id.ib_ft_Bookmark);
        // A two-word selection gets the no-selection message at once, with no dialog in between.
        assertEquals(a.getString(R.string.msg_bookmark_no_selection), snackbar(a.getWindow()));
        assertEquals(2, db().countBookmarks());
        Selection.removeSelection((Spannable) lines.getText());
        // With no selection the floating toolbar's bookmark button is disabled.
        assertFalse(a.findViewById(R.id.ib_ft_Bookmark).isEnabled());
    }

    @Test
    public void bookmarksListOpensRecoloursAndDeletes() {
        // a word on line 210 of a long poem (its second page), and one on another poem
        db().insertBookmark(2, 2105, 0xFFFFE066, 3, 7, "p", "t", "w", 210);
        db().insertBookmark(3, 2117, 0xFFA5D6A7, 0, 3, "p", "t", "w", 1);
        MainActivity a = startApp("fa");
        open(a, R.id.ll_fs_Bookmarks, BookmarksFragment.class);
        RecyclerView rv = list(a, R.id.rv_fb_Bookmarks);
        assertEquals(2, rv.getAdapter().getItemCount());

        // rows are newest first: row 1 is the long poem, opened on the page of its line
        clickRow(rv, 1, 0);
        waitLines(a);
        assertEquals(2105, prefs().getLong("lastNameId", 0));
        assertEquals(CommonUtils.toLocalizedString("(2/2)"), ((TextView) a.findViewById(R.id.tv_fl_PageInfo)).getText().toString());
        TextView lines = a.findViewById(R.id.tv_fl_Lines);
        // Only this poem's bookmark is drawn as a span.
        assertEquals(1, ((Spanned) lines.getText()).getSpans(0, lines.length(), TagSpan.class).length);

        back(a, BookmarksFragment.class);
        RecyclerView rv2 = list(a, R.id.rv_fb_Bookmarks);
        // The list is looked up again because returning rebuilds the screen; row 0 is the newer
        // bookmark on poem 2117.
        clickRow(rv2, 0, R.id.ib_ib_Color);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.sb_dcp_Red)).setProgress(0x12);
        picker.findViewById(R.id.btn_dcp_Select).performClick();
        settle();
        assertEquals(0xFF12D6A7, db().getBookmarks(3).get(0).getColor());

        clickRow(rv2, 0, R.id.ib_ib_Delete);
        // After confirmation one row remains in both the list and user.db: the 2105 bookmark.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rv2.getAdapter().getItemCount());
        assertEquals(1, db().countBookmarks());
        assertEquals(2105, db().getBookmarks(0).get(0).getNameId());
    }

    @Test
    public void starAndStarsList() {
        MainActivity a = openPoem(2117);
        click(a, R.id.ib_fl_Star);
        assertEquals(a.getString(R.string.msg_star_added), snackbar(a.getWindow()));
        assertEquals(1, db().countStars());
        // A second press on a starred poem asks to remove the star; a third press adds it again.
        click(a, R.id.ib_fl_Star);
        assertEquals(a.getString(R.string.msg_star_remove), answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, db().countStars());
        click(a, R.id.ib_fl_Star);
        // With the star on 2117 and these two rows, the list holds three stars.
        db().insertStar(4, 2120, "p", "t", 1);
        db().insertStar(5, 2125, "p", "t", 1);

        back(a, StartFragment.class);
        open(a, R.id.ll_fs_Stars, StarsFragment.class);
        RecyclerView rv = list(a, R.id.rv_fs_Stars);
        assertEquals(3, rv.getAdapter().getItemCount());
        // Rows are newest first, so row 0 opens poem 2125.
        clickRow(rv, 0, 0);
        waitLines(a);
        assertEquals(2125, prefs().getLong("lastNameId", 0));

        back(a, StarsFragment.class);
        RecyclerView rv2 = list(a, R.id.rv_fs_Stars);
        // Row 1 is poem 2120; its delete asks for confirmation first.
        clickRow(rv2, 1, R.id.ib_is_Delete);
        assertEquals(a.getString(R.string.msg_star_delete_confirm), answer(DialogInterface.BUTTON_POSITIVE));
        ArrayList<StarItem> left = db().getStars(0);
        assertEquals(2, left.size());
        assertEquals(2, rv2.getAdapter().getItemCount());
        // After the removal, the adapter's item ids still match the stored ids.
        assertEquals(left.get(1).getId(), rv2.getAdapter().getItemId(1));
        // the last row too
        clickRow(rv2, 1, R.id.ib_is_Delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rv2.getAdapter().getItemCount());
        assertEquals(2125, db().getStars(0).get(0).getNameId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void starRowReboundToAnotherPoemShowsOnlyThatPoemsLine() throws InterruptedException {
        db().insertStar(4, 2120, "p", "t", 1);
        db().insertStar(4, 99999, "p", "gone", 1); // a poem no longer in the database has no line
        MainActivity a = startApp("fa");
        open(a, R.id.ll_fs_Stars, StarsFragment.class);
        RecyclerView rv = list(a, R.id.rv_fs_Stars);
        // Row 1 must be laid out so both rows' line loads have been started once.
        row(rv, 1);
        settle();
        // a row bound to one poem and, before its line has loaded, to the other (a quick scroll)
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        // A holder made outside the list lets the test bind it twice in a row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, 0);
        // Row 1 is poem 2120, whose line exists; row 0 is the missing poem, which has none.
        adapter.bindViewHolder(holder, 1);
        adapter.bindViewHolder(holder, 0);
        Thread.sleep(1000); // both loads end before the main thread runs their results
        settle();
        // The line view must follow the last binding, so the late result for 2120 must not show
        // its line.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.tv_is_Line).getVisibility());
    }

    @Test
    public void linkedNoteFromPoem() {
        MainActivity a = openPoem(2117);
        click(a, R.id.ib_fl_Note);
        // A poem with no note asks whether to create one; yes opens the note editor.
        assertEquals(a.getString(R.string.msg_note_create), answer(DialogInterface.BUTTON_POSITIVE));
        until(a, NoteFragment.class);
        EditText title = a.findViewById(R.id.et_fn_Title), text = a.findViewById(R.id.et_fn_Note);
        text.setText("abc");
        // Copy puts the whole note text on the clipboard.
        click(a, R.id.ib_fn_Copy);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // With the cursor after the first letter, pasting "abc" gives "a" + "abc" + "bc" =
        // "aabcbc".
        text.setSelection(1);
        click(a, R.id.ib_fn_Paste);
        assertEquals("aabcbc", text.getText().toString());
        title.setText("T1");
        click(a, R.id.ib_fn_Share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the title, a blank line, the note and another blank line.
        assertTrue(shared, shared.startsWith("T1\n\naabcbc\n\n"));
        Dialog before = ShadowDialog.getLatestDialog();
        click(a, R.id.ib_fn_Print);
        assertEquals(before, ShadowDialog.getLatestDialog()); // no error dialog

        // back asks about the unsaved note; "yes" saves it
        a.onBackPressed();
        settle();
        // Back with unsaved changes asks first; yes saves the note and returns to the poem.
        assertEquals(a.getString(R.string.msg_note_unsaved), answer(DialogInterface.BUTTON_POSITIVE));
        waitLines(a);
        Note saved = db().getNotes(0).get(0);
        assertEquals("T1", saved.getTitle());
        assertEquals(2117, saved.getNameId());
        // The saved note is linked to poem 2117 and its poet, 3.
        assertEquals(3, saved.getPoetId());

        // the note button now opens it; its link opens the poem again
        click(a, R.id.ib_fl_Note);
        until(a, NoteFragment.class);
        assertEquals("T1", ((EditText) a.findViewById(R.id.et_fn_Title)).getText().toString());
        // The link asks before opening; yes opens the note's poem again.
        click(a, R.id.ib_fn_Link);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitLines(a);
    }

    @Test
    public void freeNoteFromNotesList() {
        MainActivity a = startApp("fa");
        open(a, R.id.ll_fs_Notes, NotesFragment.class);
        click(a, R.id.fab_fn_New);
        until(a, NoteFragment.class);
        // A note made from the notes list has no poem, so its link button is disabled.
        assertFalse(a.findViewById(R.id.ib_fn_Link).isEnabled());
        ((EditText) a.findViewById(R.id.et_fn_Title)).setText("Free");
        ((EditText) a.findViewById(R.id.et_fn_Note)).setText("text");
        click(a, R.id.btn_fn_Save);
        until(a, NotesFragment.class);
        RecyclerView rv = list(a, R.id.rv_fn_Notes);
        assertEquals(1, rv.getAdapter().getItemCount());
        // A free note is stored with name id 0.
        assertEquals(0, db().getNotes(0).get(0).getNameId());

        // open it, change it and leave without saving: "no" drops the change
        clickRow(rv, 0, 0);
        until(a, NoteFragment.class);
        ((EditText) a.findViewById(R.id.et_fn_Note)).setText("changed");
        a.onBackPressed();
        settle();
        // The negative answer leaves the stored text unchanged.
        answer(DialogInterface.BUTTON_NEGATIVE);
        until(a, NotesFragment.class);
        assertEquals("text", db().getNotes(0).get(0).getText());

        // delete after the confirmation, an unsaved change too: no unsaved-changes prompt follows
        clickRow(list(a, R.id.rv_fn_Notes), 0, 0);
        until(a, NoteFragment.class);
        ((EditText) a.findViewById(R.id.et_fn_Note)).setText("changed");
        click(a, R.id.ib_fn_Delete);
        // Deleting asks for confirmation; no unsaved-changes prompt follows after it.
        assertEquals(a.getString(R.string.msg_note_delete_confirm), answer(DialogInterface.BUTTON_POSITIVE));
        until(a, NotesFragment.class);
        assertEquals(0, db().countNotes());
    }

    @Test
    public void exportNoteAsText() throws Exception {
        db().insertNote("T", "N", 0, 0, 0);
        MainActivity a = startApp("fa");
        open(a, R.id.ll_fs_Notes, NotesFragment.class);
        clickRow(list(a, R.id.rv_fn_Notes), 0, R.id.ib_in_Export);
        // On the running SDK, export asks the system to create a document whose suggested name
        // ends in .txt.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith(".txt"));
        Uri uri = Uri.parse("content://documents/note.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes the app writes to this URI land in the stream, so the file's contents can be
        // checked.
        shadowOf(a.getContentResolver()).registerOutputStream(uri, out);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        // The exported text is the title label, " : ", the title, a newline, then the note label,
        // " : " and the note.
        assertEquals(a.getString(R.string.fn_note_title) + " : T\n" + a.getString(R.string.fn_note_note) + " : N",
                out.toString("UTF-8"));
        assertEquals(a.getString(R.string.msg_export_done), snackbar(a.getWindow()));
    }

    /** Taps the picker's row with the given name. */
    private static void pick(ListView files, String name) {
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (((Choice) files.getAdapter().getItem(i)).getLabel().equals(name)) {
                // performItemClick with a null view is enough to run the list's item listener.
                files.performItemClick(null, i, i);
                settle();
                return;
            }
        fail("no row " + name);
    }

    @Test
    public void exportNoteToAFolderOnOldAndroid() throws Exception {
        // Two folders under external storage: one to export into and one to remove after the
        // picker lists it.
        File root = Environment.getExternalStorageDirectory();
        File notes = new File(root, "Notes"), gone = new File(root, "Gone");
        assertTrue(notes.mkdirs() && gone.mkdirs());
        db().insertNote("T", "N", 0, 0, 0);
        MainActivity a = startApp("fa");
        open(a, R.id.ll_fs_Notes, NotesFragment.class);
        // Before Android 4.4 the export picks a folder in the app's own picker.
        int sdk = Build.VERSION.SDK_INT;
        // The lower SDK is set only for the export click and restored in finally, so the rest of
        // the test and later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            clickRow(list(a, R.id.rv_fn_Notes), 0, R.id.ib_in_Export);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView files = picker.findViewById(R.id.lv_dpp_FilesFolders);
        TextView path = picker.findViewById(R.id.tv_dpp_Path);
        settle();
        // The picker starts at the external storage root and shows that path.
        assertEquals(View.VISIBLE, path.getVisibility());
        assertEquals(a.getString(R.string.msg_path_caption) + " " + root, path.getText().toString());
        // A folder that can no longer be read keeps the list and the folder shown.
        assertTrue(gone.delete());
        // Picking the removed folder keeps the root as the path and the list as it was.
        pick(files, "Gone");
        assertEquals(a.getString(R.string.msg_path_caption) + " " + root, path.getText().toString());
        pick(files, "Notes");
        assertEquals(a.getString(R.string.msg_path_caption) + " " + notes, path.getText().toString());
        // Select writes one file into the chosen folder, with the same text as the document
        // export.
        picker.findViewById(R.id.btn_dpp_Select).performClick();
        File[] written = notes.listFiles();
        assertEquals(1, written.length);
        assertEquals(a.getString(R.string.fn_note_title) + " : T\n" + a.getString(R.string.fn_note_note) + " : N",
                new String(Files.readAllBytes(written[0].toPath()), "UTF-8"));
        // The snackbar adds the written file's path after the done message.
        assertEquals(a.getString(R.string.msg_export_done) + "\n" + written[0], snackbar(a.getWindow()));
    }

    @Test
    public void backupAndRestoreUserData() throws Exception {
        db().insertStar(3, 2117, "p", "t", 1);
        db().insertNote("N", "x", 2117, 3, 1);
        db().insertBookmark(3, 2117, 0xFFFFE066, 0, 3, "p", "t", "w", 1);
        prefs().edit().putString("appLang", "fa").commit();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(s, R.id.btn_sa_Export);
        ShadowActivity.IntentForResult export = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.getAction());
        // Export asks the system to create a document under request code 1980.
        assertEquals(1980, export.requestCode);
        Uri uri = Uri.parse("content://documents/nebesht_user.db");
        ByteArrayOutputStream backup = new ByteArrayOutputStream();
        shadowOf(s.getContentResolver()).registerOutputStream(uri, backup);
        shadowOf(s).receiveResult(export.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        assertEquals(s.getString(R.string.msg_export_done), snackbar(s.getWindow()));
        // The backup is a byte-for-byte copy of user.db.
        assertArrayEquals(Files.readAllBytes(s.getDatabasePath("user.db").toPath()), backup.toByteArray());

        // the data goes, then comes back from the backup
        UserDatabaseHelper h = db();
        // Each kind of row is deleted so that only the restore can bring it back.
        h.deleteStar(h.getStars(0).get(0).getId());
        h.deleteNote(h.getNotes(0).get(0).getId());
        h.deleteBookmark(h.getBookmarks(0).get(0).getId());
        click(s, R.id.btn_sa_Import);
        ShadowActivity.IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Import picks a file with GET_CONTENT under request code 1359.
        assertEquals(1359, pick.requestCode);
        // The picked URI is served the backup bytes when the app reads it.
        shadowOf(s.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(backup.toByteArray()));
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        // Importing asks for confirmation before it replaces the data.
        assertEquals(s.getString(R.string.msg_import_confirm), answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(s.getString(R.string.msg_import_done), snackbar(s.getWindow()));

        // The restored rows show on the start screen as one of each kind.
        MainActivity a = startApp("fa");
        waitFor(() -> a.findViewById(R.id.tv_fs_NoteCount).getVisibility() == View.VISIBLE);
        assertEquals(count(1), ((TextView) a.findViewById(R.id.tv_fs_BookmarkCount)).getText().toString());
        assertEquals(count(1), ((TextView) a.findViewById(R.id.tv_fs_StarCount)).getText().toString());
        assertEquals(count(1), ((TextView) a.findViewById(R.id.tv_fs_NoteCount)).getText().toString());
    }

    @Test
    public void countsFollowChanges() {
        db().insertBookmark(3, 2117, 0xFFFFE066, 0, 3, "p", "t", "w", 1);
        // Two bookmarks on poem 2117, plus the star added below, give the counts the start screen
        // and poets list must show.
        db().insertBookmark(3, 2117, 0xFFFFE066, 5, 9, "p", "t", "w", 1);
        MainActivity a = openPoem(2117);
        click(a, R.id.ib_fl_Star);
        back(a, StartFragment.class);
        waitFor(() -> a.findViewById(R.id.tv_fs_StarCount).getVisibility() == View.VISIBLE);
        settle();
        assertEquals(count(2), ((TextView) a.findViewById(R.id.tv_fs_BookmarkCount)).getText().toString());
        assertEquals(count(1), ((TextView) a.findViewById(R.id.tv_fs_StarCount)).getText().toString());
        // With no notes, the note count is hidden rather than showing zero.
        assertEquals(View.GONE, a.findViewById(R.id.tv_fs_NoteCount).getVisibility());

        open(a, R.id.ll_fs_Poets, PoetsFragment.class);
        RecyclerView rv = list(a, R.id.rv_fp_Poets);
        // Row 1 is poet 3, who holds the bookmarks and the star; row 0 has no stars, so its star
        // count is hidden.
        View poet3 = row(rv, 1);
        assertEquals(CommonUtils.toLocalizedString("2"), ((TextView) poet3.findViewById(R.id.tv_ip_BookmarkCount)).getText().toString());
        assertEquals(CommonUtils.toLocalizedString("1"), ((TextView) poet3.findViewById(R.id.tv_ip_StarCount)).getText().toString());
        assertEquals(View.GONE, poet3.findViewById(R.id.tv_ip_NoteCount).getVisibility());
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.tv_ip_StarCount).getVisibility());
    }

    @Test
    public void perPoetListsShowOnlyThatPoet() {
        UserDatabaseHelper h = db();
        h.insertStar(2, 2105, "p", "t", 1);
        h.insertStar(3, 2117, "p", "t", 1);
        h.insertNote("A", "", 2105, 2, 1);
        h.insertNote("B", "", 2117, 3, 1);
        h.insertBookmark(2, 2105, 0xFFFFE066, 0, 3, "p", "t", "w", 1);
        h.insertBookmark(3, 2117, 0xFFFFE066, 0, 3, "p", "t", "w", 1);
        MainActivity a = startApp("fa");
        open(a, R.id.ll_fs_Poets, PoetsFragment.class);
        // Each entry pairs a count in the poet's row with the list that count opens.
        int[][] lists = {{R.id.tv_ip_BookmarkCount, R.id.rv_fb_Bookmarks}, {R.id.tv_ip_StarCount, R.id.rv_fs_Stars},
                {R.id.tv_ip_NoteCount, R.id.rv_fn_Notes}};
        for (int[] l : lists) {
            // The poets list is looked up again each round because going back rebuilds it.
            clickRow(list(a, R.id.rv_fp_Poets), 1, l[0]);
            waitFor(() -> !(currentFragment(a) instanceof PoetsFragment));
            settle();
            RecyclerView rv = list(a, l[1]);
            // Each opened list shows only poet 3's row, not poet 2's.
            assertEquals(1, rv.getAdapter().getItemCount());
            back(a, PoetsFragment.class);
        }
    }

    @Test
    public void noteTitlesAreUnique() {
        db().insertNote("A", "", 0, 0, 0);
        db().insertNote("B", "", 0, 0, 0);
        MainActivity a = startApp("fa");
        open(a, R.id.ll_fs_Notes, NotesFragment.class);
        // a new note may not take a used title, nor be saved without one
        click(a, R.id.fab_fn_New);
        until(a, NoteFragment.class);
        EditText title = a.findViewById(R.id.et_fn_Title);
        // A title of spaces alone counts as empty.
        title.setText("  ");
        click(a, R.id.btn_fn_Save);
        assertEquals(a.getString(R.string.msg_note_empty_title), snackbar(a.getWindow()));
        title.setText("A");
        click(a, R.id.btn_fn_Save);
        assertEquals(a.getString(R.string.msg_note_duplicate_title), snackbar(a.getWindow()));
        // Neither refused save stored a row.
        assertEquals(2, db().countNotes());
        a.onBackPressed();
        settle();
        // No drops the unsaved new note on the way back.
        answer(DialogInterface.BUTTON_NEGATIVE);
        until(a, NotesFragment.class);

        // a stored note keeps its own title but may not take another's (rows: B, A)
        clickRow(list(a, R.id.rv_fn_Notes), 0, 0);
        until(a, NoteFragment.class);
        EditText title2 = a.findViewById(R.id.et_fn_Title);
        // Taking another note's title is refused; keeping its own title saves the changed text.
        title2.setText("A");
        click(a, R.id.btn_fn_Save);
        assertEquals(a.getString(R.string.msg_note_duplicate_title), snackbar(a.getWindow()));
        title2.setText("B");
        ((EditText) a.findViewById(R.id.et_fn_Note)).setText("more");
        click(a, R.id.btn_fn_Save);
        until(a, NotesFragment.class);
        assertEquals("more", db().getNotes(0).get(0).getText());
    }

    @Test
    public void userDbUpgradesFromVersion1() {
        // Builds the version 1 layout by hand: stars and notes tables and no bookmarks table.
        File file = app().getDatabasePath("user.db");
        file.getParentFile().mkdirs();
        try (SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            v1.execSQL("CREATE TABLE stars (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, poet_id INT, name_id INT, scroll_pos INT, path VARCHAR, title VARCHAR);");
            v1.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, title VARCHAR, note TEXT, poet_id INT, name_id INT);");
            v1.execSQL("INSERT INTO stars (poet_id, name_id, scroll_pos, path, title) VALUES (3, 2117, 0, 'p', 't');");
            v1.execSQL("INSERT INTO notes (title, note, poet_id, name_id) VALUES ('old', 'kept', 3, 2117);");
            // Version 1 makes the app's helper upgrade the file when it first opens it.
            v1.setVersion(1);
        }
        MainActivity a = startApp("fa");
        waitFor(() -> a.findViewById(R.id.tv_fs_NoteCount).getVisibility() == View.VISIBLE);
        assertEquals(count(1), ((TextView) a.findViewById(R.id.tv_fs_StarCount)).getText().toString());
        // No bookmarks exist after the upgrade, so that count is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.tv_fs_BookmarkCount).getVisibility());
        open(a, R.id.ll_fs_Stars, StarsFragment.class);
        assertEquals(1, list(a, R.id.rv_fs_Stars).getAdapter().getItemCount());
        // the new bookmarks table takes rows
        assertTrue(db().insertBookmark(3, 2117, 1, 0, 3, "p", "t", "w", 1) > 0);
        // The old note survives the upgrade and is still found by poet 3.
        assertEquals("kept", db().getNotes(3).get(0).getText());
    }
}
