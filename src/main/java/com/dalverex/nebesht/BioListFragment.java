/*
 * Lists the poets that have a bio and opens a poet's bio when a row is tapped. After a
 * long-animation delay, onViewCreated triggers a read of the root titles from the poem database on
 * the main thread and wraps them in a PoetAdapter. Each click passes that row's id and name to the
 * navigator as BioFragment arguments.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalverex.nebesht.adapter.PoetAdapter;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.model.NamedId;

import java.util.ArrayList;

public class BioListFragment extends BaseFragment {


    private ListView listView;
    private PoetAdapter adapter;
    private ArrayList<NamedId> bioPoets;

    private FragmentNavigator listener;
    private String title = "";

    // region Click handling
    private void onPoetClick(View view, int position) {
        // position indexes bioPoets, the list given to the adapter, so the tapped row and its
        // entry match.
        NamedId poetItem = bioPoets.get(position);
        listener.navigateTo("AP_GOTO_BIO", this, BioFragment.createArguments(poetItem.getId(), poetItem.getName()));
    }
    // endregion

    // region DB
    private void loadBioPoets() {
        // This runs from a delayed post, so it is skipped when the fragment is no longer ready by
        // the time the delay ends.
        if (!isFragmentReady()) {
            return;
        }
        PoemDatabase db = new PoemDatabase(getContext());
        //noinspection TryFinallyCanBeTryWithResources
        try {
            bioPoets = db.getRootTitles();
        } finally {
            // The database is closed in finally, so it is released even when the query throws.
            db.close();
        }
        // Each run builds a new adapter and replaces any earlier one on the list view.
        adapter = new PoetAdapter(getContext(), R.layout.item_bio_poet, bioPoets, (view, position) -> onPoetClick(view, position));
        listView.setAdapter(adapter);
    }
    // endregion


    // region Fragment Creation Methods

    // Call this method to create new instance of the fragment [BioListFragment]
    @SuppressWarnings("SameReturnValue")
    public static BioListFragment newInstance() {
        return new BioListFragment();
    }

    // endregion

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.lv_fbl_BioList);
        new Handler(Looper.getMainLooper()).postDelayed(this::loadBioPoets, MainActivity.longAnimDuration);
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
        setFragmentTag("BioListFragment");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in title so onHiddenChanged can set it again when the fragment is shown after being
        // hidden.
        title = getString(R.string.bio_list);
        MainActivity activity = (MainActivity) requireActivity();
        activity.setTitleText(title, 2);
        return inflater.inflate(R.layout.fragment_bio_list, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing listener on detach drops the reference to the host activity.
        listener = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (title != null && !title.isEmpty() && !hidden) {
            MainActivity activity = (MainActivity) requireActivity();
            activity.setTitleText(title, 2);
        }
    }
}
