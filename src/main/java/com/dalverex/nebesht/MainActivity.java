/*
 * Runs the app's main screen: one fragment container, a custom top bar (title, search field and
 * buttons) and an ad banner. On first launch it only asks for a language, stores it and recreates
 * itself. Otherwise onCreate applies the stored day/night mode, inflates the layout and fills
 * static sizes and durations. It then either prepares the poem database in DataUnzipTask or goes
 * straight to the start fragment. navigateTo turns action strings into fragment transactions and
 * re-animates the bar buttons. Listener setup, news, error and update checks and ads are posted to
 * run after the first screen appears, and the public static helpers read the static durations,
 * which stay zero until onCreate fills them.
 */
package com.dalverex.nebesht;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.adapter.SuggestionAdapter;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.dialogs.ErrorReportDialog;
import com.dalverex.nebesht.dialogs.LanguageDialog;
import com.dalverex.nebesht.util.BackgroundTask;
import com.dalverex.nebesht.util.BugReportApi;
import com.dalverex.nebesht.util.CommonUtils;
import com.dalverex.nebesht.util.DatabaseCopier;
import com.dalverex.nebesht.util.HtmlPrinter;
import com.dalverex.nebesht.util.ImageIdLoader;
import com.dalverex.nebesht.util.LocaleHelper;
import com.dalverex.nebesht.util.MainMenuPopup;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends BaseActivity implements FragmentNavigator {
	/**
	 * Minimum usable space, in MiB, on the data partition before the first-run database copy is
	 * tried; it is also put into the space and database failure messages.
	 */
	private static final int MIN_FREE_SPACE = 130;
	/**
	 * Action keys for navigateTo, each selecting one transaction there. Most replace the container
	 * and add a back-stack entry named after the action. The _FROM_SEARCH ones hide the calling
	 * fragment and add on top of it. The _FROM_WIDGET ones replace without a back-stack entry.
	 */
	private static final String AP_START = "AP_START";
	private static final String AP_GOTO_POETS = "AP_GOTO_POETS";
	private static final String AP_GOTO_TITLES = "AP_GOTO_TITLES";
	private static final String AP_GOTO_NAMES = "AP_GOTO_NAMES";
	private static final String AP_GOTO_LINES = "AP_GOTO_LINES";
	private static final String AP_GOTO_LINES_FROM_WIDGET = "AP_GOTO_LINES_FROM_WIDGET";
	private static final String AP_GOTO_LINES_FROM_SEARCH = "AP_GOTO_LINES_FROM_SEARCH";
	private static final String AP_GOTO_BIO = "AP_GOTO_BIO";
	private static final String AP_GOTO_NAMES_FROM_SEARCH = "AP_GOTO_NAMES_FROM_SEARCH";
	private static final String AP_GOTO_BIO_LIST = "AP_GOTO_BIO_LIST";
	private static final String AP_GOTO_POESY = "AP_GOTO_POESY";
	private static final String AP_GOTO_DAILY_POEM = "AP_GOTO_DAILY_POEM";
	private static final String AP_GOTO_BOOKMARKS = "AP_GOTO_BOOKMARKS";
	private static final String AP_GOTO_BOOKMARKS_POET = "AP_GOTO_BOOKMARKS_POET";
	private static final String AP_GOTO_STARS = "AP_GOTO_STARS";
	private static final String AP_GOTO_STARS_POET = "AP_GOTO_STARS_POET";
	private static final String AP_GOTO_NOTES = "AP_GOTO_NOTES";
	private static final String AP_GOTO_NOTE = "AP_GOTO_NOTE";
	private static final String AP_GOTO_NOTES_POET = "AP_GOTO_NOTES_POET";
	private static final String AP_GOTO_OMEN = "AP_GOTO_OMEN";
	private static final String AP_GOTO_SEARCH = "AP_GOTO_SEARCH";
	private static final String AP_GOTO_SEARCH_FROM_WIDGET = "AP_GOTO_SEARCH_FROM_WIDGET";
	private static final String AP_GOTO_TOP_SEARCH = "AP_GOTO_TOP_SEARCH";
	/**
	 * Tags returned by getCurrentFragmentTag, chosen by the container fragment's class; navigateTo
	 * never passes them to the fragment manager, so they identify screens only inside this class.
	 */
	private static final String FRAG_TAG_START = "FRAG_TAG_START";
	private static final String FRAG_TAG_POETS = "FRAG_TAG_POETS";
	private static final String FRAG_TAG_TITLES = "FRAG_TAG_TITLES";
	private static final String FRAG_TAG_NAMES = "FRAG_TAG_NAMES";
	private static final String FRAG_TAG_LINES = "FRAG_TAG_LINES";
	private static final String FRAG_TAG_SEARCH = "FRAG_TAG_SEARCH";
	private static final String FRAG_TAG_BIO_LIST = "FRAG_TAG_BIO_LIST";
	private static final String FRAG_TAG_BIO = "FRAG_TAG_BIO";
	private static final String FRAG_TAG_OMEN = "FRAG_TAG_OMEN";
	private static final String FRAG_TAG_POESY = "FRAG_TAG_POESY";
	private static final String FRAG_TAG_DAILY_POEM = "FRAG_TAG_DAILY_POEM";
	private static final String FRAG_TAG_BOOKMARKS = "FRAG_TAG_BOOKMARKS";
	private static final String FRAG_TAG_STARS = "FRAG_TAG_STARS";
	private static final String FRAG_TAG_NOTES = "FRAG_TAG_NOTES";
	private static final String FRAG_TAG_NOTE = "FRAG_TAG_NOTE";
	/**
	 * Resolved from resources in onCreate and read by the title animation and the public static
	 * helpers; they keep Java's default zero until then.
	 */
	public static int highlightColor;
	public static float textSizeMicro;
	public static float textSizeSmall;
	public static float textSizeMedium;
	public static float textSizeLarge;
	/**
	 * Filled from the platform's config_short/medium/longAnimTime integers in onCreate; several
	 * delays below are multiples of these.
	 */
	public static int shortAnimDuration;
	public static int mediumAnimDuration;
	public static int longAnimDuration;
	// Timings in ms, in line with the platform's config_short/medium/longAnimTime (200/400/500).
	public static int ANIM_DURATION = 400;
	public static int FADE_DURATION = 200;
	public static int SLIDE_DURATION = 400;
	public static int TRANSITION_DURATION = 500;
	public static int LOAD_DELAY = 500;
	public static int PREVIEW_DELAY = 200;
	public static int TIMER_TICK_MILLIS = 200;
	public static int animationDuration = 200;
	public static int shortDelay = 200;
	public static int introDelay = 500;
	public static int animDuration = 400;
	public static int staggerDelay = 100;
	public static int refreshDelay = 200;
	public static int redrawDelay = 200;
	/**
	 * Picked in onCreate from the app-name string that matches appLanguage; used as the clip
	 * label, the share chooser title and the dialog title.
	 */
	public static String appName;
	/**
	 * Stored "appLang" value read in onCreate, held as a static; empty means no language was
	 * chosen yet, and restartOnLanguageChange compares the current preference against it.
	 */
	public static String appLanguage;
	public boolean startAnimationPlayed = false;
	/**
	 * Scope the last top search started from, set by performSearch: only one of the two holds an
	 * id and the other is reset to -1.
	 */
	public long lastPoetId = -1, lastTitleId = -1;
	private AdView adView;
	private FrameLayout adContainer;
	private boolean nightMode = false, keepScreenOn = false;
	/**
	 * True while the first-run language dialog is up; in that state no views were looked up, so
	 * onResume returns early.
	 */
	private boolean firstRunPending;
	private ImageButton searchButton, searchCancelButton;
	private ImageButton logoButton;
	private ImageButton nightModeButton;
	private ImageButton menuButton;
	private AutoCompleteTextView searchInput;
	private TextView titleText;
	/**
	 * Toggled by both the search and the cancel button; updateSearchUi draws the bar from it.
	 */
	private boolean searchActive = false;
	/**
	 * In-memory, editable copy of the stored history set; the adapter gets its own list snapshot
	 * of it.
	 */
	private Set<String> searchHistory;
	private SuggestionAdapter historyAdapter;
	/**
	 * Context captured in attachBaseContext and handed to the HTML printer.
	 */
	private Context baseContext;
	
	/**
	 * Runs once the database is ready, from delayedSetup or after the copy task. It binds top-bar
	 * listeners and search history, then spaces out the background work in multiples of the long
	 * duration: news right away, the error check at 3x, ads at 5x, the update check at 10x. With a
	 * 500 ms long duration those are 1.5 s, 2.5 s and 5 s.
	 */
	@SuppressLint({"ClickableViewAccessibility", "RestrictedApi"})
	private void setupViews() {
		// Adds the keep-screen-on window flag when the setting is on; onDestroy clears it.
		keepScreenOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keepScreenLight", false);
		if (keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		animateNightModeIcon();
		nightModeButton.setOnClickListener(this::onNightButtonClick);
		searchButton.setOnClickListener(this::onSearchButtonClick);
		searchCancelButton.setOnClickListener(this::onSearchCancelClick);
		menuButton.setOnClickListener(this::showMenu);
		// Forces a single line when the bar can't fit about two lines. For example, line height 40
		// px in a 70 px view gives 1.9 x 40 = 76 > 70, so the title is cut to one line.
		if (1.9 * titleText.getLineHeight() > titleText.getHeight())
			titleText.setMaxLines(1);
		titleText.setOnClickListener(this::onTitleClick);
		searchInput.setOnEditorActionListener(this::onSearchEditorAction);
		searchInput.setOnTouchListener(this::onSearchTouch);
		// Suggestions from the history adapter appear after the first typed character.
		searchInput.setThreshold(1);
		loadSearchHistory(true);
		
		// Posting defers the news dialog until the current main-thread work, including this setup,
		// has finished.
		new Handler(getMainLooper()).post(this::checkNewsVersion);
		new Handler(getMainLooper()).postDelayed(this::checkLastErrorDelayed,
				longAnimDuration * 3);
		new Handler(getMainLooper()).postDelayed(this::loadAdsIfActive,
				longAnimDuration * 5);
		new Handler(getMainLooper()).postDelayed(this::checkUpdateDelayed,
				longAnimDuration * 10);
	}

	/**
	 * Asks the launcher to pin the app widget. A snackbar replaces the prompt when pinning is not
	 * supported or the request is refused. A true result only means the request was sent, not that
	 * a widget was placed.
	 */
	private void requestWidgetPin() {
		AppWidgetManager widgetManager = getSystemService(AppWidgetManager.class);
		ComponentName widgetProviderName = new ComponentName(getApplicationContext(),
				WidgetProvider.class);
		if (widgetManager != null && widgetManager.isRequestPinAppWidgetSupported()) {
			if (!widgetManager.requestPinAppWidget(widgetProviderName, null, null))
				CommonUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_widget_pin_not_pinned, Snackbar.LENGTH_LONG);
		} else
			CommonUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_widget_pin_not_supported,
					Snackbar.LENGTH_LONG);
	}

	/**
	 * True when at least one instance of this app's widget provider exists; showNewsDialog uses it
	 * to hide the add-widget button.
	 */
	private boolean hasWidgetPinned() {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		int ids[] = widgetManager.getAppWidgetIds(new ComponentName(getApplicationContext()
				, WidgetProvider.class));
		return ids != null && ids.length > 0;
	}

	/**
	 * Persists the set under "searchHistoryTop"; an empty or null set is never written, so the
	 * stored copy then keeps its earlier value.
	 */
	private void saveSearchHistory() {
		if (searchHistory == null || searchHistory.size() < 1) return;
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putStringSet("searchHistoryTop", searchHistory).apply();
	}

	/**
	 * Case-insensitive membership test, so "rose" matches a stored "Rose". Null or empty terms
	 * count as present, which keeps addSearchHistory from storing them.
	 */
	private boolean isInHistory(String term) {
		if (term == null || term.isEmpty()) return true;
		for (String str : searchHistory)
			if (str.equalsIgnoreCase(term)) return true;
		return false;
	}
	
	/**
	 * Adds a new term, rebuilds the adapter from the set through loadSearchHistory(false) and
	 * persists. Terms are ignored once the set holds more than 20 entries, so it stops growing at
	 * 21.
	 */
	private void addSearchHistory(String term) {
		if (searchHistory.size() > 20 || isInHistory(term))
			return;
		searchHistory.add(term);
		historyAdapter.notifyDataSetChanged();
		loadSearchHistory(false);
		saveSearchHistory();
	}

	/**
	 * Runs on resume. If the stored language (taken as "fa" when missing) differs from the one
	 * this instance started with, for example after a change in settings, it applies the locale
	 * and relaunches the same intent with fades.
	 */
	private void restartOnLanguageChange() {
		String lang = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("appLang", "fa");
		if (!appLanguage.equalsIgnoreCase(lang)) {
			LocaleHelper.applyLocale(this);
			Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Finishing before startActivity lets the relaunch reuse this activity's intent,
			// extras and action included, while the old instance leaves.
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
	
	/**
	 * Builds an update request from the app name, a fixed version name and code, and the package
	 * name. Constructing it is all this method does; the reply comes back through
	 * onVersionResponse.
	 */
	private void checkVersionUpdate() {
		new BugReportApi.UpdateRequest(appName, "5.0", String.valueOf(52526), getPackageName()
				, this::onVersionResponse);
	}

	/**
	 * News for this version is shown at most once: the preference key is the version string
	 * itself, set to true when the dialog closes. An empty news string skips it too.
	 */
	private void checkNewsVersion() {
		boolean skipNews = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("5.0", false)
				|| getString(R.string.ver_news_50).isEmpty();
		if (!skipNews) showNewsDialog("5.0", "4.0");
	}

	/**
	 * The shared body is the text, a blank line, the url, a blank line, a braced footer ending
	 * with the app name, and then the short link. Both arguments must be non-null, because concat
	 * throws on null.
	 */
	public void shareText(String text, String url) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		String shareBodyText = text.concat("\n\n")
				.concat(url) .concat("\n\n")
				.concat("{") .concat(getString(R.string.share_footer_desc))
				.concat(" ") .concat(appName) .concat("}\n")
				.concat(getString(R.string.short_url));
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, appName));
	}

	/**
	 * On the lines screen the text-selection action mode starts with an emptied menu, so no
	 * selection items show there; other screens keep the default items.
	 */
	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
		String currentFragment = getCurrentFragmentTag();
		if (FRAG_TAG_LINES.equals(currentFragment)) {
			Menu menu = mode.getMenu();
			menu.clear();
		}
		super.onSupportActionModeStarted(mode);
	}

	/**
	 * GONE rather than INVISIBLE, so the content below moves up into the freed space.
	 */
	public void setActionBarVisible(boolean visible) {
		findViewById(R.id.rl_ma_ActionBar).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * A non-null title is needed; an empty title leaves the dialog without a title row.
	 */
	public void showInfoDialog(String title, String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (!title.isEmpty()) builder.setTitle(title);
		builder.setMessage(text);
		builder.setPositiveButton(R.string.msg_close, null);
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * The first parameter becomes the message body. With copyOption, a neutral button copies that
	 * same text and closes the dialog.
	 */
	public void showTextDialog(final String title, boolean copyOption) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(title);
		builder.setPositiveButton(R.string.msg_close, null);
		if (copyOption) builder.setNeutralButton(R.string.msg_copy, (dialog, which)
				-> onCopyClicked(title, dialog, which));
		builder.setCancelable(true);
		builder.show();
	}
	
	private void onCopyClicked(String title, DialogInterface dialog, int which) {
		copyText(this, title);
		dialog.dismiss();
	}

	public static void copyText(BaseActivity activity, String text) {
		copyToClipboard(activity, text, "");
	}

	/**
	 * Does nothing for a null, finishing or destroyed activity. Otherwise it copies a plain-text
	 * clip labelled appName and shows the prefix, a space and the copied message. A null prefix
	 * counts as empty, so copyText's message begins with a space.
	 */
	public static void copyToClipboard(BaseActivity activity, String text, String messagePrefix) {
		if (activity == null || activity.isFinishing()) return;
		// isDestroyed exists from API 17 on, hence the version guard before calling it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) return;
		ClipboardManager clipboard = (ClipboardManager)
				activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(appName, text);
		if (clipboard != null) {
			clipboard.setPrimaryClip(clip);
			String message = (messagePrefix == null ? "" : messagePrefix)
					+ " ".concat(activity.getString(R.string.msg_text_copied));
			CommonUtils.showSnackbarText(activity.findViewById(android.R.id.content)
					, message, Snackbar.LENGTH_LONG);
		}
	}

	/**
	 * The server's <br> markers become line breaks after the update-exists message. The update
	 * button goes through onRateClicked to the store page.
	 */
	public void showUpdateDialog(String updateText) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_update, null);
		TextView updateTextView = view.findViewById(R.id.tv_du_Notes);
		String text = getString(R.string.msg_update_exists).concat(" \n")
				.concat(updateText.replace("<br>", "\n"));
		updateTextView.setText(text);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setTitle(appName);
		builder.setView(view);
		builder.setPositiveButton(R.string.msg_update, this::onRateClicked);
		builder.setNegativeButton(R.string.msg_close, (dialog, which) -> dialog.dismiss());
		builder.setCancelable(true);
		builder.show();
	}
	
	/**
	 * Posts rateApp to run after the click has been handled, then closes the dialog.
	 */
	private void onRateClicked(DialogInterface dialog, int which) {
		new Handler(getMainLooper()).post(this::rateApp);
		dialog.dismiss();
	}
	
	/**
	 * Maps the fragment now shown in the container to its tag by class. Any class not listed here,
	 * the bookmarks screen included, gives "", and callers treat that as no known screen.
	 */
	private String getCurrentFragmentTag() {
		androidx.fragment.app.Fragment fragment = getSupportFragmentManager()
				.findFragmentById(R.id.fcv_ma_Container);
		if (fragment instanceof StartFragment) return FRAG_TAG_START;
		if (fragment instanceof PoetsFragment) return FRAG_TAG_POETS;
		if (fragment instanceof TitlesFragment) return FRAG_TAG_TITLES;
		if (fragment instanceof NamesFragment) return FRAG_TAG_NAMES;
		if (fragment instanceof LinesFragment) return FRAG_TAG_LINES;
		if (fragment instanceof SearchFragment) return FRAG_TAG_SEARCH;
		if (fragment instanceof StarsFragment) return FRAG_TAG_STARS;
		if (fragment instanceof NotesFragment) return FRAG_TAG_NOTES;
		if (fragment instanceof NoteFragment) return FRAG_TAG_NOTE;
		if (fragment instanceof OmenFragment) return FRAG_TAG_OMEN;
		if (fragment instanceof BioListFragment) return FRAG_TAG_BIO_LIST;
		if (fragment instanceof BioFragment) return FRAG_TAG_BIO;
		if (fragment instanceof PoesyFragment) return FRAG_TAG_POESY;
		if (fragment instanceof DailyPoemFragment) return FRAG_TAG_DAILY_POEM;
		return "";
	}
	
	/**
	 * Only a non-blank reply starting with NEWVERSION, in any letter case, opens the dialog; the
	 * whole reply, prefix included, becomes the update text.
	 */
	private void onVersionResponse(String response) {
		if (response != null && !response.trim().isEmpty()
				&& response.toUpperCase(Locale.ENGLISH).startsWith("NEWVERSION"))
			showUpdateDialog(response);
	}
	
	/**
	 * Shown only for launcher starts and the widget's gotoapp action, so other intents, such as
	 * widget search, never see it. The older version's news is appended when its key is unset.
	 * Closing the dialog marks both versions as seen.
	 */
	private void showNewsDialog(String version, String oldVersion) {
		if (isFinishing()) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;
		String action = getIntent().getAction();
		if (!Intent.ACTION_MAIN.equalsIgnoreCase(action)
				&& !"com.dalverex.nebesht.action.gotoapp".equalsIgnoreCase(action))
			return;
		
		boolean oldNewsSeen = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(oldVersion, false);
		String text = getString(R.string.about_version).concat(" ")
				.concat(CommonUtils.toLocalizedString(version)).concat("\n")
				.concat(getString(R.string.ver_news_50));
		if (!oldNewsSeen) text = text.concat("\n").concat(getString(R.string.about_version))
				.concat(" ").concat(CommonUtils.toLocalizedString(oldVersion))
				.concat("\n").concat(getString(R.string.ver_news_40));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setTitle(R.string.about_news);
		builder.setMessage(text);
		builder.setCancelable(true);
		builder.setNeutralButton(R.string.msg_close, null);
		// Pinning widgets needs API 26 (O); the add button appears only there and only while no
		// widget of this app is placed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !hasWidgetPinned())
			builder.setNegativeButton(R.string.msg_widget_add, this::onAddWidgetClicked);
		// The positive button opens the image creator through onImageClicked.
		builder.setPositiveButton(R.string.image, this::onImageClicked);
		builder.setOnDismissListener(dialog -> onNewsDismissed(version, oldNewsSeen, oldVersion, dialog));
		builder.show();
	}
	
	private void onAddWidgetClicked(DialogInterface dialog, int which) {
		requestWidgetPin();
	}

	private void onImageClicked(DialogInterface dialog, int which) {
		openImageCreator(this);
	}
	
	/**
	 * Called on any dismissal, button clicks included, since each button also dismisses the
	 * dialog; the older key is written only when it was still unset.
	 */
	private void onNewsDismissed(String version, boolean oldNewsSeen, String oldVersion, DialogInterface dialog) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(version, true).apply();
		if (!oldNewsSeen) PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(oldVersion, true).apply();
	}
	
	/**
	 * Delayed callbacks check isFinishing because the activity may have closed during the delay;
	 * the ads and update callbacks below do the same.
	 */
	private void checkLastErrorDelayed(){
		if (isFinishing())
			return;
		checkLastError();
	}
	
	/**
	 * Returns true unless the constant flavour string starts with the checked prefix. In that
	 * branch ads are allowed only from a fixed calendar moment on; Calendar.MONTH is zero-based,
	 * hence the minus one.
	 */
	public static boolean isAdsAllowed() {
		//noinspection ConstantConditions
		if ("playStoreAll".toLowerCase(Locale.ENGLISH).startsWith("cafebazar")) {
			Calendar ct = Calendar.getInstance();
			ct.set(Calendar.YEAR, 2019);
			ct.set(Calendar.MONTH, 05 - 1);
			ct.set(Calendar.DAY_OF_MONTH, 28);
			return System.currentTimeMillis() >= ct.getTimeInMillis();
		}
		return true;
	}
	
	private void loadAdsIfActive(){
		if (isFinishing())
			return;
		loadAd();
	}
	
	private void checkUpdateDelayed(){
		if (isFinishing())
			return;
		checkVersionUpdate();
	}
	
	/**
	 * If the "lastError" flag is set, it collects debug info and shows a dialog that can't be
	 * cancelled, whose one button opens the bug report. When collectDebugInfo returns null, the
	 * flag is reset instead, so the prompt doesn't come back.
	 */
	private void checkLastError(){
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("lastError", false)) {
			Bundle debugInfo = BugReportDialog.collectDebugInfo(this, null);
			if (debugInfo == null) {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putBoolean("lastError", false).apply();
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.mnu_bug_report);
			builder.setMessage(R.string.msg_last_error);
			//noinspection CodeBlock2Expr
			builder.setNeutralButton(R.string.msg_send, (dialog, which)
					-> onSendErrorClicked(debugInfo, dialog, which));
			builder.setCancelable(false);
			builder.show();
		}
	}
	
	private void onSendErrorClicked(Bundle debugInfo, DialogInterface dialog, int which) {
		Dialog reportDialog = new BugReportDialog(this, debugInfo);
		reportDialog.setOnDismissListener(this::onLastErrorDismissed);
		reportDialog.show();
	}
	
	/**
	 * Hides the keyboard after shortAnimDuration, so this runs only once the report dialog's
	 * window has gone.
	 */
	private void onLastErrorDismissed(DialogInterface dialog) {
		//noinspection CodeBlock2Expr
		new Handler(getMainLooper()).postDelayed(
				() -> hideSoftKeyboard(), shortAnimDuration);
	}
	
	/**
	 * Creates a new banner on each call, replacing anything in the container. The width in dp is
	 * the container's pixel width divided by density, or the screen width before layout. For
	 * example, 1080 px at density 2.75 gives 392 dp for the adaptive size.
	 */
	private void loadAd() {
		adContainer = findViewById(R.id.fl_ma_adContainer);
		if (adContainer == null) return;
		AdView adView = new AdView(this);
		// Kept in the field so onPause, onResume and onDestroy can forward lifecycle calls to the
		// banner.
		this.adView = adView;
		adView.setAdUnitId(getString(R.string.banner_ad_unit_id_main));
		adContainer.removeAllViews();
		adContainer.addView(adView);
		float scale = getResources().getDisplayMetrics().density;
		float adWidthPixels = adContainer.getWidth();
		if (adWidthPixels == 0) {
			adWidthPixels = CommonUtils.getScreenWidth(this);
		}
		int adWidth = (int) (adWidthPixels / scale);
		// Get the adaptive ad size and set it to the view.
		AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
		adView.setAdSize(adSize);
		// Show the container only once an ad is loaded.
		//noinspection ConstantConditions
		adContainer.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				//noinspection ConstantConditions
				adContainer.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
			
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				//noinspection ConstantConditions
				adContainer.setVisibility(View.GONE);
				super.onAdFailedToLoad(loadAdError);
			}
		});
		// A load is only requested when ads are allowed; otherwise the banner stays attached but
		// empty and the container stays hidden.
		if (isAdsAllowed()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}
	
	/**
	 * Starts ImageActivity through the loader callback only when status is true, no code is given
	 * and the bundle holds a positive id; a missing key reads as -1 and does nothing. The
	 * isFinishing check ignores late callbacks.
	 */
	public static void openImageCreator(BaseActivity activity) {
		ImageIdLoader.loadImageNameId(activity, (status, code, nameIdBundle) -> {
			if (activity.isFinishing()) return;
			if (status && code == null && nameIdBundle != null) {
				long imageNameId = nameIdBundle.getLong("ARG_IMAGE_NAME_ID", -1);
				if (imageNameId > 0) {
					activity.startActivity(new Intent(activity, ImageActivity.class)
							.putExtra("ARG_NAME_ID", imageNameId)
							.putExtra("ARG_TEXT", "imageCreatorSeen"));
				}
			}
		});
	}
	
	/**
	 * Works in two modes. Off the lines screen it runs a top search through SearchFragment and
	 * records the scope it came from. On the lines screen it highlights the term in the open poem
	 * instead. Both need at least two characters after trimming, so " a " becomes "a" and is
	 * rejected.
	 */
	private void performSearch(View view) {
		androidx.fragment.app.Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fcv_ma_Container);
		String term = searchInput.getText().toString().trim();
		if (!FRAG_TAG_LINES.equals(getCurrentFragmentTag())) {
			if (term.length() < 2) {
				CommonUtils.showSnackbar(findViewById(android.R.id.content)
						, R.string.msg_search_error_text, Snackbar.LENGTH_LONG);
				return;
			}
			// Clicking the search button toggles searchActive back off, which closes the search
			// bar before the keyboard is hidden.
			searchButton.callOnClick();
			CommonUtils.hideKeyboard(view);
			if (frag instanceof TitlesFragment) {
				TitlesFragment t = (TitlesFragment) frag;
				// When the titles list was itself opened from a titles screen, its poetId value is
				// kept as the title scope; otherwise it is kept as the poet scope.
				if (FRAG_TAG_TITLES.equals(t.from)) {
					lastTitleId = t.poetId;
					lastPoetId = -1;
				} else {
					lastPoetId = t.poetId;
					lastTitleId = -1;
				}
			}
			if (frag instanceof NamesFragment) {
				lastTitleId = ((NamesFragment) frag).titleId;
				lastPoetId = -1;
			}
			addSearchHistory(term);
			navigateTo(AP_GOTO_TOP_SEARCH, null, SearchFragment.createTopSearchArgs(term));
		}
		else {
			if (term.length() < 2) {
				CommonUtils.showSnackbar(findViewById(android.R.id.content)
						, R.string.msg_search_error_text2, Snackbar.LENGTH_LONG);
				return;
			}
			searchButton.callOnClick();
			CommonUtils.hideKeyboard(view);
			if (frag instanceof LinesFragment)
				((LinesFragment) frag).highlightSearch(term);
		}
	}

	/**
	 * Lets the shown fragment take back first; each handler returns true when it used the press.
	 * An open search bar then just closes. Otherwise the default pop runs, and an
	 * IllegalStateException from it finishes the activity. Last, the bar buttons are set from the
	 * fragment now on top.
	 */
	@Override
	public void onBackPressed() {
		boolean handled = false;
		androidx.fragment.app.Fragment fragment = getSupportFragmentManager()
				.findFragmentById(R.id.fcv_ma_Container);
		if (fragment instanceof PoetsFragment)
			handled = ((PoetsFragment) fragment).clearSearchText();
		if (fragment instanceof SearchFragment)
			handled = ((SearchFragment) fragment).cancelOngoingSearch();
		if (fragment instanceof NoteFragment)
			handled = ((NoteFragment) fragment).confirmDiscardChanges();
		if (fragment instanceof PoesyFragment)
			handled = ((PoesyFragment) fragment).handleBack();
		if (fragment instanceof LinesFragment)
			handled = ((LinesFragment) fragment).handleBackPressed();
		// This check comes after the fragment handlers, so a fragment may already have acted on
		// this press when the search bar closes.
		if (searchActive) {
			searchCancelButton.callOnClick();
			return;
		}
		if (!handled)
			try {
				super.onBackPressed();
			}
			catch (IllegalStateException ex) {
				finish();
			}
		// Read after the pop, so it names the fragment the pop revealed; "" skips the button
		// update.
		String currentFragment = getCurrentFragmentTag();
		if (currentFragment != null && !currentFragment.isEmpty()) {
			boolean showSearch = false, showLogo = false, showNight = false, showMenu = false;
			switch (currentFragment) {
				case FRAG_TAG_POETS:
				case FRAG_TAG_SEARCH:
				case FRAG_TAG_BIO_LIST:
				case FRAG_TAG_OMEN:
				case FRAG_TAG_POESY:
				case FRAG_TAG_DAILY_POEM:
				case FRAG_TAG_BOOKMARKS:
				case FRAG_TAG_STARS:
				case FRAG_TAG_NOTES:
				case FRAG_TAG_NOTE:
				case FRAG_TAG_BIO:
					showSearch = false;
					showLogo = true;
					showNight = false;
					showMenu = true;
					break;
				case FRAG_TAG_TITLES:
				case FRAG_TAG_NAMES:
				case FRAG_TAG_LINES:
					showSearch = true;
					showLogo = false;
					showNight = false;
					showMenu = true;
					break;
				// Only the start screen shows the night-mode button, and only the titles, names
				// and lines screens show search.
				case FRAG_TAG_START:
					showSearch = false;
					showLogo = false;
					showNight = true;
					showMenu = true;
					break;
			}
			updateButtonVisibility(showSearch, showLogo, showNight, showMenu);
		}
	}

	/**
	 * Search and cancel both flip the same flag, so either button closes what the other opened.
	 */
	private void onSearchButtonClick(View v) {
		searchActive = !searchActive;
		updateSearchUi();
	}

	private void onSearchCancelClick(View v) {
		searchActive = !searchActive;
		updateSearchUi();
	}

	/**
	 * Swaps the search button for cancel and the title for the input, hides the menu, and focuses
	 * the input with its text selected so typing replaces the last term. Focus errors are ignored.
	 * The keyboard is toggled on open and hidden on close.
	 */
	private void updateSearchUi() {
		animateScaleY(searchButton, !searchActive);
		animateScaleY(searchCancelButton, searchActive);
		animateScaleX(searchInput, searchActive);
		animateScaleY(titleText, !searchActive);
		menuButton.setVisibility(searchActive ? View.GONE : View.VISIBLE);
		if (searchActive) {
			try {
				searchInput.requestFocus();
				searchInput.selectAll();
			}
			catch (Exception ignore) {
			}
			CommonUtils.toggleKeyboard(this);
		} else {
			CommonUtils.hideKeyboard(searchInput);
		}
	}

	/**
	 * Closes an open search bar first, through its button, so the bar is back to title mode before
	 * each button is scaled in or out; animateScaleY skips views already in the wanted state.
	 */
	private void updateButtonVisibility(boolean search, boolean logo, boolean night, boolean menu) {
		if (searchActive) searchButton.callOnClick();
		animateScaleY(searchButton, search);
		animateScaleY(logoButton, logo);
		animateScaleY(nightModeButton, night);
		animateScaleY(menuButton, menu);
	}
	
	/**
	 * Keeps the menu button selected while the popup is up; onMenuItemSelected clears it. The two
	 * booleans come from the current screen: not the start screen, and the lines screen.
	 */
	private void showMenu(View v) {
		menuButton.setSelected(true);
		MainMenuPopup.showMainMenu(this
				, menuButton
				, nightMode
				, !FRAG_TAG_START.equals(getCurrentFragmentTag())
				, FRAG_TAG_LINES.equals(getCurrentFragmentTag())
				, this::onMenuItemSelected);
	}

    /**
     * Shows the full title in a copyable dialog when it wraps or on the lines screen, with each "
     * > " turned into a line break, so "A > B" shows as two lines.
     */
    private void onTitleClick(View view) {
		if (titleText.getLineCount() > 1 || FRAG_TAG_LINES.equals(getCurrentFragmentTag())) {
			String title = titleText.getText().toString().replace(" > ", "\n");
			showTextDialog(title, true);
		}
    }
	
	/**
	 * On finger lift, handles taps on the field's compound drawables; getCompoundDrawables uses
	 * index 0 for left and 2 for right. A right-drawable tap is consumed and does nothing more, a
	 * left-drawable tap starts a search, and anything else returns false so normal editing goes
	 * on.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private boolean onSearchTouch(View v, MotionEvent event) {
		final int DRAWABLE_LEFT = 0;
		final int DRAWABLE_RIGHT = 2;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The right drawable's hit area is measured from the view's right edge, e.g. width 600
			// with a 48 px drawable accepts touches at x 552 or more.
			if (searchInput.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
				int searchRight = searchInput.getWidth() -
						searchInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width();
				if (event.getX() >= searchRight) {
					return true;
				}
			}
			// The left hit area runs from x 0 to the drawable's width, so a 48 px drawable takes
			// taps at x 48 or less.
			if (searchInput.getCompoundDrawables()[DRAWABLE_LEFT] != null) {
				int backRight = searchInput.getCompoundDrawables()[DRAWABLE_LEFT].getBounds().width();
				if (event.getX() <= backRight) {
					performSearch(v);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The second parameter holds the IME action id; search, done and go all start performSearch,
	 * and other actions go back to the default handling.
	 */
	private boolean onSearchEditorAction(TextView v, int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == EditorInfo.IME_ACTION_SEARCH
				|| keyCode == EditorInfo.IME_ACTION_DONE
				|| keyCode == EditorInfo.IME_ACTION_GO) {
			performSearch(searchInput);
			handled = true;
		}
		return handled;
	}

    /**
     * With loadFromPrefs it copies the stored set; otherwise it keeps the in-memory one. Either
     * way a new adapter is built from a list snapshot, so later changes to the set need another
     * call before they show as suggestions.
     */
    private void loadSearchHistory(boolean loadFromPrefs) {
		if (loadFromPrefs) {
			Set<String> stored = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getStringSet("searchHistoryTop", new HashSet<>());
			// The set returned by SharedPreferences must not be modified, so work on a copy.
			searchHistory = stored == null ? null : new HashSet<>(stored);
		}
		// Covers a null from preferences, so searchHistory is never null after this call.
		if (searchHistory == null) searchHistory = new HashSet<>();
		historyAdapter = new SuggestionAdapter(this,
				R.layout.item_search_history, new ArrayList<>(searchHistory));
		searchInput.setAdapter(historyAdapter);
	}

	/**
	 * The selection is cleared before the null check, so the menu button resets even when the
	 * popup closes with no item.
	 */
	private void onMenuItemSelected(View view, int itemId) {
		menuButton.setSelected(false);
		if (view == null) return;
        if (itemId == R.id.tv_pmm_Home) {
            // Home pops every back-stack entry; the start fragment was added without an entry, so
            // it is what remains.
            if (!FRAG_TAG_START.equals(getCurrentFragmentTag()))
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else if (itemId == R.id.tv_pmm_Settings) {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
		} else if (itemId == R.id.tv_pmm_NightMode) {
            toggleNightMode();
		} else if (itemId == R.id.tv_pmm_Invite) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            String shareBody = getString(R.string.msg_invite, appName).concat("\n").concat(getString(R.string.invitation_url));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.mnu_invite)));
		} else if (itemId == R.id.tv_pmm_Rate) {
            rateApp();
		} else if (itemId == R.id.tv_pmm_BugReport) {
            showBugReport();
		} else if (itemId == R.id.tv_pmm_ErrorReport) {
            showErrorReport();
		} else if (itemId == R.id.tv_pmm_About) {
            startActivity(new Intent(getApplicationContext(), AboutActivity.class));
		} else if (itemId == R.id.tv_pmm_Exit) {
            // Exit posts finish with a 50 ms delay instead of finishing inside the popup callback.
            new Handler(Looper.getMainLooper()).postDelayed(
                    this::finish, 50);
        }
    }
	
	private void onExitConfirmed(DialogInterface dialog, int which) {
		finish();
	}
	
	/**
	 * Reports an error in the open poem. It needs the lines screen plus a positive name id and a
	 * non-blank page title; anything else shows the generic line-screen error snackbar.
	 */
	private void showErrorReport() {
		if (FRAG_TAG_LINES.equals(getCurrentFragmentTag())) {
			androidx.fragment.app.Fragment fragment = getSupportFragmentManager()
					.findFragmentById(R.id.fcv_ma_Container);
			if (fragment instanceof LinesFragment) {
				LinesFragment f = (LinesFragment) fragment;
				String title = f.getPageTitle();
				long nameId = f.getNameId();
				if (nameId <= 0 || title == null || title.trim().isEmpty()) {
					showMessage(this, R.string.error_msg_error_line_fragment);
					return;
				}
				Dialog reportDialog = new ErrorReportDialog(this, nameId, title);
				reportDialog.setOnDismissListener(this::onErrorReportDismissed);
				reportDialog.show();
			}
		} else {
			showMessage(this, R.string.error_msg_error_line_fragment);
		}
	}

	private void showBugReport() {
		Dialog reportDialog = new BugReportDialog(this);
		reportDialog.setOnDismissListener(this::onBugReportDismissed);
		reportDialog.show();
	}
	
	private void onErrorReportDismissed(DialogInterface dialog) {
		//noinspection CodeBlock2Expr
		new Handler(getMainLooper()).postDelayed(() ->
				hideSoftInputView(), shortAnimDuration);
	}
	
	private void onBugReportDismissed(DialogInterface dialog) {
		//noinspection CodeBlock2Expr
		new Handler(getMainLooper()).postDelayed(() ->
				hideSoftKeyboard(), shortAnimDuration);
	}
	
	/**
	 * Uses the decor view's window token, so the keyboard closes without knowing which view holds
	 * focus; hideSoftInputView does the same.
	 */
	private void hideSoftKeyboard() {
		if (isFinishing()) return;
		InputMethodManager inputManager = (InputMethodManager)
				getSystemService(INPUT_METHOD_SERVICE);
		if (inputManager != null)
			inputManager.hideSoftInputFromWindow(getWindow().getDecorView()
							.getRootView().getWindowToken(),
					0);
	}

	private void hideSoftInputView() {
		if (isFinishing()) return;
		InputMethodManager imm = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
							.getRootView().getWindowToken(),
					0);
	}
	
	/**
	 * Deferred from onCreate so setupViews runs after the start fragment is up; skipped if the
	 * activity is already closing.
	 */
	private void delayedSetup(){
		if (isFinishing())
			return;
		setupViews();
	}
	
	/**
	 * Shown when the database copy fails; it can't be cancelled, its only button finishes the
	 * activity, and the message includes MIN_FREE_SPACE in local digits.
	 */
	private void showDbFailure(){
		if (isFinishing())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.stat_sys_warning);
		builder.setTitle(R.string.msg_error);
		builder.setMessage(getString(R.string.msg_db_failure, CommonUtils.toLocalizedString(String.valueOf(MIN_FREE_SPACE))));
		builder.setCancelable(false);
		builder.setNeutralButton(R.string.mnu_exit, this::onExitConfirmed);
		builder.show();
	}

	public String getTitleText() {
		return titleText.getText().toString();
	}
	
	public void setTitleText(String newText, int textSizeType) {
		setTitleTextWithId(newText, -1, textSizeType);
	}

	/**
	 * Blank text is ignored. The id is stored as the view tag only when positive, so the -1 passed
	 * by setTitleText keeps the previous tag.
	 */
	public void setTitleTextWithId(final String newText, long id, final int textSizeType) {
		if (newText.trim().isEmpty()) return;
		animateTitleChange(titleText, newText, textSizeType);
		if (id > 0) titleText.setTag(id);
	}
	
	/**
	 * Fades the title out, then sets size and text, then fades in; each half lasts
	 * shortAnimDuration. The same text after trimming does nothing. Size type 3 is large, 2
	 * medium, 1 small and 0 micro; any other value keeps the current size.
	 */
	private void animateTitleChange(final TextView view, final String text, final int textSizeType){
		if (view == null) return;
		if (view.getText().toString().trim().equals(text.trim())) return;
		ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(view,
				View.ALPHA, 1f, 0f);
		alphaAnimation.setDuration(shortAnimDuration);
		alphaAnimation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				switch (textSizeType) {
					case 3:
						view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
						break;
					case 2:
						view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium);
						break;
					case 1:
						view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall);
						break;
					case 0:
						view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMicro);
						break;
				}
				view.setText(text);
				ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
				alphaAnimation.setDuration(shortAnimDuration);
				alphaAnimation.start();
			}
		});
		//noinspection ConstantConditions
		view.clearAnimation();
		alphaAnimation.start();
	}
	
	private void onNightButtonClick(View v) {
		toggleNightMode();
	}
	
	/**
	 * Flips the flag, then animates the content overlay between transparent and overlay colour
	 * over 3x the long duration. The bar moves between primary and night status colour over the
	 * same length, starting one long duration later: with 500 ms, 1500 ms with the bar starting at
	 * 500 ms. The status bar changes at once.
	 */
	private void toggleNightMode() {
		nightMode = !nightMode;
		int colorPrimary = ContextCompat.getColor(this
				, R.color.colorPrimary);
		int colorOverlay = ContextCompat.getColor(this
				, R.color.colorOverlay);
		int colorStatus = ContextCompat.getColor(this
				, R.color.colorStatusBarNight);
		animateBackground(findViewById(android.R.id.content),
				nightMode ? 0 : colorOverlay,
				nightMode ? colorOverlay : 0,
				longAnimDuration * 3, 0);
		animateBackground(findViewById(R.id.rl_ma_ActionBar),
				nightMode ? colorPrimary : colorStatus,
				nightMode ? colorStatus : colorPrimary,
				longAnimDuration * 3, longAnimDuration);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(nightMode ? colorStatus
					: colorPrimary);
		}
		// Persisted so isNightMode, applyTheme and syncNightTheme agree with this instance on
		// later reads.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putBoolean("nightMode", nightMode).apply();
		animateNightModeIcon();
	}
	
	/**
	 * Sets the same colours as toggleNightMode instantly, from the stored preference rather than
	 * any activity field, so it can be applied to any activity's views.
	 */
	public static void applyTheme(AppCompatActivity activity
			, View contentView, View actionBarView) {
		boolean nightMode = isNightMode(activity);
		int colorPrimary = ContextCompat.getColor(activity
				, R.color.colorPrimary);
		int colorOverlay = ContextCompat.getColor(activity
				, R.color.colorOverlay);
		int colorStatus = ContextCompat.getColor(activity
				, R.color.colorStatusBarNight);
		contentView.setBackgroundColor(nightMode ? colorOverlay : 0);
		actionBarView.setBackgroundColor(nightMode ? colorStatus : colorPrimary);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().setStatusBarColor(nightMode ? colorStatus
					: colorPrimary);
		}
	}
	
	/**
	 * ArgbEvaluator blends each colour channel separately; 0 is fully transparent black, so a run
	 * from 0 fades the overlay in.
	 */
	private void animateBackground(View view, int oldColor, int newColor
			, long duration, long delay){
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator()
				, oldColor, newColor);
		colorAnimation.setDuration(duration);
		colorAnimation.setStartDelay(delay);
		colorAnimation.addUpdateListener(animator -> view.setBackgroundColor((Integer) animator.getAnimatedValue()));
		colorAnimation.start();
	}
	
	/**
	 * On resume, if the stored preference no longer matches this instance's flag, for example
	 * after a settings change, it applies the colours instantly, then flips the flag so the icon
	 * picks the right image.
	 */
	private void syncNightTheme(){
		boolean sysNightMode = isNightMode(this);
		if (sysNightMode == nightMode) return;
		
		applyTheme(this, findViewById(android.R.id.content), findViewById(R.id.rl_ma_ActionBar));
		nightMode = !nightMode;
		animateNightModeIcon();
	}

	/**
	 * Swaps the icon at the middle of a fade-out and fade-in, showing the day icon while night
	 * mode is on. The 15 dp padding converts by density, e.g. 15 x 2.75 = 41 px.
	 */
	private void animateNightModeIcon(){
		ObjectAnimator iconFadeOut = ObjectAnimator.ofFloat(nightModeButton, View.ALPHA, 1f, 0f);
		iconFadeOut.setDuration(shortAnimDuration);
		iconFadeOut.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
						, 15, getResources().getDisplayMetrics());
				nightModeButton.setPadding(padding, padding, padding, padding);
				nightModeButton.setImageResource(nightMode ?
						R.drawable.ic_day_mode :
						R.drawable.ic_night_mode);
				ObjectAnimator iconFadeIn = ObjectAnimator.ofFloat(nightModeButton, View.ALPHA, 0f, 1f);
				iconFadeIn.setDuration(shortAnimDuration);
				iconFadeIn.start();
			}
		});
		nightModeButton.clearAnimation();
		iconFadeOut.start();
	}
	
	public static boolean isNightMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("nightMode", false);
	}
	
	 /**
	  * Returns the trimmed text of the first clip item, or "" with a snackbar when there is no
	  * clip or the item has no text.
	  */
	 public String readClipboardText() {
		// Gets a handle to the clipboard service.
		ClipboardManager clipboard = (ClipboardManager)
				getSystemService(Context.CLIPBOARD_SERVICE);

		String text = "";
			if (clipboard != null && clipboard.getPrimaryClip() != null) {
				// Gets the clipboard as text.
				ClipData copiedContent = clipboard.getPrimaryClip();
				ClipData.Item item = copiedContent.getItemAt(0);
				CharSequence seq = (item == null) ? null : item.getText();
				if (seq == null || seq.toString().isEmpty())
					CommonUtils.showSnackbar(findViewById(android.R.id.content)
							, R.string.msg_paste_empty, Snackbar.LENGTH_LONG);
				else
					text = seq.toString().trim();
			}
			else
				CommonUtils.showSnackbar(findViewById(android.R.id.content)
						, R.string.msg_paste_empty, Snackbar.LENGTH_LONG);
		return text;
	}

	/**
	 * Prepares the poem database off the main thread and reports progress to the first-run
	 * progress bar. It holds the activity only weakly, so a destroyed activity is not kept alive
	 * and every step checks for it. Success hides the first-run panel, runs setupViews and opens
	 * the start screen; failure shows the database error dialog.
	 */
	static class DataUnzipTask extends BackgroundTask<Void,
            Integer, Boolean> {
        private final WeakReference<MainActivity> activityRef;

        DataUnzipTask(MainActivity activity) {
            //Save a weak reference to the activity
            activityRef = new WeakReference<>(activity);
        }

		@Override
		@SuppressLint("ApplySharedPref")
		protected Boolean doInBackground(Void... voids) {
            //If the activity is gone, just return false
            MainActivity activity = activityRef.get();
            if (activity == null) return false;
            // Built with the application context so the helper never keeps a reference to the
            // activity.
            PoemDatabase databaseHelper =
					new PoemDatabase(activity.getApplicationContext());
            try {
				return databaseHelper.ensureDatabase(new
						DatabaseCopier.CopyListener() {
					@Override
					public void onProgress(int progress) {
						try {
							// Errors while publishing progress are swallowed so a progress update
							// can't abort the copy.
							publishProgress(progress);
						} catch (Exception ignore) {
						}
					}
				});
			}
			finally {
            	// Closing runs whatever the result, and close errors are ignored so they don't
            	// replace the returned value or an exception already in flight.
            	try {
					databaseHelper.close();
				}
            	catch (Throwable th){

				}
			}
        }

        @Override
        protected void onPostExecute(Boolean result) {
            MainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            try {
                if (result) {
                    activity.findViewById(R.id.ll_ma_FirstRun)
                            .setVisibility(View.GONE);
                    activity.setupViews();
                    activity.navigateTo(AP_START, null, null);
                }
                else {
                    activity.showDbFailure();
                }
            } catch (IllegalStateException ignore) {
            }
        }

        @Override
        protected void onProgressUpdate(Integer... updatedArgs) {
            MainActivity activity = activityRef.get();
            // Update the UI here
            try {
                if (activity != null && !activity.isFinishing()) {
                    ((ProgressBar)activity.findViewById(R.id.pb_ma_Unzip))
                            .setProgress(updatedArgs[0]);
                }
            }
            catch (Exception ignore){
            }
        }
    }

	/**
	 * Prefers the store app's activity among the handlers of the market: link, launched in its own
	 * task with the listed flags. If none matches, it opens the web details page with whatever
	 * handles https.
	 */
	private void rateApp() {
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		PackageManager pm = getPackageManager();
		List<ResolveInfo> apps = pm.queryIntentActivities(myAppLinkToMarket, 0);
		boolean linkOpened = false;
		for (ResolveInfo ri : apps) {
			if (ri.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
				ComponentName component = new ComponentName(ri.activityInfo.applicationInfo.packageName,
						ri.activityInfo.name);
				myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myAppLinkToMarket.setComponent(component);
				startActivity(myAppLinkToMarket);
				linkOpened = true;
				break;
			}
		}
		if (!linkOpened) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
		}
	}

	/**
	 * Each action builds its own transaction, and actions that need args or from are skipped when
	 * these are null. If several branches match, only the last one built is committed. The commit
	 * happens only when the activity is not finishing and its state is not saved, and then the
	 * action is stored as "lastFragmentInteraction" and the bar buttons updated, with the menu
	 * always shown.
	 */
	@Override
	public void navigateTo(String action, androidx.fragment.app.Fragment from, Bundle args) {
		if (action == null || action.trim().isEmpty()) return;
		FragmentTransaction fragmentTransaction = null;
		boolean showSearchButton = false, showLogo = false, showNight = false;
		// The start screen uses the platform slides and no back-stack entry, so it is the root
		// that Home and back return to.
		if (AP_START.equals(action)) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left
					, android.R.anim.slide_out_right);
			fragmentTransaction.replace(R.id.fcv_ma_Container, StartFragment.newInstance());
			showNight = true;
		}
		if (AP_GOTO_POETS.equals(action)) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, PoetsFragment.newInstance());
			fragmentTransaction.addToBackStack(AP_GOTO_POETS);
			showLogo = true;
		}
		if (AP_GOTO_TITLES.equals(action) && args != null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, TitlesFragment.newInstance(args));
			fragmentTransaction.addToBackStack(AP_GOTO_TITLES);
			showSearchButton = true;
		}
		if (AP_GOTO_NAMES.equals(action) && args != null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, NamesFragment.newInstance(args));
			fragmentTransaction.addToBackStack(AP_GOTO_NAMES);
			showSearchButton = true;
		}
		if (AP_GOTO_LINES.equals(action) && args != null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, LinesFragment.newInstance(args));
			fragmentTransaction.addToBackStack(AP_GOTO_LINES);
			showSearchButton = true;
		}
		// No back-stack entry, so back from a poem opened by the widget ends the activity rather
		// than going to the start screen it replaced.
		if (AP_GOTO_LINES_FROM_WIDGET.equals(action) && args != null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, LinesFragment.newInstance(args));
			showSearchButton = true;
		}
		if (AP_GOTO_SEARCH.equals(action)) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, SearchFragment.newInstance());
			fragmentTransaction.addToBackStack(AP_GOTO_SEARCH);
			showLogo = true;
		}
		if (AP_GOTO_SEARCH_FROM_WIDGET.equals(action)) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, SearchFragment.newInstance());
			showLogo = true;
		}
		if (AP_GOTO_TOP_SEARCH.equals(action) && args != null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, SearchFragment.newInstanceWithArgs(args));
			fragmentTransaction.addToBackStack(AP_GOTO_TOP_SEARCH);
			showLogo = true;
		}
		if (AP_GOTO_BOOKMARKS.equals(action) && args != null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, BookmarksFragment.newInstance(args));
			fragmentTransaction.addToBackStack(AP_GOTO_BOOKMARKS);
			showLogo = true;
		}
		if (AP_GOTO_STARS.equals(action) && args != null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, StarsFragment.newInstance(args));
			fragmentTransaction.addToBackStack(AP_GOTO_STARS);
			showLogo = true;
		}
		if (AP_GOTO_BOOKMARKS_POET.equals(action) && args != null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, BookmarksFragment.newInstance(args));
			fragmentTransaction.addToBackStack(AP_GOTO_BOOKMARKS_POET);
			showLogo = true;
		}
		if (AP_GOTO_STARS_POET.equals(action) && args != null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, StarsFragment.newInstance(args));
			fragmentTransaction.addToBackStack(AP_GOTO_STARS_POET);
			showLogo = true;
		}
		if (AP_GOTO_NOTES.equals(action) && args != null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, NotesFragment.newInstance(args));
			fragmentTransaction.addToBackStack(AP_GOTO_NOTES);
			showLogo = true;
		}
		if (AP_GOTO_NOTES_POET.equals(action) && args != null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, NotesFragment.newInstance(args));
			fragmentTransaction.addToBackStack(AP_GOTO_NOTES_POET);
			showLogo = true;
		}
		if (AP_GOTO_NOTE.equals(action) && args != null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, NoteFragment.newInstance(args));
			fragmentTransaction.addToBackStack(AP_GOTO_NOTE);
			showLogo = true;
		}
		if (AP_GOTO_OMEN.equals(action)) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, OmenFragment.newInstance());
			fragmentTransaction.addToBackStack(AP_GOTO_OMEN);
			showLogo = true;
		}
		if (AP_GOTO_BIO_LIST.equals(action)) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, BioListFragment.newInstance());
			fragmentTransaction.addToBackStack(AP_GOTO_BIO_LIST);
			showLogo = true;
		}
		if (AP_GOTO_BIO.equals(action) && args != null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, BioFragment.newInstance(args));
			fragmentTransaction.addToBackStack(AP_GOTO_BIO);
			showLogo = true;
		}
		if (AP_GOTO_POESY.equals(action)) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, PoesyFragment.newInstance());
			fragmentTransaction.addToBackStack(AP_GOTO_POESY);
			showLogo = true;
		}
		if (AP_GOTO_DAILY_POEM.equals(action)) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.replace(R.id.fcv_ma_Container, DailyPoemFragment.newInstance());
			fragmentTransaction.addToBackStack(AP_GOTO_DAILY_POEM);
			showLogo = true;
		}
		// Hide plus add keeps the search fragment alive under the poem, so back shows it again
		// with its results.
		if (AP_GOTO_LINES_FROM_SEARCH.equals(action) && from != null && args != null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.hide(from);
			fragmentTransaction.add(R.id.fcv_ma_Container, LinesFragment.newInstance(args));
			fragmentTransaction.addToBackStack(AP_GOTO_LINES_FROM_SEARCH);
			showSearchButton = true;
		}
		if (AP_GOTO_NAMES_FROM_SEARCH.equals(action) && from != null && args != null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.hide(from);
			fragmentTransaction.add(R.id.fcv_ma_Container, NamesFragment.newInstance(args));
			fragmentTransaction.addToBackStack(AP_GOTO_NAMES_FROM_SEARCH);
			showSearchButton = true;
		}
		// With a from fragment this overrides the replace built by the first bio branch above: the
		// caller is hidden and the bio is added on top of it.
		if (AP_GOTO_BIO.equals(action) && from != null && args != null){
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right
					, R.anim.enter_from_right, R.anim.exit_to_left);
			fragmentTransaction.hide(from);
			fragmentTransaction.add(R.id.fcv_ma_Container, BioFragment.newInstance(args));
			fragmentTransaction.addToBackStack(AP_GOTO_BIO);
			showLogo = true;
		}
		// Committing after state is saved throws, so such calls are dropped; any exception left
		// over is swallowed.
		if (fragmentTransaction != null && !isFinishing()
				&& !getSupportFragmentManager().isStateSaved())

		{
			try {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("lastFragmentInteraction", action).apply();
				fragmentTransaction.commit();
                updateButtonVisibility(showSearchButton, showLogo, showNight, true);
			} catch (Exception e) {
				//IllegalStateException
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setScreenName("MainActivity");
		// The theme is set before super.onCreate so the window is built with it.
		setTheme(R.style.AppMain);
		super.onCreate(savedInstanceState);
		MobileAds.initialize(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		appLanguage = CommonUtils.nullToEmpty(prefs.getString("appLang", ""));
		firstRunPending = appLanguage.isEmpty();
		// No stored language: only the language dialog is shown, and onCreate returns before any
		// layout; applyLanguage then recreates or finishes.
		if (firstRunPending) {
			LanguageDialog dialog = new LanguageDialog(this, lang ->
					applyLanguage(prefs, lang));
			dialog.show();
			return;
		} else {
			nightMode = isNightMode(this);
			// Display mode 1 forces day and 2 forces night. Mode 4 follows the system setting and
			// is itself stored. A missing value (-1) becomes 4 on API 29 (Q) and later, else 1.
			// Other values leave the stored nightMode as is.
			int displayMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("displayMode", -1);
			// No display mode stored yet: pick a default for this platform.
			if (displayMode == -1)
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) displayMode = 4;
				else displayMode = 1;
			switch (displayMode) {
				case 1:
					if (nightMode) {
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("nightMode", false).apply();
						nightMode = false;
					}
					break;
				case 2:
					if (!nightMode) {
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("nightMode", true).apply();
						nightMode = true;
					}
					break;
				case 4:
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("displayMode", 4).apply();
					boolean sysNightMode = SettingsActivity.isSystemDarkMode(this);
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("nightMode", sysNightMode).apply();
					nightMode = sysNightMode;
					break;
			}
			setContentView(R.layout.activity_main);
			applyTheme(this, findViewById(android.R.id.content)
					, findViewById(R.id.rl_ma_ActionBar));
			searchButton = findViewById(R.id.ib_ma_Search);
			searchCancelButton = findViewById(R.id.ib_ma_SearchCancel);
			logoButton = findViewById(R.id.ib_ma_Logo);
			nightModeButton = findViewById(R.id.ib_ma_NightMode);
			menuButton = findViewById(R.id.ib_ma_Menu);
			titleText = findViewById(R.id.tv_ma_Title);
			searchInput = findViewById(R.id.actv_ma_Search);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) actionBar.hide();
			// Fills the statics shared with the helpers; anything that runs before this point sees
			// zeros.
			highlightColor = ContextCompat.getColor(this, R.color.highlightColor);
			textSizeMicro = getResources().getDimension(R.dimen.textMicro);
			textSizeSmall = getResources().getDimension(R.dimen.textSmall);
			textSizeMedium = getResources().getDimension(R.dimen.textMedium);
			textSizeLarge = getResources().getDimension(R.dimen.textLarge);
			shortAnimDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
			mediumAnimDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
			longAnimDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
			appName = getString("fa".equalsIgnoreCase(appLanguage) ?
					R.string.app_name_fa : R.string.app_name_en);
			titleText.setText(appName);
			PoemDatabase databaseHelper =
					new PoemDatabase(this);
			// Free space is usable bytes divided by 1 MiB; for example 100 MiB is under 130 and
			// gives a blocking error. With enough space the first-run panel shows and the copy
			// task starts; setupViews then runs from that task.
			if (!databaseHelper.isDatabaseReady()) {
				File dir = Environment.getDataDirectory();
				long freeSpaceMb = dir.getUsableSpace() / (1024 * 1024);
				if (freeSpaceMb < MIN_FREE_SPACE) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setIcon(android.R.drawable.stat_sys_warning);
					builder.setTitle(R.string.msg_error);
					builder.setMessage(getString(R.string.msg_file_space, CommonUtils.toLocalizedString(
							String.valueOf(MIN_FREE_SPACE))));
					builder.setCancelable(false);
					builder.setNeutralButton(R.string.mnu_exit, this::onExitClicked);
					builder.show();
				} else {
					findViewById(R.id.ll_ma_FirstRun).setVisibility(View.VISIBLE);
					DataUnzipTask zipTask = new DataUnzipTask(this);
					zipTask.execute();
				}
			} else {
				// With the database ready the helper is closed, the start screen shown, and widget
				// extras then handled on top of it. Setup is deferred by 8 short plus 2 long
				// durations: 8 x 200 + 2 x 500 = 2600 ms.
				databaseHelper.close();
				navigateTo(AP_START, null, null);
				Bundle bundle = getIntent().getExtras();
				// Each widget case needs both the "action" and "from" extras and a matching intent
				// action.
				if (bundle != null) {
					//gotoApp from AppWidget
					if ("gotoApp".equalsIgnoreCase(bundle.getString("action"))
							&& "appWidget".equalsIgnoreCase(bundle.getString("from"))) {
						//whether gotoApp was originated from AppWidget
						String appAction = getIntent().getAction();
						"com.dalverex.nebesht.action.gotoapp".equalsIgnoreCase(appAction);
					}

					//search from AppWidget
					if ("gotoSearch".equalsIgnoreCase(bundle.getString("action"))
							&& "appWidget".equalsIgnoreCase(bundle.getString("from"))) {
						String searchAction = getIntent().getAction();
						if ("com.dalverex.nebesht.action.search".equalsIgnoreCase(searchAction))
							navigateTo(AP_GOTO_SEARCH_FROM_WIDGET, null,
									SearchFragment.createTopSearchArgs(""));
					}

					//gotoPoem from AppWidget
					if ("gotoPoem".equalsIgnoreCase(bundle.getString("action"))
							&& "appWidget".equalsIgnoreCase(bundle.getString("from"))) {
						String poemAction = getIntent().getAction();
						if ("com.dalverex.nebesht.action.gotopoem".equalsIgnoreCase(poemAction)) {
							// A missing nameId reads as 0, so only positive ids open the poem.
							long nameId = getIntent().getExtras().getLong("nameId");
							if (nameId > 0)
								navigateTo(AP_GOTO_LINES_FROM_WIDGET, null,
										LinesFragment.newArguments(nameId, -1, "",
												false, false, false));
						}
					}
				}
				new Handler(getMainLooper()).postDelayed(
						this::delayedSetup,
						shortAnimDuration * 8 + longAnimDuration * 2);
			}
		}
	}

	/**
	 * Blank strings are skipped, so an empty resource shows no snackbar.
	 */
	public static void showMessage(AppCompatActivity activity, int message) {
		if (activity == null || activity.isFinishing()) return;
		String text = activity.getString(message);
		if (!text.trim().isEmpty())
			CommonUtils.showSnackbarText(activity.findViewById(android.R.id.content)
					, text, Snackbar.LENGTH_LONG);
	}

	public static void showErrorDialog(AppCompatActivity activity) {
		if (activity == null || activity.isFinishing()) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.msg_error);
		builder.setMessage(R.string.msg_saf_error);
		builder.setNeutralButton(R.string.msg_ok, null);
		builder.show();
	}

	/**
	 * Shows the message snackbar even when there is no spinner. It then fades the spinner in or
	 * out over shortAnimDuration, tinted white. The view is made VISIBLE before the fade so a
	 * fade-out can be seen, and the final visibility is set when it ends.
	 */
	public static void showLoading(AppCompatActivity activity
			, boolean show, String message) {
		if (activity == null || activity.isFinishing()) return;
		ProgressBar loadingBar = activity.findViewById(R.id.pb_ma_Loading);
		if (message != null && !message.trim().isEmpty())
			CommonUtils.showSnackbarText(activity.findViewById(android.R.id.content)
					, message, Snackbar.LENGTH_LONG);
		if (loadingBar == null) return;
		if (loadingBar.getIndeterminateDrawable() != null)
			loadingBar.getIndeterminateDrawable().setColorFilter(Color.WHITE
					, PorterDuff.Mode.SRC_IN);
		loadingBar.clearAnimation();
		ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(loadingBar, View.ALPHA
				, show ? 0f : 1f, show ? 1f : 0f);
		fadeAnimation.setInterpolator(show ? new AccelerateInterpolator() :
				new DecelerateInterpolator());
		fadeAnimation.setDuration(shortAnimDuration);
		fadeAnimation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				loadingBar.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
		loadingBar.setVisibility(View.VISIBLE);
		fadeAnimation.start();
	}
	
	private void onExitClicked(DialogInterface dialog, int which) {
		finish();
	}

	/**
	 * API 30 (R) and later hide or show the status bar through the insets controller; older
	 * versions toggle FLAG_FULLSCREEN instead.
	 */
	public static void setFullScreen(BaseActivity activity, boolean showFullScreen) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			final WindowInsetsController insetsController = activity.getWindow().getInsetsController();
			if (insetsController != null) {
				if (showFullScreen) {
					insetsController.hide(WindowInsets.Type.statusBars());
				} else {
					insetsController.show(WindowInsets.Type.statusBars());
				}
			}
		} else {
			if (showFullScreen) {
				activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	/**
	 * Opening starts 100 px to the right and transparent, then slides to 0 and fades in; closing
	 * does the reverse. Each item starts index x 100 ms later, so index 3 starts at 300 ms. On
	 * close the view becomes GONE after shortAnimDuration x index: 600 ms at 200 ms and index 3,
	 * or on the next loop pass for index 0.
	 */
	public static void animateSlide(View object, boolean useOpenInterpolator
			, int animationIndex) {
		if (object == null) return;
		object.animate().cancel();
		object.setTranslationX(useOpenInterpolator ? 100 : 0);
		object.setAlpha(useOpenInterpolator ? 0 : 1);
		object.animate().alpha(useOpenInterpolator ? 1 : 0).
				translationX(useOpenInterpolator ? 0 : 100).
				setDuration(shortAnimDuration).
				setInterpolator(new AnticipateOvershootInterpolator()).
				setStartDelay(animationIndex * 100);
		if (useOpenInterpolator)
			object.setVisibility(View.VISIBLE);
		else
			object.postDelayed(() -> object.setVisibility(View.GONE),
					shortAnimDuration * animationIndex);
	}

	/**
	 * Does nothing when the view is already in the wanted state: VISIBLE for expanded, anything
	 * else for collapsed. Expanding shows the view before scaling up from 0. Collapsing ends
	 * INVISIBLE, so the view keeps its layout space. animateScaleX works the same way along X.
	 */
	private void animateScaleY(final View view, final boolean expanded) {
		if (view == null) return;
		if (expanded && view.getVisibility() == View.VISIBLE) return;
		if (!expanded && view.getVisibility() != View.VISIBLE) return;
		ValueAnimator animator = ObjectAnimator.ofFloat(view, View.SCALE_Y
				, expanded ? 0f : 1f, expanded ? 1f : 0f);
		animator.setDuration(MainActivity.shortAnimDuration);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				view.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
			}
		});
		view.clearAnimation();
		if (expanded) view.setVisibility(View.VISIBLE);
		animator.start();
	}

	private void animateScaleX(final View view, final boolean expanded) {
		if (view == null) return;
		if (expanded && view.getVisibility() == View.VISIBLE) return;
		if (!expanded && view.getVisibility() != View.VISIBLE) return;
		ValueAnimator animator = ObjectAnimator.ofFloat(view, View.SCALE_X
				, expanded ? 0f : 1f, expanded ? 1f : 0f);
		animator.setDuration(MainActivity.shortAnimDuration);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				view.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
			}
		});
		view.clearAnimation();
		if (expanded) view.setVisibility(View.VISIBLE);
		animator.start();
	}

	/**
	 * Squeezes the view horizontally to nothing and back, each half mediumAnimDuration and the
	 * second started when the first ends: 400 + 400 ms at a 400 ms medium duration.
	 */
	public static void flipAnim(View v) {
		if (v == null) return;
		final ObjectAnimator oa1 = ObjectAnimator.ofFloat(v, "scaleX", 1f, 0f);
		final ObjectAnimator oa2 = ObjectAnimator.ofFloat(v, "scaleX", 0f, 1f);
		oa1.setInterpolator(new DecelerateInterpolator());
		oa1.setDuration(MainActivity.mediumAnimDuration);
		oa2.setInterpolator(new AccelerateDecelerateInterpolator());
		oa2.setDuration(MainActivity.mediumAnimDuration);
		oa1.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				oa2.start();
			}
		});
		oa1.start();
	}

	/**
	 * Detaches and destroys the banner, lets the shown fragment stop its searching or loading, and
	 * clears the keep-screen-on flag before the activity goes.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.setAdListener(null);
			adView.destroy();
		}
		androidx.fragment.app.Fragment fragment = getSupportFragmentManager()
				.findFragmentById(R.id.fcv_ma_Container);
		if (fragment instanceof SearchFragment)
			((SearchFragment) fragment).resetSearchState();
		if (fragment instanceof PoesyFragment)
			((PoesyFragment) fragment).cancelSearch();
		if (fragment instanceof LinesFragment)
			((LinesFragment) fragment).cancelLoading();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// During first run no views or setup exist yet, so nothing below may run.
		if (firstRunPending)
			return;
		if (adView != null)
			adView.resume();
		// Re-reads the setting so a change made in settings takes effect on return.
		keepScreenOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keepScreenLight", false);
		if (keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		syncNightTheme();
		if (appLanguage != null && !appLanguage.isEmpty())
			restartOnLanguageChange();
	}
	
	/**
	 * Stores "en" or "fa" and recreates, so onCreate runs again with a language; any other value
	 * finishes the activity after 50 ms.
	 */
	private void applyLanguage(SharedPreferences prefs, String lang) {
		switch (lang) {
			case "en":
				prefs.edit().putString("appLang", "en").apply();
				recreate();
				break;
			case "fa":
				prefs.edit().putString("appLang", "fa").apply();
				recreate();
				break;
			default:
				new Handler(getMainLooper()).postDelayed(this::finish, 50);
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		baseContext = newBase;
		super.attachBaseContext(newBase);
	}

	/**
	 * Printing goes through the captured base context on API 19 (KitKat) and later; older versions
	 * show a not-supported dialog instead.
	 */
	public void printText(String title, String text) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			HtmlPrinter.print(baseContext, title, text);
		else
			showInfoDialog(getString(R.string.msg_print_cap), getString(R.string.msg_print_not_supported));
	}
}
