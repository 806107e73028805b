/*
 * Hosts the forgot-user-ID fragment and turns its result into a dialog. onActivityResult reads a
 * response code and description from the result extras, preferring gateway keys over client keys.
 * For request code 5 it shows an approved or a not-approved dialog; other request codes show
 * nothing. The shared listener finishes the activity on the positive button and only closes the
 * dialog on the neutral one.
 */
package com.telvofen.openedgemobile.usermanagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.util.AppUtils;

/***
 * Used to retrieve a user ID if a user forgets it
 */
public class ForgotUserIDActivity extends FragmentActivity implements ForgotUserIdFragment.ForgotUserIdListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the forgot-password layout, which supplies the container view.
        setContentView(R.layout.activity_forgot_password);

        // Added only on first creation, since after a recreation the fragment manager restores the
        // fragment itself.
        if (savedInstanceState == null) {
            final Fragment forgotUserIdFragment = ForgotUserIdFragment.getInstance();

            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, forgotUserIdFragment);
            transaction.commit();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        Bundle extras = data != null ? data.getExtras() : null;
        // An empty bundle, also for a request backed out of without an intent, lets the key
        // lookups below return null instead of needing separate null checks.
        if (extras == null) {
            extras = new Bundle();
        }

        String responseCode = "-1";
        String responseDescription = "";

        // Response from the gateway
        if (extras.getString(getString(R.string.gateway_response_code)) != null) {
            responseCode = extras.getString(getString(R.string.gateway_response_code));
            responseDescription = extras.getString(getString(R.string.gateway_response_description));
        }
        // This is a response from the client
        else if (extras.getString(getString(R.string.client_response_code)) != null) {
            responseCode = extras.getString(getString(R.string.client_response_code));
            responseDescription = extras.getString(getString(R.string.client_response_description));
        }

        switch (requestCode) {
            case 5:
                // A substring match, so any code that contains the emailed-ID code counts as
                // success.
                if (responseCode.contains(getString(R.string.gateway_response_code_user_id_emailed))) {
                    // The returned dialog is not kept; the listener closes it through its dialog
                    // argument instead.
                    AppUtils.showAlertDialog(
                            this, R.string.title_function_approved, responseDescription,
                            R.string.button_ok, 0, 0,
                            R.style.XChargeMobileBaseTheme_AlertDialog_Positive, dialogClickListener);

                } else {

                    AppUtils.showAlertDialog(
                            this, R.string.title_function_not_approved, responseDescription,
                            0, R.string.button_ok, 0,
                            R.style.XChargeMobileBaseTheme_AlertDialog_Negative, dialogClickListener);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Dismissed before finish so the dialog does not outlive the activity.
                    dialog.dismiss();
                    finish();
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    // Only the dialog closes, leaving the user on the form to try again.
                    dialog.dismiss();
                    break;
            }
        }
    };

    @Override
    public void onCancel() {
        finish();
    }
}
