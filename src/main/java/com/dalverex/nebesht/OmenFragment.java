/*
 * Shows a pair of verses picked at random by the database. The go button starts LoadOmenTask,
 * which opens PoemDatabase, fetches the pair, waits briefly and then fills two clickable panels,
 * keeping each panel's poem id in a fragment field. The task holds only weak references to the
 * activity and fragment, and each of its fragment updates first checks isFragmentReady, so a
 * fragment that is no longer ready is skipped. Clicking a panel hands its stored id to the
 * attached FragmentNavigator, which opens LinesFragment. Before the first load, an intro read from
 * an HTML asset can be toggled in place of the icon images.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.model.OmenPair;
import com.dalverex.nebesht.util.BackgroundTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class OmenFragment extends BaseFragment {
    private LinearLayout omenRoot;
    private TextView omenTitle;
    private TextView omenBody;
    private TextView nextOmenTitle;
    private TextView nextOmenBody;
    private ImageView omenIcon;
    private ImageView omenTextImage;
    private LinearLayout omensLayout;
    private LinearLayout introLayout;
    private TextView introText;
    private TextView startText;
    private long omenPoemId = -1;
    private long nextOmenPoemId = -1;
    private String title = "";
    /**
     * Records which state onIntroClick last set: true means the intro text is showing, false means
     * the icon images are showing.
     */
    private boolean introVisible = false;
    /**
     * Set in onAttach only when the host context implements FragmentNavigator, and cleared again
     * in onDetach.
     */
    private FragmentNavigator navigator;

    /**
     * One random-pair query per go click. The error field carries any exception from
     * doInBackground to onPostExecute, which takes the success or the failure path depending on
     * whether error is null.
     */
    private static class LoadOmenTask extends BackgroundTask<Void, Void, OmenPair> {
        /**
         * Weak references let the activity and fragment be collected while the query runs, so each
         * get() may return null and every stage checks for that.
         */
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<OmenFragment> fragmentRef;
        private Exception error = null;

        LoadOmenTask(MainActivity activity, OmenFragment fragment) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected OmenPair doInBackground(Void... v) {
            // Stays null when anything fails; onPostExecute then goes by error and never reads the
            // null result.
            OmenPair r = null;

            try {
                MainActivity activity = activityRef.get();

                // A fresh database is opened for each load and closed on both the success path and
                // the failure path.
                PoemDatabase database = new PoemDatabase(activity.getApplicationContext());

                try {
                    r = database.getRandomVersePair();
                } catch (Throwable t) {
                    // Close quietly, then let the original failure through
                    try {
                        database.close();
                    } catch (Throwable ignored) {
                    }
                    throw t;
                }
                database.close();

                // Holds the finished result back for twice MainActivity.longAnimDuration
                // milliseconds, which is double the pause PoesyFragment uses.
                Thread.sleep(MainActivity.longAnimDuration * 2);
            } catch (Exception e) {
                // This also catches a null activity from activityRef, which fails at
                // getApplicationContext and leaves r null.
                error = e;
            }

            return r;
        }

        @Override
        protected void onPostExecute(OmenPair result) {
            MainActivity activity = activityRef.get();

            // On success the panels are filled only if the fragment is still reachable and ready.
            // The loading indicator is cleared whenever the activity is still reachable.
            if (error == null) {
                OmenFragment fragment = fragmentRef.get();

                if (fragment != null && fragment.isFragmentReady()) {
                    // The update is posted to the main looper and readiness is checked again
                    // inside, because the fragment can stop being ready between posting and
                    // running. In that case only an error message is shown.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (!fragment.isFragmentReady()) {
                            MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
                            return;
                        }

                        // The poem id of the first verse becomes the target for the first panel,
                        // and the next poem id becomes the target for the second. Both stay
                        // at -1 until a pair has loaded, so a click before then does nothing.
                        fragment.omenPoemId = result.getPoemId();
                        fragment.nextOmenPoemId = result.getNextPoemId();
                        fragment.omenTitle.setText(result.getTitle());
                        fragment.omenBody.setText(result.getText(), TextView.BufferType.SPANNABLE);
                        fragment.nextOmenTitle.setText(result.getNextTitle());
                        fragment.nextOmenBody.setText(result.getNextText(), TextView.BufferType.SPANNABLE);
                        // With true, setControlsEnabled shows the two verse panels and keeps the
                        // intro and icons hidden.
                        fragment.startText.setText(R.string.fo_omen_start);
                        fragment.setControlsEnabled(true);
                    });
                }

                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                }
            } else if (activity != null) {
                MainActivity.showLoading(activity, false, "");
                restoreControls(fragmentRef.get());
                MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
                BugReportDialog.showBugReportDialog(activity, error.getMessage() + "\n" + Arrays.toString(error.getStackTrace()));
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation cleans up like a failure, but shows no message and no report.
            super.onCancelled();

            MainActivity activity = activityRef.get();

            if (activity != null) {
                MainActivity.showLoading(activity, false, "");
            }
            restoreControls(fragmentRef.get());
        }

        /** After a failed or cancelled load: the go button works again, the panels stay as they are. */
        private static void restoreControls(OmenFragment fragment) {
            // Unlike setControlsEnabled(true), this changes no visibility. After a failed first
            // load, the intro, the icons and the verse panels all stay hidden, because
            // onPreExecute hid them.
            if (fragment != null && fragment.isFragmentReady()) {
                fragment.startText.setText(R.string.fo_omen_start);
                setEnabledRecursive(fragment.omenRoot, true);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            MainActivity activity = activityRef.get();

            // Without an activity there is no context to open the database, so cancellation is
            // requested at once.
            if (activity != null) {
                MainActivity.showLoading(activity, true, "");
            } else {
                cancel(true);
            }

            OmenFragment fragment = fragmentRef.get();

            // The searching text and disabled controls are set before the query runs. They are
            // restored when the load ends, failed or cancelled too.
            if (fragment != null && fragment.isFragmentReady()) {
                fragment.startText.setText(R.string.msg_searching);
                fragment.setControlsEnabled(false);
            } else {
                cancel(true);
            }
        }
    }

    /**
     * No reference to the task is kept, so nothing in this fragment can cancel it later.
     */
    private void onOmenGoClick(View view) {
        if (!isFragmentReady()) {
            return;
        }

        new LoadOmenTask((MainActivity) requireActivity(), this).execute();
    }

    private void onOmenClick(View view) {
        // A negative id means no omen has loaded yet, so there is nowhere to navigate.
        if (omenPoemId < 0) {
            return;
        }

        navigator.navigateTo("AP_GOTO_LINES_FROM_SEARCH", this,
                LinesFragment.newArguments(omenPoemId, -1, "", false, false, true));
    }

    private void onNextOmenClick(View view) {
        if (nextOmenPoemId < 0) {
            return;
        }

        // Same as onOmenClick except for the id and the final flag passed to newArguments.
        navigator.navigateTo("AP_GOTO_LINES_FROM_SEARCH", this,
                LinesFragment.newArguments(nextOmenPoemId, -1, "", false, false, false));
    }

    /**
     * Toggles between the icon images and the intro text. Each click reverses the previous one.
     */
    private void onIntroClick(View view) {
        if (introVisible) {
            omenIcon.setVisibility(View.VISIBLE);
            omenTextImage.setVisibility(View.VISIBLE);
            introText.setVisibility(View.GONE);
            introVisible = false;
        } else {
            omenIcon.setVisibility(View.GONE);
            omenTextImage.setVisibility(View.GONE);
            introText.setVisibility(View.VISIBLE);
            introVisible = true;
        }
    }

    public static OmenFragment newInstance() {
        return new OmenFragment();
    }

    /**
     * Reads the whole asset and shows it as legacy-mode HTML. Lines are joined with no separator,
     * so lines "a" and "b" become "ab". An empty name does nothing, and any read or parse failure
     * leaves the text view unchanged.
     */
    private void loadIntro(String introFileName, TextView textView) {
        if (introFileName.isEmpty()) {
            return;
        }

        try (InputStream stream = requireContext().getAssets().open(introFileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            StringBuilder sb = new StringBuilder();

            String line = reader.readLine();
            while (line != null) {
                sb.append(line);
                line = reader.readLine();
            }

            textView.setText(HtmlCompat.fromHtml(sb.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } catch (Exception ignored) {
        }
    }

    /**
     * Depth-first: sets the flag on the view and then on every descendant, so one call on the root
     * reaches the whole tree. A null view does nothing.
     */
    private static void setEnabledRecursive(View view, boolean enabled) {
        if (view == null) {
            return;
        }

        view.setEnabled(enabled);

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Whatever the flag, the intro, icon and text image are hidden. Only the verse panels follow
     * the flag, showing when enabled and gone when disabled.
     */
    private void setControlsEnabled(boolean enabled) {
        if (!isFragmentReady()) {
            return;
        }

        setEnabledRecursive(omenRoot, enabled);
        introLayout.setVisibility(View.GONE);
        omenIcon.setVisibility(View.GONE);
        omenTextImage.setVisibility(View.GONE);
        omensLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        omenRoot = view.findViewById(R.id.fragment_Omen);
        omenIcon = view.findViewById(R.id.iv_fo_Icon);
        omenTextImage = view.findViewById(R.id.iv_fo_Text);
        startText = view.findViewById(R.id.tv_fo_Start);

        Button goButton = view.findViewById(R.id.btn_fo_OmenGo);
        goButton.setOnClickListener(this::onOmenGoClick);

        omensLayout = view.findViewById(R.id.ll_fo_Omens);

        LinearLayout omenLayout = view.findViewById(R.id.ll_fo_Omen);
        omenLayout.setOnClickListener(this::onOmenClick);

        omenTitle = view.findViewById(R.id.tv_fo_OmenTitle);
        omenBody = view.findViewById(R.id.tv_fo_Omen);

        LinearLayout nextOmenLayout = view.findViewById(R.id.ll_fo_OmenNext);
        nextOmenLayout.setOnClickListener(this::onNextOmenClick);

        nextOmenTitle = view.findViewById(R.id.tv_fo_OmenNextTitle);
        nextOmenBody = view.findViewById(R.id.tv_fo_OmenNext);

        introLayout = view.findViewById(R.id.ll_fo_Intro);
        introLayout.setOnClickListener(this::onIntroClick);
        introText = view.findViewById(R.id.tv_fo_Intro);
        // The intro text is filled from the omen.html asset once each time the view is created.
        loadIntro("omen.html", introText);

        // The verse panels start hidden and appear only after a load succeeds and
        // setControlsEnabled(true) runs.
        omensLayout.setVisibility(View.GONE);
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
        // The tag is set before super.onCreate runs, so it is already in place during the base
        // class's creation step.
        setFragmentTag("OmenFragment");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is kept so that onHiddenChanged can put it back when the fragment is shown
        // again.
        title = getString(R.string.omen);
        ((MainActivity) requireActivity()).setTitleText(title, 2);
        return inflater.inflate(R.layout.fragment_omen, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigator = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Restores the title only when the fragment becomes visible and the title is non-empty.
        // Here the title is set in onCreateView.
        if (title != null && !title.isEmpty() && !hidden) {
            ((MainActivity) requireActivity()).setTitleText(title, 2);
        }
    }
}
