/*
 * Shows the name summaries under one title id. onCreate reads the id from the arguments,
 * onCreateView sets the title path as the activity title, and onViewCreated attaches a NameAdapter
 * over the names field. When no list exists yet, LoadNamesTask fetches the summaries on a
 * background thread; back on the main thread it copies them into that same field and notifies the
 * adapter. Recreating only the view reuses the loaded list without querying again.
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.adapter.NameAdapter;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.model.NameItem;
import com.dalverex.nebesht.util.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the name summaries under the title id passed in its arguments and opens LinesFragment when
 * one is clicked.
 */
public class NamesFragment extends BaseFragment {

    private RecyclerView namesList;
    private FragmentNavigator navigator;
    /**
     * Stays 0 when the fragment has no arguments; it is set in onCreate before onCreateView uses
     * it.
     */
    long titleId;
    private ArrayList<NameItem> names;
    private NameAdapter adapter;

    /**
     * Passes null where DailyPoemFragment passes itself to navigateTo, and needs navigator to have
     * been set by onAttach.
     */
    private void onNameClick(View view, int position) {
        long nameId = names.get(position).getId();
        navigator.navigateTo("AP_GOTO_LINES",
                null,
                LinesFragment.newArguments(nameId, -1, "", false, false, true));
    }





    public NamesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of NamesFragment.
     */
    public static NamesFragment newInstance(Bundle args) {
        NamesFragment fragment = new NamesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The title id goes under the key ARG_NAME_ID, which onCreate reads back.
     */
    public static Bundle createArguments(long titleId, String query) {
        Bundle args = new Bundle();
        args.putLong("ARG_NAME_ID", titleId);
        args.putString("ARG_QUERY", query);
        return args;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both are null only before the first view creation of this fragment instance. After that,
        // the names already loaded are kept and no new task starts.
        if (adapter == null || names == null) {
            names = new ArrayList<>();

			// The list starts empty and is filled only in the task's onPostExecute.
			new LoadNamesTask(((MainActivity) requireActivity()), this, titleId).execute();
        }
        namesList = view.findViewById(R.id.rv_fn_Names);
        namesList.setHasFixedSize(false);
		// A new adapter is made on every view creation, and the task's later notifyDataSetChanged
		// reaches whichever adapter the fragment holds at that time.
		adapter = new NameAdapter(getActivity(), names, this::onNameClick);
		DividerItemDecoration divider = new DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL);
		Drawable bg = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
		if (bg != null) {
			divider.setDrawable(bg);
			namesList.addItemDecoration(divider);
		}
		namesList.setAdapter(adapter);
		namesList.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setFragmentTag("NamesFragment");
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
			titleId = getArguments().getLong("ARG_NAME_ID");
			getArguments().getString("ARG_QUERY");
		}
    }

    /**
     * The title is looked up from the database on the calling thread, using the titleId set in onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        String title;
        PoemDatabase db = new PoemDatabase(requireContext());
        try {
            title = db.getTitlePath(titleId);
        } finally {
            db.close();
        }
        ((MainActivity) requireActivity()).setTitleText(title, 2);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_names, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigator) {
            navigator = (FragmentNavigator) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigator = null;
    }


	/**
	 * Static and holding only weak references, so a running task does not keep the activity or the
	 * fragment reachable.
	 */
	private static class LoadNamesTask extends BackgroundTask<Void, Void, ArrayList<NameItem>> {
		private final WeakReference<MainActivity> activityRef;
		private final WeakReference<NamesFragment> fragmentRef;
		private final long titleId;
		/**
		 * Set on the background thread and read in onPostExecute to choose between showing the
		 * data and reporting the failure.
		 */
		private Exception error = null;

		LoadNamesTask(MainActivity activity, NamesFragment fragment, long titleId) {
			this.activityRef = new WeakReference<>(activity);
			this.fragmentRef = new WeakReference<>(fragment);
			this.titleId = titleId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			MainActivity activity = activityRef.get();
			if (activity != null) {
				MainActivity.showLoading(activity, true, "");
			} else {
				// Without an activity there is no context for the database, so the task is
				// cancelled before it starts.
				cancel(true);
			}
		}

		@Override
		protected ArrayList<NameItem> doInBackground(Void... voids) {
			ArrayList<NameItem> names = null;
			try {
				// An interruption during this pause, like any exception below, ends up in error.
				Thread.sleep(MainActivity.mediumAnimDuration);
				MainActivity activity = activityRef.get();
				// If the activity has been collected, activity is null here, and the resulting
				// exception is also stored in error.
				PoemDatabase db = new PoemDatabase(activity.getApplicationContext());
				try {
					names = db.getNameSummaries(this.titleId);
				} finally {
					db.close();
				}
			} catch (Exception ex) {
				error = ex;
			}
			// Null when an exception occurred.
			return names;
		}

		@Override
		protected void onPostExecute(ArrayList<NameItem> names) {
			MainActivity activity = activityRef.get();
			if (error == null) {
				NamesFragment fragment = fragmentRef.get();
				// When the fragment is gone or not ready, the results are dropped without a
				// message, but the loading indicator is still hidden below.
				if (fragment != null && fragment.isFragmentReady()) {
					new Handler(Looper.getMainLooper()).post(() -> {
						// Readiness is checked again because the fragment may change state between
						// posting and running; in that case the fetch error message is shown
						// instead.
						if (!fragment.isFragmentReady()) {
							MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
							return;
						}
						fragment.names.clear();
						fragment.names.addAll(names);
						fragment.adapter.notifyDataSetChanged();
						fragment.namesList.scheduleLayoutAnimation();
					});
				}
				if (activity != null) {
					MainActivity.showLoading(activity, false, "");
				}
			} else if (activity != null) {
				MainActivity.showLoading(activity, false, "");
				MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
				// The dialog receives the exception message followed by the whole stack trace as
				// one string.
				BugReportDialog.showBugReportDialog(activity, error.getMessage() + "\n" +
						Arrays.toString(error.getStackTrace()));
			}
		}
	}
}
