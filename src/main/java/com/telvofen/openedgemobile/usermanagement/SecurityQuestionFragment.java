package com.telvofen.openedgemobile.usermanagement;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.xweb.XWebLauncher;

/**
 * A fragment that displays the security question request form to the user
 * and collects and validates the user's input for a required user id
 *
 */
public final class SecurityQuestionFragment extends Fragment {

    /*
     * The user id and its input field
     */
    String userId;
    EditText userIdEditText;
    /**
     * Activity to respond to user interaction events from this fragment
     */
    SecurityQuestionListener listener;

    /**
     * Interface that defines the security question fragment interaction
     * listeners.
     */
    public interface SecurityQuestionListener {
        /**
         * Called when the user clicks the cancel button in the security question
         * fragment
         */
        void onCancel();
        /**
         *
         * Called when the user clicks the submit button in the security question
         * fragment and user id input is validated
         *
         * @param userId the user id input to retrieve the matching security question
         */
        void onSubmit(String userId);
    }

    /**
     * Secure factory constructor that creates, initializes and returns
     * a new instance of the security question fragment
     *
     * @param   userId the user id to pre-fill the editable text field
     * @return new security question fragment instance
     */
    public static SecurityQuestionFragment newInstance(String userId) {
        // An empty or null userId is not stored. onCreate then reads null, and the field starts
        // empty.
        SecurityQuestionFragment securityQuestionFragment = new SecurityQuestionFragment();
        Bundle bundle = new Bundle();
        if (userId != null && userId.length() > 0)
            bundle.putString("userId", userId);
        securityQuestionFragment.setArguments(bundle);
        return securityQuestionFragment;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // check for implementation of the security question fragment listener interface
        try {
            listener = (SecurityQuestionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    context.getString(R.string.exception_error_must_implement_security_question_listener));
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        if(getArguments() != null) {
            userId = getArguments().getString("userId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

        // Inflates the security question fragment layout
        View view = inflater.inflate(R.layout.fragment_security_question, container, false);
        // user id input field
        userIdEditText = (EditText) view.findViewById(R.id.userIDEditText);
        // The field is pre-filled from the argument but never locked, so the user can always
        // correct it.
        userIdEditText.setText(userId);

        // cancel button to cancel the request
        ((Button) view.findViewById(R.id.cancelButton)).setOnClickListener(this.onClickListener);
        // submit button to request the user's security question
        ((Button) view.findViewById(R.id.submitButton)).setOnClickListener(this.onClickListener);

        // returns the inflated fragment layout
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Listener for events resulting from user interaction within the
     * security question fragment
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {

        /**
         * Handles the user's button clicks in the security question fragment
         * as follows:
         *    cancel button will notify the listener to cancel the request
         *
         *    submit button will validate the user id, pass it to the listener
         *    and launch the security question request for that user id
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
                    if (userIdEditText != null) {
                        // The user id must be exactly 10 characters, the same rule as
                        // ChangePasswordFragment.
                        if (userIdEditText.getText().length() == 10) {
                            // The entered id replaces the stored one before anyone is notified.
                            userId = userIdEditText.getText().toString();
                            if (listener != null) {
                                // The listener is told first. The security question request
                                // launches even when no listener is attached.
                                listener.onSubmit(userId);
                            }
                            // launch the security question request for the user id
                            XWebLauncher.launchSecurityQuestions(userId, getActivity());
                        }
                        else {
                            // user id is required to integrate with XWeb service
                            userIdEditText.setError(getString(R.string.error_message_invalid_user_id));
                            userIdEditText.requestFocus();
                        }
                    }
                    break;
            }
        }
    };
}
