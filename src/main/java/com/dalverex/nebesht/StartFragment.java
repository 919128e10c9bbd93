/*
 * Runs the start screen: a set of navigation buttons, a one-time animated entrance, optional
 * bookmark, star and note counts, and a button that reopens the last viewed lines. Every click
 * goes through the host's navigateTo with a string action and an optional argument bundle. Most
 * destinations that read the poem database first run DatabaseVerifier.VerifyTask and navigate only
 * when the result is "DC_VERIFY_OK". The poets button also passes a synchronous verifyData2 check
 * whose outcome is stored in the "dbVerify" preference. The ScrollView offset is saved in onPause
 * and restored after view state restoration.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.database.DatabaseVerifier;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.database.UserDatabaseHelper;
import com.dalverex.nebesht.util.CommonUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StartFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StartFragment extends BaseFragment {
    /**
     * Vertical offset saved in onPause and restored after view state is restored.
     */
    private int scrollY = 0;

    // Views
    private ScrollView scrollView;
    /**
     * Bound in onCreateView, and onViewCreated attaches their listeners, so that order of
     * lifecycle calls is required.
     */
    private LinearLayout poetsButton, searchButton, bookmarksButton, starsButton, notesButton, omenButton, dailyPoemButton, bioButton, poesyButton;
    /**
     * Each label shows "(n)" when its count is above 0, is hidden at 0, and is left as inflated
     * when its preference turns the count off.
     */
    private TextView bookmarkCountView, starCountView, noteCountView;

    // Navigation bridge
    private FragmentNavigator host;

    public StartFragment() {
        // Required empty public constructor
    }

    public static StartFragment newInstance() {
        return new StartFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigator) {
            host = (FragmentNavigator) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setFragmentTag("StartFragment");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) requireActivity()).setTitleText(getString(R.string.persian_poems), 2);
        View view = inflater.inflate(R.layout.fragment_start, container, false);

        // button visibility adjustments based on feature flags
        boolean omenVisible = Nebesht.isOmenVisible();
        (view.findViewById(R.id.ll_fs_Omen)).setVisibility(omenVisible ? View.VISIBLE : View.GONE);
        boolean poesyVisible = Nebesht.isPoesyVisible();
        (view.findViewById(R.id.ll_fs_Poesy)).setVisibility(poesyVisible ? View.VISIBLE : View.GONE);

        // navigation buttons
        poetsButton = view.findViewById(R.id.ll_fs_Poets);
        searchButton = view.findViewById(R.id.ll_fs_Search);
        bookmarksButton = view.findViewById(R.id.ll_fs_Bookmarks);
        bookmarkCountView = view.findViewById(R.id.tv_fs_BookmarkCount);
        starsButton = view.findViewById(R.id.ll_fs_Stars);
        starCountView = view.findViewById(R.id.tv_fs_StarCount);
        notesButton = view.findViewById(R.id.ll_fs_Notes);
        noteCountView = view.findViewById(R.id.tv_fs_NoteCount);
        omenButton = view.findViewById(R.id.ll_fs_Omen);
        bioButton = view.findViewById(R.id.ll_fs_Bio);
        poesyButton = view.findViewById(R.id.ll_fs_Poesy);
        dailyPoemButton = view.findViewById(R.id.ll_fs_DailyPoem);

        // In the full version, the poets caption becomes the works caption, a space, and
        // MainActivity.appName.
        if (Nebesht.isFullVersion()) {
            TextView poetsTextView = view.findViewById(R.id.tv_fs_PoetsBtnCap);
            String text = getString(R.string.works) + " " + MainActivity.appName;
            poetsTextView.setText(text);
        }

        // The flag lives on the activity, so the entrance plays once per activity instance. Later
        // recreations of this fragment skip it.
        if (!((MainActivity) requireActivity()).startAnimationPlayed) {
            // animate visual elements
            int sequence = 1;
            MainActivity.animateSlide(poetsButton, true, sequence);
            MainActivity.animateSlide(searchButton, true, ++sequence);
            MainActivity.animateSlide(bookmarksButton, true, ++sequence);
            MainActivity.animateSlide(starsButton, true, ++sequence);
            MainActivity.animateSlide(notesButton, true, ++sequence);
            if (omenVisible) MainActivity.animateSlide(omenButton, true, ++sequence);
            MainActivity.animateSlide(bioButton, true, ++sequence);
            if (poesyVisible) MainActivity.animateSlide(poesyButton, true, ++sequence);
            MainActivity.animateSlide(dailyPoemButton, true, ++sequence);

            // scale-in animation for the logo
            ((MainActivity) requireActivity()).startAnimationPlayed = true;
            // Scales from 0 to full size around the view's centre, with an overshoot. Its start
            // offset of staggerDelay times the last sequence number makes the logo begin alongside
            // the last button.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.00f, 1.00f, 0.00f, 1.00f,
                    Animation.RELATIVE_TO_SELF, 0.50f, Animation.RELATIVE_TO_SELF, 0.50f);
            scaleAnimation.setDuration(MainActivity.longAnimDuration);
            scaleAnimation.setStartOffset(MainActivity.staggerDelay * sequence);
            scaleAnimation.setFillAfter(false);
            scaleAnimation.setInterpolator(new OvershootInterpolator());

            View logoImageView = view.findViewById(R.id.iv_fs_Bird);
            logoImageView.startAnimation(scaleAnimation);
        }

        // preserve scroll position in case of screen-rotation
        scrollView = view.findViewById(R.id.sv_fs_Button);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // handle restore-button
        boolean showLastLine = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("showLastLine", true);
        long lastNameId = PreferenceManager.getDefaultSharedPreferences(requireContext()).getLong("lastNameId", -1L);
        ImageButton restoreButton = view.findViewById(R.id.ib_fs_Restore);
        restoreButton.setVisibility((showLastLine && (lastNameId > 0)) ? View.VISIBLE : View.GONE);

        // set click listeners
        restoreButton.setOnClickListener(v -> onRestoreClick(lastNameId, v));

        poetsButton.setOnClickListener(v -> onPoetsClick(v));
        searchButton.setOnClickListener(v -> onSearchClick(v));
        bookmarksButton.setOnClickListener(v -> onBookmarksClick(v));
        starsButton.setOnClickListener(v -> onStarsClick(v));
        notesButton.setOnClickListener(v -> onNotesClick(v));
        omenButton.setOnClickListener(v -> onOmenClick(v));
        bioButton.setOnClickListener(v -> onBioClick(v));
        poesyButton.setOnClickListener(v -> onPoesyClick(v));
        dailyPoemButton.setOnClickListener(v -> onDailyPoemClick(v));

        // show bookmark count
        new Handler(Looper.getMainLooper()).postDelayed(this::showBookmarkCount, MainActivity.longAnimDuration * 2);
        // show star count
        new Handler(Looper.getMainLooper()).postDelayed(this::showStarCount, MainActivity.longAnimDuration * 3);
        // show note count
        new Handler(Looper.getMainLooper()).postDelayed(this::showNoteCount, MainActivity.longAnimDuration * 4);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // restore scroll position after view is ready
        scrollView.post(this::scrollToSavedPosition);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read on every pause, so the value reflects the last visible position before leaving.
        scrollY = scrollView.getScrollY();
    }

    // region Event handlers
    private void onRestoreClick(long nameId, View view) {
        // call back for calling LinesFragment via MainActivity
        host.navigateTo(
                "AP_GOTO_LINES",
                null,
                LinesFragment.newArguments(nameId, -1, "", false, false, false));
    }

    private void onPoetsClick(View view) {
        // A ready fragment and a passing checkDbVerified are both required. checkDbVerified may
        // show a blocking dialog and return false.
        if (!isFragmentReady()) return;
        if (!checkDbVerified()) return; // prevent navigation if DB not verified

        PoemDatabase db;
        // in the full version check whether the title-list or the name-list should be opened
        if (Nebesht.isFullVersion()) {
            // get first title-root and check if it has sub-titles or is terminal
            db = new PoemDatabase(getContext());
            boolean hasChildTitles;
            long firstRootTitleId;
            try {
                firstRootTitleId = db.getFirstRootTitleId();
                hasChildTitles = db.hasChildTitles(firstRootTitleId);
            } finally {
                // The database is closed even if a query throws. The exception still leaves the
                // click handler.
                db.close();
            }

            // verify database first and navigate to the title-list or the name-list
            new DatabaseVerifier.VerifyTask(
                    (BaseActivity) requireActivity(),
                    result -> onPoetsOrNamesVerified(hasChildTitles, firstRootTitleId, result)
            ).execute();
        }
        else {
            // verify database and navigate to poet-list only
            new DatabaseVerifier.VerifyTask(
                    (BaseActivity) requireActivity(),
                    result -> goToPoets(result)
            ).execute();
        }
    }

    private void onSearchClick(View view) {
        // Search runs only the asynchronous verification, not checkDbVerified.
        if (!isFragmentReady()) return;

        // verify database before navigation
        new DatabaseVerifier.VerifyTask(
                        (BaseActivity) requireActivity(),
                        result -> onSearchVerified(result)
                ).execute();
    }

    private void onBookmarksClick(View view) {
        // call back for calling BookmarksFragment via MainActivity
        host.navigateTo(
                "AP_GOTO_BOOKMARKS",
                null,
                BookmarksFragment.createArguments(-1L, ""));
    }

    private void onStarsClick(View view) {
        // call back for calling StarsFragment via MainActivity
        host.navigateTo(
                "AP_GOTO_STARS",
                null,
                StarsFragment.newArgs(-1L, ""));
    }

    private void onNotesClick(View view) {
        // call back for calling NotesFragment via MainActivity
        host.navigateTo(
                "AP_GOTO_NOTES",
                null,
                NotesFragment.newArguments(-1L, ""));
    }

    private void onOmenClick(View view) {
        // verify database before navigation
        new DatabaseVerifier.VerifyTask(
                (BaseActivity) requireActivity(),
                result -> onOmenVerified(result)
        ).execute();
    }

    private void onBioClick(View view) {
        // verify database before navigation
        new DatabaseVerifier.VerifyTask(
                (BaseActivity) requireActivity(),
                result -> onBioVerified(result)
        ).execute();
    }

    private void onPoesyClick(View view) {
        // verify database before navigation
        new DatabaseVerifier.VerifyTask(
                (BaseActivity) requireActivity(),
                result -> onPoesyVerified(result)
        ).execute();
    }

    private void onDailyPoemClick(View view) {
        // verify database before navigation
        new DatabaseVerifier.VerifyTask(
                (BaseActivity) requireActivity(),
                result -> onDailyPoemVerified(result)
        ).execute();
    }

    /**
     * Opens the title-list when the first root title has sub-titles, otherwise its name-list.
     */
    private void onPoetsOrNamesVerified(boolean hasChildTitles, long firstRootTitleId, String result) {
        // The callback arrives after an asynchronous task, so readiness is checked again before
        // using host.
        if (!isFragmentReady()) return;

        // The comparison ignores case, and any other result, including null, leaves the screen
        // where it is.
        if ("DC_VERIFY_OK".equalsIgnoreCase(result)) {
            if (hasChildTitles) {
                // call back for calling TitlesFragment via MainActivity
                host.navigateTo(
                        "AP_GOTO_TITLES",
                        null,
                        TitlesFragment.createArguments(firstRootTitleId, "FRAG_TAG_POETS"));
            }
            else {
                // call back for calling NamesFragment via MainActivity
                host.navigateTo(
                        "AP_GOTO_NAMES",
                        null,
                        NamesFragment.createArguments(firstRootTitleId, ""));
            }
        }
    }

    private void onSearchVerified(String result) {
        if (!isFragmentReady()) return;

        if ("DC_VERIFY_OK".equalsIgnoreCase(result)) {
            // call back for calling SearchFragment via MainActivity
            host.navigateTo(
                    "AP_GOTO_SEARCH",
                    null,
                    SearchFragment.createTopSearchArgs(""));
        }
    }

    private void onOmenVerified(String result) {
        if (!isFragmentReady()) return;

        if ("DC_VERIFY_OK".equalsIgnoreCase(result)) {
            // call back for calling OmenFragment via MainActivity
            host.navigateTo(
                    "AP_GOTO_OMEN",
                    null,
                    null);
        }
    }

    private void goToPoets(String result) {
        if (!isFragmentReady()) return;

        if ("DC_VERIFY_OK".equalsIgnoreCase(result))
            // call back for calling PoetsFragment via MainActivity
            host.navigateTo(
                    "AP_GOTO_POETS",
                    null,
                    null);
    }

    private void onBioVerified(String result) {
        if (!isFragmentReady()) return;

        // Example: in the full version the action is "AP_GOTO_BIO" with arguments (-1, appName).
        // Otherwise the action is "AP_GOTO_BIO_LIST" with no bundle.
        if ("DC_VERIFY_OK".equalsIgnoreCase(result)) {
            // full version opens the bio directly, otherwise the bio list
            host.navigateTo(
                    Nebesht.isFullVersion() ? "AP_GOTO_BIO" : "AP_GOTO_BIO_LIST",
                    null,
                    Nebesht.isFullVersion() ? BioFragment.createArguments(-1L, MainActivity.appName) : null);
        }
    }

    private void onPoesyVerified(String result) {
        if (!isFragmentReady()) return;

        if ("DC_VERIFY_OK".equalsIgnoreCase(result)) {
            // call back for calling PoesyFragment via MainActivity
            host.navigateTo(
                    "AP_GOTO_POESY",
                    null,
                    null);
        }
    }

    private void onDailyPoemVerified(String result) {
        if (!isFragmentReady()) return;

        if ("DC_VERIFY_OK".equalsIgnoreCase(result)) {
            // call back for calling DailyPoemFragment via MainActivity
            host.navigateTo(
                    "AP_GOTO_DAILY_POEM",
                    null,
                    null);
        }
    }
    // endregion

    // region Private helpers
    private void scrollToSavedPosition() {
        // Runs from a posted message, so the view may already be gone.
        if (!isFragmentReady()) return;

        scrollView.smoothScrollTo(0, scrollY);
    }

    private void showBookmarkCount() {
        if (!isFragmentReady()) return;

        // When the preference is off (it defaults to on), the method returns and the label stays
        // as inflated.
        boolean showBookmarkCount = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("showBookmarkCount", true);
        if (!showBookmarkCount) return;

        // The count is read synchronously, and the helper is closed before the label is updated.
        UserDatabaseHelper db = new UserDatabaseHelper(getContext());
        int bookmarkCount = db.countBookmarks();
        db.close();

        if (!isAdded() || getActivity() == null) return;

        if (bookmarkCount > 0) {
            // Example: a count of 12 becomes "(" plus CommonUtils.toLocalizedInt(12) plus ")".
            bookmarkCountView.setText("(".concat(CommonUtils.toLocalizedInt(bookmarkCount)).concat(")"));
            bookmarkCountView.setVisibility(View.VISIBLE);
        } else {
            bookmarkCountView.setVisibility(View.GONE);
        }
    }

    private void showStarCount() {
        if (!isFragmentReady()) return;

        // Follows the same pattern as showBookmarkCount, using the "showStarCount" preference and
        // countStars.
        boolean showStarCount = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("showStarCount", true);
        if (!showStarCount) return;

        UserDatabaseHelper db = new UserDatabaseHelper(getContext());
        int starCount = db.countStars();
        db.close();

        if (!isAdded() || getActivity() == null) return;

        if (starCount > 0) {
            starCountView.setText("(".concat(CommonUtils.toLocalizedInt(starCount)).concat(")"));
            starCountView.setVisibility(View.VISIBLE);
        } else {
            starCountView.setVisibility(View.GONE);
        }
    }

    private void showNoteCount() {
        if (!isFragmentReady()) return;

        // Follows the same pattern, using the "showNoteCount" preference and countNotes.
        boolean showNoteCount = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("showNoteCount", true);
        if (!showNoteCount) return;

        UserDatabaseHelper db = new UserDatabaseHelper(getContext());
        int noteCount = db.countNotes();
        db.close();

        if (!isAdded() || getActivity() == null) return;

        if (noteCount > 0) {
            noteCountView.setText("(".concat(CommonUtils.toLocalizedInt(noteCount)).concat(")"));
            noteCountView.setVisibility(View.VISIBLE);
        } else {
            noteCountView.setVisibility(View.GONE);
        }
    }
    // endregion

    // region Data helpers
    /**
     * Verifies the DB unless a preference flag says it was verified already, and stores the result in that flag.
     * @return true if DB is verified, false otherwise (also shows a dialog if fragment is ready).
     */
    private boolean checkDbVerified() {
        // Read app-preference flag; default false means "not verified yet"
        boolean dbAlreadyVerified = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("dbVerify", false);
        // Once a successful verification is stored, later calls return immediately without opening
        // the database.
        if (dbAlreadyVerified) return true;

        // If not, verify and store result
        PoemDatabase verifyDb = new PoemDatabase(requireContext());
        String verifyResult;
        try {
            // The result is compared with "VERIFY_OK", which is a different token from the
            // "DC_VERIFY_OK" the VerifyTask callbacks check.
            verifyResult = verifyDb.verifyData2();
        } finally {
            verifyDb.close();
        }

        // Interpret verification result and persist flag
        boolean verifyOk = "VERIFY_OK".equalsIgnoreCase(verifyResult);
        // The flag is written for both outcomes, so a failure causes a new verification on the
        // next click.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean("dbVerify", verifyOk).apply();

        // If verification failed and fragment is still alive, show alert with copy-code option
        if (isFragmentReady() && isAdded() && getActivity() != null) {
            // The dialog appears only on failure and cannot be cancelled. Its buttons copy the
            // verification result text or finish the activity.
            if (!verifyOk) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity());
                dialog.setTitle(R.string.msg_db_verify_cap);
                dialog.setMessage(getString(R.string.msg_db_verify));
                dialog.setCancelable(false);
                dialog.setPositiveButton(R.string.msg_db_verify_copy, (dialog1, which) -> copyVerifyCode(verifyResult, dialog1, which));
                dialog.setNeutralButton(R.string.mnu_exit, (dialog1, which) -> exitApp(dialog1, which));
                dialog.show();
            }

            return verifyOk;
        }

        // A fragment that is no longer ready gets false even after a passing verification. Because
        // the flag was already saved, the next click returns true at the early check.
        return false;
    }
    // endregion

    // region Events helpers
    private void exitApp(DialogInterface dialog, int which) {
        // Finishes the hosting activity, which closes this screen along with it.
        requireActivity().finish();
    }

    private void copyVerifyCode(String verifyCode, DialogInterface dialog, int which) {
        // Copies the raw verification result string, the same text the failed check returned.
        MainActivity.copyText((BaseActivity) requireActivity(), verifyCode);
    }
    // endregion
}
