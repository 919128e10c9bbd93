/*
 * Shows the child titles of one node, and a tap opens that entry's lines, another titles list for
 * it, or a names list. onCreateView reads the title path from the poem database on the main thread
 * to set the screen title. onViewCreated starts LoadTitlesTask only when no list exists yet, so a
 * later re-creation of the view reuses the kept list. The task waits one medium-animation
 * duration, reads the children off the main thread, and fills the kept list in place before
 * notifying the adapter.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.adapter.TitleListAdapter;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.model.Title;
import com.dalverex.nebesht.util.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class TitlesFragment extends BaseFragment {

    /**
     * Set from the arguments in onCreate. It is the parent id whose children are listed and whose
     * path becomes the screen title.
     */
    long poetId;
    String from;

    private RecyclerView recyclerView;
    private TitleListAdapter adapter;
    private ArrayList<Title> titles;

    private FragmentNavigator listener;

    // region Click handling

    private void onTitleClick(View view, int pos) {
        // pos indexes titles, the list the adapter was built on.
        final Title clickedTitle = titles.get(pos);
        if (clickedTitle.isLines()) {
            // A title that holds lines opens the lines screen; the -1 and empty string are the
            // top order and bookmark reference passed when no bookmark is involved.
            listener.navigateTo("AP_GOTO_LINES", null, LinesFragment.newArguments(clickedTitle.getId(), -1, "", false, false, true));
        } else if (clickedTitle.isTitles()) {
            // A titles entry opens a new TitlesFragment for its own id, recording
            // "FRAG_TAG_TITLES" as the source.
            listener.navigateTo("AP_GOTO_TITLES", null, createArguments(clickedTitle.getId(), "FRAG_TAG_TITLES"));
        } else {
            // Any entry that is neither lines nor titles opens a names list for its id, with an
            // empty second argument.
            listener.navigateTo("AP_GOTO_NAMES", null, NamesFragment.createArguments(clickedTitle.getId(), ""));
        }
    }

    // endregion

    // region Fragment Creation Methods

    // Call this method to create bundled arguments, use in newInstance or with setArguments
    public static Bundle createArguments(long poetId, String from) {
        Bundle args = new Bundle();
        args.putLong("ARG_POET_ID", poetId);
        args.putString("ARG_FROM", from);
        return args;
    }

    // Call this method to create new instance of the fragment [TitlesFragment]
    public static TitlesFragment newInstance(@NonNull Bundle args) {
        TitlesFragment frag = new TitlesFragment();
        frag.setArguments(args);
        return frag;
    }

    // endregion

    // region AsyncTasks
    private static class LoadTitlesTask extends BackgroundTask<Void, Void, ArrayList<Title>> {

        /**
         * The references are weak, so the task keeps neither the activity nor the fragment alive;
         * each callback reads them again.
         */
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<TitlesFragment> fragmentRef;
        private final long poetId;

        private Exception error = null;

        LoadTitlesTask(MainActivity activity, TitlesFragment fragment, long poetId) {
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
        protected ArrayList<Title> doInBackground(Void... voids) {
            // result stays null if the sleep or the read throws, and error then sends
            // onPostExecute down the error path.
            ArrayList<Title> result = null;
            try {
                // to make animation visible
                Thread.sleep(MainActivity.mediumAnimDuration);
                MainActivity activity = activityRef.get();
                // The application context keeps the database helper from holding the activity.
                PoemDatabase db = new PoemDatabase(activity.getApplicationContext());
                //noinspection TryFinallyCanBeTryWithResources
                try {
                    result = db.listTitleChildren(poetId);
                } finally {
                    db.close();
                }
            } catch (Exception exception) {
                error = exception;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Title> itemList) {
            MainActivity activity = activityRef.get();
            if (error == null) {
                final TitlesFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.isFragmentReady()) {
                    // The UI work is posted and runs later, so readiness is checked again inside
                    // the runnable.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (!fragment.isFragmentReady()) {
                            // Kept for the view that onViewCreated builds on return, as below.
                            fragment.titles.addAll(itemList);
                            MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
                        } else {
                            // The list is cleared and refilled in place rather than swapped for a
                            // new one, so the list object onViewCreated gave the adapter stays the
                            // fragment's list. Clearing first keeps a repeated load from
                            // duplicating rows.
                            fragment.titles.clear();
                            fragment.titles.addAll(itemList);
                            fragment.adapter.notifyDataSetChanged();
                            fragment.recyclerView.scheduleLayoutAnimation();
                        }
                    });
                } else if (fragment != null) {
                    // The view is gone (the user went on before the load ended): the titles are
                    // kept, since onViewCreated does not load again but shows this list on return.
                    fragment.titles.addAll(itemList);
                }
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                }
            } else {
                // On failure, the loader closes, an error message shows, and a bug-report dialog
                // carries the exception message and stack trace.
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                    MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
                    BugReportDialog.showBugReportDialog(activity, error.getMessage() + "\n" + Arrays.toString(error.getStackTrace()));
                }
            }
        }
    }
    // endregion

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null adapter or list means this is the first creation, so the list is made and the
        // load starts. When the view is rebuilt on returning to this screen, both already exist
        // and the kept titles are shown without a reload.
        if (adapter == null || titles == null) {
            titles = new ArrayList<>();
            new LoadTitlesTask((MainActivity) requireActivity(), this, poetId).execute();
        }

        recyclerView = view.findViewById(R.id.rv_ft_Titles);
        recyclerView.setHasFixedSize(false);
        // Each new view gets a new adapter over the same titles list, so titles loaded earlier
        // appear at once.
        adapter = new TitleListAdapter(requireActivity(), titles, (clickedView, pos) -> onTitleClick(clickedView, pos));
        DividerItemDecoration itemDecor = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        Drawable itemDivider = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
        // Dividers are added only when the drawable resolves.
        if (itemDivider != null) {
            itemDecor.setDrawable(itemDivider);
            recyclerView.addItemDecoration(itemDecor);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigator) {
            listener = (FragmentNavigator) context;
        } else {
            // Clicks need the navigator, so a host that is not a FragmentNavigator is rejected
            // here at attach time.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setFragmentTag("TitlesFragment");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            poetId = getArguments().getLong("ARG_POET_ID");
            from = getArguments().getString("ARG_FROM");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        PoemDatabase db = new PoemDatabase(requireContext());
        String title;
        //noinspection TryFinallyCanBeTryWithResources
        try {
            // The title path is read on the main thread before the layout is inflated; the helper
            // is closed in finally even if the query throws.
            title = db.getTitlePath(poetId);
        } finally {
            db.close();
        }

        MainActivity activity = (MainActivity) requireActivity();
        activity.setTitleText(title, 2);

        return inflater.inflate(R.layout.fragment_titles, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
