/*
 * Shows saved bookmarks, filtered by the poet id from the arguments (0 when none). The user can
 * open, recolor or delete each one, and the list scrolls back to its last position when loaded
 * again. onViewCreated starts LoadBookmarksTask and sets up the RecyclerView, adapter and layout
 * manager. The task reads the bookmarks off the main thread, gives them to the adapter, toggles
 * the empty message, and schedules a scroll back to the position onPause saved. Deletes and color
 * edits write to the user database first. They change the in-memory list and the adapter only when
 * the database reports an affected row.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.adapter.BookmarkAdapter;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.database.UserDatabaseHelper;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.dialogs.ColorPickerDialog;
import com.dalverex.nebesht.model.Bookmark;
import com.dalverex.nebesht.util.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class BookmarksFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private TextView emptyView;

    private BookmarkAdapter adapter;
    private ArrayList<Bookmark> bookmarks;
    private LinearLayoutManager layoutManager;
    /**
     * onPause sets this to the first visible row, or to -1 when there is no layout manager;
     * scheduleScrollRestore acts only on values above 0.
     */
    private int scrollPosition = 0;//used to remember and restore scroll position

    private long poetId = 0;
    private String poetName = "";

    private FragmentNavigator listener;

    // region Click handling

    // called when a bookmark opens in LinesFragment
    private void onBookmarkClick(View view, int pos) {
        Bookmark clickedBookmark = this.bookmarks.get(pos);
        // The reference has the form tag;topOrder;selStartPos, e.g. "FRAG_TAG_BOOKMARKS;5;3" for
        // line 5 with the selection starting at 3.
        String bmRef = "FRAG_TAG_BOOKMARKS" + ";" + clickedBookmark.getTopOrder() + ";" + clickedBookmark.getSelStartPos();
        // The bookmark's name id is passed as the id of the lines to open.
        listener.navigateTo("AP_GOTO_LINES", null, LinesFragment.newArguments(clickedBookmark.getNameId(), clickedBookmark.getTopOrder(), bmRef, true, false, true));
    }

    // called when a bookmark delete btn clicked
    private void onDeleteClick(View view, int pos) {
        // Nothing is removed until the user confirms in a dialog.
        confirmDelete(pos);
    }

    // called when a bookmark edit btn clicked
    private void onEditClick(View view, int pos) {
        showEditDialog(pos);
    }

    // endregion

    // region Dialogs

    private void confirmDelete(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.msg_warning);
        builder.setMessage(R.string.msg_star_delete_confirm);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.msg_no, (d, w) -> d.dismiss());
        // The dialog is not cancelable, so back and outside taps do not close it. It closes
        // through No, which only dismisses, or Yes, which deletes and then dismisses.
        builder.setPositiveButton(R.string.msg_yes, (d, w) -> deleteBookmark(position, d, w));
        builder.show();
    }

    // asks bookmark color from user and updates color in bookmark list
    private void showEditDialog(final int position) {
        // the current color of the bookmark is the preset of the color picker
        Bookmark clickedBookmark = bookmarks.get(position);
        // The chosen color goes to updateBookmark together with this position, so the row
        // refreshed is the one that was tapped.
        ColorPickerDialog colorDialog = new ColorPickerDialog(requireActivity(), clickedBookmark.getColor(), false, clickedBookmark.getColor(), false, newColor -> updateBookmark(clickedBookmark, position, newColor));
        colorDialog.show();
    }
    // endregion

    // region Line color rating : Delete and update

    /**
     * deletes a bookmark from database and removes it from bookmark list
     */
    private void deleteBookmark(final int bookmarkPosition, DialogInterface dialog, int which) {
        UserDatabaseHelper db = new UserDatabaseHelper(getContext());
        // The database reports how many rows it deleted. The list entry is removed only when that
        // count is at least 1, so a failed delete leaves the list as it was.
        int result = db.deleteBookmark(bookmarks.get(bookmarkPosition).getId());
        if (result >= 1) {
            bookmarks.remove(bookmarkPosition);
            // Notifying with the same index after the removal lets the adapter update that single
            // row instead of redrawing the whole list.
            adapter.notifyItemRemoved(bookmarkPosition);
            // we need to check if list is empty cause we want to show a message instead of the list
            // to do so we load an empty list form database to show it
            if (bookmarks.size() == 0) {
                loadBookmarks();
            }
        }
        // The helper is closed after the optional reload has started; that reload opens its own
        // helper inside the task.
        db.close();
        dialog.dismiss();
    }

    /**
     * updates selected bookmark color here after modification by user
     */
    private void updateBookmark(final Bookmark editingBookmark, final int editingPosition, final int newColor) {
        UserDatabaseHelper db = new UserDatabaseHelper(getContext());
        int rowsUpdated = db.updateBookmarkColor(editingBookmark.getId(), newColor);
        // The in-memory color and that single row are refreshed only when at least one database
        // row was updated.
        if (rowsUpdated >= 1) {
            bookmarks.get(editingPosition).setColor(newColor);
            adapter.notifyItemChanged(editingPosition);
        }
        db.close();
    }

    // endregion

    // region Fragment Creation Methods

    // Call this method to create bundled arguments, use in newInstance or with setArguments
    public static Bundle createArguments(long poetId, String poetName) {
        // The keys here match the ones onCreate reads back; without arguments, the poet id stays 0
        // and the name stays empty.
        Bundle args = new Bundle();
        args.putLong("ARG_POET_ID", poetId);
        args.putString("ARG_POET_NAME", poetName);
        return args;
    }

    // Call this method to create new instance of the fragment [BookmarksFragment]
    public static BookmarksFragment newInstance(@NonNull Bundle args) {
        BookmarksFragment frag = new BookmarksFragment();
        frag.setArguments(args);
        return frag;
    }

    // endregion

    // region Get data from DB

    private void loadBookmarks() {
        // A fresh list is assigned before the task starts, so onViewCreated builds its adapter
        // around a new, empty list.
        bookmarks = new ArrayList<>();
        new LoadBookmarksTask((MainActivity) requireActivity(), this, poetId).execute();
    }

    // endregion

    // region AsyncTasks

    private static class LoadBookmarksTask extends BackgroundTask<Void, Void, ArrayList<Bookmark>> {
        /**
         * The references are weak, so the running task keeps neither the activity nor the fragment
         * alive; each callback reads them again.
         */
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<BookmarksFragment> fragmentRef;
        private final long poetId;

        private Exception error = null;

        LoadBookmarksTask(MainActivity activity, BookmarksFragment fragment, long poetId) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
            this.poetId = poetId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity activity = activityRef.get();
            if (activity != null) {
                MainActivity.showLoading(activity, true, "");
            } else {
                cancel(true);
            }
        }

        @Override
        protected ArrayList<Bookmark> doInBackground(Void... voids) {
            // result stays null if the read throws, and error then sends onPostExecute down the
            // error path.
            ArrayList<Bookmark> result = null;
            try {
                MainActivity activity = activityRef.get();
                // The database helper gets the application context, so it does not hold the
                // activity itself.
                UserDatabaseHelper db = new UserDatabaseHelper(activity.getApplicationContext());
                result = db.getBookmarks(poetId);
                db.close();
            } catch (Exception exception) {
                error = exception;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Bookmark> bookmarks) {
            MainActivity activity = activityRef.get();
            if (error == null) {
                final BookmarksFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.isFragmentReady()) {
                    // The UI update is posted and runs later, so readiness is checked again inside
                    // the runnable.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // UI update code
                        if (!fragment.isFragmentReady()) {
                            MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
                        } else {
                            if (fragment.emptyView != null) {
                                // The empty message is visible when the loaded list has no items
                                // and hidden otherwise.
                                fragment.emptyView.setVisibility(bookmarks.size() == 0 ? View.VISIBLE : View.GONE);
                            }
                            fragment.adapter.setBookmarks(bookmarks);
                            fragment.recyclerView.scheduleLayoutAnimation();
                            // The scroll restore is scheduled only after the adapter has the new
                            // data, so it scrolls within the reloaded list.
                            fragment.scheduleScrollRestore();
                        }
                    });
                }
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                }
            } else {
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                    MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
                    // The report text is the exception message, a line break, and the stack trace
                    // as a bracketed list.
                    BugReportDialog.showBugReportDialog(activity, error.getMessage() + "\n" + Arrays.toString(error.getStackTrace()));
                }
            }
        }
    }
    // endregion

    private void scheduleScrollRestore() {
        // Position 0 needs no scroll and -1 means nothing was saved, so both skip the post; a
        // saved 7, for example, scrolls row 7 back into view.
        if (scrollPosition > 0) {
            // Posting runs the scroll on a later turn of the main loop, after the code that
            // scheduled it has finished.
            new Handler(Looper.getMainLooper()).post(this::restoreScrollPosition);
        }
    }

    /**
     * scrolls the list back to the position saved in onPause
     */
    private void restoreScrollPosition() {
        // The posted call can run after the view is gone, so it returns early when the fragment is
        // no longer ready.
        if (!isFragmentReady()) {
            return;
        }
        if (layoutManager != null) {
            layoutManager.scrollToPosition(scrollPosition);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loadBookmarks runs first, so bookmarks is already a new list when the adapter below is
        // built from it.
        loadBookmarks();
        recyclerView = view.findViewById(R.id.rv_fb_Bookmarks);
        recyclerView.setHasFixedSize(true);
        emptyView = view.findViewById(R.id.tv_fb_Empty);
        adapter = new BookmarkAdapter(getActivity(),
                bookmarks,
                (v, p) -> onBookmarkClick(v, p),
                (v, p) -> onDeleteClick(v, p),
                (v, p) -> onEditClick(v, p));
        DividerItemDecoration itemDecor = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        Drawable itemDivider = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
        // The divider is added only when its drawable resolves; otherwise the list is shown
        // without dividers.
        if (itemDivider != null) {
            itemDecor.setDrawable(itemDivider);
            recyclerView.addItemDecoration(itemDecor);
        }
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigator) {
            listener = (FragmentNavigator) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setFragmentTag("BookmarksFragment");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            poetId = getArguments().getLong("ARG_POET_ID");
            poetName = getArguments().getString("ARG_POET_NAME");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no poet name, the title is just the bookmarks label; otherwise the name follows in
        // parentheses, as in "Bookmarks (name)".
        String title = getString(R.string.bookmarks) + (poetName.isEmpty() ? "" : " (" + poetName + ")");
        MainActivity activity = (MainActivity) requireActivity();
        activity.setTitleText(title, 2);
        return inflater.inflate(R.layout.fragment_bookmarks, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        // Saved here so the next load can return to it; scheduleScrollRestore decides which saved
        // values take effect.
        scrollPosition = layoutManager == null ? -1 : layoutManager.findFirstVisibleItemPosition();
        super.onPause();
    }
}
