/*
 * Exercises the user-management screens: login, user-ID prefixes that pick a gateway mode, the
 * password-expiry notification, change password, forgot user ID and forgot password. Most tests
 * click through screens and call app.run() so the started gateway queries are run, then read
 * AppConfig statics, stored preferences, toasts and dialogs. Some tests instead press a button
 * without running. They take the pending request from the shadow activity and answer it
 * themselves, feeding a cancelled or edited reply back into the screen. Account changes made
 * through the gateway carry over to later logins within the same test.
 */
package com.telvofen.openedgemobile.usermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvofen.openedgemobile.AppConfig;
import com.telvofen.openedgemobile.AppDriver;
import com.telvofen.openedgemobile.AppTestBase;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.transactions.credit.SaleTransactionActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UserJobsTest extends AppTestBase {

    /**
     * Clicks and then runs, unlike the bare performClick used where the started request must stay
     * pending for backOut or a hand-made reply.
     */
    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        app.run();
    }

    /** The showing dialog as "title: message". */
    private String dialogText() {
        AlertDialog dialog = (AlertDialog) app.dialog();
        assertNotNull("no dialog", dialog);
        ShadowAlertDialog shadow = shadowOf(dialog);
        return shadow.getTitle() + ": " + shadow.getMessage();
    }

    /**
     * Reads the default shared preferences and returns null for a key that was never stored.
     */
    private static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    /** Login code 200 keeps the card terminals, fetches a public key for each, opens the sale screen, closes login. */
    @Test
    public void loginKeepsTerminalsFetchesKeysAndOpensTheSaleScreen() {
        Activity login = login("DEMOUSER01", "Demo#Pass1");
        app.top(SaleTransactionActivity.class);
        assertTrue(login.isFinishing());
        // The terminal IDs are kept in login order and joined with a hyphen in the TerminalId
        // preference, and each gets its own stored public key entry.
        assertEquals(Arrays.asList("80023401", "80023402"), AppConfig.terminalIds);
        assertEquals("Front Counter-Phone Order Terminal", pref("TerminalName"));
        assertEquals("80023401-80023402", pref("TerminalId"));
        assertEquals("RETAIL-MOTO", pref("IndustryType"));
        // Only a length over 128 characters is checked, not the key's value.
        assertTrue(pref("80000000110180023401PublicKey").length() > 128);
        assertTrue(pref("80000000110180023402PublicKey").length() > 128);
        // No notification is posted for this user, unlike the expiring-password user.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    /** Each user-ID prefix picks its gateway mode and port; the typed ID is kept for the next start. */
    @Test
    public void userIdPrefixPicksTheMode() {
        // Each row is prefix, expected environment, expected port. For example, "Test-DEMOUSER01"
        // must give "TEST 28716 DEMOUSER01", because the prefix is stripped from AppConfig.userId.
        // The empty prefix gives PROD.
        String[][] cases = {{"", "PROD", "29716"}, {"Test-", "TEST", "28716"}, {"Dev-", "DEV", "444"},
                {"Cert-", "CERT", "25116"}, {"G2-", "G2", "29716"}, {"QA-", "QA", "28716"}};
        for (String[] c : cases) {
            login(c[0] + "DEMOUSER01", "Demo#Pass1");
            app.top(SaleTransactionActivity.class);
            assertEquals(c[1] + " " + c[2] + " DEMOUSER01",
                    AppConfig.environment + " " + AppConfig.gatewayPort + " " + AppConfig.userId);
        }
        // The launch screen shows the whole last typed ID, prefix included, not the stripped one.
        assertEquals("QA-DEMOUSER01", ((TextView) app.launch().findViewById(R.id.edUser)).getText().toString());
    }

    /** A password expiring within 5 days posts a notification; it opens the change-password screen. */
    @Test
    public void expiringPasswordPostsTheChangePasswordNotification() {
        login("EXPIRING01", "Soon#Pass1");
        app.top(SaleTransactionActivity.class);
        // The notification is read under id 1, and its saved content intent is started directly,
        // as tapping it would.
        Notification notice = shadowOf(notifications()).getNotification(1);
        assertEquals("Password expires in 3 days", shadowOf(notice).getContentTitle().toString());
        Activity screen = app.start(shadowOf(notice.contentIntent).getSavedIntent(), false);
        app.top(ChangePasswordActivity.class);
        assertEquals("EXPIRING01", ((TextView) screen.findViewById(R.id.userIDEditText)).getText().toString());
        // Opened from the notification, the screen has the user ID filled in and locked, and it
        // asks for no current password.
        assertFalse(screen.findViewById(R.id.userIDEditText).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.currentPasswordEditText).getVisibility());
        // Change-password error paths: a confirmation that differs, a new password the gateway refuses as improper,
        // and one equal to the current password.
        changePassword(screen, "Abcd#1234", "Abcd#1235");
        // The mismatch is caught on the form itself, before the answer step.
        assertEquals("The password confirmation does not match.",
                ((EditText) screen.findViewById(R.id.newPasswordConfirmationEditText)).getError().toString());
        // This password has sixteen characters, one over the 15 the refusal names. It passes the
        // form and is refused only after the answer step.
        changePassword(screen, "Abcd#12345678901", "Abcd#12345678901");
        answer(screen, "Blue");
        assertEquals("Not Approved: A valid password is between 8 and 15 characters and contains at least one "
                + "of the following [$%^&+=] and one number.", dialogText());
        // Neutral closes the refusal, and back returns from the answer step to the password form
        // for the next try.
        press(DialogInterface.BUTTON_NEUTRAL);
        click(screen, R.id.backButton);
        // Reusing the current password is refused by the gateway, not by the form.
        changePassword(screen, "Soon#Pass1", "Soon#Pass1");
        answer(screen, "Blue");
        assertEquals("Not Approved: New password must differ from the current password", dialogText());
    }

    /**
     * Next must already be enabled once both fields are filled, even when they differ, since the
     * mismatch is only reported after the click.
     */
    private void changePassword(Activity screen, String newPassword, String confirmation) {
        type(screen, R.id.newPasswordEditText, newPassword);
        type(screen, R.id.newPasswordConfirmationEditText, confirmation);
        assertTrue(screen.findViewById(R.id.nextButton).isEnabled());
        click(screen, R.id.nextButton);
    }

    /**
     * The answer and its confirmation are always the same here, so only gateway-side refusals are
     * reached.
     */
    private void answer(Activity screen, String answer) {
        type(screen, R.id.securityAnswerEditText, answer);
        type(screen, R.id.confirmSecurityAnswerEditText, answer);
        click(screen, R.id.submitButton);
    }

    /** Login code 212 opens the change-password screen, which changes the password through the gateway. */
    @Test
    public void mustChangePasswordOpensChangePasswordAndUpdatesCredentials() {
        login("CHANGEME01", "Temp#Pass1");
        Activity screen = app.top(ChangePasswordActivity.class);
        type(screen, R.id.newPasswordEditText, "abcdefgh");
        // With only one field filled, Next stays disabled, while the strength label already rates
        // the eight lowercase letters as Medium.
        assertFalse(screen.findViewById(R.id.nextButton).isEnabled());
        assertEquals("Medium", ((TextView) screen.findViewById(R.id.passwordStrengthTextView)).getText().toString());
        changePassword(screen, "New#Pass12", "New#Pass12");
        ((Spinner) screen.findViewById(R.id.securityQuestionSpinner)).setSelection(1);
        answer(screen, "Tiger");
        assertEquals("Approved: User credentials updated", dialogText());
        // Positive on the approval returns to the login screen.
        press(DialogInterface.BUTTON_POSITIVE);
        app.top(LoginActivity.class);
        // The gateway now holds the new password and the chosen question.
        login("CHANGEME01", "New#Pass12");
        app.top(SaleTransactionActivity.class);
        Activity forgot = app.start(new Intent(RuntimeEnvironment.getApplication(), ForgotPasswordActivity.class)
                .putExtra("userId", "CHANGEME01"), false);
        click(forgot, R.id.submitButton);
        assertEquals("What was the name of your first pet?",
                ((TextView) forgot.findViewById(R.id.securityQuestionTextView)).getText().toString());
    }

    /** Another login code shows its description; an empty field shows the code's own error. */
    @Test
    public void rejectedPasswordShowsTheDescription() {
        Activity screen = login("DEMOUSER01", "Wrong#Pass1");
        app.top(LoginActivity.class);
        // The rejection leaves login on top with the button enabled again for another try.
        assertEquals("Invalid user credentials", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.btLogin).isEnabled());
        type(screen, R.id.edPass, "");
        click(screen, R.id.btLogin);
        // An empty password is refused locally with its own message.
        assertEquals("empty value!", ShadowToast.getTextOfLatestToast());
    }

    /** Login menu: help opens the browser. Forgot user ID: a bad address is refused, an unknown one not approved, a known one mailed. */
    @Test
    public void forgotUserIdEmailsTheUserId() {
        Activity login = app.launch();
        shadowOf(login).clickMenuItem(R.id.action_help);
        app.run();
        // Help produces the first external intent recorded in this test.
        assertEquals(Intent.ACTION_VIEW, app.externalIntents.get(0).getAction());
        shadowOf(login).clickMenuItem(R.id.action_forgot_user_id);
        app.run();
        Activity screen = app.top(ForgotUserIDActivity.class);
        // The address format is checked on the form. The next, well-formed but unregistered
        // address passes that check and is refused by the gateway instead.
        type(screen, R.id.emailAddressEditText, "nobody");
        click(screen, R.id.submitButton);
        assertEquals("Please enter a valid email address.",
                ((EditText) screen.findViewById(R.id.emailAddressEditText)).getError().toString());
        type(screen, R.id.emailAddressEditText, "nobody@example.com");
        click(screen, R.id.submitButton);
        assertEquals("Not Approved: Improper Field Data  EmailAddress", dialogText());
        press(DialogInterface.BUTTON_NEUTRAL);
        type(screen, R.id.emailAddressEditText, "demo.owner@example.com");
        click(screen, R.id.submitButton);
        assertEquals("Approved: User ID sent to demo.owner@example.com", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        app.top(LoginActivity.class);
    }

    /** Forgot password from the login menu: the user's question, a wrong then the right answer resets the password. */
    @Test
    public void forgotPasswordResetsThePasswordAfterTheSecurityAnswer() {
        Activity login = app.launch();
        // The prefix typed on the login screen sets the environment before the forgot screen
        // opens, and it is stripped from the ID passed on.
        type(login, R.id.edUser, "Test-DEMOUSER01");
        shadowOf(login).clickMenuItem(R.id.action_forgot_password);
        app.run();
        assertEquals("TEST", AppConfig.environment);
        Activity screen = app.top(ForgotPasswordActivity.class);
        assertEquals("DEMOUSER01", ((TextView) screen.findViewById(R.id.userIDEditText)).getText().toString());
        // The first submit fetches the user's question, and later submits send the typed answer.
        click(screen, R.id.submitButton);
        assertEquals("In what city were you born?",
                ((TextView) screen.findViewById(R.id.securityQuestionTextView)).getText().toString());
        type(screen, R.id.securityAnswerEditText, "Paris");
        click(screen, R.id.submitButton);
        assertEquals("Not Approved: Invalid user credentials", dialogText());
        press(DialogInterface.BUTTON_NEUTRAL);
        type(screen, R.id.securityAnswerEditText, "Rex");
        click(screen, R.id.submitButton);
        assertTrue(dialogText().startsWith("Approved: Password reset"));
        press(DialogInterface.BUTTON_POSITIVE);
        // After the reset, the old password is refused.
        login("DEMOUSER01", "Demo#Pass1");
        assertEquals("Invalid user credentials", ShadowToast.getTextOfLatestToast());
    }

    /** The launcher screen with the demo user's login pressed, before the app runs the query it starts. */
    private Activity loginPressed() {
        Activity login = app.launch();
        type(login, R.id.edUser, "DEMOUSER01");
        type(login, R.id.edPass, "Demo#Pass1");
        // No app.run() here, so the login query stays pending for the caller to answer.
        login.findViewById(R.id.btLogin).performClick();
        return login;
    }

    /** Backs out of the request the screen has just started: the screen gets a cancelled result with no intent. */
    private void backOut(Activity screen) {
        // Data is null, as when an activity is backed out of, so each screen must cope with a
        // cancelled result that carries no extras.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        app.run();
    }

    /** A request backed out of lets login be tried again; the other screens say it failed. */
    @Test
    public void backedOutRequestsLeaveTheScreensUsable() {
        Activity login = loginPressed();
        backOut(login);
        // A cancelled login re-enables the button rather than leaving the screen stuck.
        assertTrue(login.findViewById(R.id.btLogin).isEnabled());

        shadowOf(login).clickMenuItem(R.id.action_forgot_user_id);
        app.run();
        Activity screen = app.top(ForgotUserIDActivity.class);
        type(screen, R.id.emailAddressEditText, "demo.owner@example.com");
        screen.findViewById(R.id.submitButton).performClick();
        backOut(screen);
        // Each of the other screens turns a cancelled request into a Not Approved dialog with its
        // own message, which is empty for forgot user ID.
        assertEquals("Not Approved: ", dialogText());

        screen = app.start(new Intent(RuntimeEnvironment.getApplication(), ForgotPasswordActivity.class)
                .putExtra("userId", "DEMOUSER01"), false);
        screen.findViewById(R.id.submitButton).performClick();
        backOut(screen);
        assertEquals("Not Approved: None", dialogText());

        // Started with no extras, the password form still reaches the answer step.
        screen = app.start(new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class), false);
        changePassword(screen, "New#Pass12", "New#Pass12");
        type(screen, R.id.securityAnswerEditText, "Rex");
        type(screen, R.id.confirmSecurityAnswerEditText, "Rex");
        screen.findViewById(R.id.submitButton).performClick();
        backOut(screen);
        assertEquals("Not Approved: Failed to update the Password!", dialogText());
    }

    /** A 200 login reply without the days to password expiration logs in all the same. */
    @Test
    public void loginReplyWithoutExpirationDaysLogsIn() {
        Activity login = loginPressed();
        // The pending query is run on a second driver to get a real gateway reply, which is then
        // edited and delivered by hand to the login screen.
        Intent query = shadowOf(login).getNextStartedActivityForResult().intent;
        AppDriver gatewayCall = driver();
        gatewayCall.start(query, true);
        gatewayCall.run();
        // Dropping the expiry field checks that its absence neither blocks the login nor stops the
        // sale screen from opening.
        gatewayCall.resultData.removeExtra("DaysToPasswordExpiration");
        shadowOf(login).receiveResult(query, Activity.RESULT_OK, gatewayCall.resultData);
        app.run();
        app.top(SaleTransactionActivity.class);
    }

    /** Change password recreated (a rotation) on the answer step, the screen still goes back to its form and keeps the new password. */
    @Test
    public void changePasswordOverRecreationGoesBackAndKeepsTheNewPassword() {
        // Logging in first fills AppConfig, whose password field the final check reads back.
        login("EXPIRING01", "Soon#Pass1");
        Activity screen = app.start(new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class), false);
        changePassword(screen, "New#Pass12", "New#Pass12");
        // The first recreation happens on the answer step, and back must still lead to the form.
        screen.recreate();
        app.run();
        click(app.top(), R.id.backButton);
        changePassword(app.top(), "New#Pass12", "New#Pass12");
        // The second recreation must keep the entered new password through to the submit, as
        // AppConfig.password shows afterwards.
        app.top().recreate();
        app.run();
        answer(app.top(), "Springfield");
        assertEquals("Approved: User credentials updated", dialogText());
        assertEquals("New#Pass12", AppConfig.password);
    }

    /**
     * The application's notification service, read through its Robolectric shadow by the
     * notification checks.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
