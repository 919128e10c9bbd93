/*
 * Shows the user's star entries, optionally for one poet, read from the user database by a
 * background task. onCreate reads the poet id and name from the arguments, and onCreateView puts
 * them in the title. onViewCreated starts LoadStarsTask and then builds the RecyclerView around
 * the fragment's list. The task's onPostExecute hands the rows to the adapter, toggles the empty
 * message and restores the scroll position that onPause saved. A tap asks the host to open the
 * lines screen, and a long press confirms, then deletes the entry from the database and from the
 * list.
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.adapter.StarListAdapter;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.database.UserDatabaseHelper;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.model.StarItem;
import com.dalverex.nebesht.util.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class StarsFragment extends BaseFragment {
    private static final String ARG_POET_ID = "ARG_POET_ID";
    private static final String ARG_POET_NAME = "ARG_POET_NAME";
    /**
     * Holds the first visible row from onPause, or -1 when no layout manager exists yet.
     * restoreScrollDelayed acts only on values above 0, so both row 0 and -1 leave a reloaded list
     * at the top.
     */
    private int scrollPosition = 0; // preserve scroll position to avoid recreate list

    // Arguments
    private long poetId = 0L;
    /**
     * Stays empty when no arguments bundle is set, which makes onCreateView build a title without
     * a poet part.
     */
    private String poetName = "";

    // Views
    private RecyclerView starsList;
    /**
     * Visible only when a load returns zero rows.
     */
    private TextView emptyView;
    private StarListAdapter adapter;
    private LinearLayoutManager layoutManager;

    // Data
    private ArrayList<StarItem> stars;

    // Navigation bridge
    private FragmentNavigator host;

    public StarsFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the argument bundle read back in onCreate; the start screen passes -1 and an empty name.
     */
    public static Bundle newArgs(long poetId, String poetName) {
        Bundle args = new Bundle();
        args.putLong(ARG_POET_ID, poetId);
        args.putString(ARG_POET_NAME, poetName);
        return args;
    }

    /**
     * Creates the fragment with arguments built by newArgs(...).
     */
    public static StarsFragment newInstance(Bundle args) {
        StarsFragment fragment = new StarsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // host is assigned only when the context implements FragmentNavigator, and onStarClick
        // dereferences it, so the tap handler relies on that.
        if (context instanceof FragmentNavigator) {
            host = (FragmentNavigator) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment holds no reference to the activity after it leaves.
        host = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setFragmentTag("StarsFragment");
        super.onCreate(savedInstanceState);

        // Without a bundle, poetId stays 0 and poetName stays empty.
        if (getArguments() != null) {
            poetId = getArguments().getLong(ARG_POET_ID);
            poetName = getArguments().getString(ARG_POET_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = getString(R.string.stars);
        // Example: a poetName of "X" gives the stars caption followed by " (X)", while the empty
        // name that the start screen passes gives the bare caption.
        String poetNamePart = poetName.isEmpty() ? "" : (" (" + poetName + ")");
        title += poetNamePart;
        ((MainActivity) requireActivity()).setTitleText(title, 2);
        return inflater.inflate(R.layout.fragment_stars, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before the views are looked up, so the adapter created below wraps the fresh empty
        // list. The task's rows reach the views later, through a Runnable posted to the main
        // looper.
        loadStars();

        starsList = view.findViewById(R.id.rv_fs_Stars);
        starsList.setHasFixedSize(true);

        emptyView = view.findViewById(R.id.tv_fs_Empty);

        adapter = new StarListAdapter(
                getActivity(),
                stars,
                (v, position) -> onStarClick(v, position),
                (v, position) -> onStarLongClick(v, position)
        );

        DividerItemDecoration divider = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
        // The divider is added only when the drawable resolves, so otherwise the list has no
        // separators.
        if (drawable != null) {
            divider.setDrawable(drawable);
            starsList.addItemDecoration(divider);
        }

        starsList.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getActivity());
        starsList.setLayoutManager(layoutManager);
    }

    @Override
    public void onPause() {
        // save scroll position
        scrollPosition = layoutManager == null ? -1 : layoutManager.findFirstVisibleItemPosition();
        super.onPause();
    }

    // region Private helpers
    private void loadStars() {
        // Replaces the list and starts a new load each time it is called, including the call from
        // deleteStar when the last row is removed.
        stars = new ArrayList<>();

        // load stars in background
        new LoadStarsTask((MainActivity) requireActivity(), this, poetId).execute();
    }

    private void restoreScroll() {
        // Needed because this runs from a posted message, which can arrive after the view has been
        // torn down.
        if (!isFragmentReady()) return;

        if (layoutManager != null) {
            layoutManager.scrollToPosition(scrollPosition);
        }
    }

    private void restoreScrollDelayed() {
        // Skips the post for 0 and for -1, the value saved when no layout manager existed.
        if (scrollPosition > 0) {
            new Handler(Looper.getMainLooper()).post(this::restoreScroll);
        }
    }
    // endregion

    // region Event handlers
    private void onStarClick(View view, int position) {
        // The row's name id and top order are passed to LinesFragment.newArguments, with the host
        // routing on the "AP_GOTO_LINES" action.
        StarItem starItem = stars.get(position);
        // call back for calling LinesFragment via MainActivity
        host.navigateTo(
                "AP_GOTO_LINES",
                null,
                LinesFragment.newArguments(starItem.getNameId(), starItem.getTopOrder(), "", false, false, true));
    }

    private void onStarLongClick(View view, int position) {
        confirmDelete(position);
    }

    private void confirmDelete(int position) {
        // The dialog cannot be cancelled, so only Yes (which deletes) or No closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.msg_warning);
        builder.setMessage(R.string.msg_star_delete_confirm);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.msg_no, (dialog1, which) -> dialog1.dismiss());
        builder.setPositiveButton(R.string.msg_yes, (dialog1, which) -> deleteStar(position, dialog1, which));
        builder.show();
    }

    private void deleteStar(int position, DialogInterface dialog, int which) {
        UserDatabaseHelper db = new UserDatabaseHelper(getContext());
        // delete from db and on success delete from the list
        if (db.deleteStar(stars.get(position).getId()) >= 1) {
            // The adapter holds this same list, so its removeItem takes the row out of both.
            adapter.removeItem(position);

            // if no star remains, refresh the list to show the empty message
            if (stars.size() == 0)
                loadStars();
        }

        // The helper is closed and the dialog dismissed on both outcomes.
        db.close();
        dialog.dismiss();
    }
    // endregion

    private static class LoadStarsTask extends BackgroundTask<Void, Void, ArrayList<StarItem>> {
        /**
         * The task keeps weak references so that a pending load does not keep the activity or
         * fragment alive. Each reference is re-read and null-checked in the callbacks.
         */
        private final long poetIdArg;
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<StarsFragment> fragmentRef;

        /**
         * Set by doInBackground and read in onPostExecute to choose between the result path and
         * the error path.
         */
        private Exception error = null;

        LoadStarsTask(MainActivity activity, StarsFragment fragment, long poetId) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
            this.poetIdArg = poetId;
        }

        @Override
        protected ArrayList<StarItem> doInBackground(Void... params) {
            try {
                MainActivity activity = activityRef.get();
                // The helper opens on the application context rather than the activity.
                UserDatabaseHelper db = new UserDatabaseHelper(activity.getApplicationContext());

                ArrayList<StarItem> result = db.getStars(poetIdArg);
                db.close();
                return result;
            } catch (Exception ex) {
                // Any exception, including one thrown because the activity reference was already
                // cleared, is stored, and null is returned.
                error = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<StarItem> stars) {
            MainActivity activity = activityRef.get();

            // has an error occurred?
            if (error == null) {
                // On success, the UI is updated only when the fragment still exists and is ready.
                // Otherwise only the loading overlay is hidden.
                StarsFragment fragment = fragmentRef.get();
                if (fragment == null || !fragment.isFragmentReady()) {
                    // fragment is gone or not ready – don't touch UI
                    // still make sure overlay is hidden (activity-side)
                    if (activity != null) MainActivity.showLoading(activity, false, "");
                    return;
                }

                // The update is posted to a later main-thread message, and readiness is checked
                // again inside it, because the fragment can be torn down in between. In that case
                // a fetch-error message is shown instead.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Touch UI only from this fragment instance
                    if (!fragment.isFragmentReady()) {
                        MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
                        return;
                    }

                    // use valid views from the fragment instance and update them
                    if (fragment.emptyView != null) fragment.emptyView.setVisibility(stars.size() == 0 ? View.VISIBLE : View.GONE);
                    // The task's list goes to the adapter, and scheduleLayoutAnimation replays the
                    // list's entry animation.
                    fragment.adapter.updateItems(stars);
                    fragment.starsList.scheduleLayoutAnimation();

                    // restore scroll position if any
                    fragment.restoreScrollDelayed();
                });

                // hide loading overlay
                if (activity != null) MainActivity.showLoading(activity, false, "");
            }
            else {
                // activity is gone – nothing to show
                if (activity == null) {
                    return;
                }
                // hide loading overlay
                MainActivity.showLoading(activity, false, "");

                // show error message and bug report
                MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
                // The bug report text is the exception message, a newline, and the stack trace
                // frames rendered by Arrays.toString.
                BugReportDialog.showBugReportDialog(activity, error.getMessage() + "\n" + Arrays.toString(error.getStackTrace()));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading overlay is shown before the load starts. If the activity is already
            // gone, the task is cancelled.
            MainActivity activity = activityRef.get();
            if (activity != null) {
                MainActivity.showLoading(activity, true, "");
            } else {
                // activity is gone – cancel task
                cancel(true);
            }
        }
    }
}
