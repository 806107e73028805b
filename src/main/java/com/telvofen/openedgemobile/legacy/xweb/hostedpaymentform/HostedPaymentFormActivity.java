/*
 * Shows a payment form hosted by the gateway in a WebView, polls the gateway until the form
 * reports a final result, and returns RESULT_OK or RESULT_CANCELED to the caller. onCreate either
 * starts a OneTimeKeyTask when the request params have no OTK, and OtkHandler then calls loadForm,
 * or it calls loadForm directly. loadForm builds a POLL request XML, loads the form URL and starts
 * a PollTask, and PollHandler keeps starting new polls while the response code contains 102. The
 * cancel button sends one more poll that is routed to ResultHandler instead. The three static
 * handlers reach the activity only through the static current field, which cleanUpTasks clears, so
 * results that arrive after cleanup are dropped.
 */
package com.telvofen.openedgemobile.legacy.xweb.hostedpaymentform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.legacy.gateway.GatewayTask;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.util.ServerMode;
import com.telvofen.openedgemobile.legacy.signature.CaptureSignatureActivity;

public class HostedPaymentFormActivity extends Activity {

    private static String logTag = HostedPaymentFormActivity.class
            .getSimpleName();

    /**
     * The live instance, set in onCreate and cleared by cleanUpTasks. Each static handler reads it
     * and returns at once when it is null.
     */
    private static HostedPaymentFormActivity current;

    /**
     * Holds the last poll XML built by loadForm. It is static so the cancel button's listener can
     * send it again. onCreate resets it to empty only on the path without a signature prompt.
     */
    static String requestXml = "";

    private static WebView webView;

    Button cancelButton;

    private ProgressDialog progressDialog = null;

    PollTask pollTask;

    private OneTimeKeyTask otkTask;

    private LinearLayout webViewLayout;

    /**
     * The Handler that gets the poll results while the form is open
     */
    private final Handler pollHandler = new PollHandler();

    /**
     * pollTask starts as a PollTask with a null handler, so it is non-null before any polling;
     * such a task sends no message even if it runs. otkTask stays null unless onCreate has to
     * fetch an OTK.
     */
    public HostedPaymentFormActivity() {
        pollTask = new PollTask(null);
        otkTask = null;
    }

    /***********************************************************************************************
     * Builds the form URL from the OTK and the optional visual enhancement parameter
     */
    private static String buildFormUrl() {

        String url;

        // Get the Client/PF parameters from the client params bundle
        String allowEnhancedView = null;
        // clientParams may be null. In that case no enhancement value is appended to the URL.
        if (TransactionSettings.clientParams != null) {
            allowEnhancedView = TransactionSettings.clientParams
                    .get("CLIENT_HPFVISUALENHANCEMENTS");
        }

        // Get OTK from the request params, else from the response
        String otk = null;

        // An OTK in the request params wins and is used untrimmed; otherwise the response OTK is
        // trimmed. If both are absent, otk stays null and the string concatenation below appends
        // the text null.
        if (TransactionSettings.requestParams.containsKey("OTK")) {
            otk = TransactionSettings.requestParams.get("OTK");

        } else {
            otk = TransactionSettings.getResponseValue("OTK");

            if (otk != null) {
                otk = otk.trim();
            } else {
                otk = null;
            }

        }

        LogWriter.logDebug(logTag, "getHPF - OTK:" + otk);

        LogWriter.logDebug(logTag, "HPF URL: " + getFormUrl() + otk);

        // The client value is appended as is, directly after the OTK, with no separator added.
        if (allowEnhancedView != null) {
            url = getFormUrl() + otk + allowEnhancedView;
        } else {
            url = getFormUrl() + otk;
        }

        return url;
    }

    /***********************************************************************************************
     * Get HPF request URL based on Mode
     */
    private static String getFormUrl() {

        String formUrlPrefix = "";

        // Only DEV, TEST and PROD set a prefix; any other mode leaves it empty.
        if (TransactionSettings.mode.equals(ServerMode.DEV)) {
            formUrlPrefix = "http://203.0.113.24:50093/hpf/hpfmobile.aspx?otk=";
        } else if (TransactionSettings.mode.equals(ServerMode.TEST)) {
            formUrlPrefix = ("https://integrator.gateway.example/hpf/hpfmobile.aspx?otk=");
        } else if (TransactionSettings.mode.equals(ServerMode.PROD)) {
            formUrlPrefix = ("https://online.gateway.example/hpf/hpfmobile.aspx?otk=");
        }
        // The gateway.url setting replaces scheme, host and port; the path stays.
        if (System.getProperty("gateway.url") != null)
            formUrlPrefix = formUrlPrefix.replaceFirst("^https?://[^/]+", System.getProperty("gateway.url"));

        // With an empty prefix the replaceFirst pattern cannot match, so the gateway.url override
        // has no effect.
        return formUrlPrefix;

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadForm() {

        StringBuilder poll = new StringBuilder();
        // Only the fields that are present go into the XML, each trimmed and HTML-escaped, and the
        // XML always ends with ResponseMode POLL. Here the response OTK wins over the request OTK,
        // which is the reverse of buildFormUrl's order, and only the request OTK is trimmed.
        poll.append("<?xml version='1.0'?>").append("<GatewayRequest>");

        // OTK
        if (TransactionSettings.getResponseValue("OTK") != null) {
            poll.append(String.format("<OTK>%s</OTK>",
                    TextUtils.htmlEncode(TransactionSettings.getResponseValue("OTK"))));
        } else if (TransactionSettings.requestParams.get("OTK") != null) {
            poll.append(String.format("<OTK>%s</OTK>",
                    TextUtils.htmlEncode(TransactionSettings.requestParams.get("OTK").trim())));
        }

        // AuthKey
        if (TransactionSettings.requestParams.get("AuthKey") != null) {
            poll.append(String.format("<AuthKey>%s</AuthKey>",
                    TextUtils.htmlEncode(TransactionSettings.requestParams.get("AuthKey").trim())));
        }

        // UserID
        if (TransactionSettings.requestParams.get("UserID") != null) {
            poll.append(String.format("<UserID>%s</UserID>",
                    TextUtils.htmlEncode(TransactionSettings.requestParams.get("UserID").trim())));
        }

        // Password
        if (TransactionSettings.requestParams.get("Password") != null) {
            poll.append(String.format("<Password>%s</Password>",
                    TextUtils.htmlEncode(TransactionSettings.requestParams.get("Password").trim())));
        }

        // XWebID
        if (TransactionSettings.requestParams.get("XWebID") != null) {
            poll.append(String.format("<XWebID>%s</XWebID>",
                    TextUtils.htmlEncode(TransactionSettings.requestParams.get("XWebID").trim())));
        }

        // TerminalID
        if (TransactionSettings.requestParams.get("TerminalID") != null) {
            poll.append(String.format("<TerminalID>%s</TerminalID>",
                    TextUtils.htmlEncode(TransactionSettings.requestParams.get("TerminalID").trim())));
        }

        // SpecVersion
        if (TransactionSettings.requestParams.get("SpecVersion") != null) {
            poll.append(String.format("<SpecVersion>%s</SpecVersion>",
                    TextUtils.htmlEncode(TransactionSettings.requestParams.get("SpecVersion").trim())));
        }

        // Industry
        if (TransactionSettings.requestParams.get("Industry") != null) {
            poll.append(String.format("<Industry>%s</Industry>",
                    TextUtils.htmlEncode(TransactionSettings.requestParams.get("Industry").trim())));
        }

        poll.append("<ResponseMode>POLL</ResponseMode>").append(
                "</GatewayRequest>");

        // Stored in the static field so the cancel button can resend the same XML later.
        requestXml = poll.toString();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                // Forces a relayout of the WebView and its parent once the page content is in.
                view.forceLayout();
                view.requestLayout();
                view.getParent().requestLayout();

                // Show the root view now that the form has loaded.
                webViewLayout.getRootView().setVisibility(View.VISIBLE);

                // In the shown flow onCreate always sets progressDialog before loadForm can run.
                // The null check covers any other path.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

        });

        String formUrl = buildFormUrl();

        // Load the HPF
        webView.loadUrl(formUrl);

        // cancelButton is enabled until the cancel click disables it. So this hands the poll XML
        // to TransactionSettings only while the form is not closing, and it does so before the
        // first PollTask starts.
        if (cancelButton.isEnabled()) {
            TransactionSettings.setRequestXml(requestXml);
        }

        startPolling();

        webView.requestFocus(View.FOCUS_DOWN);

    }

    /***********************************************************************************************
     * The background method that makes the GW request
     */
    private void startPolling() {
        // Start request in background thread.
        try {

            // Each poll uses a new PollTask and overwrites the field without cancelling the
            // previous one. PollHandler calls this again for each 102 response.
            pollTask = new PollTask(pollHandler);
            pollTask.execute();
        } catch (Exception ex) {

            // If starting the task throws, only the message and the first stack frame are logged.
            // No further poll or cancel follows.
            LogWriter.logInfo(logTag, "ex: " + ex.getMessage()
                    + ex.getStackTrace()[0]);

        }
    }

    /**
     * Poll Handler: handles the poll results from PollTask. A 102 response
     * code means the form is still open, so polling goes on.
     */
    private static final class PollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Run in Activity class context
            HostedPaymentFormActivity act = current;
            if (act == null)
                return; // No activity running any more!

            // what 0 comes from PollTask when the code is exactly 102, 100 or 000; what 1 comes
            // from any other or null code.
            switch (msg.what) {
                case 0:
                    // **************************************************************************************
                    // Success Execute Method
                    // **************************************************************************************
                    String responseCode = TransactionSettings
                            .getResponseValue("ResponseCode");

                    // For example, 102 starts another poll, which waits four seconds before it
                    // posts. 100 or 000 ends the form.
                    if ((responseCode != null) && responseCode.contains("102")) {

                        act.startPolling();

                    } else {

                        LogWriter.logInfo(logTag, "success");
                        LogWriter.logInfo(logTag, "closeForm");

                        // This clears current before a signature activity opens, so poll messages
                        // that arrive later are ignored.
                        act.cleanUpTasks();

                        if (TransactionSettings.isPromptForSignature()) {

                            // onActivityResult finishes the activity only when SignatureState
                            // reads null. Saving HPF here marks where signature capture was
                            // started from.
                            SettingsFile.saveString("SignatureState", "HPF",
                                    act);

                            try {

                                Intent intent = new Intent(act,
                                        CaptureSignatureActivity.class);
                                act.startActivityForResult(intent, 1);

                            } catch (Exception ex) {
                                LogWriter.logInfo(act.getClass()
                                                .getSimpleName(),
                                        "Open Cap Sig Error");
                                LogWriter.logError(act.getClass()
                                        .getSimpleName(), ex);
                            }

                        } else {

                            act.setResult(Activity.RESULT_OK, new Intent());
                            act.finish();

                        }

                    }
                    break;
                // A what of 1 means the poll response code was not 102, 100 or 000.
                case 1:
                    // Failed Post
                    LogWriter.logInfo(logTag, "FailedPost");
                    act.cancelForm();
                    break;
                default:
                    LogWriter.logInfo(logTag, "default");
                    act.cancelForm();
                    break;
            }// switch
        }// handleMessage
    }// PollHandler

    /**
     * The Handler that gets information back from the PollTask started by the
     * cancel button
     */
    final Handler resultHandler = new ResultHandler();

    /**
     * Handles the single poll that the cancel button starts, deciding whether the payment had in
     * fact finished before the cancel.
     */
    private static final class ResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Run in Activity class context
            HostedPaymentFormActivity act = current;
            if (act == null)
                return; // No activity running any more!
            switch (msg.what) {
                case 0:
                    // Check to see if payment was actually completed
                    String responseCode = TransactionSettings
                            .getResponseValue("ResponseCode");
                    LogWriter.logDebug(logTag, "ResponseCode: " + responseCode);
                    // A code other than exactly 102, including null, gives RESULT_OK. 102 means
                    // the form was still open, so a cancellation message is parsed into the
                    // response history.
                    if ((responseCode == null)
                            || !responseCode.equals("102")) {
                        // Success Execute Method

                        act.setResult(Activity.RESULT_OK, new Intent());

                    } else {// ResponceCode = 102
                        TransactionSettings.responseHistory
                                .parseResponse("Action was cancelled.");
                        act.setResult(Activity.RESULT_CANCELED, new Intent());
                    }
                    break;
                case 1:
                    // Failed Post
                    LogWriter.logInfo(logTag, "FailedPost");
                    act.cancelForm();
                    break;
                default:
                    LogWriter.logInfo(logTag, "default");
                    act.cancelForm();
                    break;
            }// switch

            // These run after every case. After cancelForm they repeat work it already did, which
            // the null checks in cleanUpTasks tolerate.
            act.cleanUpTasks();
            act.finish();
        }// handleMessage
    }// ResultHandler

    /**
     * Cancels the form: records a cancellation only when the last code is 100 or 102, cleans up,
     * and returns RESULT_CANCELED.
     */
    private void cancelForm() {

        String responseCode = TransactionSettings.getResponseValue("ResponseCode");
        // Any other code leaves the existing response history as it is, so the caller still sees
        // that response.
        if ((responseCode != null)
                && (responseCode.equals("100") || responseCode.equals("102"))) {
            TransactionSettings.responseHistory.parseResponse("Action was cancelled.");
        }

        cleanUpTasks();

        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    private void cleanUpTasks() {
        LogWriter.logProgress(this.getClass().getSimpleName(), "cleanUpTasks");

        // Clearing current makes PollHandler, ResultHandler and OtkHandler ignore any later
        // messages.
        if (current != null) {
            current = null;
        }

        if (otkTask != null) {
            otkTask.cancel(true);
            otkTask = null;
        }

        // Cancels whichever poll task is current, including the handler-less one made by the
        // constructor.
        if (pollTask != null) {
            pollTask.cancel(true);
            pollTask = null;
        }

    }

    /**
     * Runs when CaptureSignatureActivity returns. Both launches use request code 1, and neither
     * requestCode nor resultCode is checked here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // check the result code
            LogWriter.logInfo(this.getClass().getSimpleName(), this.getClass()
                    .getSimpleName() + " onActivityResult");
            String sigState = SettingsFile
                    .getString("SignatureState", this);
            if (sigState == null) {
                LogWriter.logInfo(this.getClass().getSimpleName(),
                        "closeForm() start");

                setResult(Activity.RESULT_OK, new Intent());
                finish();

                LogWriter.logInfo(this.getClass().getSimpleName(),
                        "closeForm() end");
            }

        } catch (Exception e) {
            LogWriter.logInfo(this.getClass().getSimpleName(),
                    "onActivityResult error");
            LogWriter.logError(this.getClass().getSimpleName(), e);
        }

    }

    @Override
    public void onBackPressed() {

        LogWriter.logDebug(this.getClass().getSimpleName(),
                "onBackPressed()");

        // cancelForm already sets RESULT_CANCELED and finishes before the default back handling
        // runs.
        cancelForm();

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that handler messages from tasks started below can find this instance.
        current = this;

        setContentView(R.layout.hosted_payment_form_view);

        webViewLayout = findViewById(R.id.webViewLinearLayout);
        // The screen stays invisible until onPageFinished shows it.
        webViewLayout.getRootView().setVisibility(View.INVISIBLE);

        webView = findViewById(R.id.myWebView);

        // When a Signature setting is stored, only signature capture opens. The cancel button, OTK
        // fetch and form load are then skipped.
        boolean promptForSig = (SettingsFile
                .getString("Signature", this) != null);

        if (promptForSig) {

            Intent intent = new Intent(this, CaptureSignatureActivity.class);
            startActivityForResult(intent, 1);

        } else {

            requestXml = "";

            cancelButton = findViewById(R.id.cancelButton);
            // The click disables the button, resends the last XML, stops the current poll and
            // starts one final poll routed to resultHandler.
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Say we are closing - prevent someone from clicking on
                    // button and going crazy.
                    cancelButton.setText(R.string.button_closing);
                    cancelButton.setEnabled(false);
                    // Send last requested xml
                    TransactionSettings.setRequestXml(requestXml);
                    // Stop any polling
                    if (pollTask != null) {
                        pollTask.cancel(true);
                    }
                    // Start new polling from cancel button
                    pollTask = new PollTask(resultHandler);
                    pollTask.execute();
                }
            });

            // The suffix is added to the dialog title only in DEV or TEST.
            String modeSuffix = "";
            // Add the mode to the title in dev or test:
            if (TransactionSettings.getMode().equals(ServerMode.DEV)
                    || TransactionSettings.getMode().equals(
                    ServerMode.TEST)) {
                modeSuffix = " - (" + TransactionSettings.getMode().toString() + ")";
            }

            String otk = TransactionSettings.requestParams.get("OTK");

            LogWriter.logInfo(logTag, "OTK: " + otk);

            // With no OTK in the request, one is fetched first, and OtkHandler calls loadForm once
            // it succeeds. Otherwise the form loads at once.
            if (otk == null) {

                LogWriter.logDebug(this.getClass().getSimpleName(),
                        "Getting New OTK");

                otkTask = new OneTimeKeyTask(otkHandler);
                otkTask.execute();

                progressDialog = ProgressDialog.show(this, "Opening form" + modeSuffix,
                        "One moment...", true);

                progressDialog.show();

            } else {

                LogWriter.logDebug(this.getClass().getSimpleName(),
                        "Opening HPF");

                progressDialog = ProgressDialog.show(this, "Opening form" + modeSuffix,
                        "One moment...", true);

                progressDialog.show();

                loadForm();

            }
        }

    }

    @Override
    protected void onDestroy() {
        LogWriter.logInfo(this.getClass().getSimpleName(),
                "onDestroy()");

        super.onDestroy();

        // Clears current and cancels the tasks so their results no longer reach this activity.
        cleanUpTasks();
    }

    /**
     * The Handler that gets information back from the OneTimeKeyTask
     */
    private final Handler otkHandler = new OtkHandler();

    /**
     * OneTimeKeyTask sends SUCCEEDED when the response code contains "100" and FAILED otherwise,
     * so FAILED cancels here.
     */
    private static final class OtkHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // Get the current instance of the Activity from static field:
            HostedPaymentFormActivity act = current;
            if (act == null)
                return; // The activity is not there anymore

            switch (msg.what) {
                // A FAILED result means the response code did not contain 100, so the form is
                // cancelled.
                case GatewayTask.PostResult.FAILED:
                    // Failed to get OTK so cancel
                    act.cancelForm();
                    break;
                // Drops the finished task reference so cleanUpTasks does not cancel it, then
                // builds and loads the form.
                case GatewayTask.PostResult.SUCCEEDED:
                    // If the task is still around (not canceled), set it
                    // to null
                    if (act.otkTask != null) {
                        // Task finished, clear the reference to it
                        act.otkTask = null;
                    }

                    act.loadForm();

                    break;
                default:
                    act.cancelForm();
                    break;
            }// switch
        }// handleMessage
    }
}
