/*
 * Lists the notes that the user database returns for the poetId in the arguments, and lets the
 * user open, create, delete or export them. FetchNotesTask loads the list in the background, and
 * its result reaches the adapter through a main-thread post only while the fragment is still
 * ready. Export works in two steps that share exportText: exportNote builds the text, then either
 * the system create-document picker returns a URI to onActivityResult (request code 125), or,
 * below KitKat, a folder picker calls exportToFolder. onPause saves the scroll position, and it is
 * restored after the next load.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.adapter.NoteAdapter;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.database.UserDatabaseHelper;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.dialogs.PathPickerDialog;
import com.dalverex.nebesht.model.Note;
import com.dalverex.nebesht.util.BackgroundTask;
import com.dalverex.nebesht.util.CommonUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class NotesFragment extends BaseFragment {
    private static final String ARG_POET_ID = "ARG_POET_ID";
    private static final String ARG_POET_NAME = "ARG_POET_NAME";
    private long poetId;
    private String poetName;
    /**
     * loadNotes replaces this with an empty list, and the adapter is built from that list. Loaded
     * results are handed to the adapter through setNotes, and deletions remove entries here by
     * adapter position.
     */
    private ArrayList<Note> notes;
    private FragmentNavigator listener;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private NoteAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Holds the first visible item saved in onPause, or -1 when there is no layout manager. Only
     * values above 0 are restored, so position 0 causes no scroll.
     */
    private int scrollPosition = 0;
    /**
     * Carries the text of the note being exported from exportNote to the write step, which runs
     * later in a callback.
     */
    private String exportText = "";

    /**
     * These defaults keep poetName non-null when there are no arguments, because onCreateView
     * calls isEmpty on it.
     */
    public NotesFragment() {
        poetId = 0;
        poetName = "";
        exportText = "";
    }

    public static Bundle newArguments(long poetId, String poetName) {
        Bundle args = new Bundle();
        args.putLong(ARG_POET_ID, poetId);
        args.putString(ARG_POET_NAME, poetName);
        return args;
    }

    public static NotesFragment newInstance(Bundle args) {
        NotesFragment fragment = new NotesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This only starts the background load. The list is still empty when the adapter below is
        // built, and the rows arrive later through setNotes.
        loadNotes();
        recyclerView = view.findViewById(R.id.rv_fn_Notes);
        recyclerView.setHasFixedSize(true);
        emptyView = view.findViewById(R.id.tv_fn_Empty);
        adapter = new NoteAdapter(getActivity(), notes, this::onNoteClicked, this::onDeleteItemClicked, this::onExportItemClicked);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        Drawable divider = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
        // The divider decoration is added only if the drawable resolves, so otherwise the list has
        // no dividers.
        if (divider != null) {
            itemDecoration.setDrawable(divider);
            recyclerView.addItemDecoration(itemDecoration);
        }
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Registered for context menus. onContextItemSelected acts on the adapter's selected
        // position.
        registerForContextMenu(recyclerView);
        FloatingActionButton fab = view.findViewById(R.id.fab_fn_New);
        fab.setOnClickListener(this::onNewNoteClicked);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigator) {
            listener = (FragmentNavigator) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setFragmentTag("NotesFragment");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            poetId = getArguments().getLong(ARG_POET_ID);
            poetName = getArguments().getString(ARG_POET_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is the notes label, followed by the poet name in parentheses when poetName is
        // not empty.
        String title = getString(R.string.notes),
                headerText = title + (poetName.isEmpty() ? "" : " (" + poetName + ")");
        ((MainActivity) requireActivity()).setTitleText(headerText, 2);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notes, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void confirmDelete(int position) {
        // The id and position are captured now, so the Yes callback deletes the row that was
        // current when the dialog opened.
        long noteId = adapter.getItemId(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.msg_warning);
        builder.setMessage(R.string.msg_note_delete_confirm);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.msg_no, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.msg_yes, (dialog, which) -> deleteNote(noteId, position, dialog, which));
        builder.show();
    }

    /**
     * The row is removed from the list and the adapter only when the database reports at least one
     * deleted row. When the last note goes, the list is reloaded, and the task shows the empty
     * view.
     */
    private void deleteNote(long id, int position, DialogInterface dialog, @SuppressWarnings("unused") int which) {
        UserDatabaseHelper db = new UserDatabaseHelper(getContext());
        long rows = db.deleteNote(id);
        if (rows >= 1) {
            notes.remove(position);
            adapter.notifyItemRemoved(position);
            if (notes.size() == 0) {
                loadNotes();
            }
        }
        db.close();
        dialog.dismiss();
    }

    private String exportFileName() {
        // A timestamp to the second is formatted with the English locale, which keeps Western
        // digits in the file name whatever the device language is.
        return "Nebesht_" + new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss", Locale.ENGLISH).format(
                new Date()) + ".txt";
    }

    private void exportNote(int position) {
        Note note = notes.get(position);
        // A null note gives empty text. Otherwise there are two lines, "title label : title" and
        // "note label : text".
        exportText = note == null ? "" : getString(R.string.fn_note_title) + " : " + note.getTitle() + "\n"
                + getString(R.string.fn_note_note) + " : " + note.getText();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // The MIME type is derived from the generated file name by CommonUtils. SHOW_ADVANCED
            // asks the picker to show device storage as well.
            Intent createIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(CommonUtils.getMimeType(requireActivity(), Uri.parse(exportFileName())))
                    .putExtra("android.content.extra.SHOW_ADVANCED", true)
                    .putExtra(Intent.EXTRA_TITLE, exportFileName());

            try {
                // Request code 125 is matched in onActivityResult, which does the actual write.
                startActivityForResult(createIntent, 125);
            } catch (ActivityNotFoundException e) {
                // Reached when no app on the device can handle the create-document intent.
                MainActivity.showErrorDialog((AppCompatActivity) requireActivity());
            }

        } else {
            pickExportFolder();
        }
    }

    private void pickExportFolder() {
        // Starts browsing at the external storage root, and passes the chosen folder path to
        // exportToFolder.
        new PathPickerDialog(requireActivity(),
                this::exportToFolder,
                "",
                Environment.getExternalStorageDirectory().toString(),
                getString(R.string.msg_path_picker_title),
                getString(R.string.msg_select),
                getString(R.string.msg_cancel),
                getString(R.string.msg_path_caption)).show();
    }

    /**
     * Replaces any existing file: delete, create, then write. A failed delete, a failed create or
     * any exception returns false.
     */
    private boolean writeFile(String path, String message) {
        try {
            boolean deleteSuccess = true;
            File file = new File(path);
            if (file.exists()) {
                deleteSuccess = file.delete();
            }

            if (!deleteSuccess) return false;
            boolean createSuccess = file.createNewFile();
            if (!createSuccess) return false;

            // Try-with-resources closes the writer even if the write throws, and the outer catch
            // turns that into false.
            try (FileWriter fw = new FileWriter(file)) {
                fw.write(message);
                fw.flush();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @SuppressWarnings("SameParameterValue")
    private boolean writeToUri(Uri uri, String message) {
        // The result can arrive after the fragment is gone, and then the write is skipped and
        // reported as a failure.
        if (!isFragmentReady()) return false;
        // openOutputStream can return null, which is treated as a failure just like an exception.
        try (OutputStream out = requireContext().getContentResolver().openOutputStream(uri)) {
            if (out != null) {
                // getBytes() uses the platform default charset.
                out.write(message.getBytes());
                out.flush();
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private void exportToFolder(String path) {
        // The folder path and the generated name are joined with "/".
        String filePath = path + "/" + exportFileName();
        boolean writeSuccess = writeFile(filePath, exportText);
        if (!writeSuccess) {
            CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content),
                    R.string.msg_export_error, Snackbar.LENGTH_LONG);
        } else {
            CommonUtils.showSnackbarText(requireActivity().findViewById(android.R.id.content),
                    getString(R.string.msg_export_done) + "\n" + filePath, Snackbar.LENGTH_LONG);
        }
    }

    private void onNoteClicked(@SuppressWarnings("unused") View view, int position) {
        // A nameId of -1 skips the poet lookup in NoteFragment. loadNote then replaces the link
        // fields with the stored ones, because the note id is positive.
        listener.navigateTo("AP_GOTO_NOTE", null,
                NoteFragment.newArguments(notes.get(position).getId(), -1, 0));
    }

    private void onDeleteItemClicked(@SuppressWarnings("unused") View view, int position) {
        confirmDelete(position);
    }

    private void onExportItemClicked(@SuppressWarnings("unused") View view, int position) {
        exportNote(position);
    }

    private void onNewNoteClicked(@SuppressWarnings("unused") View view) {
        // All zeros opens an empty, unlinked note whose poetId is 0.
        listener.navigateTo("AP_GOTO_NOTE", null,
                NoteFragment.newArguments(0, 0, 0));
    }

    private void scheduleScrollRestore() {
        if (scrollPosition > 0) {
            // Posted to the main looper so the scroll runs after the adapter update that was
            // posted just before it.
            new Handler(Looper.getMainLooper()).post(this::restoreScrollPosition);
        }
    }

    private void restoreScrollPosition() {
        // The posted runnable can run after the view is gone, so it does nothing unless the
        // fragment is still ready.
        if (!isFragmentReady()) return;
        if (layoutManager != null) {
            layoutManager.scrollToPosition(scrollPosition);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns a result other than RESULT_OK and nothing is written.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 125:
                    // The returned URI is the document the user just created, and exportText is
                    // written into it.
                    if (data != null && data.getData() != null) {
                        Log.d("NotesFragment", data.getData().toString());
                        boolean writeSuccess = writeToUri(data.getData(), exportText);
                        if (!writeSuccess) {
                            CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content),
                                    R.string.msg_export_error, Snackbar.LENGTH_LONG);
                        } else {
                            CommonUtils.showSnackbarText(requireActivity().findViewById(android.R.id.content),
                                    getString(R.string.msg_export_done), Snackbar.LENGTH_LONG);
                        }
                    }
            }
        }
    }


    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // -1 means no row is selected, so the menu event is not handled here.
        int position = adapter.getSelectedPosition();
        // Context menu
        if (position == -1) return false;
        // Item id 1 deletes and item id 2 exports the selected note. Other ids go to the
        // superclass.
        switch (item.getItemId()) {
            case 1:
                confirmDelete(position);
                return true;
            case 2:
                exportNote(position);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void loadNotes() {
        // The task result goes to the adapter, not into this list.
        notes = new ArrayList<>();
        new FetchNotesTask((MainActivity) requireActivity(), this, poetId).execute();
    }

    @Override
    public void onPause() {
        // Saved on each pause so the next load can scroll back to the same row.
        scrollPosition = null == layoutManager ? -1 : layoutManager.findFirstVisibleItemPosition();
        super.onPause();
    }

    /**
     * Holds the activity and fragment through weak references so a running load does not keep them
     * alive. An exception in the background is stored in error and reported in onPostExecute on
     * the UI thread.
     */
    private static class FetchNotesTask extends BackgroundTask<Void, Void, ArrayList<Note>> {
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<NotesFragment> fragmentRef;
        private final long poetId;
        private Exception error = null;

        FetchNotesTask(MainActivity activity, NotesFragment fragment, long poetId) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
            this.poetId = poetId;
        }

        @Override
        protected ArrayList<Note> doInBackground(Void... args) {
            // Stays null when an exception is caught, and onPostExecute then takes the error
            // branch.
            ArrayList<Note> result = null;
            try {
                MainActivity activity = activityRef.get();
                // If the activity is already gone, this call throws, and the exception is captured
                // in error like any other.
                UserDatabaseHelper db = new UserDatabaseHelper(activity.getApplicationContext());
                result = db.getNotes(poetId);
                db.close();
            } catch (Exception e) {
                error = e;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity activity = activityRef.get();
            if (null != activity) {
                MainActivity.showLoading(activity, true, "");
            } else {
                // Cancels before the background work starts when the activity is already gone.
                cancel(true);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Note> result) {
            MainActivity activity = activityRef.get();
            if (error == null) {
                NotesFragment fragment = fragmentRef.get();
                // Readiness is checked now and again inside the posted runnable, because the
                // fragment can change state before that runnable runs. If it is no longer ready
                // then, a fetch error message is shown instead.
                if (null != fragment && fragment.isFragmentReady()) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (!fragment.isFragmentReady()) {
                            MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
                        } else {
                            if (fragment.emptyView != null) {
                                // The empty view shows exactly when the query returned no notes.
                                fragment.emptyView.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);
                            }
                            fragment.adapter.setNotes(result);
                            fragment.recyclerView.scheduleLayoutAnimation();
                            // Scroll restore is scheduled only after setNotes, so the saved
                            // position refers to the new rows.
                            fragment.scheduleScrollRestore();
                        }
                    });
                }
                if (null != activity) {
                    // The loading indicator is hidden whether or not the fragment update was
                    // posted.
                    MainActivity.showLoading(activity, false, "");
                }
            } else {
                if (null != activity) {
                    MainActivity.showLoading(activity, false, "");
                    MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
                    // The bug report text is the exception message followed by its stack trace.
                    BugReportDialog.showBugReportDialog(activity,
                            error.getMessage() + "\n".concat(Arrays.toString(error.getStackTrace())));
                }
            }
        }
    }
}
