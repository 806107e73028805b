/*
 * Runs the change-password flow: a password form fragment first, then a security answer fragment
 * swapped into the same container, then an alert dialog showing the gateway result.
 * submitPasswordChange keeps the new password in newPassword while the answer screen is showing.
 * onActivityResult uses that password to update AppConfig.password only when the response code
 * reports updated credentials, and then clears it. onBack puts the form built in onCreate back
 * into the container. cancel and the dialog buttons end the activity.
 */
package com.telvofen.openedgemobile.usermanagement;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.telvofen.openedgemobile.AppConfig;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.util.AppUtils;

public class ChangePasswordActivity extends FragmentActivity
        implements ChangePasswordFragment.ChangePasswordListener, SecurityAnswerFragment.SecurityAnswerListener {

    private Fragment changePasswordFragment;
    private Fragment securityAnswerFragment;
    private AlertDialog alertDialog;
    /**
     * Password from the last submission, or empty when none is pending; it is read only when a
     * credentials-updated result arrives.
     */
    private String newPassword;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        newPassword = "";

        // Made on every creation, so onBack has a form to put back after a recreation too.
        changePasswordFragment = new ChangePasswordFragment();
        changePasswordFragment.setArguments(getIntent().getExtras());

        // Only the first creation adds the form; after a recreation the fragment manager restores
        // whichever fragment was showing, so adding here again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, changePasswordFragment)
                    .commit();
        } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof SecurityAnswerFragment) {
            // A restored answer screen still holds the new password that submitPasswordChange took.
            newPassword = getSupportFragmentManager().findFragmentById(R.id.container).getArguments()
                    .getString(getString(R.string.gateway_request_new_password));
        }
    }

    /**
     * Shared by every result dialog: positive and negative end the activity, while neutral only
     * closes the dialog so the user stays on the current screen to try again.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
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

    /**
     * Every result is treated as a password-change response, since requestCode is never checked,
     * and the response code picks one of four dialogs.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Defaults used when the result has no intent or extras, or omits either key.
        String responseCode = "-1";
        String responseDescription = "Failed to update the Password!";

        final Bundle extras = data != null ? data.getExtras() : null;
        if (extras != null) {
            if (extras.containsKey(getString(R.string.gateway_response_code))) {
                responseCode = extras.getString(getString(R.string.gateway_response_code));
            }
            if (extras.containsKey(getString(R.string.gateway_response_description))) {
                responseDescription = extras.getString(getString(R.string.gateway_response_description));
            }
        }

        // On success, newPassword is copied into AppConfig only if the app is configured and a
        // password was captured; an empty newPassword leaves AppConfig.password unchanged.
        if (responseCode.contentEquals(getString(R.string.gateway_response_code_user_credentials_updated))) {
            if (AppConfig.isConfigured() && newPassword != null && newPassword.length() > 0) {
                AppConfig.password = newPassword;
            }

            alertDialog = AppUtils.showAlertDialog(
                    this, R.string.title_function_approved, responseDescription,
                    R.string.button_ok, 0, 0,
                    R.style.XChargeMobileBaseTheme_AlertDialog_Positive, dialogClickListener);

        } else if (responseCode.contentEquals(getString(R.string.gateway_response_code_invalid_user_credentials)) ||
                responseCode.contentEquals(getString(R.string.gateway_response_code_security_not_set)) ||
                responseCode.contentEquals(getString(R.string.gateway_response_code_new_password_must_differ))) {
            alertDialog = AppUtils.showAlertDialog(
                    this, R.string.title_function_not_approved, responseDescription,
                    0, R.string.button_ok, R.string.button_cancel,
                    R.style.XChargeMobileBaseTheme_AlertDialog_Negative, dialogClickListener);

        }
        else if (responseCode.contentEquals(getString(R.string.gateway_response_improper_field_data_error)) && responseDescription.contains(getString(R.string.gateway_request_new_password))) {

            alertDialog = AppUtils.showAlertDialog(
                    this, R.string.title_function_not_approved,
                    "A valid password is between 8 and 15 characters and contains at least one of the following [$%^&+=] and one number.",
                    0, R.string.button_ok, R.string.button_cancel,
                    R.style.XChargeMobileBaseTheme_AlertDialog_Negative, dialogClickListener);
        } else {

            alertDialog = AppUtils.showAlertDialog(
                    this, R.string.title_function_not_approved, responseDescription,
                    0, R.string.button_ok, R.string.button_cancel,
                    R.style.XChargeMobileBaseTheme_AlertDialog_Negative, dialogClickListener);
        }

        // Cleared whatever the outcome, so a later result cannot copy this password into AppConfig
        // without a fresh submission.
        newPassword = "";

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void submitPasswordChange(final Bundle args) {
        // The answer screen receives the whole form bundle as its arguments, which is where
        // onCreate reads the password back after a recreation.
        securityAnswerFragment = SecurityAnswerFragment.newInstance(args);

        newPassword = "";
        // Without the key, newPassword stays empty and a later success leaves AppConfig.password
        // as it was.
        if (args.containsKey(getString(R.string.gateway_request_new_password))) {
            newPassword = args.getString(getString(R.string.gateway_request_new_password));
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, securityAnswerFragment)
                .commit();
    }

    @Override
    public void onBack() {
        // A replace rather than a back stack pop: the answer fragment is discarded and the form
        // instance from onCreate is shown again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, changePasswordFragment)
                .commit();
    }

    @Override
    public void cancel() {

        // Dismissed before finish so no dialog stays attached to the finishing activity.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }

        finish();
    }
}
