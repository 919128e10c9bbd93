/*
 * Shows up to five stored daily poems in a list and lets the user shuffle the first one, open a
 * poem, or open the poet selection dialog. Poem ids and their display dates live in default
 * SharedPreferences under slot keys numbered 1 to 5. ensureDailyPoemsForToday rotates a new poem
 * into slot 1 once per day, loadDailyPoems reads the slots and asks PoemDatabase for their verse
 * items, and rotateDailyPoem replaces only slot 1. onViewCreated schedules the first load after a
 * delay, so loadDailyPoems must run before any shuffle or poem click can reach poems.
 * updateWidgetPoem is a separate static path that writes only widgetPoemNameId and
 * widgetLastUpdateMillis.
 */
package com.dalverex.nebesht;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.snackbar.Snackbar;

import com.dalverex.nebesht.adapter.DailyPoemAdapter;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.dialogs.PoetSelectionDialog;
import com.dalverex.nebesht.model.DailyPoem;
import com.dalverex.nebesht.util.CommonUtils;
import com.dalverex.nebesht.util.DateFormatter;

import java.util.ArrayList;

public class DailyPoemFragment extends BaseFragment {


    private ImageButton poetsButton;
    private RecyclerView poemsList;
    /**
     * Filled by loadDailyPoems in slot order, with empty slots skipped; rotateDailyPoem replaces
     * index 0 and refreshAdapter then redraws only row 0.
     */
    private ArrayList<DailyPoem> poems;
    private DailyPoemAdapter adapter;
    /**
     * Set in onCreateView; onHiddenChanged restores the activity title only when it is non-empty.
     */
    private String title = "";
    /**
     * Null when the host does not implement FragmentNavigator, and again after onDetach;
     * onPoemClick needs it set.
     */
    private FragmentNavigator navigator;

    /**
     * Fades the list out, reloads the data while it is invisible, then fades it back in. The
     * reload runs in onAnimationEnd on the UI thread, so the database reads in loadDailyPoems
     * block that thread between the two fades.
     */
    private void animateRefresh() {
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(poemsList, View.ALPHA, 1f, .0f);
        fadeOut.setDuration(MainActivity.shortAnimDuration);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                loadDailyPoems();
                final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(poemsList, View.ALPHA, 0f, 1f);
                fadeIn.setDuration(MainActivity.shortAnimDuration);
                fadeIn.start();
            }
        });
        // Drops any view animation still attached to the list before the property animation
        // starts.
        poemsList.clearAnimation();
        fadeOut.start();
    }


    /**
     * Runs from the delayed post in onViewCreated; if the fragment is no longer ready by then,
     * nothing is loaded.
     */
    private void refreshIfNeeded() {
        if(!isFragmentReady()) {
            return;
        }
        animateRefresh();
    }

    /**
     * Opens the clicked row's poem by its id and passes this fragment along with the route name,
     * where NamesFragment passes null.
     */
    private void onPoemClick(View v, int position) {
        navigator.navigateTo("AP_GOTO_LINES_FROM_SEARCH", this,
                LinesFragment.newArguments(poems.get(position).getId(), -1, "", false,
                        false, true));
    }

    /**
     * Only row 0 is redrawn, because rotateDailyPoem changes only poems index 0.
     */
    private void refreshAdapter() {
        adapter.notifyItemChanged(0);
    }

    /**
     * rotateDailyPoem works synchronously, including its database reads. The row update is posted
     * so that it runs after this click callback has returned rather than inside it.
     */
    private void onShuffleClick(View v, int position) {
        rotateDailyPoem();
        new Handler(Looper.getMainLooper()).post(this::refreshAdapter);
    }

    /**
     * Shows a long snackbar on the activity's content view once the poet dialog reports a save;
     * the listed poems are not reloaded here.
     */
    private void onPoetsSaved(String poetIds) {
        CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content),
                R.string.msg_export_done, Snackbar.LENGTH_LONG);
    }

    private void onPoetsClick(View v) {
        new PoetSelectionDialog(requireContext(), this::onPoetsSaved).show();
    }

    public static DailyPoemFragment newInstance() {
        return new DailyPoemFragment();
    }

    public DailyPoemFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the slots only after ensureDailyPoemsForToday has written today's set, so the first
     * slot is today's pick. Each call builds a new adapter and re-attaches the layout manager and
     * the click listener.
     */
    private void loadDailyPoems() {
        ensureDailyPoemsForToday(requireActivity());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        ArrayList<Long> nameIds = new ArrayList<>();
        ArrayList<DailyPoem> extras = new ArrayList<>();
        // Slot numbers are i + 1. A slot whose id is not positive, such as the -1 default of a
        // never-written key, is left out, so nameIds and extras stay paired by index. Example:
        // slots [20, 10, -1, -1, -1] give two entries.
        for (int i = 0; i < 5; i++) {
            long nameId = prefs.getLong("dailyPoemNameId" + String.valueOf(i + 1), -1);
            if (nameId > 0) {
                nameIds.add(nameId);
                // Uses the dailyPoemDate keys only when appLanguage is "fa", ignoring case; any
                // other language reads the dailyPoemDateEn keys.
                String date = ("fa".equalsIgnoreCase(MainActivity.appLanguage))?
                        prefs.getString("dailyPoemDate" + String.valueOf(i + 1), "")
                        : prefs.getString("dailyPoemDateEn" + String.valueOf(i + 1), "");
                // Only the date is filled in; the other DailyPoem text fields are empty before
                // getVerseItems receives them.
                extras.add(new DailyPoem(nameId, date, "", "", ""));
            }
        }
        PoemDatabase db = new PoemDatabase(requireContext());
        try {
            poems = db.getVerseItems(nameIds, extras);
        } finally {
            db.close();
        }
        adapter = new DailyPoemAdapter(getActivity(), poems,
                this::onPoemClick, this::onShuffleClick);
        DividerItemDecoration div = new DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL);
        Drawable divider = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
        // When the divider drawable is missing, no decoration is added and rows are drawn without
        // separators.
        if (divider != null) {
            div.setDrawable(divider);
            poemsList.addItemDecoration(div);
        }
        poemsList.setAdapter(adapter);
        poemsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        poemsList.scheduleLayoutAnimation();
        // The poets button gets its listener only here, so taps before the first delayed load do
        // nothing.
        poetsButton.setOnClickListener(this::onPoetsClick);
    }

    /**
     * Replaces slot 1 with a random poem that differs from it when possible, leaving its date, the
     * other slots and widgetPoemNameId as they were. It needs poems to already hold an item at
     * index 0.
     */
    private void rotateDailyPoem() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        String poetNames = prefs.getString("dailyPoemPoets", "");
        // Example: with slot 1 at 42, draws of 42 and then 17 stop after the second draw with 17.
        long currentPoemId = prefs.getLong("dailyPoemNameId" + String.valueOf(1), -1);
        long newPoemId;
        PoemDatabase db = new PoemDatabase(requireContext());
        try {
            // Retries until the id differs from the current one, at most 100 times: if only one
            // poem can be picked for the chosen poets, it stays.
            int tries = 0;
            do {
				if (Nebesht.isPoetSelectionDisabled()) {
                    newPoemId = db.getRandomNameId();
                } else {
                    newPoemId = db.getRandomNameIdForPoets(poetNames);
                }
            } while (currentPoemId == newPoemId && ++tries < 100);
        } finally {
            db.close();
        }
        // Written before the verse item is fetched, so slot 1 is updated even if the fetch below
        // fails.
        prefs.edit().putLong("dailyPoemNameId" + String.valueOf(1),newPoemId).apply();
        db = new PoemDatabase(requireContext());
        try {
            // A second database connection loads the new poem, passing the current first item to
            // getVerseItem and storing its result at index 0.
            poems.set(0, db.getVerseItem(newPoemId, poems.get(0)));
        } finally {
            db.close();
        }
    }

    // Once a day, puts a new random poem in front of the stored daily poems and keeps the latest five
    static void ensureDailyPoemsForToday(Context context) {
        // Both dates are formatted now, but only todayFa is compared with dailyPoemLastDate and
        // stored there; todayEn only fills the En slots.
        String todayFa = DateFormatter.formatDate((byte) 1,
                true, (byte) 1);
        String todayEn = DateFormatter.formatDate((byte) 2,
                true, (byte) 2);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lastDate = CommonUtils.nullToEmpty(prefs.getString("dailyPoemLastDate", ""));
        // Repeated calls with the same todayFa return here, so the slots change at most once per
        // distinct todayFa value.
        if (lastDate.equals(todayFa)) {
            return;
        }
        ArrayList<Long> ids = new ArrayList<>();
        ArrayList<String> datesFa = new ArrayList<>();
        ArrayList<String> datesEn = new ArrayList<>();
        // All five slots are read, including empty ones, whose -1 ids and empty dates get shifted
        // down like real entries.
        for (int a = 0; a < 5; a++) {
            ids.add(prefs.getLong("dailyPoemNameId" + String.valueOf(a + 1), -1));
            datesFa.add(prefs.getString("dailyPoemDate" + String.valueOf(a + 1), ""));
            datesEn.add(prefs.getString("dailyPoemDateEn" + String.valueOf(a + 1), ""));
        }
        // pick a random poem that is not among the stored ones, in at most 100 tries: the chosen
        // poets may have no other poem
        long newPoemId;
        PoemDatabase db = new PoemDatabase(context);
        String poetNamesFromSettings = prefs.getString("dailyPoemPoets", "");
        try {
            int tries = 0;
            do {
				if (Nebesht.isPoetSelectionDisabled()) {
                    newPoemId = db.getRandomNameId();
                } else {
                    newPoemId = db.getRandomNameIdForPoets(poetNamesFromSettings);
                }
            } while (ids.contains(newPoemId) && ++tries < 100);
            // The list now has six ids, and the write loop below keeps indexes 0 to 4, so the
            // former slot 5 is dropped. Example: [10, 11, 12, 13, 14] with new id 20 becomes [20,
            // 10, 11, 12, 13].
            ids.add(0, newPoemId);
        } finally {
            db.close();
        }
        // Dates shift the same way as the ids, so each slot keeps its own date.
        datesFa.add(0, todayFa);
        datesEn.add(0, todayEn);
        SharedPreferences.Editor editor = prefs.edit();
        for (int b = 0; b < 5; b++) {
            editor.putLong("dailyPoemNameId" + String.valueOf(b + 1), ids.get(b));
            editor.putString("dailyPoemDate" + String.valueOf(b + 1), datesFa.get(b));
            editor.putString("dailyPoemDateEn" + String.valueOf(b + 1), datesEn.get(b));
            if (b == 0) {
                // The widget is pointed at the same poem as today's slot 1.
                editor.putLong("widgetPoemNameId", ids.get(b));
            }
        }
        // Stored in the same editor batch as the slots, so the date and the slots change together.
        editor.putString("dailyPoemLastDate", todayFa);
        editor.apply();
    }

    // Picks a different random poem for the widget once the interval has passed
    static void updateWidgetPoem(Context context, long intervalMillis, long lastMillis) {
        // Example: with an interval of 3,600,000 ms and a last update 1,800,000 ms ago, the
        // difference is below the interval and nothing changes. A lastMillis later than now gives
        // a negative difference and also returns.
        long currentMillis = System.currentTimeMillis();
        long timeDifference = currentMillis - lastMillis;
        if (timeDifference < intervalMillis) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The loop avoids repeating only this previous widget poem, not the daily slots.
        long previousPoemId = prefs.getLong("widgetPoemNameId", -1);
        String poetNamesFromSettings = prefs.getString("dailyPoemPoets", "");
        long newPoemId;
        PoemDatabase db = new PoemDatabase(context);
        try {
            // at most 100 tries: the chosen poets may have no other poem, which then stays
            int tries = 0;
            do {
				if (Nebesht.isPoetSelectionDisabled()) {
                    newPoemId = db.getRandomNameId();
                } else {
                    newPoemId = db.getRandomNameIdForPoets(poetNamesFromSettings);
                }
            } while (previousPoemId == newPoemId && ++tries < 100);
        } finally {
            db.close();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("widgetPoemNameId", newPoemId);
        // The time is read after the database work, so it can be slightly later than
        // currentMillis.
        editor.putLong("widgetLastUpdateMillis", System.currentTimeMillis());
        editor.apply();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        poetsButton = view.findViewById(R.id.ib_fdp_Poets);
        // Hidden entirely when poet selection is disabled, matching the random picks that then
        // ignore dailyPoemPoets.
        poetsButton.setVisibility((Nebesht.isPoetSelectionDisabled()? View.GONE : View.VISIBLE));
        poemsList = view.findViewById(R.id.rv_fdp_Poems);
        // Posted on the activity's decor view with a delay of longAnimDuration, so the first load
        // and its fade start after that delay rather than during view creation.
        requireActivity().getWindow().getDecorView().postDelayed(
                this::refreshIfNeeded,
                MainActivity.longAnimDuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tag is set before super.onCreate runs.
        setFragmentTag("DailyPoemFragment");
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the title in the field and sets it on the host, which must be a MainActivity or the
     * cast fails.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        title = getString(R.string.daily_poem);
        ((MainActivity) requireActivity()).setTitleText(title, 2);
        return inflater.inflate(R.layout.fragment_daily_poem, container, false);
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

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The title is set again when onHiddenChanged reports false.
        if(title != null && !title.isEmpty() && !hidden) {
            ((MainActivity) requireActivity()).setTitleText(title, 2);
        }
    }
}
