package com.telvofen.openedgemobile.usermanagement;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telvofen.openedgemobile.AppConfig;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.xweb.XWebLauncher;

/**
 * A fragment that displays a forgot user id request form for the user
 * and collects and validates the user's input for a required email address
 */
public final class ForgotUserIdFragment extends DialogFragment {

    /**
     * The edit text email address input field
     */
    private EditText emailEditText;
    /*
     * the single shared instance of this fragment
     */
    private static ForgotUserIdFragment instance;
    /**
     * Activity to respond to user interaction events from this fragment
     */
    private ForgotUserIdListener listener;

    /**
     * Interface that defines the forgot user id fragment interaction
     * listeners.
     */
    public interface ForgotUserIdListener {

        /**
         * Called when the user clicks the cancel button in the forgot user id
         * fragment
         */
        void onCancel();
    }

    /**
     * Returns the forgot user id fragment instance, creating it on first use
     *
     * @return forgot user id fragment instance
     */
    public static ForgotUserIdFragment getInstance() {
        // avoid multiple instantiations of this fragment dialog
        if (instance == null)
            instance = new ForgotUserIdFragment();
        // The same instance is returned until it detaches, which resets the static field.
        return instance;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // check for implementation of the forgot user id fragment listener interface
        try {
            // The host activity must implement ForgotUserIdListener, or attaching throws
            // ClassCastException.
            listener = (ForgotUserIdListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    context.getString(R.string.exception_error_must_implement_forgot_user_id_fragment_listener));
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

        // Inflates the forgot user id fragment layout
        View view = inflater.inflate(R.layout.fragment_forgot_user_id, container, false);
        // email address text view
        emailEditText = (EditText) view.findViewById(R.id.emailAddressEditText);
        // cancel button to exit the forgot user id fragment
        ((Button) view.findViewById(R.id.cancelButton))
                .setOnClickListener(this.onClickListener);
        // submit button to send the email address to e-mail the forgotten user id
        ((Button) view.findViewById(R.id.submitButton))
                .setOnClickListener(this.onClickListener);

        // returns the inflated fragment layout
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared on detach, so a cancel click after detaching does nothing.
        listener = null;
        // The closed screen's fragment is not handed out again, nor kept for the whole process.
        instance = null;
    }

    /**
     * Returns whether the app is running as a debuggable build
     *
     * @return true for a debuggable build
     */
    private boolean isDebuggableBuild() {
        Activity activity = getActivity();
        // This returns false once the fragment has no activity, which also turns off the
        // environment tags below.
        return activity != null
                && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Listener for events resulting from user interaction within the
     * forgot user id fragment
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        /**
         * Handles the user's button clicks in the forgot user id fragment
         * as follows:
         *    cancel button will cancel the forgot user id and exit the
         *    forgot user id fragment
         *
         *    submit button will perform editable text field validation and
         *    submit the forgot user id information to the web app
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.cancelButton:
                    if (listener != null) {
                        listener.onCancel();
                    }
                    break;

                case R.id.submitButton:
                    if (emailEditText != null) {
                        String emailAddress = emailEditText.getText().toString();
                        // developer override: in debuggable builds a tag in the email
                        // address selects the environment the app works against
                        boolean debuggableBuild = isDebuggableBuild();
                        // The "<Test>" tag is checked first. If both tags are present, only
                        // "<Test>" is removed, and the environment is set before the address is
                        // validated.
                        if (debuggableBuild && emailAddress.contains("<Test>")) {
                            emailAddress = emailAddress.replace("<Test>", "");
                            // configure the app for the test environment
                            AppConfig.environment = "Test";
                        }
                        else if (debuggableBuild && emailAddress.contains("<Dev>")) {
                            // The environment changes even if the remaining address then fails
                            // validation.
                            emailAddress = emailAddress.replace("<Dev>", "");
                        // configure the app for the development environment
                            AppConfig.environment = "Dev";
                        }
                        // end of developer test code block

                        if (emailAddress.length() > 6 &&
                                Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                            // launch the web app with the email address to send the user his user id
                            XWebLauncher.launchEmailUserId(emailAddress, getActivity());
                        }
                        else {
                            // a valid email address is required to request the user id
                            emailEditText.setError(getString(R.string.error_message_invalid_email_address));
                        }
                    }
                    // An invalid address shows an error but does not move focus to the field.
                    break;
            }
        }
    };
}
