package com.telvofen.openedgemobile.usermanagement;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.xweb.XWebLauncher;

/**
 * A fragment that displays a security answer request form for the user
 * and collects and validates the user's input for a required security
 * question in the form of a spinner widget containing available security
 * questions the user chooses from and answer text field
 *
 */
public final class SecurityAnswerFragment extends Fragment {

    /*
     * security question spinner and security answer input fields
     */
    private Spinner securityQuestionSpinner;
    private EditText securityAnswerEditText;
    private EditText confirmSecurityAnswerEditText;
    /*
     * the user id, password and new password
     */
    private String userId;
    private String password;
    private String newPassword;
    /*
     * The Activity that will respond to the user interaction events
     * from this fragment
     */
    private SecurityAnswerListener listener;

    /**
     * Interface that defines the security answer fragment interaction
     * listeners.
     */
    public interface SecurityAnswerListener {
        /**
         * Called when the user clicks the back button in the security answer
         * fragment
         */
        void onBack();
    }

    /**
     * Secure factory constructor that creates, initializes and returns
     * a new instance of the security answer fragment
     *
     * @param   bundle containing the user's user id, password and new
     *                 password used to complete the change password request
     * @return new security answer fragment instance
     */
    public static SecurityAnswerFragment newInstance(Bundle bundle) {
        // The given bundle becomes the arguments unchanged. Its keys must be the gateway request
        // resource strings that onCreate reads.
        SecurityAnswerFragment securityAnswerFragment = new SecurityAnswerFragment();
        securityAnswerFragment.setArguments(bundle);
        return securityAnswerFragment;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // check for implementation of the security answer fragment listener interface
        try {
            listener = (SecurityAnswerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    context.getString(R.string.exception_error_must_implement_security_answer_listener));
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        if(getArguments() != null) {
            // These keys match the ones ChangePasswordFragment puts into its submitted bundle. A
            // missing key leaves the value null.
            userId = getArguments().getString(getString(R.string.gateway_request_user_id));
            password = getArguments().getString(getString(R.string.gateway_request_password));
            newPassword = getArguments().getString(getString(R.string.gateway_request_new_password));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

        // Inflates the security answer fragment layout
        View view = inflater.inflate(R.layout.fragment_security_answer, container, false);
        // security question drop-down spinner input field
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1);
        // list the available security questions in the security question spinner
        adapter.add(getString(R.string.security_question_1));
        // The order matters. The selected position plus 1 is sent as the question id, so the first
        // item is id 1 and the eighth is id 8.
        adapter.add(getString(R.string.security_question_2));
        adapter.add(getString(R.string.security_question_3));
        adapter.add(getString(R.string.security_question_4));
        adapter.add(getString(R.string.security_question_5));
        adapter.add(getString(R.string.security_question_6));
        adapter.add(getString(R.string.security_question_7));
        adapter.add(getString(R.string.security_question_8));

        // security answer input field
        securityAnswerEditText = (EditText) view.findViewById(R.id.securityAnswerEditText);
        confirmSecurityAnswerEditText = (EditText) view.findViewById(R.id.confirmSecurityAnswerEditText);
        // security question input field
        securityQuestionSpinner = (Spinner) view.findViewById(R.id.securityQuestionSpinner);
        // load the security questions
        securityQuestionSpinner.setAdapter(adapter);
        // submit button to send the security answer
        ((Button)view.findViewById(R.id.submitButton)).setOnClickListener(this.onClickListener);
        // back button to leave the security answer fragment
        ((Button)view.findViewById(R.id.backButton)).setOnClickListener(this.onClickListener);

        // returns the inflated fragment layout
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared on detach, so a back click after detaching does nothing.
        listener = null;
    }

    /**
     * Listener for events resulting from user interaction within the
     * security answer fragment
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        /**
         * Handles the user's button clicks in the security answer fragment
         * as follows:
         *    back button will notify the listener to leave this fragment
         *
         *    submit button will redirect the user to the change password page
         *    in the embedded web browser, along with the user id, password,
         *    new password, security question and the security answer input
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.backButton:
                    if (listener != null) {
                        listener.onBack();
                    }
                    break;

                case R.id.submitButton:
                    if (securityAnswerEditText != null && securityQuestionSpinner != null &&
                            confirmSecurityAnswerEditText != null) {
                        // Only an empty answer is rejected. The confirmation is checked only after
                        // the answer has text.
                        if (securityAnswerEditText.getText().length() > 0) {
                            // The answers must match exactly, including case and spacing.
                            if (securityAnswerEditText.getText().toString().contentEquals
                                    (confirmSecurityAnswerEditText.getText().toString()))
                                // launch change credentials web app with the user id, password,
                                // new password, security question id and security answer
                                XWebLauncher.launchUpdateCredentials(userId, password, newPassword,
                                        securityQuestionSpinner.getSelectedItemPosition() + 1,
                                        securityAnswerEditText.getText().toString(), getActivity());
                            else {
                                confirmSecurityAnswerEditText.setError(getString(R.string.error_message_security_answer_must_match));
                                confirmSecurityAnswerEditText.requestFocus();
                            }
                        }
                        else {
                            // security answer is required to integrate with XWeb to change the
                            // user's password
                            securityAnswerEditText.setError(getString(R.string.error_message_security_answer_required));
                            securityAnswerEditText.requestFocus();
                        }
                    }
                    break;
            }
        }
    };
}
