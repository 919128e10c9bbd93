/*
 * Collects free-text feedback with an optional name and email, validates it, sends it through
 * BugReportApi.FeedbackRequest, and reports the result in an alert. A send goes through onSend,
 * then validateInput, then setFormEnabled(false), then the request. The request's callback,
 * onSendResult, chooses between the not-connected, success and failure alerts and unlocks the
 * form. When the email is empty, a prompt lets the user skip it; skipping sets emailSkipped and
 * clicks Send again, so validation passes that one time. Saved name and email are loaded into the
 * form in onCreate and written back through BugReportDialog after a validation that includes an
 * email.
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

public class FeedbackDialog extends Dialog {

    /**
     * Set by onSkipEmail and cleared by the validateInput call that uses it, so each skip covers
     * exactly one send.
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

    public FeedbackDialog(@NonNull final Context context) {
        super(context);
    }

    /**
     * Gives trimmed text, or "" when the field has no Editable, so the checks below can call
     * isEmpty directly.
     */
    private String readText(final EditText t) {
        return t.getText() == null ? "" : t.getText().toString().trim();
    }

    private void onSendResult(final String response) {
        // Matching ignores case. Any other response, including an error text, becomes the message
        // of the failure alert.
        if ("NOT_CONNECTED".equalsIgnoreCase(response))
            showNotConnected();
        else if ("SUCCESS".equalsIgnoreCase(response))
            showSuccess();
        else
            showFailure(response);
        // true restores the idle state.
        setFormEnabled(true);
    }

    @SuppressWarnings("UnusedParameters")
    private void onSend(final View v) {
        if (!validateInput()) return;
        // Locks the form before the request is built; onSendResult unlocks it.
        setFormEnabled(false);
        // Passes the description, name and email after trimming. The result arrives through
        // onSendResult.
        new BugReportApi.FeedbackRequest(
                MainActivity.appName, "5.0",
                String.valueOf(52526), getContext().getPackageName(),
                String.valueOf(1),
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
        // Not cancelable, so the prompt ends only through one of its two buttons.
        dBuilder.setCancelable(false);
        try {
            dBuilder.show();
        } catch (Exception ignored) {
        }
    }

    private void showMessage(final int stringId) {
        CommonUtils.showSnackbarText(findViewById(android.R.id.content),
                getContext().getString(stringId), Snackbar.LENGTH_LONG);
    }

    private void showFailure(final String message) {
        // The alert title is fixed, and the raw response text is the message.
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
     * Returns false at the first failing check, after showing a snackbar and, where a field is at
     * fault, focusing it.
     */
    private boolean validateInput() {
        String desc = readText(descriptionField);
        // Requires four or more characters with a space. "ok" and "great" fail; "nice app" passes.
        if (desc.isEmpty() ||
                desc.length() < 4 ||
                !desc.contains(" ")) {
            descriptionField.requestFocus();
            showMessage(R.string.feedback_msg_error_empty);
            return false;
        }
        final String email = readText(userEmailField);
        // An empty email fails once with the prompt. After a skip it returns true right away, so
        // the save step below is not reached.
        if (email.isEmpty()) {
            if (this.emailSkipped) {
                this.emailSkipped = false;
                return true;
            }
            showEmailPrompt();
            return false;
        }
        // Only a non-empty address is tested, and it must satisfy CommonUtils.isValidEmail.
        if (!CommonUtils.isValidEmail(email)) {
            userEmailField.requestFocus();
            showMessage(R.string.bug_msg_error_email);
            return false;
        }
        // Remembers the trimmed name and email so they are prefilled the next time a form opens.
        BugReportDialog.saveUserName(getContext().getApplicationContext(),
                readText(userNameField));
        BugReportDialog.saveUserEmail(getContext().getApplicationContext(),
                readText(userEmailField));
        return true;
    }

    /**
     * While disabled, the wait indicator shows, the inputs and buttons ignore touches, and the
     * controls fade to 50% alpha.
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
        setContentView(R.layout.dialog_feedback);
        int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_feedback).setBackgroundColor(
                MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);
        if (getWindow() != null)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        setTitle(R.string.mnu_error_report);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Keeps the same root view whose background was set above, for use by setFormEnabled.
        root = findViewById(R.id.dialog_feedback);
        controls = findViewById(R.id.ll_dfb_Controls);
        waitIndicator = findViewById(R.id.pb_dfb_Wait);
        descriptionField = findViewById(R.id.tiet_dfb_FeedbackDesc);
        userNameField = findViewById(R.id.tiet_dfb_UserName);
        userEmailField = findViewById(R.id.tiet_dfb_UserEmail);
        // fill name & email
        userNameField.setText(BugReportDialog.getSavedName(getContext().getApplicationContext()));
        userEmailField.setText(BugReportDialog.getSavedEmail(getContext().getApplicationContext()));
        sendButton = findViewById(R.id.btn_dfb_Send);
        sendButton.setOnClickListener(this::onSend);
        closeButton = findViewById(R.id.btn_dfb_Close);
        closeButton.setOnClickListener(this::onClose);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applies the full-screen size again on every show and sets the window background color.
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(),
                    R.color.windowBackground)));
        }
    }
}
