/*
 * Shows the list of poets in a RecyclerView, loads it off the main thread from the poem database,
 * and sends item actions to other screens through the attached FragmentNavigator. onViewCreated
 * reads the saved order and hidden-poet list from default SharedPreferences, starts PoetsLoadTask,
 * and wires up the adapter, divider, drag helper, filter button and search box. The task drops
 * hidden poets and hands the rest to the adapter in a block posted to the main looper, which also
 * toggles the empty view. Search is disabled while a load is pending and enabled again when it
 * finishes. The adapter's order callback, saveOrder, stores the order string under the same key
 * that later loads read back.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.adapter.SortablePoetAdapter;
import com.dalverex.nebesht.adapter.SwipeCallback;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.dialogs.PoetVisibilityDialog;
import com.dalverex.nebesht.model.PoetItem;
import com.dalverex.nebesht.util.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class PoetsFragment extends BaseFragment {

    // containing activity
    private FragmentNavigator mNavigator;

    // interface components
    private TextView mEmptyView; // view to display when the recycler view is empty
    private RecyclerView mPoetsList; // list of poets
    private EditText mSearchText; // edittext for searching in poet list

    // backing data structure
    private SortablePoetAdapter mAdapter; // for binding poet data to recyclerview
    /**
     * Handed to the adapter when it is built; openPoet reads poet ids from this list by position,
     * while the other open methods ask the adapter.
     */
    private ArrayList<PoetItem> mPoets; // list of poets
    private ItemTouchHelper mItemTouchHelper; // for dragging list items

    /**
     * Called when a poet is clicked somewhere.
     */
    private void openPoet(View view, int position)
    {
        // get clicked poet Id
        long poetId = mPoets.get(position).getId();
        boolean titleExist;
        // determine if there is any title for this poet
        try (PoemDatabase db = new PoemDatabase(getContext())) {
            // The database is opened only for this query, and try-with-resources closes it before
            // navigation starts.
            titleExist = db.hasChildTitles(poetId);
        }
        // if poet has any titles,
        // goto titles
        if (titleExist)
            mNavigator.navigateTo("AP_GOTO_TITLES",
                    null,
                    TitlesFragment.createArguments(poetId, "FRAG_TAG_POETS"));

            // otherwise
            // goto names
        else mNavigator.navigateTo("AP_GOTO_NAMES",
                null,
                NamesFragment.createArguments(poetId, ""));
    }

    /**
     * Id and name come from the adapter at the clicked position, so the bookmarks screen is
     * limited to that one poet.
     */
    private void openBookmarks(View view, int position)
    {
        mNavigator.navigateTo("AP_GOTO_BOOKMARKS_POET",
                null,
                BookmarksFragment.createArguments(mAdapter.getPoetId(position),
                        mAdapter.getPoetName(position)));
    }

    /**
     * clear search box
     */
    private void clearSearch(View view)
    {
        // Clearing the text fires afterTextChanged below, which sets an empty query on the adapter
        // and refreshes the list; this refresh repeats that.
        mSearchText.setText("");
        mAdapter.notifyDataSetChanged();
    }

    private void openStars(View view, int position)
    {
        mNavigator.navigateTo("AP_GOTO_STARS_POET",
                null,
                StarsFragment.newArgs(mAdapter.getPoetId(position),
                        mAdapter.getPoetName(position)));
    }

    private void openNotes(View view, int position)
    {
        mNavigator.navigateTo("AP_GOTO_NOTES_POET",
                null,
                NotesFragment.newArguments(mAdapter.getPoetId(position),
                        mAdapter.getPoetName(position)));
    }

    /**
     * Called to initiate drag action on list items.
     * @param viewHolder view holder to drag
     */
    private void startDrag(RecyclerView.ViewHolder viewHolder) {
        // mItemTouchHelper is only assigned in onViewCreated, so the adapter must not call this
        // before the view has been created.
        mItemTouchHelper.startDrag(viewHolder);
    }

    private void saveOrder(View view)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit();
        // The string from buildCaseSql is stored as is under poets_Order, and later loads pass it
        // to getPoetList as the sort order; apply writes it in the background.
        editor.putString("poets_Order", mAdapter.buildCaseSql()).apply();
    }

    /**
     * Asynchronously populates poets list.
     */
    private static class PoetsLoadTask extends BackgroundTask<Void, Void, ArrayList<PoetItem>> {

        // Weak references
        private final WeakReference<MainActivity> activityRef;
        /**
         * onPreExecute and onPostExecute check both references for null before touching the
         * activity or the fragment.
         */
        private final WeakReference<PoetsFragment> fragmentRef;

        private final String order;
        /**
         * Raw saved list of hidden poet ids; it is parsed in doInBackground, not on the caller's
         * thread.
         */
        private final String invisible;

        /**
         * Set when doInBackground throws, and read in onPostExecute to choose the error path; in
         * that case the result is null.
         */
        private Exception error = null;

        PoetsLoadTask(MainActivity activity, PoetsFragment fragment, String order, String invisible)
        {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
            this.order = order;
            this.invisible = invisible;
        }

        @Override
        protected ArrayList<PoetItem> doInBackground(Void... params) {
            try {
                // Waits one medium animation duration before querying; an InterruptedException
                // falls into the catch below like any other failure.
                Thread.sleep(MainActivity.mediumAnimDuration);

                MainActivity activity = activityRef.get();
                ArrayList<PoetItem> poets;
                try (PoemDatabase db = new PoemDatabase(activity.getApplicationContext())) {
                    poets = db.getPoetList(order);
                }
                ArrayList<Long> invisibles = PoetVisibilityDialog.parseIdList(invisible);
                // Walks backwards so that removing index i does not shift items not yet checked.
                // For ids [5,7,9] with 7 hidden: i=2 keeps 9, i=1 removes 7, i=0 keeps 5, which
                // leaves [5,9].
                for (int i = poets.size() - 1; i >= 0; i--)
                    if (invisibles.contains(poets.get(i).getId()))
                        poets.remove(i);
                return poets;
            } catch (Exception ex) {
                error = ex;
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<PoetItem> result) {
            MainActivity activity = activityRef.get();
            if (error == null) {
                final PoetsFragment fragment = fragmentRef.get();
                // Readiness is checked before posting and again inside the posted block, because
                // the fragment can stop being added or visible in between. If the second check
                // fails, a fetch error message is shown instead.
                if (fragment != null && fragment.isFragmentReady()) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (fragment.isFragmentReady()) {
                            if (fragment.mEmptyView != null)
                                fragment.mEmptyView.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);

                            // Puts the loaded poets into the adapter; the empty view above is
                            // shown only when the result has no items.
                            fragment.mAdapter.updateItems(result);

                            fragment.mPoetsList.scheduleLayoutAnimation();

                            // Turns back on the search box that onPreExecute turned off.
                            fragment.setSearchEnabled(true);

                        } else MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
                    });
                }
                // The loading indicator is hidden on the success path whether or not the fragment
                // was still ready.
                if (activity != null)
                    MainActivity.showLoading(activity, false, "");

            } else if (activity != null) {
                MainActivity.showLoading(activity, false, "");

                MainActivity.showMessage(activity, R.string.msg_data_fetch_error);

                // The bug report text is the exception message, then a newline, then the stack
                // trace array.
                String extraInfo = error.getMessage() + "\n" + Arrays.toString(error.getStackTrace());
                BugReportDialog.showBugReportDialog(activity, extraInfo);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If either reference has already been cleared the task is cancelled; the loading
            // indicator is shown only when the activity still exists.
            MainActivity activity = activityRef.get();
            if (activity != null)
                MainActivity.showLoading(activity, true, "");
            else this.cancel(true);

            PoetsFragment fragment = fragmentRef.get();
            if (fragment != null)
                fragment.setSearchEnabled(false);
            else this.cancel(true);
        }
    }

    /**
     * Reloads poets list using {@link PoetsLoadTask} class.
     */
    private void loadPoets(SharedPreferences preferences, String invisible)
    {
        // load preferences
        final String order = preferences.getString("poets_Order", "");
        final String invisibles = preferences.getString("poets_Invisible", "");

        // if list components are not initialized yet,
        if (mAdapter == null || mPoets == null)
            mPoets = new ArrayList<>();

        // Starts a new load; when it finishes, the task replaces the adapter's items and shows or
        // hides the empty view.
        new PoetsLoadTask((MainActivity) requireActivity(),
                this,
                order,
                invisibles).execute();
    }

    /**
     * Shows a dialog which allows managing visibility of poets.
     */
    private void showPoetsFilter(SharedPreferences preferences, View view)
    {
        // The dialog's callback reloads the list, so visibility changes appear as soon as the
        // dialog reports them.
        new PoetVisibilityDialog(requireActivity(), s -> loadPoets(preferences, s)).show();
    }

    public static PoetsFragment newInstance()
    {
        return new PoetsFragment();
    }



    /**
     * Enables or disables search text box.
     * Makes text box disabled effect.
     */
    private void setSearchEnabled(boolean enabled)
    {
        // Does nothing until onViewCreated has found the search box, or while the fragment is not
        // ready; an alpha of 0.5 gives the disabled look.
        if (mSearchText != null && isFragmentReady()) {
            mSearchText.setEnabled(enabled);
            mSearchText.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        String order = storage.getString("poets_Order", "");
        String invisible = storage.getString("poets_Invisible", "");

        // if list components are not initialized yet,
        if (mAdapter == null || mPoets == null)
            mPoets = new ArrayList<>();

        // load poets from DB
        new PoetsLoadTask((MainActivity) requireActivity(),
                        this,
                        order,
                        invisible).execute();

        // #### Init interface components ####
        // init recyclerview of poets
        mPoetsList = view.findViewById(R.id.rv_fp_Poets);
        mPoetsList.setHasFixedSize(false);
        // list empty view. visible when list is empty
        mEmptyView = view.findViewById(R.id.tv_fp_PoetsEmpty);

        // The load started above reaches mAdapter only through the block posted to the main
        // looper, so the adapter is assigned here first. The two listeners with empty bodies make
        // those adapter events do nothing on this screen.
        mAdapter = new SortablePoetAdapter(getActivity(), mPoets,
                this::openPoet, // click event listener
                this::openBookmarks, // bookmark event listener
                this::openStars,
                this::openNotes,
                (title, parent, child, viewHolder) -> { },
                (imageId, viewHolder) -> { },
                this::startDrag, // start drag event listener
                this::saveOrder);

        DividerItemDecoration decor = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        Drawable divider = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
        // The divider decoration is added only when the drawable resolves.
        if (divider != null) {
            decor.setDrawable(divider);
            mPoetsList.addItemDecoration(decor);
        }
        mPoetsList.setAdapter(mAdapter);
        mPoetsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // touch handling for list items
        SwipeCallback callback = new SwipeCallback(mAdapter);
        // The helper drives swipe and drag through SwipeCallback on the adapter, and startDrag
        // uses this same helper.
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mPoetsList);

        // show/hide poets
        ImageButton showHideView = view.findViewById(R.id.ib_fp_ShowHide);
        // The preferences captured here are the ones the filter dialog's reload reads from.
        showHideView.setOnClickListener(v -> showPoetsFilter(storage, v));

        // search region
        // clear search button
        ImageButton clearSearchView = view.findViewById(R.id.ib_fp_SearchClear);
        clearSearchView.setOnClickListener(this::clearSearch);
        // search text
        // filter poets list when changed
        mSearchText = view.findViewById(R.id.et_fp_SearchText);
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The query is trimmed, so text made only of spaces counts as no query and skips
                // scrolling. Otherwise the list scrolls to the adapter's match index when that
                // index is zero or more.
                mAdapter.setQuery(s.toString().trim());
                mAdapter.notifyDataSetChanged();
                if (!s.toString().trim().isEmpty()) {
                    int position = mAdapter.indexOfMatch();
                    if (position >= 0)
                        mPoetsList.scrollToPosition(position);
                }
            }
        });
    }

    /**
     * On back pressed, this method is called. In case search box is active, it should get
     * deactivated on back press.
     * @return <code>true</code> if search box is deactivated, <code>false</code> otherwise.
     */
    boolean clearSearchText()
    {
        // Returns true only when non-blank text was cleared, and the watcher then resets the
        // query. Text made only of whitespace is left as it is, and the result is false.
        if (!mSearchText.getText().toString().trim().isEmpty()) {
            mSearchText.setText("");
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mNavigator stays null if the host does not implement FragmentNavigator, and onDetach
        // clears it again.
        if (context instanceof FragmentNavigator) {
            mNavigator = (FragmentNavigator) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tag is set before super.onCreate so BaseFragment's create record uses it; onAttach
        // runs earlier and still records an empty tag.
        setFragmentTag("PoetsFragment");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) requireActivity()).setTitleText(getString(R.string.poets), 2);

        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_poets, container, false);

        // The search bar is hidden whenever Nebesht.isPoetSearchHidden() returns true.
        rootView.findViewById(R.id.ll_fp_Search).setVisibility(Nebesht.isPoetSearchHidden() ?
                View.GONE : View.VISIBLE);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mNavigator = null;
    }
}
