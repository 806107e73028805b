package com.telvofen.openedgemobile.usermanagement;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.xweb.XWebLauncher;

import java.util.HashMap;
import java.util.Map;

/**
 * A fragment that displays a forgot password request form for the user
 * with the user's security question and collects and validates the
 * user's input for a required security answer
 */
public final class ForgotPasswordFragment extends Fragment {

    /*
     * to pass the user id to pre-fill the edit text field
     */
    private String userId;
    /*
     * to pass the security question id for this user
     */
    private int securityQuestionId;
    /*
     * The security questions text to display for each question id
     */
    private Map<Integer, String> securityQuestions = new HashMap<>();
    /*
     * The security answer edit text input field
     */
    private EditText securityAnswerEditText;
    /**
     * Activity to respond to user interaction events from this fragment
     */
    private ForgotPasswordListener listener;

    /**
     * Interface that defines the forgot password fragment interaction
     * listeners.
     */
    public interface ForgotPasswordListener {

        /**
         * Called when the user clicks the cancel button in the forgot password
         * fragment
         */
        void onCancel();
    }


    /**
     * Secure factory constructor that creates, initializes and returns
     * a new instance of the forgot password fragment
     *
     * @param userId the user id
     * @param securityQuestionId the security question id
     * @return new forgot password fragment instance
     */
    public static ForgotPasswordFragment newInstance(String userId, int securityQuestionId) {
        // The bundle keys "userID" and "securityQuestionID" must match the keys onCreate reads.
        ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userID", userId);
        bundle.putInt("securityQuestionID", securityQuestionId);
        forgotPasswordFragment.setArguments(bundle);
        return forgotPasswordFragment;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // check for implementation of the forgot password fragment listener interface
        try {
            listener = (ForgotPasswordListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    context.getString(R.string.exception_error_must_implement_forgot_password_fragment_listener));
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        if (getArguments() != null) {
            // retrieve the user ID and security question ID
            userId = getArguments().getString("userID");
            // getInt returns 0 when the key is missing. 0, or any id outside 1–8, finds no
            // question text.
            securityQuestionId = getArguments().getInt("securityQuestionID");
            // create a collection of security questions corresponding to the question ids
            securityQuestions.put(1, getString(R.string.security_question_1));
            securityQuestions.put(2, getString(R.string.security_question_2));
            securityQuestions.put(3, getString(R.string.security_question_3));
            securityQuestions.put(4, getString(R.string.security_question_4));
            securityQuestions.put(5, getString(R.string.security_question_5));
            securityQuestions.put(6, getString(R.string.security_question_6));
            securityQuestions.put(7, getString(R.string.security_question_7));
            securityQuestions.put(8, getString(R.string.security_question_8));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

        // Inflates the forgot password fragment layout
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        // create user id text view
        TextView userIDTextView = (TextView) view.findViewById(R.id.userIDEditText);
        // pre-fill the user id if it was passed to the fragment
        if (userId != null && userId.length() > 0) {
            userIDTextView.setText(userId);
            // An id of 6 or more characters is locked. A shorter one stays editable. Submit sends
            // the view's text, so a correction the user makes counts.
            if (userId.length() >= 6)
                userIDTextView.setEnabled(false);
        }
        // set the security question text for the corresponding id
        ((TextView) view.findViewById(R.id.securityQuestionTextView))
                .setText(securityQuestions.get(securityQuestionId));
        // security answer input field
        securityAnswerEditText = (EditText) view.findViewById(R.id.securityAnswerEditText);
        // cancel button to exit the forgot password fragment
        ((Button) view.findViewById(R.id.cancelButton)).setOnClickListener(this.onClickListener);
        // submit button to send the forgot password fragment information to the web app
        ((Button) view.findViewById(R.id.submitButton)).setOnClickListener(this.onClickListener);
        // returns the inflated fragment layout
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared on detach, so a cancel click after detaching does nothing.
        listener = null;
    }

    /**
     * Listener for events resulting from user interaction within the
     * forgot password fragment
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {

        /**
         * Handles the user's button clicks in the forgot password fragment
         * as follows:
         *    cancel button will cancel the forgot password and exit the
         *    forgot password fragment
         *
         *    submit button will perform editable text field validation and
         *    submit the forgot password information to the web app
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
                    if (securityAnswerEditText != null) {
                        // Any non-empty answer is accepted as typed, without trimming. For
                        // example, a single space passes.
                        if (securityAnswerEditText.getText().length() > 0) {
                            // launch the web app with the parameters to reset the user's password
                            XWebLauncher.launchResetPassword(
                                    ((TextView) getView().findViewById(R.id.userIDEditText)).getText().toString(),
                                    securityAnswerEditText.getText().toString(), getActivity());
                        }
                        else {
                            // security answer is required to reset the password
                            securityAnswerEditText.setError(getString(R.string.error_message_invalid_security_answer));
                            securityAnswerEditText.requestFocus();
                        }
                    }

                    break;
            }
        }
    };
}
