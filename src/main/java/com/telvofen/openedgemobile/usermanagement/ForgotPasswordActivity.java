/*
 * Runs forgot-password in two steps: a security question lookup for userId, then a reset form
 * showing the question found. Gateway results come back through onActivityResult, with request
 * code 2 for the lookup and 3 for the reset. A successful lookup only records the question id and
 * sets questionRetrieved, and onPostResume then swaps in the reset form. Failures and the reset
 * outcome are shown in alert dialogs whose buttons either finish the activity or just dismiss the
 * dialog.
 */
package com.telvofen.openedgemobile.usermanagement;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.util.AppUtils;

public class ForgotPasswordActivity extends FragmentActivity
        implements ForgotPasswordFragment.ForgotPasswordListener, SecurityQuestionFragment.SecurityQuestionListener {

    /**
     * Set from a successful lookup result and passed to the reset form in onPostResume.
     */
    private int securityQuestionId;
    private String userId;
    /**
     * Set only for a retrieved question in onActivityResult and cleared on every onPostResume, so
     * each lookup swaps in the reset form once.
     */
    private Boolean questionRetrieved = false;

    private AlertDialog alertDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        final Bundle extras = getIntent().getExtras();
        // Without a "userId" extra, userId stays null until onSubmit sets it, and the question
        // fragment is built with null.
        if (extras != null && extras.getString("userId") != null) {
            userId = extras.getString("userId");
        }

        if (savedInstanceState == null) {
            final Fragment securityQuestionFragment = SecurityQuestionFragment.newInstance(userId);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, securityQuestionFragment)
                    .commit();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The swap waits until here because onActivityResult runs before the activity resumes,
        // when a fragment commit can fail because the state is already saved.
        if (questionRetrieved) {
            final Fragment forgotPasswordFragment = ForgotPasswordFragment.newInstance(userId, securityQuestionId);

            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, forgotPasswordFragment);
            // Kept on the back stack so that Back returns to the question screen instead of
            // leaving the activity.
            transaction.addToBackStack(null);

            transaction.commit();
        }
        questionRetrieved = false;
    }


    /**
     * Positive and negative finish the activity; neutral only closes the dialog, leaving the
     * current screen up for another try.
     */
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    if (alertDialog != null) {
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2: security question lookup, 3: password reset

        String responseCode = "-1";
        String responseDescription = "None";

        // A missing intent, extras or keys fall back to "-1" and "None", so the comparisons below
        // never see null.
        final Bundle extras = data != null ? data.getExtras() : null;
        if (extras != null) {
            responseCode = extras.getString(getString(R.string.gateway_response_code));
            responseDescription = extras.getString(getString(R.string.gateway_response_description));
            if (responseCode == null) {
                responseCode = "-1";
            }
            if (responseDescription == null) {
                responseDescription = "None";
            }
        }

        // Other request codes are ignored, and no dialog is shown for them.
        switch (requestCode) {
            case 2:
                // A successful lookup shows no dialog; the screen change happens in onPostResume.
                if (responseCode.equals(getString(R.string.gateway_response_code_security_question_retrieved))) {
                    questionRetrieved = true;
                    securityQuestionId = Integer.parseInt(
                            extras != null ? extras.getString(getString(R.string.gateway_response_security_question_id)) : "0");
                } else {
                    alertDialog = AppUtils.showAlertDialog(
                            this, R.string.title_function_not_approved, responseDescription,
                            0, R.string.button_ok, R.string.button_cancel,
                            R.style.XChargeMobileBaseTheme_AlertDialog_Negative, dialogClickListener);

                }
                break;
            case 3:
                // Both outcomes show the gateway description; success uses the approved style with
                // a single OK button, which the listener treats as finish.
                if (responseCode.equals(getString(R.string.gateway_response_code_password_reset))) {
                    alertDialog = AppUtils.showAlertDialog(
                            this, R.string.title_function_approved, responseDescription,
                            R.string.button_ok, 0, 0,
                            R.style.XChargeMobileBaseTheme_AlertDialog_Positive, dialogClickListener);

                } else {

                    alertDialog = AppUtils.showAlertDialog(
                            this, R.string.title_function_not_approved, responseDescription,
                            0, R.string.button_ok, R.string.button_cancel,
                            R.style.XChargeMobileBaseTheme_AlertDialog_Negative, dialogClickListener);
                }
                break;
        }
    }

    @Override
    public void onSubmit(final String userId) {
        // Stored so that a later question lookup result builds the reset form for this user.
        this.userId = userId;
    }

    @Override
    public void onCancel() {

        // Dismissed first so no dialog stays attached to the finishing activity.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }

        finish();
    }
}
