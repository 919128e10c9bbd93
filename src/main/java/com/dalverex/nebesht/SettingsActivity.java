/*
 * Builds the settings screen. onCreate binds the views, loadSettings fills them from the default
 * SharedPreferences, and only then are the change listeners attached, so most controls write their
 * key the moment the user changes them. The three number fields are the exception: onBackPressed
 * parses and range-checks them and keeps the screen open until all of them pass. Export and import
 * copy the user.db database file. On KitKat and later they go through the system document picker,
 * and onActivityResult finishes the copy under request codes 1980 and 1359; on older releases they
 * work directly against external storage. A language change restarts the screen, while a display
 * mode change re-themes it in place.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.dialogs.ColorPickerDialog;
import com.dalverex.nebesht.dialogs.PoetSelectionDialog;
import com.dalverex.nebesht.font.FontCache;
import com.dalverex.nebesht.util.LocaleHelper;
import com.dalverex.nebesht.util.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/** Displays options menu and allows user change settings record */
public class SettingsActivity extends BaseActivity {

	/**
	 * Scrolled by scrollToAndHighlight when the screen is opened with a GOTO extra.
	 */
	private ScrollView mainScrollView;

	private RadioGroup langGroup;

	private RadioGroup fontSizeGroup;

	private ImageButton textColorButton;

	private AppCompatSeekBar lineSpaceSeekBar;

	private CheckBox numerationCheck;

	private CheckBox dividerCheck;

	private RadioGroup alignGroup;

	/**
	 * Unlike most controls, the three text inputs are saved only when onBackPressed accepts them,
	 * not on each edit.
	 */
	private EditText recordThresholdInput;

	private EditText searchLimitInput;

	private CheckBox alwaysExactCheck;

	private CheckBox showLastLineCheck;

	private CheckBox showBookmarkCountCheck;

	private CheckBox showStarCountCheck;

	private CheckBox showNoteCountCheck;

	private CheckBox keepScreenLightCheck;

	private RadioGroup displayModeGroup;

	private RadioGroup linesToolbarGroup;

	/**
	 * Gates the next three controls: auto-hide and can-move are enabled only while this is
	 * checked, and the delay input only while both this and auto-hide are checked.
	 */
	private CheckBox floatToolbarEnableCheck;

	private CheckBox floatToolbarAutoHideCheck;

	private EditText floatToolbarAutoHideDelayInput;

	private CheckBox floatToolbarCanMoveCheck;

	/**
	 * Reuses the ripple logic of showRippleFeedback, so a section whose background is not a
	 * RippleDrawable gets no visible feedback.
	 */
	private void flashLayoutRipple(LinearLayout section) {
		showRippleFeedback(section);
	}

	private void scrollToAndHighlight(LinearLayout section) {
		// Scrolls the main scroll view to the vertical offset of the section's bottom edge,
		// measured within its parent.
		mainScrollView.smoothScrollTo(0, section.getBottom());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The flash is posted mediumAnimDuration later, so it starts after the smooth scroll
			// has had time to move.
			new Handler(getMainLooper()).postDelayed(() -> flashLayoutRipple(section), MainActivity.mediumAnimDuration);
		}
	}

	/**
	 * Presets the picker to the stored color, falling back to the textPrimary resource color when
	 * none is stored; a pick is handed to saveTextColor.
	 */
	private void showTextColorDialog(View view) {
		int defaultColor = ContextCompat.getColor(getApplicationContext(), R.color.textPrimary);
		int selectedColor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("linesTextColor", defaultColor);

		new ColorPickerDialog(this, selectedColor, true, defaultColor, false, this::saveTextColor).show();
	}

	private void saveTextColor(int selectedColor) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("linesTextColor", selectedColor).apply();
		// Tinting the button with the new color keeps its preview in step with the stored value
		// without reloading the screen.
		textColorButton.setColorFilter(selectedColor);
	}

	/**
	 * Each checkbox saver writes its own boolean key with apply(), which updates the in-memory
	 * preferences at once and writes to disk in the background. The CompoundButton argument is
	 * unused and only matches the listener signature.
	 */
	private void saveLinesNumeration(CompoundButton checkBox, boolean checked) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("linesNumeration", checked).apply();
	}

	private void saveLinesDivider(CompoundButton checkBox, boolean checked) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("linesDivider", checked).apply();
	}

	/**
	 * Stores 0 for normal and 1 for center. Any other id, such as -1 when the group is cleared,
	 * writes nothing and keeps the old value.
	 */
	private void saveLinesAlign(RadioGroup radioGroup, @IdRes int id) {
		if (id == R.id.rb_sa_align_Normal)
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("linesAlign", 0).apply();
		else if (id == R.id.rb_sa_align_Center)
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("linesAlign", 1).apply();
	}

	private void saveAlwaysExactSearch(CompoundButton checkBox, boolean checked) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("alwaysExactSearch", checked).apply();
	}

	private void saveShowLastLine(CompoundButton checkBox, boolean checked) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("showLastLine", checked).apply();
	}

	private void saveShowBookmarkCount(CompoundButton checkBox, boolean checked) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("showBookmarkCount", checked).apply();
	}

	private void saveShowStarCount(CompoundButton checkBox, boolean checked) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("showStarCount", checked).apply();
	}

	private void saveShowNoteCount(CompoundButton checkBox, boolean checked) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("showNoteCount", checked).apply();
	}

	private void saveKeepScreenLight(CompoundButton checkBox, boolean checked) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("keepScreenLight", checked).apply();
	}

	/**
	 * Modes are stored as 1 normal, 2 night, 3 last and 4 system. Normal and night also force the
	 * nightMode flag, and system copies the current system dark state into it. Last leaves the
	 * flag as it was.
	 */
	private void saveDisplayMode(RadioGroup radioGroup, @IdRes int id) {
		// Read before the writes so that the state afterwards can be compared with it.
		boolean nightMode = MainActivity.isNightMode(SettingsActivity.this);

		if (id == R.id.rb_sa_display_mode_Normal) {
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("displayMode", 1).apply();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("nightMode", false).apply();
		}
		else if (id == R.id.rb_sa_display_mode_Night) {
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("displayMode", 2).apply();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("nightMode", true).apply();
		}
		else if (id == R.id.rb_sa_display_mode_Last)
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("displayMode", 3).apply();
		else if (id == R.id.rb_sa_display_mode_System) {
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("displayMode", 4).apply();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
					.putBoolean("nightMode", isSystemDarkMode(SettingsActivity.this)).apply();
		}

		// The theme is re-applied to this screen only when MainActivity.isNightMode reports a
		// different result after the writes. For example, switching from normal to last leaves the
		// flag false and skips the re-theme.
		if (nightMode != MainActivity.isNightMode(SettingsActivity.this))
			MainActivity.applyTheme(SettingsActivity.this, findViewById(android.R.id.content), findViewById(R.id.ll_sa_ActionBar));
	}

	/**
	 * Stores 1 for top and 2 for bottom; other ids write nothing.
	 */
	private void saveLinesToolbar(RadioGroup radioGroup, @IdRes int id) {
		if (id == R.id.rb_sa_lines_toolbar_Top)
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("linesToolbar", 1).apply();
		else if (id == R.id.rb_sa_lines_toolbar_Bottom)
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("linesToolbar", 2).apply();
	}

	private void saveFloatToolbarEnable(CompoundButton checkBox, boolean checked) {
		// Reads the checkbox fields rather than the checked argument; during this callback
		// floatToolbarEnableCheck.isChecked() already equals checked.
		floatToolbarAutoHideCheck.setEnabled(floatToolbarEnableCheck.isChecked());
		floatToolbarAutoHideDelayInput.setEnabled(floatToolbarEnableCheck.isChecked()
				&& floatToolbarAutoHideCheck.isChecked());
		floatToolbarCanMoveCheck.setEnabled(floatToolbarEnableCheck.isChecked());

		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("floatToolbarEnable", checked).apply();
	}

	private void saveFloatToolbarAutoHide(CompoundButton checkBox, boolean checked) {
		// The delay input needs both boxes checked, so turning auto-hide on while the toolbar is
		// disabled still leaves the input disabled.
		floatToolbarAutoHideDelayInput.setEnabled(floatToolbarEnableCheck.isChecked()
				&& floatToolbarAutoHideCheck.isChecked());

		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("floatToolbarAutoHide", checked).apply();
	}

	private void saveFloatToolbarCanMove(CompoundButton checkBox, boolean checked) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("floatToolbarCanMove", checked).apply();
	}

	/**
	 * Sets each control from its stored key, using the defaults shown here. A stored value with no
	 * matching case leaves that radio group with nothing checked. This must run before the
	 * listeners are attached in onCreate, or the check and setChecked calls would fire the savers.
	 * For the language group that would mean restartActivity, which recreates the screen and runs
	 * this method again.
	 */
	private void loadSettings() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// nullToEmpty keeps the switch from receiving a null string, which Java rejects with a
		// NullPointerException; an empty string then simply matches no case.
		String lang = CommonUtils.nullToEmpty(sp.getString("appLang", "fa"));
		switch (lang) {
			case "fa":
				langGroup.check(R.id.rb_sa_lang_Persian);
				break;

			case "en":
				langGroup.check(R.id.rb_sa_lang_English);
				break;
		}

		int fontSize = sp.getInt("fontSize", 2);
		switch (fontSize) {
			case 1:
				fontSizeGroup.check(R.id.rb_sa_font_size_Small);
				break;

			case 2:
				fontSizeGroup.check(R.id.rb_sa_font_size_Medium);
				break;

			case 3:
				fontSizeGroup.check(R.id.rb_sa_font_size_Large);
				break;
		}

		textColorButton.setColorFilter(sp.getInt("linesTextColor",
				ContextCompat.getColor(getApplicationContext(), R.color.textPrimary)));

		// Each seek bar step is an eighth of a line above single spacing
		float lineSpace = sp.getFloat("linesLineSpace", 1.5f);
		// Example: the default 1.5 gives (1.5 - 1) * 8 = 4, and the listener in onCreate turns
		// progress 4 back into 1 + 4 / 8 = 1.5. A stored value between steps is rounded to the
		// nearest step.
		lineSpaceSeekBar.setProgress(Math.round((lineSpace - 1f) * 8f));

		numerationCheck.setChecked(sp.getBoolean("linesNumeration", false));
		dividerCheck.setChecked(sp.getBoolean("linesDivider", true));

		int align = sp.getInt("linesAlign", 0);
		switch (align) {
			case 0:
				alignGroup.check(R.id.rb_sa_align_Normal);
				break;

			case 1:
				alignGroup.check(R.id.rb_sa_align_Center);
				break;
		}

		// Numbers are shown as plain text; they are parsed and range-checked only in
		// onBackPressed.
		String recordThreshold = String.valueOf(sp.getInt("recordThreshold", 100));
		recordThresholdInput.setText(recordThreshold);

		String searchLimit = String.valueOf(sp.getInt("searchLimit", 100));
		searchLimitInput.setText(searchLimit);

		alwaysExactCheck.setChecked(sp.getBoolean("alwaysExactSearch", false));
		showLastLineCheck.setChecked(sp.getBoolean("showLastLine", true));
		showBookmarkCountCheck.setChecked(sp.getBoolean("showBookmarkCount", true));
		showStarCountCheck.setChecked(sp.getBoolean("showStarCount", true));
		showNoteCountCheck.setChecked(sp.getBoolean("showNoteCount", true));

		keepScreenLightCheck.setChecked(sp.getBoolean("keepScreenLight", false));

		int displayMode = sp.getInt("displayMode", -1);

		// -1 marks a value that was never saved. The default then follows the platform: system
		// mode (4) on Android 10 and later, where the system radio button is shown, and normal (1)
		// before that.
		if (displayMode == -1)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				displayMode = 4;
			else
				displayMode = 1;

		switch (displayMode) {
			case 1:
				displayModeGroup.check(R.id.rb_sa_display_mode_Normal);
				break;

			case 2:
				displayModeGroup.check(R.id.rb_sa_display_mode_Night);
				break;

			case 3:
				displayModeGroup.check(R.id.rb_sa_display_mode_Last);
				break;

			case 4:
				displayModeGroup.check(R.id.rb_sa_display_mode_System);
				break;
		}

		int linesToolbar = sp.getInt("linesToolbar", 1);
		switch (linesToolbar) {
			case 1:
				linesToolbarGroup.check(R.id.rb_sa_lines_toolbar_Top);
				break;

			case 2:
				linesToolbarGroup.check(R.id.rb_sa_lines_toolbar_Bottom);
				break;
		}

		// The enabled states here repeat the rules in saveFloatToolbarEnable and
		// saveFloatToolbarAutoHide. The setChecked calls run before those listeners are attached,
		// so the listeners do not apply the rules themselves.
		floatToolbarEnableCheck.setChecked(sp.getBoolean("floatToolbarEnable", true));
		floatToolbarAutoHideCheck.setChecked(sp.getBoolean("floatToolbarAutoHide", false));
		floatToolbarAutoHideCheck.setEnabled(floatToolbarEnableCheck.isChecked());
		floatToolbarCanMoveCheck.setChecked(sp.getBoolean("floatToolbarCanMove", true));
		floatToolbarCanMoveCheck.setEnabled(floatToolbarEnableCheck.isChecked());

		// The delay is an integer; onBackPressed accepts 1 to 30, and 4 is the default.
		String floatToolbarAutoHideDelay = String.valueOf(sp.getInt("floatToolbarAutoHideDelay", 4));
		floatToolbarAutoHideDelayInput.setText(floatToolbarAutoHideDelay);
		floatToolbarAutoHideDelayInput.setEnabled(floatToolbarEnableCheck.isChecked()
				&& floatToolbarAutoHideCheck.isChecked());
	}

	/**
	 * Stores fa or en, then restarts the screen in every case so that its strings are reloaded for
	 * the new locale. By then apply() has already updated the in-memory preferences.
	 */
	private void saveAppLanguage(RadioGroup radioGroup, @IdRes int id) {
		if(id == R.id.rb_sa_lang_Persian)
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("appLang", "fa").apply();
		else if(id == R.id.rb_sa_lang_English)
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("appLang", "en").apply();

		restartActivity();
	}

	/**
	 * Stores 1, 2 or 3 for small, medium and large; no view is resized here.
	 */
	private void saveFontSize(RadioGroup radioGroup, @IdRes int id) {
		if(id == R.id.rb_sa_font_size_Small)
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("fontSize", 1).apply();
		else if(id == R.id.rb_sa_font_size_Medium)
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("fontSize", 2).apply();
		else if(id == R.id.rb_sa_font_size_Large)
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("fontSize", 3).apply();
	}

	/** Re-applies the locale and recreates this screen with a fade instead of the default transition */
	private void restartActivity() {
		LocaleHelper.applyLocale(this);
		// Reusing getIntent keeps its extras, so a restarted screen that was opened with a GOTO
		// extra scrolls to the same section again.
		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The old instance is finished before the new one starts. The transition override after
		// each call replaces both the closing and the opening animation with a fade.
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Simulates a tap on a view whose background is a RippleDrawable. Setting the pressed and
	 * enabled states starts the ripple, and clearing the state after mediumAnimDuration releases
	 * it. Views with any other background are left alone, as is every view below Lollipop, where
	 * RippleDrawable does not exist.
	 */
	private void showRippleFeedback(View view) {
		Drawable background = view.getBackground();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !(background instanceof RippleDrawable))
			return;

		final RippleDrawable ripple = (RippleDrawable) background;
		ripple.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
		(new Handler(getMainLooper())).postDelayed(
				() ->  ripple.setState(new int[]{}), MainActivity.mediumAnimDuration);
	}

	/**
	 * Request code 1980 is the value onActivityResult matches to finish the export once the user
	 * has created a target document.
	 */
	private void exportDatabase(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The suggested name is the backup prefix plus user.db; the actual target is whatever
			// document the user creates in the picker.
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
					.putExtra("android.content.extra.SHOW_ADVANCED", true)
					.putExtra(Intent.EXTRA_TITLE, Nebesht.getBackupFilePrefix().concat("user.db"));

			try {
				startActivityForResult(intent, 1980);
			}
			catch (ActivityNotFoundException ignored) {
				// A device with no app to handle the picker intent gets the error dialog instead
				// of a crash.
				MainActivity.showErrorDialog(SettingsActivity.this);
			}
		}
		else {
			// This legacy path copies directly to external storage. Storage that is not writable
			// counts as an error, and an error shows in place of the done snackbar.
			String resultMessage = "";
			
			try {
				File sd = Environment.getExternalStorageDirectory();
				
				if (sd.canWrite()) {
					File currentDB= getDatabasePath("user.db");
					File backupDB = new File(sd, Nebesht.getBackupFilePrefix().concat("user.db"));

					if (currentDB.exists()) {
						try (FileChannel src = new FileInputStream(currentDB).getChannel();
							 FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
							// Copies all src.size() bytes to the start of the backup file; the
							// try-with-resources closes both channels even when the copy throws.
							dst.transferFrom(src, 0, src.size());
						}
					}

					// The done snackbar shows the full backup path so the user can find the file.
					resultMessage = backupDB.getPath();
				}
				else
					throw new Exception("Storage is not writable!");
			}
			catch (Exception ex) {
				CommonUtils.showSnackbarText(findViewById(android.R.id.content),
						getString(R.string.msg_export_error ) + "\n" + ex.getMessage(), Snackbar.LENGTH_LONG);
				return;
			}

			CommonUtils.showSnackbarText(findViewById(android.R.id.content),
					getString(R.string.msg_export_done ) + "\n" + resultMessage, Snackbar.LENGTH_LONG);
		}
	}

	/**
	 * Request code 1359 links this picker to the import branch of onActivityResult, which asks for
	 * confirmation and then copies.
	 */
	private void importDatabase(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
					.putExtra(Intent.EXTRA_TITLE, Nebesht.getBackupFilePrefix().concat("user.db"));

			try {
				startActivityForResult(intent, 1359);
			}
			catch (ActivityNotFoundException ignored) {
				MainActivity.showErrorDialog(SettingsActivity.this);
			}
		}
		else {
			try {
				File sd = Environment.getExternalStorageDirectory();

				if (sd.canRead()) {
					File currentDB= getDatabasePath("user.db");
					File backupDB = new File(sd, Nebesht.getBackupFilePrefix().concat("user.db"));

					if (backupDB.exists()) {
						// Overwriting needs a confirmation that cannot be dismissed by tapping
						// outside it; only Yes copies, through copyDatabaseFile.
						new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.msg_warning)
								.setMessage(R.string.msg_import_confirm).setCancelable(false)
								.setNegativeButton(R.string.msg_no, (dialog, id) -> dialog.dismiss())
								.setPositiveButton(R.string.msg_yes, (dialog, id) ->
										copyDatabaseFile(currentDB, backupDB, dialog, id)).show();
					}
					else
						CommonUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_import_filenotfound, Snackbar.LENGTH_LONG);
				}
			} catch (Exception ex) {
				CommonUtils.showSnackbarText(findViewById(android.R.id.content),
						getString(R.string.msg_import_error) + "\n" + ex.getMessage(), Snackbar.LENGTH_LONG);
			}
		}
	}

	/**
	 * Overwrites the live database with the backup file. A failed copy shows the error message in
	 * place of the done snackbar.
	 */
	private void copyDatabaseFile(File currentDB, File backupDB, DialogInterface dialog, int id) {
		try (FileChannel dst = new FileOutputStream(currentDB).getChannel();
			 FileChannel src = new FileInputStream(backupDB).getChannel()) {
			// transferFrom writes src.size() bytes starting at position 0 of the live file, and
			// the try-with-resources closes both channels on both paths.
			dst.transferFrom(src, 0, src.size());
		}
		catch (Exception ex) {
			CommonUtils.showSnackbarText(findViewById(android.R.id.content),
					getString(R.string.msg_import_error ) + "\n" + ex.getMessage(), Snackbar.LENGTH_LONG);
			return;
		}

		// The dialog is dismissed here only after a successful copy.
		dialog.dismiss();
		CommonUtils.showSnackbar(findViewById(android.R.id.content),
				R.string.msg_import_done, Snackbar.LENGTH_LONG);
	}

	private void showDailyPoemPoetsDialog(View view) {
		// The dialog reports back through showPoetsSavedMessage once the selection is saved.
		PoetSelectionDialog poetSelectionDialog = new PoetSelectionDialog(SettingsActivity.this,
				this::showPoetsSavedMessage);

		poetSelectionDialog.show();
	}

	/**
	 * The saved poet id list is ignored and only a generic done message is shown.
	 */
	private void showPoetsSavedMessage(@SuppressWarnings("unused") String idList) {
		CommonUtils.showSnackbar(findViewById(android.R.id.content),
				R.string.msg_export_done, Snackbar.LENGTH_LONG);
	}

	private void resetPoetOrder(View view) {
		// Removing poets_Order, rather than writing any order, leaves the key unset for everything
		// that reads it.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("poets_Order").apply();
		CommonUtils.showSnackbar(findViewById(android.R.id.content),
				R.string.msg_poet_order_reset, Snackbar.LENGTH_LONG);
	}

	private void openAboutScreen(View view) {
		startActivity(new Intent(getApplicationContext(), AboutActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != Activity.RESULT_OK || data == null)
			return;

		Uri uri = data.getData();
		if (uri == null)
			return;

		if(requestCode == 1980) {
			File currentDB = getDatabasePath("user.db");
			// The export copies user.db to the chosen document in 1 KB chunks. It fails if the
			// database file is missing or the provider gives no stream, and an error shows in
			// place of the done snackbar.
			try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
				if (!currentDB.exists() || outputStream == null)
					throw new Exception("Current DB does not exists; or output is null!");

				try (InputStream inputStream = new FileInputStream(currentDB)) {
					byte[] buf = new byte[1024];
					int len;
					// read returns -1 at the end of the stream, which ends the loop, and only the
					// len bytes actually read are written.
					while ((len = inputStream.read(buf)) > 0) {
						outputStream.write(buf, 0, len);
					}
					outputStream.flush();
				}
			} catch (Exception ex) {
				CommonUtils.showSnackbarText(findViewById(android.R.id.content),
						getString(R.string.msg_export_error) + "\n" + ex.getMessage(), Snackbar.LENGTH_LONG);
				return;
			}

			CommonUtils.showSnackbarText(findViewById(android.R.id.content),
					getString(R.string.msg_export_done), Snackbar.LENGTH_LONG);
		}

		// This is not an else branch, but the two request codes cannot both match, so at most one
		// block runs.
		if(requestCode == 1359) {
			try {
				File currentDB = getDatabasePath("user.db");
				// The input stream is opened before confirmation and handed to the dialog, so it
				// stays open until the user answers. Choosing No closes it.
				InputStream inputStream = getContentResolver().openInputStream(uri);

				if (inputStream == null)
					throw new Exception("Input is null!");

				new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.msg_warning)
						.setMessage(R.string.msg_import_confirm).setCancelable(false)
						.setNegativeButton(R.string.msg_no, (dialog, id) -> {
							try { inputStream.close(); } catch (Exception ignored) { }
							dialog.dismiss();
						})
						.setPositiveButton(R.string.msg_yes, (dialog, id) -> copyImportedStream(currentDB, inputStream, dialog, id)).show();
			} catch (Exception ex) {
				CommonUtils.showSnackbarText(findViewById(android.R.id.content),
						getString(R.string.msg_import_error) + "\n" + ex.getMessage(), Snackbar.LENGTH_LONG);
			}
		}
	}

	/**
	 * Streams the chosen document over user.db in 1 KB chunks, replacing the whole file. An error
	 * shows in place of the done message.
	 */
	private void copyImportedStream(File currentDB, InputStream inputStream, DialogInterface dialog, int id) {
		// Naming the already open inputStream in the try header closes it after the copy, whether
		// or not the copy succeeds. The FileOutputStream truncates user.db before the first write.
		try (inputStream; OutputStream outputStream = new FileOutputStream(currentDB)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = inputStream.read(buf)) > 0) {
				outputStream.write(buf, 0, len);
			}
			outputStream.flush();
		} catch (Exception ex) {
			CommonUtils.showSnackbarText(findViewById(android.R.id.content),
					getString(R.string.msg_import_error) + "\n" + ex.getMessage(), Snackbar.LENGTH_LONG);
			return;
		}

		dialog.dismiss();
		CommonUtils.showSnackbar(findViewById(android.R.id.content),
				R.string.msg_import_done, Snackbar.LENGTH_LONG);
	}

	/**
	 * Returns false below Android 10 without reading the configuration. Otherwise the night bits
	 * of uiMode are masked out and compared with UI_MODE_NIGHT_YES, so an undefined night state
	 * also counts as not dark.
	 */
	public static boolean isSystemDarkMode(@NonNull Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setScreenName("SettingsActivity");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// The theme is applied right after the layout is inflated, before any control is filled.
		MainActivity.applyTheme(SettingsActivity.this,
				findViewById(android.R.id.content), findViewById(R.id.ll_sa_ActionBar));

		// The system display mode option is offered only on Android 10 and later, matching
		// isSystemDarkMode, which always reports false on earlier releases.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			findViewById(R.id.rb_sa_display_mode_System).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.rb_sa_display_mode_System).setVisibility(View.GONE);

		mainScrollView = findViewById(R.id.sv_sa_ScrollMain);

		langGroup = findViewById(R.id.rg_sa_Lang);
		fontSizeGroup = findViewById(R.id.rg_sa_FontSize);
		textColorButton = findViewById(R.id.ib_sa_TextColor);
		lineSpaceSeekBar = findViewById(R.id.sb_sa_LineSpace);
		numerationCheck = findViewById(R.id.cb_sa_Numeration);
		numerationCheck.setTypeface(FontCache.getFontById(getApplicationContext(), R.font.vazir));
		dividerCheck = findViewById(R.id.cb_sa_Divider);
		dividerCheck.setTypeface(FontCache.getFontById(getApplicationContext(), R.font.vazir));
		alignGroup = findViewById(R.id.rg_sa_Align);
		recordThresholdInput = findViewById(R.id.et_sa_RecordThreshold);
		searchLimitInput = findViewById(R.id.et_sa_ResultCount);
		alwaysExactCheck = findViewById(R.id.cb_sa_AlwaysExact);
		alwaysExactCheck.setTypeface(FontCache.getFontById(getApplicationContext(), R.font.vazir));
		showLastLineCheck = findViewById(R.id.cb_sa_ShowLast);
		showLastLineCheck.setTypeface(FontCache.getFontById(getApplicationContext(), R.font.vazir));
		showBookmarkCountCheck = findViewById(R.id.cb_sa_ShowBookmarkCount);
		showBookmarkCountCheck.setTypeface(FontCache.getFontById(getApplicationContext(), R.font.vazir));
		showStarCountCheck = findViewById(R.id.cb_sa_ShowStarCount);
		showStarCountCheck.setTypeface(FontCache.getFontById(getApplicationContext(), R.font.vazir));
		showNoteCountCheck = findViewById(R.id.cb_sa_ShowNoteCount);
		showNoteCountCheck.setTypeface(FontCache.getFontById(getApplicationContext(), R.font.vazir));
		keepScreenLightCheck = findViewById(R.id.cb_sa_ScreenLight);
		keepScreenLightCheck.setTypeface(FontCache.getFontById(getApplicationContext(), R.font.vazir));
		displayModeGroup = findViewById(R.id.rg_sa_DisplayMode);
		linesToolbarGroup = findViewById(R.id.rg_sa_LinesToolbar);
		floatToolbarEnableCheck = findViewById(R.id.cb_sa_FloatToolbarEnable);
		floatToolbarAutoHideCheck = findViewById(R.id.cb_sa_FloatToolbarAutoHide);
		floatToolbarAutoHideDelayInput = findViewById(R.id.et_sa_FloatToolbarAutoHideDelay);
		floatToolbarCanMoveCheck = findViewById(R.id.cb_sa_FloatToolbarCanMove);

		View dailyPoemPoetsTopDivider = findViewById(R.id.v_sa_DailyPoemPoets);
		TextView dailyPoemPoetsHeader = findViewById(R.id.tv_sa_DailyPoemPoets);
		Button dailyPoemPoets = findViewById(R.id.btn_sa_DailyPoemPoets);

		Button resetPoetOrder = findViewById(R.id.btn_sa_ResetOrder);
		View resetPoetOrderDivider = findViewById(R.id.v_sa_ResetOrderDivider);

		// A single-poet build hides the daily poem poet picker and the poet order reset, together
		// with their header and dividers.
		if(Nebesht.isSinglePoet()) {
			dailyPoemPoets.setVisibility(View.GONE);
			dailyPoemPoetsTopDivider.setVisibility(View.GONE);
			dailyPoemPoetsHeader.setVisibility(View.GONE);
			resetPoetOrder.setVisibility(View.GONE);
			resetPoetOrderDivider.setVisibility(View.GONE);
		} else {
			dailyPoemPoets.setVisibility(View.VISIBLE);
			dailyPoemPoetsTopDivider.setVisibility(View.VISIBLE);
			dailyPoemPoetsHeader.setVisibility(View.VISIBLE);
			resetPoetOrder.setVisibility(View.VISIBLE);
			resetPoetOrderDivider.setVisibility(View.VISIBLE);
		}

		// Must come before the listener setup below; the comment on loadSettings explains why.
		loadSettings();

		langGroup.setOnCheckedChangeListener(this::saveAppLanguage);
		fontSizeGroup.setOnCheckedChangeListener(this::saveFontSize);
		textColorButton.setOnClickListener(this::showTextColorDialog);
		numerationCheck.setOnCheckedChangeListener(this::saveLinesNumeration);
		dividerCheck.setOnCheckedChangeListener(this::saveLinesDivider);
		alignGroup.setOnCheckedChangeListener(this::saveLinesAlign);
		// Only user drags are saved. Progress maps back to a line spacing of 1 + progress / 8, so
		// each step adds 0.125 and progress 8 gives double spacing.
		lineSpaceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser)
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
							.putFloat("linesLineSpace", 1f + (progress / 8f)).apply();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		alwaysExactCheck.setOnCheckedChangeListener(this::saveAlwaysExactSearch);
		showLastLineCheck.setOnCheckedChangeListener(this::saveShowLastLine);
		showBookmarkCountCheck.setOnCheckedChangeListener(this::saveShowBookmarkCount);
		showStarCountCheck.setOnCheckedChangeListener(this::saveShowStarCount);
		showNoteCountCheck.setOnCheckedChangeListener(this::saveShowNoteCount);
		keepScreenLightCheck.setOnCheckedChangeListener(this::saveKeepScreenLight);
		displayModeGroup.setOnCheckedChangeListener(this::saveDisplayMode);
		linesToolbarGroup.setOnCheckedChangeListener(this::saveLinesToolbar);
		floatToolbarEnableCheck.setOnCheckedChangeListener(this::saveFloatToolbarEnable);
		floatToolbarAutoHideCheck.setOnCheckedChangeListener(this::saveFloatToolbarAutoHide);
		floatToolbarCanMoveCheck.setOnCheckedChangeListener(this::saveFloatToolbarCanMove);
		dailyPoemPoets.setOnClickListener(this::showDailyPoemPoetsDialog);

		Button exportButton = findViewById(R.id.btn_sa_Export);
		exportButton.setOnClickListener(this::exportDatabase);

		Button importButton = findViewById(R.id.btn_sa_Import);
		importButton.setOnClickListener(this::importDatabase);

		resetPoetOrder.setOnClickListener(this::resetPoetOrder);
		resetPoetOrder.setVisibility(Nebesht.isSinglePoet() ? View.GONE : View.VISIBLE);

		findViewById(R.id.btn_sa_About).setOnClickListener(this::openAboutScreen);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// getInt gives 0 when GOTO is absent, and 0 matches no view id, so the screen scrolls
			// only on an explicit float toolbar request.
			int gotoId = extras.getInt("GOTO");

			if (gotoId == R.id.ll_sa_FloatToolbar) {
				final LinearLayout section = findViewById(R.id.ll_sa_FloatToolbar);
				// Posted with a delay because the section has no position until layout runs, which
				// happens after onCreate returns.
				new Handler(getMainLooper()).postDelayed(() -> scrollToAndHighlight(section), MainActivity.mediumAnimDuration);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Validates the three number fields in order (search limit, record threshold, then
		// auto-hide delay) and saves each one as soon as it passes. The first failure focuses and
		// selects that field, shows its error and keeps the screen open, so fields checked earlier
		// stay saved. For example, search limit 250 with threshold 50 stores 250 and then stops on
		// the threshold.
		if(searchLimitInput.getText().toString().isEmpty() || !CommonUtils.isInteger(searchLimitInput.getText().toString())) {
			try {
				// requestFocus and selectAll are wrapped so that a failure there cannot stop the
				// error snackbar from showing.
				searchLimitInput.requestFocus(); searchLimitInput.selectAll();
			} catch (Exception ignored) { }
			CommonUtils.showSnackbar(findViewById(android.R.id.content),
					R.string.sett_search_limit_error, Snackbar.LENGTH_LONG);

			return;
		}

		int searchLimit = Integer.parseInt(searchLimitInput.getText().toString());
		// Accepted search limit is 0 to 10000 inclusive. Numbers outside the int range already
		// failed isInteger above, with the same message.
		if(searchLimit > 10000 || searchLimit < 0) {
			try {
				searchLimitInput.requestFocus(); searchLimitInput.selectAll();
			} catch (Exception ignored) { }
			CommonUtils.showSnackbar(findViewById(android.R.id.content),
					R.string.sett_search_limit_error, Snackbar.LENGTH_LONG);

			return;
		}
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("searchLimit", searchLimit).apply();

		if(recordThresholdInput.getText().toString().isEmpty() || !CommonUtils.isInteger(recordThresholdInput.getText().toString())) {
			try {
				recordThresholdInput.requestFocus(); recordThresholdInput.selectAll();
			} catch (Exception ignored) { }
			CommonUtils.showSnackbar(findViewById(android.R.id.content),
					R.string.sett_record_threshold_error, Snackbar.LENGTH_LONG);

			return;
		}

		int recordThreshold = Integer.parseInt(recordThresholdInput.getText().toString());
		// Accepted threshold is 100 to 500 inclusive, so the default of 100 is the lowest value
		// allowed.
		if (recordThreshold > 500 || recordThreshold < 100) {
			try {
				recordThresholdInput.requestFocus(); recordThresholdInput.selectAll();
			} catch (Exception ignored) { }
			CommonUtils.showSnackbar(findViewById(android.R.id.content),
					R.string.sett_record_threshold_error, Snackbar.LENGTH_LONG);

			return;
		}
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("recordThreshold", recordThreshold).apply();

		// The delay is checked even while its input is disabled, so it must hold a valid value
		// before the screen can close.
		if(floatToolbarAutoHideDelayInput.getText().toString().isEmpty() || !CommonUtils.isInteger(floatToolbarAutoHideDelayInput.getText().toString())) {
			try {
				floatToolbarAutoHideDelayInput.requestFocus(); floatToolbarAutoHideDelayInput.selectAll();
			} catch (Exception ignored) { }
			CommonUtils.showSnackbar(findViewById(android.R.id.content),
					R.string.sett_lines_float_toolbar_auto_hide_delay_error, Snackbar.LENGTH_LONG);

			return;
		}

		int floatToolbarAutoHideDelay = Integer.parseInt(floatToolbarAutoHideDelayInput.getText().toString());
		// Accepted delay is 1 to 30 inclusive; 0 and negative numbers are rejected with the same
		// message.
		if (floatToolbarAutoHideDelay > 30 || floatToolbarAutoHideDelay < 1) {
			try {
				floatToolbarAutoHideDelayInput.requestFocus(); floatToolbarAutoHideDelayInput.selectAll();
			} catch (Exception ignored) { }
			CommonUtils.showSnackbar(findViewById(android.R.id.content),
					R.string.sett_lines_float_toolbar_auto_hide_delay_error, Snackbar.LENGTH_LONG);

			return;
		}
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("floatToolbarAutoHideDelay", floatToolbarAutoHideDelay).apply();

		// Reached only when all three fields have passed and been stored, and only then does the
		// screen close.
		super.onBackPressed();
	}
}
