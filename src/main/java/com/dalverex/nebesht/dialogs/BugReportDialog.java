package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.adapter.SearchableStringAdapter;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.util.BugReportApi;
import com.dalverex.nebesht.util.CommonUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Form for sending bug reports
 */
public class BugReportDialog extends Dialog {
    /**
     * Labels for the section drop-down. The order matches sectionNamesEn item by item, so both
     * arrays must be edited together.
     */
    private static final String[] sectionNamesFa = {
            "صفحه اصلی",
            "فهرست شعرا",
            "تنظیم فهرست شعرا",
            "عناوین مجموعه ها",
            "عناوین شعرها",
            "نمایش شعر",
            "ایجاد تصویر",
            "جستجو",
            "علاقه ها",
            "یادداشت ها",
            "یادداشت جدید",
            "فال",
            "فهرست زندگینامه",
            "زندگینامه",
            "کمک مشاعره",
            "شعر روز",
            "تنظیم دامنه شعرا",
            "ویجت برنامه",
            "تنظیم\u200cهای برنامه",
            "تنظیم\u200cهای ویجت"
    };

    private static final String[] sectionNamesEn = {
            "Home Page",
            "List of poets",
            "Setting list of poets",
            "Collection titles",
            "Poet titles",
            "Poem view",
            "Image Creator",
            "Search",
            "Favorites",
            "Notes",
            "New note",
            "Omen",
            "Biography index",
            "Biography",
            "Poetry helper",
            "Poem of the Day",
            "Setting poetry domain",
            "Application Widget",
            "Application Settings",
            "Widget settings"
    };

    private RelativeLayout rootLayout;
    private AutoCompleteTextView sectionInput;
    private TextInputEditText errorMessageInput;
    private TextInputEditText bugDescInput;
    private TextInputEditText userNameInput;
    private TextInputEditText userEmailInput;
    private LinearLayout controlsLayout;
    private Button sendButton;
    private Button closeButton;
    private ProgressBar waitProgress;

    private Bundle errorBundle;

    //region Tools

    /**
     * Collect last thrown error and life cycle states to help find out bugs
     *
     * @param activity      calling activity
     * @param errorMessage  Last error
     */
    public static Bundle collectDebugInfo(BaseActivity activity, String errorMessage) {
        String prefLastError = "";
        String prefLastLifeCycle;

        // Returns null, and opens no form, when the activity is missing or already finishing.
        // showBugReportDialog relies on this.
        if(activity == null || activity.isFinishing())
            return null;

        // Read collected/cached errors
        if(errorMessage != null && !errorMessage.isEmpty())
            prefLastError = errorMessage;
        else {
            // A missing log file or a read error leaves prefLastError with whatever was read so
            // far, possibly "", and the preference lines below are still added.
            try {
                FileInputStream fis = activity.openFileInput("last_error.log");
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line;
                while ((line = reader.readLine()) != null) {
                    prefLastError += line + "\n";
                }
                reader.close();
                fis.close();
            } catch (IOException ex) {
                // Keep whatever could be read
            }
        }

        boolean hasData = !prefLastError.trim().isEmpty();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

        // Add saved extra info about last error to thrown error
        prefLastError += "\nLast Line ID: " + pref.getLong("lastNameId", -1);
        prefLastError += "\nLast Search Term: " + CommonUtils.nullToEmpty(pref.getString("lastSearchTerm", "N/A"));
        prefLastError += "\nLast Top Search Term: " + CommonUtils.nullToEmpty(pref.getString("lastTopSearchTerm", "N/A"));
        prefLastError += "\nExact Search is: " + (pref.getBoolean("alwaysExactSearch", false) ? "On" : "Off") + "\n";

        // MainActivity lifecycle log
        prefLastLifeCycle = "Last View States:\n"
                + "lastActivityCreate" + "=" + CommonUtils.nullToEmpty(pref.getString("lastActivityCreate", "N/A")) + "\n"
                + "lastActivityStart" + "=" + CommonUtils.nullToEmpty(pref.getString("lastActivityStart", "N/A")) + "\n"
                + "lastActivityResume" + "=" + CommonUtils.nullToEmpty(pref.getString("lastActivityResume", "N/A")) + "\n"
                + "lastActivityPause" + "=" + CommonUtils.nullToEmpty(pref.getString("lastActivityPause", "N/A")) + "\n"
                + "lastActivityStop" + "=" + CommonUtils.nullToEmpty(pref.getString("lastActivityStop", "N/A")) + "\n"
                + "lastActivityDestroy" + "=" + CommonUtils.nullToEmpty(pref.getString("lastActivityDestroy", "N/A")) + "\n "
                + "-> " + "lastFragmentInteraction" + "=" + CommonUtils.nullToEmpty(pref.getString("lastFragmentInteraction", "N/A")) + "\n"
                + "lastFragmentCreate" + "=" + CommonUtils.nullToEmpty(pref.getString("lastFragmentCreate", "N/A")) + "\n"
                + "lastFragmentAttach" + "=" + CommonUtils.nullToEmpty(pref.getString("lastFragmentAttach", "N/A")) + "\n"
                + "lastFragmentStart" + "=" + CommonUtils.nullToEmpty(pref.getString("lastFragmentStart", "N/A")) + "\n"
                + "lastFragmentResume" + "=" + CommonUtils.nullToEmpty(pref.getString("lastFragmentResume", "N/A")) + "\n"
                + "lastFragmentPause" + "=" + CommonUtils.nullToEmpty(pref.getString("lastFragmentPause", "N/A")) + "\n"
                + "lastFragmentStop" + "=" + CommonUtils.nullToEmpty(pref.getString("lastFragmentStop", "N/A")) + "\n"
                + "lastFragmentDestroy" + "=" + CommonUtils.nullToEmpty(pref.getString("lastFragmentDestroy", "N/A")) + "\n"
                + "lastFragmentDetach" + "=" + CommonUtils.nullToEmpty(pref.getString("lastFragmentDetach", "N/A")) + "\n";

        Bundle result = new Bundle();

        result.putString("lastError", prefLastError);
        result.putString("lastLifeCycle", prefLastLifeCycle);
        // This flag, set from the error text before the preference lines were added, decides
        // whether onSendResult clears the saved error state after a successful send.
        result.putBoolean("lastErrorHasData", hasData);

        return result;
    }

    /**
     * Empty all saved errors and related data
     */
    private void clearErrorState() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = pref.edit();

        // Only these keys are reset. lastNameId and alwaysExactSearch are left as they are, so
        // later reports still show their current values.
        editor.putBoolean("lastError", false);

        editor.putString("lastSearchTerm", "N/A");
        editor.putString("lastTopSearchTerm", "N/A");

        // MainActivity lifecycle log
        editor.putString("lastActivityCreate", "N/A");
        editor.putString("lastActivityStart", "N/A");
        editor.putString("lastActivityResume", "N/A");
        editor.putString("lastActivityPause", "N/A");
        editor.putString("lastActivityStop", "N/A");
        editor.putString("lastActivityDestroy", "N/A");
        editor.putString("lastFragmentInteraction", "N/A");
        editor.putString("lastFragmentCreate", "N/A");
        editor.putString("lastFragmentAttach", "N/A");
        editor.putString("lastFragmentStart", "N/A");
        editor.putString("lastFragmentResume", "N/A");
        editor.putString("lastFragmentPause", "N/A");
        editor.putString("lastFragmentStop", "N/A");
        editor.putString("lastFragmentDestroy", "N/A");
        editor.putString("lastFragmentDetach", "N/A");

        editor.apply();
    }

    /**
     * Store validated user email in Shared Preferences
     *
     * @param userEmail  String
     */
    static void saveUserEmail(Context context, String userEmail) {
        // Only an address that passes the email check is stored, and it is stored trimmed. An
        // invalid address leaves the earlier saved value in place.
        if(CommonUtils.isValidEmail(userEmail))
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("formUserEmail", userEmail.trim())
                    .apply();
    }

    /**
     * Store sender first/nickname in Shared Preferences
     *
     * @param userName String
     */
    static void saveUserName(Context context, String userName) {
        // The emptiness check runs on the untrimmed text, so an all-space name would be stored as
        // "". textOf already trims what is passed in here.
        if(userName != null && !userName.isEmpty())
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("formUserName", userName.trim())
                    .apply();
    }

    /**
     * Retrieve email stored in Shared Preferences
     *
     * @param context context
     * @return User stored email
     */
    static String getSavedEmail(Context context) {
        return CommonUtils.nullToEmpty(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("formUserEmail", ""));
    }

    /**
     * Retrieve name stored in Shared Preferences
     *
     * @param context context
     * @return Sender stored name/nickname
     */
    static String getSavedName(Context context) {
        return CommonUtils.nullToEmpty(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("formUserName", ""));
    }

    /**
     * Ask user to send a bug report for errors caught in application and open the form
     *
     * @param activity     BaseActivity
     * @param errorMessage exception details or message
     */
    public static void showBugReportDialog(BaseActivity activity, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.mnu_bug_report);
        builder.setMessage(R.string.msg_task_error);
        // A null bundle means the activity is finishing, so the form is skipped rather than shown
        // over an ending activity.
        builder.setNeutralButton(R.string.msg_send, (dialog, which) -> {
            Bundle data = BugReportDialog.collectDebugInfo(activity, errorMessage);
            if(data == null)
                return;
            new BugReportDialog(activity, data).show();
        });
        // Not cancelable, so the prompt closes only through its button.
        builder.setCancelable(false);
        builder.show();
    }

    //endregion



    //region Events

    /**
     * Dialog Constructor
     *
     * @param context application or activity context
     */
    public BugReportDialog(Context context) {
        super(context);
    }

    /**
     * Dialog Constructor overloaded
     *
     * @param context application or activity context
     * @param errorBundle Some about last error and stack trace caught
     */
    public BugReportDialog(Context context, Bundle errorBundle) {
        super(context);
        this.errorBundle = errorBundle;
    }

    /**
     * Section field click event
     * Handle click event of AutoCompleteTextView to show drop-down items list
     *
     * @param anchor view
     */
    private void onSectionClick(View anchor) {
        sectionInput.showDropDown();
    }

    /**
     * Set when user declined to add an email, so the next send goes without asking again
     */
    private boolean emailConfirmed = false;

    private void onSendResult(String apiResult) {
        if("NOT_CONNECTED".equalsIgnoreCase(apiResult)) {
            showNotConnectedDialog();
        } else if("SUCCESS".equalsIgnoreCase(apiResult)) {
            // Clear cached error state
            if(errorBundle != null && errorBundle.getBoolean("lastErrorHasData"))
                clearErrorState();
            showSendSuccessDialog();
        } else {
            showSendFailedDialog(apiResult);
        }

        // The form is re-enabled for every result, so the user can retry after a failure or a
        // missing connection.
        setFormEnabled(true);
    }

    /**
     * Confirm user input in form and send data to server
     *
     * @param view clicked button
     */
    private void onSendClick(View view) {
        if(! validateForm())
            return;

        // Disabling the form blocks a second click from starting a duplicate request while this
        // one is pending. onSendResult re-enables it.
        setFormEnabled(false);

        new BugReportApi.BugReportRequest(
                MainActivity.appName,
                "5.0",
                String.valueOf(52526),
                getContext().getPackageName(),
                String.valueOf(1),
                textOf(sectionInput),
                textOf(errorMessageInput),
                textOf(bugDescInput),
                textOf(userNameInput),
                textOf(userEmailInput),
                this::onSendResult);
    }

    /**
     * Dismiss dialog
     *
     * @param view clicked button
     */
    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * Trigger Send Click
     */
    private void triggerSend() {
        // Perform click event
        sendButton.callOnClick();
    }

    /**
     * Hide virtual keyboard on screen
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if(imm != null)
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    /**
     * Dialog Dismiss Listener
     *
     * @param dialog dismissed dialog
     */
    private void onDialogDismissed(DialogInterface dialog) {
        // Hide keyboard after a short delay
        Handler handler = new Handler(Looper.getMainLooper());
        // The keyboard is hidden after a short delay instead of at once during dismissal.
        handler.postDelayed(this::hideKeyboard, MainActivity.shortDelay);
    }

    private void onEmailAddClick(DialogInterface dialog, int which) {
        // Focus email textbox, let user types the email
        userEmailInput.requestFocus();
        dialog.dismiss();
    }

    private void onNotInterestedClick(DialogInterface dialog, int which) {
        // Handle next click as user confirmed
        emailConfirmed = true;
        // Calling Send again re-enters validateForm with emailConfirmed set, which lets the empty
        // email pass once.
        dialog.dismiss();
        // Continue the send loop
        sendButton.callOnClick();
    }

    private void onSuccessCloseClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        dismiss();
    }

    /**
     * Dismissing the success dialog in any way also closes the form, so a sent report cannot be
     * sent a second time from it.
     */
    private void onSuccessDismiss(DialogInterface dialog) {
        dismiss();
    }

    //endregion



    //region FORM

    /**
     * Popup a dialog asking user for providing email corresponded to this report
     * Or by ignoring it send reports as is
     */
    private void showEmailRequestDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.msg_warning);
        builder.setMessage(R.string.bug_msg_email_request);
        builder.setNegativeButton(R.string.msg_not_interested, this::onNotInterestedClick);
        builder.setPositiveButton(R.string.msg_add_email, this::onEmailAddClick);
        builder.setCancelable(false);

        // Showing can fail if the window is gone, for example when the host activity has finished.
        // The error is dropped so the form does not crash.
        try {
            builder.show();
        } catch(Exception ignore) { /* unable to show dialog */ }
    }

    /**
     * Show snack-bar notifications to user
     *
     * @param resId message String ID
     */
    private void showSnackbar(int resId) {
        CommonUtils.showSnackbarText(findViewById(android.R.id.content),
                getContext().getString(resId),
                Snackbar.LENGTH_LONG);
    }

    /**
     * Send process failed, this will display the error to user
     */
    private void showSendFailedDialog(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.bug_msg_send_failed);
        builder.setMessage(errorMessage);
        builder.setNeutralButton(R.string.msg_close, null);
        builder.setCancelable(true);
        try {
            builder.show();
        } catch(Exception ignore) { /* unable to show dialog */ }
    }

    /**
     * Show dialog if there is no access to Internet
     */
    private void showNotConnectedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.msg_error);
        builder.setMessage(R.string.bug_msg_not_connected);
        builder.setNeutralButton(R.string.msg_close, null);
        builder.setCancelable(true);
        try {
            builder.show();
        } catch(Exception ignore) { /* unable to show dialog */ }
    }

    /**
     * Dialog confirming that the report was sent
     */
    private void showSendSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.bug_msg_send_success);
        builder.setMessage(R.string.bug_msg_send_success_thanks);
        builder.setNeutralButton(R.string.msg_close, this::onSuccessCloseClick);
        builder.setCancelable(true);
        builder.setOnDismissListener(this::onSuccessDismiss);

        try {
            builder.show();
        } catch(Exception ignore) { /* unable to show dialog */ }
    }

    private void showSearchInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.msg_warning);
        builder.setMessage(R.string.bug_msg_search_info);
        builder.setNeutralButton(R.string.msg_close, null);
        builder.setCancelable(true);
        try {
            builder.show();
        } catch(Exception ignore) { /* unable to show dialog */ }
    }

    /**
     * Validate required inputs before trying to send content to server
     *
     * @return Have user input data sent?
     */
    private boolean validateForm() {
        String section = textOf(sectionInput);
        // This dialog only informs the user. Validation goes on, and the form can still be sent
        // with the search section chosen. The match is against the Persian label only, so choosing
        // the English "Search" does not show it.
        if(!section.isEmpty() && "جستجو".equalsIgnoreCase(section))
            showSearchInfoDialog();

        String errorMessage = textOf(errorMessageInput);
        // An error message is optional, but if one is given it must be at least 4 characters after
        // trimming.
        if(!errorMessage.isEmpty() && errorMessage.length() < 4) {
            errorMessageInput.requestFocus();
            showSnackbar(R.string.bug_msg_error_message_error);
            return false;
        }

        String bugDesc = textOf(bugDescInput);
        // The description must be at least 4 trimmed characters and contain a space, so a single
        // word such as "crash" is rejected. The check runs on trimmed text, so leading or trailing
        // spaces do not count.
        if(bugDesc.isEmpty() || bugDesc.length() < 4 || !bugDesc.contains(" ")) {
            bugDescInput.requestFocus();
            showSnackbar(R.string.bug_msg_error_no_desc);
            return false;
        }

        String userEmail = textOf(userEmailInput);
        // The first send with no email shows a prompt and stops. "Not interested" sets
        // emailConfirmed and clicks Send again, and that second pass lets an empty email through.
        // The flag is reset right away, so every later send without an email asks again.
        if(userEmail.isEmpty()) {
            if(emailConfirmed) {
                emailConfirmed = false;
                saveUserName(getContext().getApplicationContext(), textOf(userNameInput));
                return true;
            }

            showEmailRequestDialog();
            return false;
        }

        if(!CommonUtils.isValidEmail(userEmail)) {
            userEmailInput.requestFocus();
            showSnackbar(R.string.bug_msg_error_email);
            return false;
        }

        // Save username and email to make it easy for the next request
        saveUserName(getContext().getApplicationContext(), textOf(userNameInput));
        saveUserEmail(getContext().getApplicationContext(), textOf(userEmailInput));

        return true;
    }

    /**
     * Enable/Disable form inputs according to state
     *
     * @param enabled set of inputs state
     */
    private void setFormEnabled(boolean enabled) {
        // The progress bar is shown only while the form is disabled, that is, while a request is
        // pending.
        waitProgress.setVisibility(enabled ? View.GONE : View.VISIBLE);

        rootLayout.setEnabled(enabled);
        sectionInput.setEnabled(enabled);
        errorMessageInput.setEnabled(enabled);
        bugDescInput.setEnabled(enabled);
        userNameInput.setEnabled(enabled);
        userEmailInput.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);
        controlsLayout.setEnabled(enabled);
        controlsLayout.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Get trimmed text of a control
     *
     * @param input textbox
     * @return trimmed text of textbox
     *
     */
    private String textOf(EditText input) {
        // Always returns trimmed text and never null, so the checks above can call isEmpty and
        // length on the result directly.
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    //endregion



    //region Overrides

    /**
     * This is where stuff initialized
     *
     * @param savedInstanceState persisted state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar and content border
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_bug_report);

        int colorOverlay = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_bug_report)
                .setBackgroundColor(!MainActivity.isNightMode(getContext()) ? Color.TRANSPARENT : colorOverlay);

        if (getWindow() != null)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setTitle(R.string.mnu_bug_report);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        rootLayout = findViewById(R.id.dialog_bug_report);
        controlsLayout = findViewById(R.id.ll_dbr_Controls);
        waitProgress = findViewById(R.id.pb_dbr_Wait);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String appLang = prefs.getString("appLang", "fa");

        // Section drop-down list
        SearchableStringAdapter arrayAdapter = new SearchableStringAdapter(
                getContext(), R.layout.item_simple_list,
                Arrays.asList("fa".equalsIgnoreCase(appLang) ? sectionNamesFa : sectionNamesEn));

        sectionInput = findViewById(R.id.actv_dbr_AppSection);
        sectionInput.setAdapter(arrayAdapter);
        sectionInput.setOnClickListener(this::onSectionClick);

        errorMessageInput = findViewById(R.id.tiet_dbr_ErrorMessage);
        bugDescInput = findViewById(R.id.tiet_dbr_BugDesc);
        userNameInput = findViewById(R.id.tiet_dbr_UserName);
        userEmailInput = findViewById(R.id.tiet_dbr_UserEmail);

        // Get saved data about user to fill form faster
        userNameInput.setText(getSavedName(getContext().getApplicationContext()));
        userEmailInput.setText(getSavedEmail(getContext().getApplicationContext()));

        sendButton = findViewById(R.id.btn_dbr_Send);
        sendButton.setOnClickListener(this::onSendClick);
        closeButton = findViewById(R.id.btn_dbr_Close);
        closeButton.setOnClickListener(this::onCloseClick);

        if (errorBundle != null) {
            String errorLog = errorBundle.getString("lastError");
            String lifeCycleLog = errorBundle.getString("lastLifeCycle");

            if (errorLog != null && !errorLog.trim().isEmpty()) {
                // Finalize details of Debug info
                // Set excerpt of exception title message
                errorMessageInput.setText(errorLog.substring(0, errorLog.indexOf("\n")));
                // Disable control to prevent user from editing
                errorMessageInput.setEnabled(false);
                // Set exception details/stacktrace/life cycle states
                bugDescInput.setText(errorLog.concat("\n").concat(lifeCycleLog != null ? lifeCycleLog : ""));
                // Disable control to prevent user from editing
                bugDescInput.setEnabled(false);

                // Send the report automatically after a short delay
                Handler handler = new Handler(Looper.getMainLooper());
                // The send runs through the normal click path, so validateForm still applies. If
                // the saved email is empty, this shows the email request dialog instead of
                // sending.
                handler.postDelayed(this::triggerSend, MainActivity.shortDelay);
            }
        }

        setOnDismissListener(this::onDialogDismissed);
    }

    /**
     * Resize dialog after creation
     */
    @Override
    public void onStart() {
        super.onStart();
        // Set dialog to fill its parent
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Set the dialog background color
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }

    //endregion
}
