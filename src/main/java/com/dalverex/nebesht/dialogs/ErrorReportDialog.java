/*
 * Collects an error description, with an optional name and email, for a given item, validates it,
 * sends it through BugReportApi.ErrorReportRequest, and shows the outcome in an alert. onSend runs
 * validateInput, locks the form with setFormEnabled(false), and builds the request with
 * onSendResult as its callback. onSendResult picks an alert from the response and unlocks the
 * form. An empty email opens a prompt whose skip choice sets emailSkipped and clicks Send again,
 * so the next validation passes once without an email. Name and email are prefilled from
 * BugReportDialog's store and saved back to it after a validation that includes an email.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.util.BugReportApi;
import com.dalverex.nebesht.util.CommonUtils;

public class ErrorReportDialog extends Dialog {

    /**
     * Id of the reported item; validateInput rejects any value below 1.
     */
    private final long itemId;
    private final String title;
    /**
     * One-shot permission to send without an email. onSkipEmail sets it, and the next
     * validateInput that relies on it clears it.
     */
    private boolean emailSkipped = false;

    private RelativeLayout root;
    private LinearLayout controls;
    private ProgressBar waitIndicator;
    private TextInputEditText descriptionField;
    private TextInputEditText userNameField;
    private TextInputEditText userEmailField;
    private Button sendButton;
    private Button closeButton;

    public ErrorReportDialog(@NonNull final Context context,
                             final long itemId, final String title) {
        super(context);
        this.title = title;
        this.itemId = itemId;
    }

    /**
     * Returns the trimmed field text, or "" when getText() is null, so callers never check for
     * null. For example, "  a b " becomes "a b".
     */
    private String readText(final EditText t) {
        return t.getText() == null ? "" : t.getText().toString().trim();
    }

    private void onSendResult(final String response) {
        // Response codes are compared ignoring case. Any other text is shown unchanged as the body
        // of the failure alert.
        if ("NOT_CONNECTED".equalsIgnoreCase(response))
            showNotConnected();
        else if ("SUCCESS".equalsIgnoreCase(response))
            showSuccess();
        else
            showFailure(response);
        // setFormEnabled(true) re-enables the form and hides the progress bar.
        setFormEnabled(true);
    }

    @SuppressWarnings("UnusedParameters")
    private void onSend(final View v) {
        if (!validateInput()) return;
        // Shows the progress bar and disables input before the request is built. The form stays
        // locked until onSendResult runs.
        setFormEnabled(false);
        // Arguments follow the order the request constructor takes them. Text fields go through
        // readText, and the response comes back through onSendResult.
        new BugReportApi.ErrorReportRequest(
                MainActivity.appName, "5.0",
                String.valueOf(52526), getContext().getPackageName(),
                String.valueOf(1),
                title, String.valueOf(itemId),
                readText(descriptionField),
                readText(userNameField), readText(userEmailField),
                this::onSendResult);
    }

    @SuppressWarnings("UnusedParameters")
    private void onClose(final View v) {
        dismiss();
    }

    @SuppressWarnings("UnusedParameters")
    private void onSkipEmail(final DialogInterface d, final int which) {
        emailSkipped = true;
        d.dismiss();
        sendButton.callOnClick();
    }

    @SuppressWarnings("UnusedParameters")
    private void onAddEmail(final DialogInterface d, final int which) {
        userEmailField.requestFocus();
        d.dismiss();
    }

    @SuppressWarnings("UnusedParameters")
    private void onSuccessClose(final DialogInterface d, final int which) {
        dismiss();
        dismiss();
    }

    private void showEmailPrompt() {
        AlertDialog.Builder dBuilder = new AlertDialog.Builder(getContext());
        dBuilder.setTitle(R.string.msg_warning);
        dBuilder.setMessage(R.string.bug_msg_email_request);
        dBuilder.setNegativeButton(R.string.msg_not_interested, this::onSkipEmail);
        dBuilder.setPositiveButton(R.string.msg_add_email, this::onAddEmail);
        // The prompt cannot be cancelled, so the user must choose either to skip or to add an
        // email.
        dBuilder.setCancelable(false);
        // Any exception from show() is caught and ignored, and the flow continues without the
        // alert.
        try {
            dBuilder.show();
        } catch (Exception ignored) {
        }
    }

    private void showMessage(final int stringId) {
        // Shows the text as a long snackbar anchored on the dialog's content view.
        CommonUtils.showSnackbarText(findViewById(android.R.id.content),
                getContext().getString(stringId), Snackbar.LENGTH_LONG);
    }

    private void showFailure(final String message) {
        AlertDialog.Builder dBuilder = new AlertDialog.Builder(getContext());
        dBuilder.setTitle(R.string.bug_msg_send_failed);
        dBuilder.setMessage(message);
        dBuilder.setNeutralButton(R.string.msg_close, null);
        dBuilder.setCancelable(true);
        try {
            dBuilder.show();
        } catch (Exception ignored) {
        }
    }

    private void showNotConnected() {
        AlertDialog.Builder dBuilder = new AlertDialog.Builder(getContext());
        dBuilder.setTitle(R.string.msg_error);
        dBuilder.setMessage(R.string.bug_msg_not_connected);
        dBuilder.setNeutralButton(R.string.msg_close, null);
        dBuilder.setCancelable(true);
        try {
            dBuilder.show();
        } catch (Exception ignored) {
        }
    }

    private void showSuccess() {
        AlertDialog.Builder dBuilder = new AlertDialog.Builder(getContext());
        dBuilder.setTitle(R.string.bug_msg_send_success);
        dBuilder.setMessage(R.string.bug_msg_send_success_thanks);
        dBuilder.setNeutralButton(R.string.msg_close, this::onSuccessClose);
        dBuilder.setCancelable(true);
        try {
            dBuilder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each with its own snackbar.
     * Description and email errors also move focus to that field.
     */
    private boolean validateInput() {
        if (itemId < 1) {
            showMessage(R.string.error_msg_error_no_name_id);
            return false;
        }
        if (title == null || title.trim().isEmpty()) {
            showMessage(R.string.error_msg_error_no_title);
            return false;
        }
        String desc = readText(descriptionField);
        // The description needs at least four characters and a space. "bad" and "crashes" fail;
        // "it crashes" passes.
        if (desc.isEmpty() ||
                desc.length() < 4 ||
                !desc.contains(" ")) {
            descriptionField.requestFocus();
            showMessage(R.string.error_msg_error_no_desc);
            return false;
        }
        final String email = readText(userEmailField);
        // With no email, the first press shows the prompt and fails. After a skip, the next call
        // clears the flag and returns true before the save step, so name and email are not stored.
        if (email.isEmpty()) {
            if (this.emailSkipped) {
                this.emailSkipped = false;
                return true;
            }
            showEmailPrompt();
            return false;
        }
        // Only a non-empty email reaches this check, and it must pass CommonUtils.isValidEmail.
        if (!CommonUtils.isValidEmail(email)) {
            userEmailField.requestFocus();
            showMessage(R.string.bug_msg_error_email);
            return false;
        }
        // Stored only when every check passes with an email present, so failed sends and
        // skipped-email sends leave the saved values as they were.
        BugReportDialog.saveUserName(getContext().getApplicationContext(),
                readText(userNameField));
        BugReportDialog.saveUserEmail(getContext().getApplicationContext(),
                readText(userEmailField));
        return true;
    }

    /**
     * false shows the progress bar, disables the fields and both buttons, and dims the control row
     * to half opacity. true reverses each of these steps.
     */
    private void setFormEnabled(final boolean enabled) {
        waitIndicator.setVisibility(enabled ? View.GONE : View.VISIBLE);
        root.setEnabled(enabled);
        descriptionField.setEnabled(enabled);
        userNameField.setEnabled(enabled);
        userEmailField.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);
        controls.setEnabled(enabled);
        controls.setAlpha(enabled ? 1F : 0.5F);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_error_report);
        int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_error_report).setBackgroundColor(
                MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);
        if (getWindow() != null)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        setTitle(R.string.mnu_error_report);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Keeps the root whose background was set above so setFormEnabled can toggle it.
        root = findViewById(R.id.dialog_error_report);
        controls = findViewById(R.id.ll_der_Controls);
        waitIndicator = findViewById(R.id.pb_der_Wait);
        descriptionField = findViewById(R.id.tiet_der_ErrorDesc);
        userNameField = findViewById(R.id.tiet_der_UserName);
        userEmailField = findViewById(R.id.tiet_der_UserEmail);
        // fill name & email
        userNameField.setText(BugReportDialog.getSavedName(getContext().getApplicationContext()));
        userEmailField.setText(BugReportDialog.getSavedEmail(getContext().getApplicationContext()));
        sendButton = findViewById(R.id.btn_der_Send);
        sendButton.setOnClickListener(this::onSend);
        closeButton = findViewById(R.id.btn_der_Close);
        closeButton.setOnClickListener(this::onClose);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applies the full-screen layout again in addition to onCreate, then sets the window
        // background each time the dialog is shown.
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(),
                    R.color.windowBackground)));
        }
    }
}
