/*
 * Runs poem searches for the user and lists the matches. A query comes from the text box (with
 * history suggestions), from speech, or from a digits-only bottom sheet. Each search first cancels
 * the previous SearchTask through resetSearchState, then starts a new one that queries
 * PoemDatabase off the main thread and writes matches back into the adapter. In top-search mode,
 * chosen when the arguments carry a query, the options and number buttons are hidden and the
 * search runs within the scope ids taken from MainActivity. Tapping a match asks the attached
 * FragmentNavigator to open the lines screen with the last query.
 */
package com.dalverex.nebesht;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;
import androidx.core.os.OperationCanceledException;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.adapter.SearchResultAdapter;
import com.dalverex.nebesht.adapter.SuggestionAdapter;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.controls.BaseFragment;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.font.FontCache;
import com.dalverex.nebesht.model.SearchResult;
import com.dalverex.nebesht.model.PageItem;
import com.dalverex.nebesht.util.BackgroundTask;
import com.dalverex.nebesht.util.CommonUtils;
import com.dalverex.nebesht.util.ItemDialogController;
import com.dalverex.nebesht.util.SearchOptionsPopup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchFragment extends BaseFragment
{
  /**
   * Runs one database search in the background. Every search parameter is copied in the
   * constructor, so later option changes never affect a running search. The activity and fragment
   * are held only weakly, so the task does not keep them reachable while the query runs.
   */
  private static class SearchTask extends BackgroundTask<Void, Void, ArrayList<SearchResult>>
  {
    private final String query, poets;
    private final int searchType, searchPlace;
    private final long topPoemId, topPoemPlace;
    private final boolean exactSearch;

    private final WeakReference<MainActivity> activityHolder;
    private final WeakReference<SearchFragment> fragmentHolder;
    /**
     * Handed to each PoemDatabase search call so that cancel() can stop the query itself; it is
     * separate from the fragment's own cancelSignal field, which belongs to the intro.
     */
    private final CancellationSignal cancelSignal;
    /**
     * Written only in doInBackground and read in onPostExecute, where a non-null value selects the
     * error branch.
     */
    private Exception error = null;

    SearchTask(MainActivity activity, SearchFragment fragment, int searchPlace, int searchType, String query, String poets, long topPoemId, long topPoemPlace, boolean exactSearch)
    {
      super();

      activityHolder = new WeakReference<>(activity);
      fragmentHolder = new WeakReference<>(fragment);
      cancelSignal = new CancellationSignal();

      this.searchType = searchType;
      this.searchPlace = searchPlace;
      this.query = query;
      this.topPoemId = topPoemId;
      this.topPoemPlace = topPoemPlace;
      this.poets = poets;
      this.exactSearch = exactSearch;
    }

    /**
     * Signals the database query at most once, guarded by isCanceled, and ignores any
     * OperationCanceledException from that call so the task-level cancel(true) below still runs.
     */
    private void cancel()
    {
      if (!cancelSignal.isCanceled())
      {
        try
        {
          cancelSignal.cancel();
        }
        catch (OperationCanceledException ignore)
        {
        }
      }
      cancel(true);
    }

    /**
     * Runs on the main thread. If the fragment's views are gone it only shows the fetch-error
     * message and leaves the controls disabled. The query and highlight flag are set before
     * updateResults so the rows are built with them.
     */
    private void applyResults(SearchFragment fragment, MainActivity activity, ArrayList<SearchResult> data)
    {
      if (!fragment.isFragmentReady())
      {
        MainActivity.showMessage(activity, R.string.msg_data_fetch_error);
        return;
      }

      fragment.resultAdapter.setQuery(query);
      fragment.resultAdapter.setHighlight(exactSearch);
      fragment.resultAdapter.updateResults(data);
      fragment.resultList.scheduleLayoutAnimation();

      // The count comes from the fragment's results list, the one the adapter was built with, not
      // from data. Zero shows the not-found text; for example, 12 is formatted through
      // toLocalizedString into the found message.
      int count = fragment.results.size();
      fragment.countView.setText(count == 0
          ? fragment.getString(R.string.msg_search_not_found)
          : fragment.getString(R.string.msg_search_found,
          CommonUtils.toLocalizedString(String.valueOf(count))));

      // Re-enabling also makes the list visible again and schedules a scroll back to its first
      // row.
      fragment.setControlsEnabled(true);
    }


    @Override
    protected ArrayList<SearchResult> doInBackground(Void... voids)
    {
      // Stays null when searchPlace is not 1, 2 or 3, or when the search throws. In the throwing
      // case error is set instead, and onPostExecute tells the two apart by checking error.
      ArrayList<SearchResult> result = null;
      try
      {
        // If the activity has already been collected, the call below throws inside the outer try,
        // so the failure ends up in error and not in a crash.
        Activity activity = activityHolder.get();
        // A fresh database object is opened for each search and closed on both the success and the
        // failure path.
        PoemDatabase db = new PoemDatabase(activity.getApplicationContext());
        try
        {
          // searchPlace 1 and 2 search by type and poets, 3 searches within the top scope
          if (searchPlace == 1)
            result = db.searchLines(searchType, poets, query, exactSearch, cancelSignal);
          if (searchPlace == 2)
            result = db.searchNameTitles(searchType, poets, query, exactSearch, cancelSignal);
          if (searchPlace == 3)
            result = db.searchLinesInScope(topPoemPlace, topPoemId, query, exactSearch, cancelSignal);
        }
        catch (Throwable t)
        {
          // On failure the database is closed first, with any error from close ignored, and the
          // original throwable is rethrown; exceptions then land in error through the outer catch.
          try
          {
            db.close();
          }
          catch (Throwable ignore)
          {
          }
          throw t;
        }
        db.close();
      }
      catch (Exception ex)
      {
        error = ex;
      }
      return result;
    }

    @Override
    protected void onPostExecute(ArrayList<SearchResult> results)
    {
      MainActivity mainActivity = activityHolder.get();
      SearchFragment fragment = fragmentHolder.get();

      // A null result with no error, for example when searchPlace is outside 1 to 3, still takes
      // this branch.
      if (error == null)
      {
        if (fragment != null && fragment.isFragmentReady())
        {
          // Applying is posted as a later main-thread message, which is why applyResults checks
          // isFragmentReady again before touching views.
          new Handler(Looper.getMainLooper()).post(() -> applyResults(fragment, mainActivity, results));
        }

        // The loading indicator is hidden even when the fragment is gone, as long as the activity
        // is still reachable.
        if (mainActivity != null)
          MainActivity.showLoading(mainActivity, false, "");
      }
      else
      {
        if (mainActivity != null)
        {
          MainActivity.showLoading(mainActivity, false, "");
          MainActivity.showMessage(mainActivity, R.string.msg_data_fetch_error);
          // The error message and stack trace are joined into one text for the bug report dialog.
          BugReportDialog.showBugReportDialog(mainActivity, error.getMessage() + "\n" + Arrays.toString(error.getStackTrace()));
        }
      }
    }

    /**
     * Only hides the loading indicator; the result list and the controls are left as they were.
     */
    @Override
    protected void onCancelled()
    {
      super.onCancelled();
      MainActivity mainActivity = activityHolder.get();
      if (mainActivity != null)
        MainActivity.showLoading(mainActivity, false, "");
    }

    /**
     * Shows loading, puts the searching text in the count view and disables the controls before
     * the background work. If either weak reference is cleared, or the fragment is not ready, it
     * requests cancellation instead.
     */
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();

      MainActivity mainActivity = activityHolder.get();
      if (mainActivity != null)
        MainActivity.showLoading(mainActivity, true, "");
      else
        cancel(true);

      SearchFragment fragment = fragmentHolder.get();
      if (fragment != null && fragment.isFragmentReady())
      {
        fragment.countView.setText(R.string.msg_searching);
        fragment.setControlsEnabled(false);
      }
      else
        cancel(true);
    }
  }

  private RecyclerView resultList;
  /**
   * Owned by the fragment and handed to the adapter in onViewCreated; onResultClick indexes into
   * it by adapter position, and the number sheet clears it directly.
   */
  private ArrayList<SearchResult> results;
  private SearchResultAdapter resultAdapter;

  /**
   * Set in onAttach only when the context implements FragmentNavigator, and cleared in onDetach.
   */
  private FragmentNavigator host;

  private AppCompatAutoCompleteTextView queryInput;
  private SuggestionAdapter historyAdapter;

  private ImageButton optionsButton, goButton, voiceButton;
  private Button numberButton;
  private CheckBox exactCheckBox;
  private TextView countView;
  private LinearLayout searchLayout;

  /**
   * True from showIntro until onIntroFinished reports an abort or completion; while it is true,
   * cancelOngoingSearch closes the intro instead of cancelling a search.
   */
  private boolean introShowing = false;
  private Set<String> searchHistory;
  /**
   * Fixed in onCreate: true only when the arguments carry a non-empty query.
   */
  private boolean isTopSearch = false;
  /**
   * Created fresh in each showIntro call and given to the intro controller; cancelOngoingSearch
   * cancels it only while introShowing is set, so it is never touched before showIntro has
   * assigned it.
   */
  private CancellationSignal cancelSignal;
  /**
   * The most recently started task; every search path calls resetSearchState, which cancels this
   * task, before replacing it.
   */
  private SearchTask searchTask;

  /*
  for top search
   */
  private String query;
  /**
   * Together with query, this holds the values of the last search started, and both are forwarded
   * to the lines screen when a result is tapped.
   */
  private boolean exactSearch;
  /**
   * Title captured in searchTopPoems and shown again by onHiddenChanged when the fragment becomes
   * visible.
   */
  private String savedTitle = "";

  // search options
  private int searchType = R.id.rb_fs_Normal;
  /**
   * These defaults are overwritten by loadPreferences on every resume and by the options popup.
   * searchType holds a radio button id; searchPlace 1 searches lines and 2 names and titles; -1 in
   * either is rejected by validateInput.
   */
  private int searchPlace = 1;
  private String poets = "";


  /**
   * Without arguments the fragment opens in normal search mode.
   */
  public static SearchFragment newInstance()
  {
    return new SearchFragment();
  }

  /**
   * Arguments built by createTopSearchArgs switch the fragment to top-search mode when their query
   * is non-empty.
   */
  public static SearchFragment newInstanceWithArgs(Bundle args)
  {
    SearchFragment fragment = new SearchFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Builds a new bottom sheet on each call. The number search runs live: every text change
   * searches at once, and empty text clears the shown results and count. A tap on the start icon
   * or an IME action searches once more and dismisses the sheet.
   */
  @SuppressLint("ClickableViewAccessibility")
  private void showNumberSheet()
  {
    if (!isFragmentReady()) return;
    if (getActivity() == null) return;
    BottomSheetDialog numberSheet = new BottomSheetDialog(getActivity());
    View numberDialogView = getActivity().getLayoutInflater().inflate(R.layout.sheet_search_number, null);

    numberSheet.setContentView(numberDialogView);
    ImageButton closeButton = numberDialogView.findViewById(R.id.ib_ssn_Close);
    closeButton.setOnClickListener(view -> numberSheet.dismiss());

    EditText numberEditText = numberDialogView.findViewById(R.id.et_ssn_Number);
    numberEditText.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      @Override
      public void afterTextChanged(Editable s)
      {
        // Each edit starts a new search; searchNumber goes through resetSearchState, so the task
        // for the previous text is cancelled and only the newest one runs.
        String queryString = s.toString().trim();
        if (queryString.isEmpty())
        {
          results.clear();
          resultAdapter.notifyDataSetChanged();
          countView.setText("");
        }
        else
          searchNumber(queryString);
      }
    });
    // Both handlers receive the sheet so they can dismiss it after searching; dismissing then
    // hides the keyboard through onNumberSheetDismissed.
    numberEditText.setOnTouchListener((v, event) -> handleDrawableTouch(numberEditText, numberSheet, v, event));
    numberEditText.setOnEditorActionListener((v, actionId, event) -> handleNumberEditorAction(numberEditText, numberSheet, v, actionId, event));
    numberSheet.setOnShowListener(this::onNumberSheetShown);
    numberSheet.setOnDismissListener(this::onNumberSheetDismissed);
    numberSheet.setDismissWithAnimation(true);
    numberSheet.show();
  }

  /**
   * Normalises the text through the two CommonUtils helpers; a null or blank outcome shows a toast
   * and starts nothing. Otherwise it searches names and titles (place 2) with the normal type,
   * non-exact, with the current poets filter and no scope ids. It stores lastSearchTerm but adds
   * nothing to history and leaves the exactSearch field unchanged.
   */
  private void searchNumber(String number)
  {
    if (!isFragmentReady()) return;
    String numberStr = CommonUtils.toLatinDigits(CommonUtils.extractDigits(number));
    if (numberStr == null || numberStr.trim().isEmpty())
    {
      Toast.makeText(requireActivity(), R.string.msg_search_number_error, Toast.LENGTH_LONG).show();
      return;
    }

    query = numberStr;
    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString("lastSearchTerm", numberStr).apply();

    resetSearchState();
    searchTask = new SearchTask((MainActivity) requireActivity(), this, 2, R.id.rb_fs_Normal, query, poets, -1, -1, false);
    searchTask.execute();
  }

  /**
   * Called only after validateInput has passed. It captures the text and the exact flag into the
   * fields first, so applyResults and onResultClick see the same values the task was started with.
   */
  private void searchFromInput()
  {
    String queryString = queryInput.getText().toString().trim();
    query = queryString;
    exactSearch = exactCheckBox.isChecked();
    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString("lastSearchTerm", queryString).apply();

    resetSearchState();
    searchTask = new SearchTask((MainActivity) requireActivity(), this, searchPlace, searchType, query, poets, -1, -1, exactSearch);
    searchTask.execute();
    addToHistory(queryString);
  }

  /**
   * New entries stop once the set holds more than 20, so a set of 20 can still grow to 21.
   * Duplicates and empty text are skipped by isInHistory. The adapter is rebuilt through
   * setupHistory(false) because it was built from a copy of the set.
   */
  private void addToHistory(String query)
  {
    if (searchHistory.size() > 20) return;
    if (isInHistory(query)) return;
    searchHistory.add(query);
    historyAdapter.notifyDataSetChanged();
    setupHistory(false);
    saveHistory();
  }

  /**
   * Null or empty text counts as already present, so it is never stored. Matching ignores case:
   * "Ab" matches a stored "ab".
   */
  private boolean isInHistory(String query)
  {
    if (query == null || query.isEmpty()) return true;
    for (String item : searchHistory)
    {
      if (item.equalsIgnoreCase(query))
        return true;
    }
    return false;
  }

  /**
   * The current field values serve as defaults, so any missing key keeps the value already set.
   */
  private void loadPreferences()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
    searchType = prefs.getInt("lastSearchPreferencesType", searchType);
    searchPlace = prefs.getInt("lastSearchPreferencesPlace", searchPlace);
    poets = prefs.getString("lastSearchPreferencesPoets", poets);
  }

  /**
   * With shouldLoad the stored set is copied into a new HashSet, so later additions never modify
   * the set returned by SharedPreferences. HashSet gives no ordering, so suggestions are not
   * listed in the order they were added.
   */
  private void setupHistory(boolean shouldLoad)
  {
    if (shouldLoad)
      searchHistory = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(requireContext()).getStringSet("searchHistoryMain", new HashSet<>()));
    if (searchHistory == null) searchHistory = new HashSet<>();
    // The adapter receives a list copy of the set, which is why every history change calls this
    // again.
    historyAdapter = new SuggestionAdapter(requireContext(), R.layout.item_search_history, new ArrayList<>(searchHistory));
    queryInput.setAdapter(historyAdapter);
  }

  private void savePreferences()
  {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
    editor.putInt("lastSearchPreferencesType", searchType);
    editor.putInt("lastSearchPreferencesPlace", searchPlace);
    editor.putString("lastSearchPreferencesPoets", poets);
    editor.apply();
  }

  /**
   * An empty history is never written, so clearing the set in memory would leave the stored set as
   * it was.
   */
  private void saveHistory()
  {
    if (searchHistory != null && searchHistory.size() >= 1)
      PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putStringSet("searchHistoryMain", new HashSet<>(searchHistory)).apply();
  }

  /**
   * Checks run in a fixed order: text length, type, place, the dash-driven switch to many-words,
   * then the many-words rules. For example, "ab-cd" passes with two words. "a-bc" fails with the
   * text error because "a" is shorter than 2. "ab-" splits to just ["ab"], giving the no-words
   * error. "-ab" splits to ["", "ab"], where the empty first word gives the text error.
   */
  private boolean validateInput()
  {
    String queryString = queryInput.getText().toString().trim();
    // Length is counted after trimming, so one letter surrounded by spaces still fails.
    if (queryString.length() < 2)
    {
      CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_search_error_text, Snackbar.LENGTH_LONG);
      return false;
    }
    if (searchType == -1)
    {
      CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_search_error_type, Snackbar.LENGTH_LONG);
      return false;
    }

    if (searchPlace == -1)
    {
      CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_search_error_place, Snackbar.LENGTH_LONG);
      return false;
    }

    // A dash in the query switches the type to the many-words mode and stores it, as the options
    // popup would, before the nested call; the nested call's result is ignored, and the checks
    // below run again with the updated type.
    if (queryString.contains("-") && (searchType != R.id.rb_fs_ManyWords && searchType != R.id.rb_fs_ManyWordsSinglePoem))
    {
      CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_search_info_auto_many_words, Snackbar.LENGTH_LONG);
      searchType = R.id.rb_fs_ManyWords;
      savePreferences();
      validateInput();
    }

    if (searchType == R.id.rb_fs_ManyWords || searchType == R.id.rb_fs_ManyWordsSinglePoem)
    {
      if (!queryString.contains("-"))
      {
        CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_search_error_no_words, Snackbar.LENGTH_LONG);
        return false;
      }
      // The null check covers what splitWords returns when the text has no dash or is shorter than
      // 2 characters.
      List<String> splitWords = splitWords(queryString);
      if (splitWords == null)
      {
        CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_search_error_no_words, Snackbar.LENGTH_LONG);
        return false;
      }
      if (splitWords.size() < 2)
      {
        CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_search_error_no_words, Snackbar.LENGTH_LONG);
        return false;
      }

      boolean wordsOK = true;
      for (String item : splitWords)
      {
        // Every word must be non-blank and at least 2 characters long, counted untrimmed.
        if (item == null || item.trim().isEmpty() || item.length() < 2)
        {
          wordsOK = false;
          break;
        }
      }
      if (!wordsOK)
      {
        CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_search_error_text, Snackbar.LENGTH_LONG);
        return false;
      }
    }
    return true;
  }

  /**
   * Returns null when the query is null, has no dash, or is shorter than 2 characters; otherwise a
   * mutable list split on "-".
   */
  public static List<String> splitWords(String query)
  {
    if (query == null || !query.contains("-") || query.length() < 2) return null;
    // String.split drops trailing empty parts but keeps leading ones, so "-ab" gives ["", "ab"]
    // while "ab-" gives ["ab"].
    return new ArrayList<>(Arrays.asList(query.split("-")));
  }

  /**
   * onCreate reads this key back; an empty term leaves the fragment in normal mode.
   */
  public static Bundle createTopSearchArgs(String term)
  {
    Bundle bundle = new Bundle();
    bundle.putString("ARG_TOP_SEARCH_QUERY", term);
    return bundle;
  }

  /**
   * Launches the system speech recognizer for Persian ("fa") with request code 0, which
   * onActivityResult matches. When no activity can handle the intent, a snackbar is shown instead.
   */
  private void startVoiceSearch()
  {
    if (!isFragmentReady()) return;
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, requireActivity().getPackageName());
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa");
    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, MainActivity.appName + "\n" + getString(R.string.search));
    try
    {
      startActivityForResult(intent, 0);
    }
    catch (ActivityNotFoundException ex)
    {
      CommonUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), R.string.msg_speech_error, Snackbar.LENGTH_LONG);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 0)
    {
      if (resultCode == Activity.RESULT_OK && null != data)
      {
        List<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (result != null)
        {
          // Only the first recognition result is used; it is selected so that typing replaces it.
          queryInput.setText(result.get(0));
          queryInput.selectAll();
          // The search is not started directly: pressing Go after the delay sends the recognized
          // text through validateInput, just as a tap on Go would.
          new Handler(Looper.getMainLooper()).postDelayed(this::clickGoButton, MainActivity.longAnimDuration);
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Highlights four controls in a fixed order: voice, exact, number and options. The new
   * cancelSignal lets cancelOngoingSearch close the intro before it ends.
   */
  private void showIntro()
  {
    if (!isFragmentReady()) return;
    if (getActivity() == null) return;
    ArrayList<PageItem> introItems = new ArrayList<>();
    introItems.add(new PageItem(voiceButton, getString(R.string.fs_tts), getString(R.string.fs_tts_desc)));

    introItems.add(new PageItem(exactCheckBox, getString(R.string.fs_exact), getString(R.string.fs_exact_info)));

    introItems.add(new PageItem(numberButton, getString(R.string.msg_search_number_caption), getString(R.string.msg_search_number_intro)));

    introItems.add(new PageItem(optionsButton, getString(R.string.fs_options), getString(R.string.fs_options_desc)));
    cancelSignal = new CancellationSignal();
    ItemDialogController controller = new ItemDialogController(requireActivity());
    controller.setItems(introItems);
    controller.setListener(this::onIntroFinished);
    controller.setCancellationSignal(cancelSignal);
    controller.showDelayed(MainActivity.introDelay);
    introShowing = true;
  }


  /**
   * Restores the title whenever the fragment is shown again: the title captured before a top
   * search, or the plain search title when none was captured.
   */
  @Override
  public void onHiddenChanged(boolean hidden)
  {
    super.onHiddenChanged(hidden);
    if (!hidden)
    {
      if (savedTitle.isEmpty())
        ((MainActivity) requireActivity()).setTitleText(getString(R.string.search), 2);
      else
        ((MainActivity) requireActivity()).setTitleText(savedTitle, 2);
    }
  }

  /**
   * While disabled the result list is hidden and the search row is dimmed to half alpha. The exact
   * checkbox is not toggled.
   */
  private void setControlsEnabled(boolean enable)
  {
    if (!isFragmentReady()) return;
    resultList.setVisibility(enable ? View.VISIBLE : View.GONE);
    // The scroll to the first row is scheduled on every call, for both enabling and disabling.
    resultList.postDelayed(this::scrollResultsToTop, MainActivity.longAnimDuration);
    queryInput.setEnabled(enable);
    optionsButton.setEnabled(enable);
    numberButton.setEnabled(enable);
    goButton.setEnabled(enable);
    voiceButton.setEnabled(enable);
    searchLayout.setEnabled(enable);
    searchLayout.setAlpha(enable ? 1f : 0.5f);
  }

  private void scrollResultsToTop()
  {
    if (!isFragmentReady()) return;
    resultList.scrollToPosition(0);
  }


  /**
   * If the context does not implement FragmentNavigator, host stays null.
   */
  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    if (context instanceof FragmentNavigator)
      host = (FragmentNavigator) context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The tag is set before super.onCreate runs.
    setFragmentTag("SearchFragment");
    super.onCreate(savedInstanceState);

    if (getArguments() != null)
    {
      query = getArguments().getString("ARG_TOP_SEARCH_QUERY");
      // Only a non-empty query turns on top-search mode; a null or empty one leaves normal mode.
      isTopSearch = query != null && !query.isEmpty();
    }
    else
      isTopSearch = false;
  }

  /**
   * In top-search mode the title is set to empty text instead of the search title.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_search, container, false);
    ((MainActivity) requireActivity()).setTitleText(isTopSearch ? "" : getString(R.string.search), 2);
    return view;
  }

  /**
   * Looks up and wires the views, starts a top search at once when in that mode, and schedules the
   * intro button animation.
   */
  @Override
  public void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    searchLayout = view.findViewById(R.id.fragment_Search);
    optionsButton = view.findViewById(R.id.ib_fs_ShowOptions);
    numberButton = view.findViewById(R.id.btn_fs_Number);

    queryInput = view.findViewById(R.id.actv_fs_Query);
    queryInput.setOnEditorActionListener((v, actionId, event) -> onQueryEditorAction(v, actionId, event));
    // Suggestions appear after a single typed character.
    queryInput.setThreshold(1);
    // Must follow the queryInput lookup, because setupHistory attaches the history adapter to that
    // view.
    setupHistory(true);
    optionsButton.setOnClickListener(this::onOptionsClick);
    optionsButton.setVisibility(isTopSearch ? View.GONE : View.VISIBLE);
    numberButton.setVisibility(isTopSearch ? View.GONE : View.VISIBLE);
    numberButton.setOnClickListener(this::onNumberClick);

    goButton = view.findViewById(R.id.ib_fs_Go);
    goButton.setOnClickListener(this::onGoClick);

    voiceButton = view.findViewById(R.id.ib_fs_Voice);
    voiceButton.setOnClickListener(this::onVoiceClick);
    ImageButton introButton = view.findViewById(R.id.ib_fs_Intro);
    introButton.setOnClickListener(this::onIntroClick);

    exactCheckBox = view.findViewById(R.id.cb_fs_ExactSearch);
    exactCheckBox.setTypeface(FontCache.getFontById(getContext(), R.font.vazir));
    exactCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("alwaysExactSearch", false));

    resultList = view.findViewById(R.id.rv_fs_Result);
    // Created before the adapter so that the adapter and applyResults work on this same list.
    results = new ArrayList<>();
    resultAdapter = new SearchResultAdapter(requireContext(), results, (v, position) -> onResultClick(v, position));

    DividerItemDecoration divider =
        new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
    Drawable dividerDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
    // The divider is added only when the drawable resolves; otherwise the list has no divider.
    if (dividerDrawable != null)
    {
      divider.setDrawable(dividerDrawable);
      resultList.addItemDecoration(divider);
    }

    resultList.setAdapter(resultAdapter);
    resultList.setLayoutManager(new LinearLayoutManager(getActivity()));
    countView = view.findViewById(R.id.tv_fs_Count);

    // A failure while filling the box is ignored; the search still runs with the query taken from
    // the arguments.
    if (isTopSearch)
    {
      try
      {
        queryInput.setText(query);
        queryInput.selectAll();
      }
      catch (Exception ignore)
      {
      }
      exactSearch = exactCheckBox.isChecked();
      searchTopPoems();
    }

    // The intro button animation runs after three intro delays and only until the intro has been
    // completed once.
    new Handler(Looper.getMainLooper()).postDelayed(() -> playIntroAnimation(introButton), MainActivity.introDelay * 3);
  }

  /**
   * Nothing happens unless validateInput passes. In top-search mode the box text becomes the new
   * scope query, which is not added to history; otherwise searchFromInput runs a normal search.
   */
  private void onGoClick(View view)
  {
    if (validateInput())
    {
      View focused = requireActivity().getCurrentFocus();
      if (focused != null)
        CommonUtils.hideKeyboard(focused);

      if (isTopSearch)
      {
        query = queryInput.getText().toString().trim();
        exactSearch = exactCheckBox.isChecked();
        searchTopPoems();
      }
      else
        searchFromInput();
    }
  }

  private void onVoiceClick(View view)
  {
    startVoiceSearch();
  }

  private void onIntroClick(View view)
  {
    if (!isFragmentReady()) return;
    if (getActivity() == null) return;
    showIntro();
  }

  private void onNumberClick(View view)
  {
    showNumberSheet();
  }

  /**
   * Turns the arrow to its open position; onOptionsChanged turns it back and saves the chosen
   * options.
   */
  private void onOptionsClick(View view)
  {
    PoesyFragment.rotateArrow(optionsButton, true);
    SearchOptionsPopup.showSearchOptions((BaseActivity) requireActivity(), optionsButton, searchType, searchPlace, poets,
        (type, place, allPoets) -> onOptionsChanged(type, place, allPoets));
  }

  /**
   * GO, DONE and SEARCH are all routed through the Go button, so validation applies. Any other
   * action returns false and keeps the default handling.
   */
  private boolean onQueryEditorAction(TextView v, int actionId, KeyEvent event)
  {
    if (actionId == EditorInfo.IME_ACTION_GO
        || actionId == EditorInfo.IME_ACTION_DONE
        || actionId == EditorInfo.IME_ACTION_SEARCH)
    {
      clickGoButton();
      return true;
    }
    return false;
  }

  /**
   * Stores the popup's choices and persists them at once, so loadPreferences on the next resume
   * reads back the same values.
   */
  private void onOptionsChanged(int type, int place, String allPoets)
  {
    searchType = type;
    searchPlace = place;
    poets = allPoets;
    PoesyFragment.rotateArrow(optionsButton, false);
    savePreferences();
  }


  private void onResultClick(View view, int resultNo)
  {
    // The result's type selects how the lines screen opens: 1 and 0 differ only in the fourth
    // argument, and any other value does nothing.
    int type = results.get(resultNo).getType();
    // query and exactSearch come from the last search started; after a number search, exactSearch
    // still holds the value from the previous text search.
    long nameId = results.get(resultNo).getNameId();
    int order = results.get(resultNo).getOrder();

    switch (type)
    {
      case 1:
        host.navigateTo("AP_GOTO_LINES_FROM_SEARCH", this,
            LinesFragment.newArguments(nameId, order, query, false, exactSearch, true));
        break;
      case 0:
        host.navigateTo("AP_GOTO_LINES_FROM_SEARCH", this,
            LinesFragment.newArguments(nameId, order, query, true, exactSearch, true));
        break;
    }
  }


  /**
   * Searches lines within a scope taken from MainActivity and saves lastTopSearchTerm.
   */
  private void searchTopPoems()
  {
    savedTitle = ((MainActivity) requireActivity()).getTitleText();
    long scopeId = ((MainActivity) requireActivity()).lastPoetId;
    long topId = ((MainActivity) requireActivity()).lastTitleId;
    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString("lastTopSearchTerm", query).apply();
    resetSearchState();
    // lastTitleId goes in as topPoemId and lastPoetId as topPoemPlace, which doInBackground passes
    // to searchLinesInScope as (place, id). Type -1 and null poets are not read for place 3.
    searchTask = new SearchTask((MainActivity) requireActivity(), this, 3, -1, query, null, topId, scopeId, exactSearch);
    searchTask.execute();
  }


  /**
   * The flip plays on every visit until introPlayedSearch is stored as true.
   */
  private void playIntroAnimation(ImageButton sender)
  {
    if (!isFragmentReady()) return;
    if (getActivity() == null) return;
    boolean played = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("introPlayedSearch", false);
    if (!played)
      MainActivity.flipAnim(sender);
  }

  /**
   * An abort or a completion clears introShowing, but only completion stores introPlayedSearch, so
   * an aborted intro keeps the button animation on later visits.
   */
  private void onIntroFinished(boolean aborted, boolean completed, int lastIndex)
  {
    if (aborted || completed)
      introShowing = false;

    if (completed)
      PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean("introPlayedSearch", true).apply();
  }

  /**
   * Options are reloaded on every resume, so values saved elsewhere under the same keys take
   * effect here.
   */
  @Override
  public void onResume()
  {
    super.onResume();
    loadPreferences();
  }

  /**
   * Returns true when the call was used up by closing an open intro. Otherwise it cancels any
   * search in progress, hides loading, and returns false.
   */
  boolean cancelOngoingSearch()
  {
    if (introShowing)
    {
      cancelSignal.cancel();
      introShowing = false;
      return true;
    }
    resetSearchState();
    return false;
  }

  /**
   * Cancels the last task if one exists, then hides the loading indicator whether or not a task
   * was running.
   */
  void resetSearchState()
  {
    if (searchTask != null)
      searchTask.cancel();

    MainActivity.showLoading((AppCompatActivity) requireActivity(), false, "");
  }

  /**
   * Runs onGoClick directly, so IME actions and voice results take the same validation path as a
   * tap.
   */
  private void clickGoButton()
  {
    goButton.callOnClick();
  }

  /**
   * Toggles the keyboard rather than forcing it open; it is used when the number sheet appears.
   */
  private void showKeyboard()
  {
    CommonUtils.toggleKeyboard(requireContext());
  }

  /**
   * Uses the window token of the activity's root view and does nothing once the fragment has lost
   * its context.
   */
  private void hideKeyboard()
  {
    if (getContext() == null) return;
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Both the input service and the activity must be present before the keyboard can be hidden.
    if (imm != null && getActivity() != null)
      imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);
  }

  /**
   * On ACTION_UP, a touch whose x lies within the width of the left compound drawable (index 0)
   * counts as a tap on the search icon. For example, with a 48-pixel icon a touch at x=30 searches
   * and dismisses, while x=60 returns false so the EditText handles the touch normally.
   */
  @SuppressLint("ClickableViewAccessibility")
  private boolean handleDrawableTouch(EditText editText, BottomSheetDialog dialog, View v, MotionEvent event)
  {
    int DRAWABLE_START = 0;
    if (event.getAction() == MotionEvent.ACTION_UP)
    {
      Drawable startDrawable = editText.getCompoundDrawables()[DRAWABLE_START];
      if (startDrawable != null && event.getX() <= startDrawable.getBounds().width())
      {
        String numberText = editText.getText().toString().trim();
        searchNumber(numberText);
        dialog.dismiss();
        return true;
      }
    }
    return false;
  }

  /**
   * Treats the three IME actions the same as a tap on the icon: search the trimmed text, then
   * dismiss the sheet.
   */
  private boolean handleNumberEditorAction(EditText editText, BottomSheetDialog dialog, TextView v, int actionId, KeyEvent event)
  {
    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
        actionId == EditorInfo.IME_ACTION_DONE ||
        actionId == EditorInfo.IME_ACTION_GO)
    {
      String numberText = editText.getText().toString().trim();
      searchNumber(numberText);
      dialog.dismiss();
      return true;
    }
    return false;
  }

  /**
   * The delay lets the sheet finish showing before the keyboard is toggled.
   */
  private void onNumberSheetShown(DialogInterface dialog)
  {
    new Handler(Looper.getMainLooper()).postDelayed(this::showKeyboard, MainActivity.longAnimDuration);
  }

  private void onNumberSheetDismissed(DialogInterface dialog)
  {
    new Handler(Looper.getMainLooper()).postDelayed(this::hideKeyboard, MainActivity.longAnimDuration);
  }


  /**
   * Clearing host keeps navigation from reaching a detached activity.
   */
  @Override
  public void onDetach()
  {
    super.onDetach();
    host = null;
  }
}
