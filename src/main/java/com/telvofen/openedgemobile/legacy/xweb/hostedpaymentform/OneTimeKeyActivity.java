/*
 * Requests a one-time key from the gateway behind a progress dialog, then finishes with RESULT_OK
 * or RESULT_CANCELED. onCreate starts a OneTimeKeyTask bound to the inner handler. The handler
 * logs the response history as XML and closes the activity. On failure it first parses a message
 * into that history, so the caller gets a reason, and onDestroy dismisses the dialog.
 */
package com.telvofen.openedgemobile.legacy.xweb.hostedpaymentform;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telvofen.openedgemobile.legacy.ResponseFormat;
import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.GatewayTask;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.util.ServerMode;

public class OneTimeKeyActivity extends Activity {
    private ProgressDialog progressDialog;
    private OneTimeKeyTask otkTask;
    /**
     * An anonymous inner handler, so it can call setResult and finish on this activity directly.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes match OneTimeKeyTask: SUCCEEDED means the response code contains "100", FAILED
            // means anything else.
            switch (msg.what) {
                case GatewayTask.PostResult.SUCCEEDED:
                    LogWriter.logWithLevel(OneTimeKeyActivity.this.getClass().getSimpleName(), "returnResponse", LogLevel.Progress);
                    LogWriter.logWithLevel(OneTimeKeyActivity.this.getClass().getSimpleName(), "response: " + TransactionSettings.responseHistory.toIntent(ResponseFormat.XML), LogLevel.Info);
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                    break;
                case GatewayTask.PostResult.FAILED:
                    // The message is parsed into the response history before finishWithFailure
                    // logs that history, so the log shows it.
                    TransactionSettings.responseHistory.parseResponse("Failed to generate OTK. Please Try again.");
                    finishWithFailure();
                    break;
                default:
                    TransactionSettings.responseHistory.parseResponse("An unknown problem has occurred.");
                    finishWithFailure();
                    break;
            }
        }
    };

    /**
     * Both failure branches use this method: it logs the response history and returns
     * RESULT_CANCELED.
     */
    protected final void finishWithFailure() {
        LogWriter.logWithLevel(this.getClass().getSimpleName(), "failResponse", LogLevel.Progress);
        LogWriter.logWithLevel(this.getClass().getSimpleName(), "failResponse: " + TransactionSettings.responseHistory.toIntent(ResponseFormat.XML), LogLevel.Info);
        setResult(Activity.RESULT_CANCELED, new Intent());
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add the mode to the title in dev or test:
        String title = "Processing";
        // The mode is added to the title only in DEV or TEST.
        if (TransactionSettings.getMode().equals(ServerMode.DEV) || TransactionSettings.getMode().equals(ServerMode.TEST))
            title += " - (" + TransactionSettings.getMode().toString() + ")";

        progressDialog = ProgressDialog.show(this, title, "Please wait...", true);
        LogWriter.logWithLevel(this.getClass().getSimpleName(), "otkservice Execute", LogLevel.Progress);
        LogWriter.logWithLevel(this.getClass().getSimpleName(), "xmlRequest: " + TransactionSettings.getRequestXml(), LogLevel.Info);
        otkTask = new OneTimeKeyTask(handler);
        otkTask.execute();

    }

    @Override
    protected void onDestroy() {
        // Any exception during teardown is logged at error level and swallowed.
        try {
            LogWriter.logWithLevel(this.getClass().getSimpleName(), "DTG onDestroy",
                    LogLevel.Progress);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            super.onDestroy();

        } catch (Exception ex) {

            LogWriter.logWithLevel(this.getClass().getSimpleName(),
                    "onDestroy", LogLevel.Error);
            LogWriter.logWithLevel(this.getClass().getSimpleName(),
                    "" + ex.getMessage(), LogLevel.Error);
        }
    }
}
