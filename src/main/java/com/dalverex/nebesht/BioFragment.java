/*
 * Shows a biography read from the app's assets: a poet's bio when the poet id is zero or more, the
 * main bio when it is negative. onCreate takes the poet id and name from the arguments, and
 * onCreateView sets the screen title. onViewCreated finds the text view and, after a
 * long-animation delay, starts LoadBioTask. The task shows the loader and a loading message, reads
 * the asset off the main thread through readAsset, and posts the text into the view only while the
 * fragment is still ready. On an exception, if the activity is still there, the task hides the
 * loader and shows an error message and a bug-report dialog.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.controls.TextViewNebesht;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.util.BackgroundTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class BioFragment extends BaseFragment {

    private long poetId = 0;
    private String poetName = "";
    private String bioText = "";
    private TextViewNebesht bioView;

    /**
     * a negative poetId points to the main bio asset instead of a poet's bio
     */
    @NonNull
    private String bioPath(long poetId) {
        // For example, poet id 12 gives "bios/12", the default id 0 gives "bios/0", and any
        // negative id gives "bio".
        return poetId < 0 ? "bio" : "bios/" + poetId;
    }

    private void loadBio() {
        // This runs from a delayed post, so the fragment may no longer be ready when it fires; the
        // check skips the load in that case.
        if (!isFragmentReady()) {
            return;
        }
        new LoadBioTask((MainActivity) requireActivity(), this, bioPath(poetId)).execute();
    }


    // region Fragment Creation Methods

    // Call this method to create bundled arguments, use in newInstance or with setArguments
    public static Bundle createArguments(long poetId, String poetName) {
        // The keys here must match the ones onCreate reads back; an id of -1 or lower selects the
        // main bio file.
        Bundle args = new Bundle();
        args.putLong("ARG_POET_ID", poetId);
        args.putString("ARG_POET_NAME", poetName);
        return args;
    }

    // Call this method to create new instance of the fragment [BioFragment]
    public static BioFragment newInstance(@NonNull Bundle args) {
        BioFragment frag = new BioFragment();
        frag.setArguments(args);
        return frag;
    }

    // endregion

    // region AsyncTasks

    private static class LoadBioTask extends BackgroundTask<Void, Void, String> {
        /**
         * The references are weak, so a running task does not keep a closed activity or a removed
         * fragment in memory; each callback reads them again and skips its work when they are
         * gone.
         */
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<BioFragment> fragmentRef;

        private final String assetPath;
        /**
         * Set only when doInBackground throws; onPostExecute uses it to choose between showing the
         * text and the error path.
         */
        private Exception error = null;

        LoadBioTask(MainActivity activity, BioFragment fragment, String assetPath) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
            this.assetPath = assetPath;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "";
            try {
                // If the fragment has been collected, the task returns an empty string.
                // onPostExecute treats that as success: it finds no fragment and only hides the
                // loader.
                BioFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return "";
                }
                // readAsset catches its own read failures and returns the error message text, so a
                // missing asset shows that message in the view rather than setting error.
                result = fragment.readAsset(assetPath);
            } catch (Exception exception) {
                error = exception;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity activity = activityRef.get();
            if (activity != null) {
                MainActivity.showLoading(activity, true, "");
            } else {
                // Without an activity there is no loader to show, so the task is cancelled.
                cancel(true);
            }

            BioFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // This needs bioView, which onViewCreated assigns before it posts loadBio.
                fragment.bioView.setText(R.string.msg_lines_loading);
            } else {
                cancel(true);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            MainActivity activity = activityRef.get();
            if (error == null && result != null) {
                final BioFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.isFragmentReady()) {
                    // The text is set in a posted runnable that runs later, so readiness is
                    // checked again inside it, because the fragment can lose its view in between.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // UI update code
                        if (!fragment.isFragmentReady()) {
                            MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
                        } else {
                            try {
                                fragment.bioView.setText(result);
                            } catch (Exception e) {
                                // ignore ui update
                            }
                        }
                    });
                }
                // The loader is hidden on this path whether or not a fragment was there to take
                // the text.
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                }
            } else {
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                    MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
                    BugReportDialog.showBugReportDialog(activity, error.getMessage() + "\n" + Arrays.toString(error.getStackTrace()));
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task still has to hide the loader that onPreExecute may have shown.
            super.onCancelled();
            MainActivity activity = activityRef.get();
            if (activity != null) {
                MainActivity.showLoading(activity, false, "");
            }
        }
    }
    // endregion

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bioView = view.findViewById(R.id.tv_fb_Bio);
        // Loading waits one long-animation duration after the view exists, and loadBio checks
        // readiness again because the fragment may be gone when the delay ends.
        new Handler(Looper.getMainLooper()).postDelayed(this::loadBio, MainActivity.longAnimDuration);
    }

    private String readAsset(String assetPath) {
        try (InputStream inputStream = requireContext().getAssets().open(assetPath);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing newline, so lines "a" and "b" become "a\nb\n". The
                // return then adds two more breaks and the source note, giving "a\nb\n\n\n"
                // followed by that note.
                builder.append(line);
                builder.append("\n");
            }
            return builder.toString() + "\n\n" + getString(R.string.bio_source);
        } catch (Exception exception) {
            // Any failure here, including a missing asset, becomes the error message string
            // instead of an exception, so the caller shows that string as the bio.
            return getString(R.string.msg_data_fetch_error);
        }

    }

    private FragmentNavigator listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // listener stays null when the host does not implement FragmentNavigator.
        if (context instanceof FragmentNavigator) {
            listener = (FragmentNavigator) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The tag is set before super.onCreate runs, so it is already in place during the base
        // class's onCreate.
        setFragmentTag("BioFragment");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, the id stays 0 and the name stays empty, so the bio loaded is
            // "bios/0".
            poetId = getArguments().getLong("ARG_POET_ID");
            poetName = getArguments().getString("ARG_POET_NAME");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title is kept in bioText so onHiddenChanged can put the same title back; it is the
        // bio label, a line break, then the poet name.
        bioText = getString(R.string.bio) + "\n" + poetName;
        MainActivity activity = (MainActivity) requireActivity();
        activity.setTitleText(bioText, 1);
        return inflater.inflate(R.layout.fragment_bio, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The title is restored only when the fragment is being shown again and a title was built.
        if (bioText != null && !bioText.isEmpty() && !hidden) {
            MainActivity activity = (MainActivity) requireActivity();
            activity.setTitleText(bioText, 1);
        }
    }
}
