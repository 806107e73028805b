package com.telvofen.openedgemobile.usermanagement;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvofen.openedgemobile.AppConfig;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.util.PasswordStrength;

/**
 * A fragment that displays a change password form for the user and collects
 * and validates the user's input for a required user id, required current
 * password, required new password and confirmation of new password
 */
public final class ChangePasswordFragment extends Fragment {

    /*
     * to pre-fill the user id editable text field
     */
    private String userId;
    /*
     * to pre-fill the current password editable text field
     */
    private String password;
    /*
     * password strength text view indicator
     */
    private static TextView passwordStrengthTextView;
    /*
     * password strength progress bar indicator
     */
    private static ProgressBar passwordStrengthProgressBar;
    /*
     * change password editable text fields
     */
    private static EditText userIdEditText, currentPasswordEditText, newPasswordEditText,
            newPasswordConfirmationEditText;
    /*
     * change password button
     */
    private static Button nextButton;
    /**
     * Activity to respond to user interaction events from this fragment
     */
    private ChangePasswordListener listener;

    /**
     * Interface that defines the change password fragment interaction
     * listeners.
     */
    public interface ChangePasswordListener {

        /**
         * Called when the user clicks the cancel button in the change
         * password fragment
         */
        void cancel();

        /**
         * Called when the user clicks the next button and all change password
         * entries are validated
         * @param parameters containing the user id, password and new password
         *                   to change the user's password
         */
        void submitPasswordChange(Bundle parameters);
    }

    /**
     * The host activity must implement ChangePasswordListener. A failed cast is rethrown with the
     * activity's name and a message, so attaching to any other activity fails at once.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // check for implementation of the change password listener interface
        try {
            listener = (ChangePasswordListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    context.getString(R.string.exception_error_must_implement_change_password_listener));
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        userId = null;
        // retrieve the user ID and/or password if passed to the fragment in bundle
        if (getArguments() != null && getArguments().get("userID") != null) {
            userId = getArguments().getString("userID");
        }
        else if (AppConfig.userId != null)
            userId = AppConfig.userId;

        // Sources are tried in order: the "password" argument, then a non-empty
        // AppConfig.passwordToChange, then a non-empty AppConfig.password.
        password = null;
        if (getArguments() != null && getArguments().get("password") != null) {
            password = getArguments().getString("password");
        }
        else if (AppConfig.passwordToChange != null && AppConfig.passwordToChange.length() > 0) {
            password = AppConfig.passwordToChange;
            // AppConfig.passwordToChange is cleared after it is read, so it is used only once. A
            // later onCreate falls through to AppConfig.password.
            AppConfig.passwordToChange = "";
        }
        else if (AppConfig.password != null && AppConfig.password.length() > 0)
            password = AppConfig.password;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

        // Inflates the change password fragment layout
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        // user id
        userIdEditText = (EditText) view.findViewById(R.id.userIDEditText);
        // password
        currentPasswordEditText = (EditText) view.findViewById(R.id.currentPasswordEditText);
        // pre-fill user id if it was passed to the fragment
        if (userId != null && userId.length() == 10) {
            userIdEditText.setText(userId);
            // The field is locked and greyed only when userId has exactly 10 characters, the same
            // length the next button requires. Any other length leaves the field editable.
            userIdEditText.setEnabled(false);
            userIdEditText.setTextColor(Color.GRAY);
            // pre-fill password if it was passed to the fragment
            if (password != null && password.length() > 0) {
                currentPasswordEditText.setText(password);
                // The field is hidden but keeps its text, so the value still goes into the bundle
                // on submit. Validation shows no error on this field while it is gone.
                view.findViewById(R.id.currentPasswordTextView).setVisibility(View.GONE);
                currentPasswordEditText.setVisibility(View.GONE);
            }

        }

        // password strength threshold, initialized to WEAK
        passwordStrengthTextView = (TextView) view.findViewById(R.id.passwordStrengthTextView);
        // The indicator starts at WEAK, matching an empty new password field, before the watcher
        // first runs.
        passwordStrengthTextView.setText(PasswordStrength.WEAK.toString());
        passwordStrengthTextView.setTextColor(Color.parseColor(PasswordStrength.WEAK.color));
        // password strength progress bar indicator
        passwordStrengthProgressBar = (ProgressBar) view.findViewById(R.id.passwordStrengthProgressBar);

        /**
         * Listen for events created when editing the new password editable
         * text field
         */
        newPasswordEditText = (EditText) view.findViewById(R.id.newPasswordEditText);
        newPasswordEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            /**
             * Updates the password strength threshold text view
             * and enables the next button only if the password
             * entered is strong enough
             */
            public void afterTextChanged(Editable editable) {
                // The strength is recomputed from the whole text on every edit, so deleting
                // characters can lower it and disable next again.
                PasswordStrength strength = PasswordStrength
                        .strengthOf(editable.toString());
                // set the color and the strength level text
                if (passwordStrengthTextView != null) {
                    passwordStrengthTextView.setTextColor(Color.parseColor(strength.color));
                    passwordStrengthTextView.setText(strength.toString());
                }
                // set the strength level indicator
                if (passwordStrengthProgressBar != null) {
                    // The strength code drives the progress bar directly, so the bar's maximum
                    // must cover the highest code.
                    passwordStrengthProgressBar.setProgress(strength.code);
                }
                // set the next button enable and text color accordingly
                if (nextButton != null) {
                        // Only a strength code above 2 enables next. Every lower code keeps the
                        // button disabled and grey.
                        if (strength.code > 2) {
                            nextButton.setEnabled(true);
                            nextButton.setTextColor(Color.BLACK);
                        }
                        else {
                            nextButton.setEnabled(false);
                            nextButton.setTextColor(Color.GRAY);
                        }
                }
            }
        });

        newPasswordConfirmationEditText = (EditText)
                view.findViewById(R.id.newPasswordConfirmationEditText);

        // password strength threshold text view
        passwordStrengthTextView = (TextView) view.findViewById(R.id.passwordStrengthTextView);
        // password strength progress bar indicator
        passwordStrengthProgressBar = (ProgressBar) view.findViewById(R.id.passwordStrengthProgressBar);

        // next button to submit the change password information
        nextButton = (Button) view.findViewById(R.id.nextButton);
        // Next starts disabled and grey. Only the new password watcher enables it, once the
        // strength code exceeds 2.
        nextButton.setOnClickListener(this.onClickListener);
        nextButton.setEnabled(false);
        nextButton.setTextColor(Color.GRAY);
        // cancel button to exit the change password fragment
        ((Button) view.findViewById(R.id.cancelButton)).setOnClickListener(this.onClickListener);

        // returns the inflated fragment layout
        return view;
    }

    /**
     * Listener for events resulting from user interaction within the
     * change password fragment
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        /**
         * Handles the user's button clicks in the change password fragment
         * as follows:
         *    cancel button will cancel the change password and exit the change
         *    password fragment
         *
         *    next button will perform editable text field validation and
         *    pass the change password information to the listener
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.cancelButton:
                    if (listener != null) {
                        listener.cancel();
                    }
                    break;

                case R.id.nextButton:
                    // Every field is checked, even after one fails, so all errors show at once.
                    // The field checked last that fails keeps focus, which makes the new password
                    // checks win.
                    boolean validInput = true;
                    Bundle parameters = new Bundle();
                    if (userIdEditText != null && currentPasswordEditText != null
                            && newPasswordEditText != null
                            && newPasswordConfirmationEditText != null) {
                        // Errors left from an earlier click are cleared first, so only the
                        // failures from this click remain.
                        userIdEditText.setError(null);
                        currentPasswordEditText.setError(null);
                        newPasswordEditText.setError(null);
                        newPasswordConfirmationEditText.setError(null);
                        // The user id must be exactly 10 characters. For example, 9 or 11
                        // characters is rejected.
                        if (userIdEditText.getText().length() == 10) {
                            // add user id to parameter bundle
                            parameters.putString(getString(R.string.gateway_request_user_id),
                                    userIdEditText.getText().toString());
                        }
                        else {
                            validInput = false;
                            userIdEditText.requestFocus();
                            userIdEditText.setError(getString(R.string.error_message_invalid_user_id));
                        }
                        if (currentPasswordEditText.getText().length() > 0) {
                            // add current password to parameter bundle
                            parameters.putString(getString(R.string.gateway_request_password),
                                    currentPasswordEditText.getText().toString());
                        }
                        else {
                            validInput = false;
                            // When the current password field is hidden, the input is still
                            // invalid, but no focus or error goes to a view the user cannot see.
                            if (currentPasswordEditText.getVisibility() != View.GONE) {
                                currentPasswordEditText.requestFocus();
                                currentPasswordEditText.setError(getString(R.string.error_message_current_password_required));
                            }
                        }
                        if (newPasswordEditText.getText().length() > 0) {
                            // The lengths are compared before the contents, so a mismatch in
                            // length rejects without comparing text. The comparison is exact and
                            // case-sensitive.
                            if ((newPasswordEditText.getText().length() ==
                                    newPasswordConfirmationEditText.getText().length()) &&
                                    newPasswordEditText.getText().toString().contentEquals(
                                            newPasswordConfirmationEditText.getText().toString())) {
                                // add new password to parameter bundle
                                parameters.putString(getString(R.string.gateway_request_new_password),
                                        newPasswordEditText.getText().toString());
                            }
                            else {
                                validInput = false;
                                newPasswordConfirmationEditText.requestFocus();
                                newPasswordConfirmationEditText.setError(getString(
                                        R.string.error_message_password_confirmation_does_not_match));
                            }
                        }
                        else {
                            validInput = false;
                            newPasswordEditText.requestFocus();
                            newPasswordEditText.setError(getString(R.string.error_message_new_password_required));
                        }
                    }
                    else
                        validInput = false;
                    // if the user input has been validated then submit the user
                    // new password
                    if (listener != null && validInput)
                        listener.submitPasswordChange(parameters);
            }
        }
    };
}
