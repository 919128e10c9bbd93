/*
 * Edits one note and saves it to the user database. In onCreate it reads the note id, name id and
 * top order from the arguments, and it looks up the poet id when the name id is positive. When the
 * view is ready, a positive note id loads the stored note; otherwise the form starts blank. Save,
 * delete and discard all set skipUnsavedCheck before they call onBackPressed, so
 * confirmDiscardChanges lets the fragment leave without asking again. The link dialog uses the
 * nameId and topOrder fields, which loadNote overwrites, to open LinesFragment through the
 * FragmentNavigator host.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.snackbar.Snackbar;

import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.database.UserDatabaseHelper;
import com.dalverex.nebesht.model.Note;
import com.dalverex.nebesht.util.CommonUtils;

public class NoteFragment extends BaseFragment {
    private static final String ARG_NOTE_ID = "ARG_NOTE_ID";
    private static final String ARG_NAME_ID = "ARG_NAME_ID";
    private static final String ARG_TOP_ORDER = "ARG_TOP_ORDER";
    /**
     * Zero means a new note that does not exist yet, and saveNote inserts in that case. Any other
     * value is the stored note's id, and saveNote updates that row.
     */
    private long noteId;
    /**
     * Set only by loadNote, so it stays null for a new note. saveNote and confirmDiscardChanges
     * read it only when noteId shows a stored note.
     */
    private Note note;
    private EditText titleField;
    private EditText noteField;
    private FragmentNavigator listener;
    private ImageButton linkButton;
    /**
     * Once true, it is never reset. It is set just before each programmatic back press so that
     * confirmDiscardChanges returns false instead of prompting a second time.
     */
    private boolean skipUnsavedCheck = false;
    /**
     * nameId, poetId and topOrder come from the arguments for a new note and are overwritten
     * from the stored note by loadNote. Together they tie the note to a position that the link
     * dialog can open.
     */
    private long nameId = 0, poetId = 0;
    private int topOrder = 0;

    public NoteFragment() {
    }

    /**
     * NotesFragment passes (id, -1, 0) to open a stored note and (0, 0, 0) for a new one. A nameId
     * of 0 or below skips the poet lookup in onCreate.
     */
    public static Bundle newArguments(long noteId, long nameId, int topOrder) {
        Bundle args = new Bundle();
        args.putLong(ARG_NOTE_ID, noteId);
        args.putLong(ARG_NAME_ID, nameId);
        args.putInt(ARG_TOP_ORDER, topOrder);
        return args;
    }

    public static NoteFragment newInstance(Bundle args) {
        NoteFragment fragment = new NoteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleField = view.findViewById(R.id.et_fn_Title);
        noteField = view.findViewById(R.id.et_fn_Note);
        linkButton = view.findViewById(R.id.ib_fn_Link);
        linkButton.setOnClickListener(this::onLinkClicked);
        ImageButton shareButton = view.findViewById(R.id.ib_fn_Share);
        shareButton.setOnClickListener(this::onShareClicked);
        ImageButton printButton = view.findViewById(R.id.ib_fn_Print);
        // Printing is offered only on API 19 (KitKat) and above. Below that the button is hidden,
        // not just disabled.
        printButton.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.VISIBLE : View.GONE);
        printButton.setOnClickListener(this::onPrintClicked);
        ImageButton deleteButton = view.findViewById(R.id.ib_fn_Delete);
        deleteButton.setOnClickListener(this::onDeleteClicked);
        ImageButton pasteButton = view.findViewById(R.id.ib_fn_Paste);
        pasteButton.setOnClickListener(this::onPasteClicked);
        ImageButton copyButton = view.findViewById(R.id.ib_fn_Copy);
        copyButton.setOnClickListener(this::onCopyClicked);
        Button cancelButton = view.findViewById(R.id.btn_fn_Cancel);
        cancelButton.setOnClickListener(this::onCancelClicked);
        Button saveButton = view.findViewById(R.id.btn_fn_Save);
        saveButton.setOnClickListener(this::onSaveClicked);

        // loadNote must run before the title is set, because note is null until loadNote fills it.
        if (noteId > 0) {
            loadNote(noteId);
            ((MainActivity) requireActivity()).setTitleText(note.getTitle(), 2);
        } else {
            // A new note keeps the link button disabled for the life of this view, even when the
            // arguments carried a positive nameId.
            setLinkEnabled(false);
            ((MainActivity) requireActivity()).setTitleText(getString(R.string.note), 2);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // If the host is not a FragmentNavigator, listener stays null, and the go-to-line action
        // depends on it.
        if (context instanceof FragmentNavigator) {
            listener = (FragmentNavigator) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setFragmentTag("NoteFragment");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            noteId = getArguments().getLong(ARG_NOTE_ID);
            nameId = getArguments().getLong(ARG_NAME_ID);
            topOrder = getArguments().getInt(ARG_TOP_ORDER);
            // poetId is looked up only for a positive nameId. Otherwise it keeps its default of
            // 0, and that is what insertNote receives for unlinked notes.
            if (nameId > 0) {
                // The poem database is opened only for this lookup and is closed in finally, even
                // if findPoetIdOfName throws.
                PoemDatabase db = new PoemDatabase(requireContext());
                try {
                    poetId = db.findPoetIdOfName(nameId);
                } finally {
                    db.close();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_note, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference means a detached fragment does not keep the activity.
        listener = null;
    }

    private void setLinkEnabled(boolean enabled) {
        linkButton.setEnabled(enabled);
        // Half opacity is the only visual sign that the button is disabled.
        linkButton.setAlpha(enabled ? 1f : 0.5f);
    }

    private void onDiscardConfirmed(DialogInterface dialog, @SuppressWarnings("unused") int which) {
        dialog.dismiss();
        // The flag must be set before the back press, or the back handling would run the
        // unsaved-changes check again.
        skipUnsavedCheck = true;
        requireActivity().onBackPressed();
    }

    private void onSaveConfirmed(DialogInterface dialog, @SuppressWarnings("unused") int which) {
        dialog.dismiss();
        saveNote();
    }

    private void onGotoLineConfirmed(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
        // Opens the lines screen at the linked name and its top order. The empty string and three
        // false flags are passed to LinesFragment as they stand.
        listener.navigateTo("AP_GOTO_LINES", null,
                LinesFragment.newArguments(nameId, topOrder, "", false, false, false));
    }

    private void onLinkClicked(View view) {
        if (nameId > 0) {
            PoemDatabase db = new PoemDatabase(getContext());
            String path;
            try {
                path = db.getNamePath(nameId);
            } finally {
                db.close();
            }
            // The message is the description text, a line break, and then the path of the linked
            // name.
            String mssg = getString(R.string.msg_note_link_desc)
                    .concat("\n")
                    .concat(path);
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(mssg);
            builder.setPositiveButton(R.string.msg_goto_line, this::onGotoLineConfirmed);
            // A null listener lets the Close button just dismiss the dialog.
            builder.setNegativeButton(R.string.msg_close, null);
            builder.setCancelable(true);
            builder.show();
        } else {
            ((MainActivity) requireActivity()).showInfoDialog("", getString(R.string.msg_note_not_linked));
        }
    }

    private void onSaveClicked(View view) {
        saveNote();
    }

    private void onShareClicked(View view) {
        // Both fields are trimmed. Sharing goes ahead if either one has text, so a title of spaces
        // with an empty body shows the empty-note snackbar instead.
        String title = titleField.getText().toString().trim();
        String note = noteField.getText().toString().trim();
        if (title.isEmpty() && note.isEmpty()) {
            CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content),
                    R.string.msg_note_empty, Snackbar.LENGTH_LONG);
        } else {
            ((MainActivity) requireActivity()).shareText(title, note);
        }
    }

    private void onPrintClicked(View view) {
        String title = titleField.getText().toString().trim();
        String note = noteField.getText().toString().trim();
        if (title.isEmpty() && note.isEmpty()) {
            CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content),
                    R.string.msg_note_empty, Snackbar.LENGTH_LONG);
        } else {
            ((MainActivity) requireActivity()).printText(title, note);
        }
    }

    private void onDeleteConfirmed(DialogInterface dialog, @SuppressWarnings("unused") int which) {
        UserDatabaseHelper db = new UserDatabaseHelper(getContext());
        // The returned row count is not checked. The dialog is closed and the screen is left
        // whatever the delete reports.
        db.deleteNote(noteId);
        db.close();

        dialog.dismiss();
        skipUnsavedCheck = true;
        requireActivity().onBackPressed();
    }

    private void onDeleteClicked(View view) {
        // A noteId below 1 means nothing is stored yet, so there is nothing to delete and the
        // empty-note message is shown.
        if (noteId < 1) {
            CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content),
                    R.string.msg_note_empty, Snackbar.LENGTH_LONG);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.msg_warning);
            builder.setMessage(R.string.msg_note_delete_confirm);
            // Not cancelable, so only Yes or No can close the confirmation.
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.msg_no, (dialog, which) -> dialog.dismiss());
            builder.setPositiveButton(R.string.msg_yes, this::onDeleteConfirmed);
            builder.show();
        }
    }

    private void onPasteClicked(View view) {
        String text = ((MainActivity) requireActivity()).readClipboardText();
        // Clipboard text that is only whitespace is ignored. Any other text is inserted at the
        // cursor untrimmed and does not replace a selection.
        if (!text.trim().isEmpty()) {
            noteField.getText().insert(noteField.getSelectionStart(), text);
        }
    }

    private void onCopyClicked(View view) {
        // Copies only the body text, untrimmed. The title is not included.
        MainActivity.copyText((BaseActivity) requireActivity(), noteField.getText().toString());
    }

    private void onCancelClicked(View view) {
        // skipUnsavedCheck is left unset here, so this back press still goes through the normal
        // back handling.
        requireActivity().onBackPressed();
    }

    private void loadNote(long noteId) {
        // The helper is closed in finally, so the database is released even if getNote throws.
        UserDatabaseHelper db = new UserDatabaseHelper(getContext());
        try {
            note = db.getNote(noteId);
        } finally {
            db.close();
        }
        // A linked note holds the name id of its poem, so a name id above 0 means it is linked.
        setLinkEnabled(note.getNameId() > 0);
        titleField.setText(note.getTitle());
        noteField.setText(note.getText());
        // These fields replace the values that onCreate took from the arguments, so the link
        // dialog and the update use the stored link.
        nameId = note.getNameId();
        poetId = note.getPoetId();
        topOrder = note.getTopOrder();
    }

    private void saveNote() {
        // The helper is opened before validation and closed in finally on every branch, including
        // the empty-title return.
        UserDatabaseHelper db = new UserDatabaseHelper(getContext());
        try {
            String title = titleField.getText().toString().trim();
            String note = noteField.getText().toString().trim();
            // An empty title blocks saving even when there is body text. For example, title ""
            // with body "x" shows the title snackbar and focuses the title field.
            if (title.isEmpty()) {
                CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content),
                        R.string.msg_note_empty_title, Snackbar.LENGTH_LONG);
                titleField.requestFocus();
            } else {
                // A new note inserts with the ids from the arguments. An existing note keeps the
                // link values it was loaded with and does not take the current nameId or
                // poetId. A result below 1 is reported as a duplicate title.
                long rows = noteId == 0 ? db.insertNote(title, note, nameId, poetId, topOrder)
                        : db.updateNote(noteId, title, note, this.note.getNameId(), this.note.getPoetId(), topOrder);
                if (rows < 1) {
                    CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content),
                            R.string.msg_note_duplicate_title, Snackbar.LENGTH_LONG);
                    titleField.requestFocus();
                } else {
                    // Only a successful insert or update leaves the screen. On failure the user
                    // stays and can change the title.
                    skipUnsavedCheck = true;
                    requireActivity().onBackPressed();
                }
            }
        } finally {
            db.close();
        }
    }

    /**
     * Returns true when it has shown the unsaved-changes dialog, meaning the caller should not
     * leave yet, and false when leaving can go ahead. A stored note counts as changed only if its
     * trimmed title or text differs from the stored values, so a title "A " against a stored "A"
     * is unchanged. For a new note, any non-blank field counts as a change.
     */
    boolean confirmDiscardChanges() {
        String title = titleField.getText().toString().trim();
        String note = noteField.getText().toString().trim();
        boolean fieldsChanged = noteId > 0 ? !(title.equals(this.note.getTitle())
                && note.equals(this.note.getText())) : !title.isEmpty() || !note.isEmpty();
        // The flag is checked first, so after a save, delete or discard the keyboard is hidden and
        // no dialog appears.
        if (skipUnsavedCheck) {
            CommonUtils.hideKeyboard(noteField);
            return false;
        } else if (fieldsChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(R.string.msg_warning);
            builder.setMessage(R.string.msg_note_unsaved);
            builder.setCancelable(false);
            // No discards the edits and leaves. Yes runs saveNote, which stays on this screen if
            // the title is empty or reported as a duplicate.
            builder.setNegativeButton(R.string.msg_no, this::onDiscardConfirmed);
            builder.setPositiveButton(R.string.msg_yes, this::onSaveConfirmed);
            builder.show();
            return true;
        } else {
            CommonUtils.hideKeyboard(noteField);
            return false;
        }
    }
}
