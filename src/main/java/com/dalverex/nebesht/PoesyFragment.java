/*
 * Searches couplets by a chosen letter. Clicking a letter in the horizontal alphabet list starts
 * LoadPoesyTask with that letter and the current poet filter. The task queries PoemDatabase and
 * replaces the rows of the results list that PoesyResultAdapter shares. Only the latest task is
 * kept in searchTask, so a new letter click, handleBack or cancelSearch can cancel it. While a
 * search runs, setControlsEnabled(false) hides the results, dims the screen and makes
 * onAlphabetClick ignore clicks; the task's success, failure and cancellation paths each call
 * setControlsEnabled(true) again. Tapping a result passes its id, position and two lines to the
 * FragmentNavigator to open LinesFragment.
 */
package com.dalverex.nebesht;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.adapter.AlphabetAdapter;
import com.dalverex.nebesht.adapter.PoesyResultAdapter;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.model.PoesyResult;
import com.dalverex.nebesht.util.BackgroundTask;
import com.dalverex.nebesht.util.CommonUtils;
import com.dalverex.nebesht.util.PoetsPopup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class PoesyFragment extends BaseFragment {
    private LinearLayout poesyRoot;
    private ImageButton showOptionsButton;
    private RecyclerView alphabetList;
    private ArrayList<String> alphabets;
    private AlphabetAdapter alphabetAdapter;
    private RecyclerView resultList;
    /**
     * One list owned by the fragment and handed to resultAdapter. Searches replace its contents in
     * place rather than swapping the list.
     */
    private ArrayList<PoesyResult> results;
    private PoesyResultAdapter resultAdapter;
    /**
     * The most recently started search, or null before the first letter click.
     */
    private LoadPoesyTask searchTask;
    private TextView countText;
    private String selectedLetter = "";
    /**
     * Empty until the first letter click copies the activity's title text, so onHiddenChanged
     * restores nothing before then.
     */
    private String title = "";
    /**
     * Empty until the poets popup reports a choice. It is passed to each new search.
     */
    private String searchFilter = "";
    /**
     * False from the start of a search until it ends. onAlphabetClick uses it as its gate.
     */
    private boolean resultsVisible = true;
    private FragmentNavigator navigator;

    private static class LoadPoesyTask extends BackgroundTask<Void, Void, ArrayList<PoesyResult>> {
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<PoesyFragment> fragmentRef;
        private Exception error = null;
        /**
         * The letter and filter are fixed when the task is built, so a filter change during a
         * search does not affect that search.
         */
        private final String query;
        private final String filter;

        LoadPoesyTask(MainActivity activity, PoesyFragment fragment, String query, String filter) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
            this.query = query;
            this.filter = filter;
        }

        @Override
        protected ArrayList<PoesyResult> doInBackground(Void... v) {
            ArrayList<PoesyResult> r = null;

            try {
                MainActivity activity = activityRef.get();

                // A fresh database per search, closed on both paths. A null activity fails here
                // and is caught below as error.
                PoemDatabase database = new PoemDatabase(activity.getApplicationContext());

                try {
                    r = database.searchCouplets(query, filter);
                } catch (Throwable t) {
                    // Close quietly, then let the original failure through
                    try {
                        database.close();
                    } catch (Throwable ignored) {
                    }
                    throw t;
                }
                database.close();

                // A pause of one longAnimDuration in milliseconds, half of what OmenFragment
                // waits.
                Thread.sleep(MainActivity.longAnimDuration);
            } catch (Exception e) {
                error = e;
            }

            return r;
        }

        @Override
        protected void onPostExecute(ArrayList<PoesyResult> result) {
            MainActivity activity = activityRef.get();

            if (error == null) {
                PoesyFragment fragment = fragmentRef.get();

                if (fragment != null && fragment.isFragmentReady()) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (!fragment.isFragmentReady()) {
                            MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
                            return;
                        }

                        // Clear plus addAll keeps the same list instance the adapter was built
                        // with, so notifyDataSetChanged picks up the new rows.
                        fragment.results.clear();
                        fragment.results.addAll(result);
                        fragment.resultAdapter.notifyDataSetChanged();
                        fragment.resultList.scheduleLayoutAnimation();
                        int count = fragment.results.size();
                        // Zero rows show the not-found text. Otherwise the count is localized
                        // first, so 12 rows give the found text with toLocalizedString("12").
                        fragment.countText.setText(count == 0 ? fragment.getString(R.string.msg_search_not_found)
                                : fragment.getString(R.string.msg_search_found, CommonUtils.toLocalizedString(String.valueOf(count))));
                        fragment.setControlsEnabled(true);
                    });
                }

                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                }
            } else if (activity != null) {
                // The failure path runs only while the activity is reachable. It re-enables the
                // controls and reports the error with its stack trace.
                MainActivity.showLoading(activity, false, "");
                PoesyFragment fragment = fragmentRef.get();
                if (fragment != null) fragment.setControlsEnabled(true);
                MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
                BugReportDialog.showBugReportDialog(activity, error.getMessage() + "\n" + Arrays.toString(error.getStackTrace()));
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation re-enables the controls but shows no message. The result list keeps the
            // previous search's rows.
            super.onCancelled();

            MainActivity activity = activityRef.get();

            if (activity != null) {
                MainActivity.showLoading(activity, false, "");
            }
            PoesyFragment fragment = fragmentRef.get();
            if (fragment != null) fragment.setControlsEnabled(true);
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

            PoesyFragment fragment = fragmentRef.get();

            // Disabling sets resultsVisible to false, which blocks further letter clicks until
            // this search ends.
            if (fragment != null && fragment.isFragmentReady()) {
                fragment.countText.setText(R.string.msg_searching);
                fragment.setControlsEnabled(false);
            } else {
                cancel(true);
            }
        }
    }

    private void onAlphabetClick(View view, int position) {
        // Letter clicks are ignored while a search is running, since resultsVisible is false
        // between onPreExecute and the search's end.
        if (!resultsVisible) {
            return;
        }

        // The activity's current title is saved so onHiddenChanged can restore it later.
        title = ((MainActivity) requireActivity()).getTitleText();
        selectedLetter = alphabets.get(position);
        // The adapter is told the position and then fully refreshed so it can redraw the
        // selection.
        alphabetAdapter.setSelectedPosition(position);
        alphabetAdapter.notifyDataSetChanged();
        // A running search is cancelled before the new one is stored, so searchTask always refers
        // to the latest search.
        cancelSearch();
        searchTask = new LoadPoesyTask((MainActivity) requireActivity(), this, selectedLetter, searchFilter);
        searchTask.execute();
    }

    private void onResultClick(View view, int position) {
        PoesyResult pr = results.get(position);

        // The result's name id and position are passed along with its two lines joined by a
        // newline.
        navigator.navigateTo("AP_GOTO_LINES_FROM_SEARCH", this,
                LinesFragment.newArguments(pr.getNameId(), pr.getPosition(), pr.getFirstLine() + "\n" + pr.getSecondLine(),
                        true, false, true));
    }

    /**
     * Only stores the filter and turns the arrow back. Current results are not searched again, so
     * the filter takes effect from the next letter click.
     */
    private void onFilterChanged(String filter) {
        searchFilter = filter;
        rotateArrow(showOptionsButton, false);
    }

    private void onOptionsClick(View view) {
        // The arrow turns first, and the popup then opens with the current filter. onFilterChanged
        // turns the arrow back.
        rotateArrow(showOptionsButton, true);
        PoetsPopup.showPoetsPopup((BaseActivity) requireActivity(), showOptionsButton, searchFilter, this::onFilterChanged);
    }

    /**
     * Runs after a delay posted by setControlsEnabled, so it checks again that the view still
     * exists.
     */
    private void scrollResultsToTop() {
        if (!isFragmentReady()) {
            return;
        }

        resultList.scrollToPosition(0);
    }

    public static PoesyFragment newInstance() {
        return new PoesyFragment();
    }

    /**
     * With next, the arrow turns from 0 to 180 degrees while accelerating; without it, it turns
     * from 180 back to 0 while decelerating. Both take MainActivity.animDuration.
     */
    public static void rotateArrow(View view, boolean next) {
        float from = next ? 0 : 180;
        float to = next ? 180 : 0;

        ObjectAnimator animation = ObjectAnimator.ofFloat(view, View.ROTATION, from, to);
        animation.setDuration(MainActivity.animDuration);
        animation.setInterpolator(next ? new AccelerateInterpolator() : new DecelerateInterpolator());
        view.clearAnimation();
        animation.start();
    }

    private void setControlsEnabled(boolean enabled) {
        if (!isFragmentReady()) {
            return;
        }

        // Scrolling to the top is scheduled on both enable and disable, animDuration milliseconds
        // later.
        resultsVisible = enabled;
        resultList.setVisibility(enabled ? View.VISIBLE : View.GONE);
        resultList.postDelayed(this::scrollResultsToTop, MainActivity.animDuration);
        alphabetList.setEnabled(enabled);
        showOptionsButton.setEnabled(enabled);
        poesyRoot.setEnabled(enabled);
        // While disabled, the whole screen is shown at half opacity.
        poesyRoot.setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        poesyRoot = view.findViewById(R.id.fragment_Poesy);
        showOptionsButton = view.findViewById(R.id.ib_fp_ShowOptions);

        alphabetList = view.findViewById(R.id.rv_fp_Alphabets);
        // reverseLayout is true, so items are laid out from the end edge of the row instead of the
        // start.
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true);
        alphabetList.setLayoutManager(llm);
        // alphabets was filled in onCreate, which runs before onViewCreated, so the adapter
        // receives the full list.
        alphabetAdapter = new AlphabetAdapter(getContext(), alphabets, this::onAlphabetClick);
        alphabetList.setAdapter(alphabetAdapter);
        alphabetList.scheduleLayoutAnimation();

        resultList = view.findViewById(R.id.rv_fp_Results);
        // A new empty list for each view, shared with the adapter created next.
        results = new ArrayList<>();
        resultAdapter = new PoesyResultAdapter(requireContext(), results, this::onResultClick);
        DividerItemDecoration divider = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
        // The divider is added only when the drawable resource resolves; otherwise the rows have
        // no divider.
        if (drawable != null) {
            divider.setDrawable(drawable);
            resultList.addItemDecoration(divider);
        }
        resultList.setAdapter(resultAdapter);
        resultList.setLayoutManager(new LinearLayoutManager(getActivity()));

        countText = view.findViewById(R.id.tv_fp_Count);

        showOptionsButton.setOnClickListener(this::onOptionsClick);
    }

    /**
     * Cancels any running search and always returns false.
     */
    boolean handleBack() {
        cancelSearch();
        return false;
    }

    void cancelSearch() {
        // Does nothing before the first letter click, while searchTask is still null.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentNavigator) {
            navigator = (FragmentNavigator) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setFragmentTag("PoesyFragment");
        super.onCreate(savedInstanceState);

        // 33 letter strings in display order. onAlphabetClick reads them by the adapter position
        // it receives.
        alphabets = new ArrayList<>(32);
        alphabets.add("\u0622");
        alphabets.add("\u0627");
        alphabets.add("\u0628");
        alphabets.add("\u067e");
        alphabets.add("\u062a");
        alphabets.add("\u062b");
        alphabets.add("\u062c");
        alphabets.add("\u0686");
        alphabets.add("\u062d");
        alphabets.add("\u062e");
        alphabets.add("\u062f");
        alphabets.add("\u0630");
        alphabets.add("\u0631");
        alphabets.add("\u0632");
        alphabets.add("\u0698");
        alphabets.add("\u0633");
        alphabets.add("\u0634");
        alphabets.add("\u0635");
        alphabets.add("\u0636");
        alphabets.add("\u0637");
        alphabets.add("\u0638");
        alphabets.add("\u0639");
        alphabets.add("\u063a");
        alphabets.add("\u0641");
        alphabets.add("\u0642");
        alphabets.add("\u06a9");
        alphabets.add("\u06af");
        alphabets.add("\u0644");
        alphabets.add("\u0645");
        alphabets.add("\u0646");
        alphabets.add("\u0648");
        alphabets.add("\u0647");
        alphabets.add("\u06cc");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) requireActivity()).setTitleText(getString(R.string.poesy), 2);
        View view = inflater.inflate(R.layout.fragment_poesy, container, false);
        // The options button and its divider both follow the same flag.
        boolean optionsHidden = Nebesht.isOptionsHidden();
        view.findViewById(R.id.ib_fp_ShowOptions).setVisibility(optionsHidden ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.v_fp_ShowOptionsDiv).setVisibility(optionsHidden ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigator = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Only when becoming visible, and only after a letter click has set a non-empty title.
        if (title != null && !title.isEmpty() && !hidden) {
            ((MainActivity) requireActivity()).setTitleText(title, 2);
        }
    }
}
