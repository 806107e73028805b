/*
 * Shows a progress dialog while a DirectToGatewayTask runs, then closes and returns the stored
 * response history as the result intent. The task reports back through the handler field. A
 * message whose what is 1 ends with RESULT_OK, and any other value ends with RESULT_CANCELED.
 * Pressing back also ends with RESULT_OK.
 */
package com.telvofen.openedgemobile.emv.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.legacy.xweb.directtogateway.DirectToGatewayTask;
import com.telvofen.openedgemobile.util.ServerMode;

public class EmailReceiptActivity extends Activity {
    private ProgressDialog progressDialog = null;
    /**
     * A Handler built with no Looper binds to the thread that constructs the activity, so the
     * task's messages are handled on that thread and can touch the dialog and finish the activity.
     */
    private final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            try {
                LogWriter.logProgress(getClass().getSimpleName(), "Message " + message.toString());
                switch (message.what) {
                    // Only what 1 counts as success; the dialog is dismissed before finishing so
                    // its window is not left attached.
                    case 1: // request completed
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        finishWithResult();
                        break;
                    // Every other what value still returns the response history intent, but with
                    // RESULT_CANCELED.
                    default:
                        try {
                            setResult(RESULT_CANCELED, TransactionSettings.responseHistory.toIntent(TransactionSettings.getResponseFormat()));
                            finish();
                        } catch (Exception ex) {
                            LogWriter.logError(EmailReceiptActivity.this.getClass().getSimpleName(), ex);
                        }
                        break;
                }
            } catch (Exception ex) {
                LogWriter.logError(getClass().getSimpleName(), ex);
            }
        }
    };

    private void finishWithResult(){
        setResult(RESULT_OK, TransactionSettings.responseHistory.toIntent(TransactionSettings.getResponseFormat()));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_OK with the same intent as a completed request, not RESULT_CANCELED.
        finishWithResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LogWriter.logProgress(getClass().getSimpleName(), "oncreate");


        String processingMessage = getString(R.string.processing);
        // For these five modes the title gains a suffix: it becomes the processing text, then " -
        // (", the mode's string, and ")". Any other mode shows the plain text.
        if (TransactionSettings.getMode().equals(ServerMode.DEV) || TransactionSettings.getMode().equals(ServerMode.TEST) || TransactionSettings.getMode().equals(ServerMode.CERT) || TransactionSettings.getMode().equals(ServerMode.G2) || TransactionSettings.getMode().equals(ServerMode.QA)) {
            processingMessage         += " - (" + TransactionSettings.getMode().toString() + ")";
        }

        progressDialog = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);

        progressDialog.setTitle(processingMessage);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();

        // The task is started after the dialog is shown, and it is handed the handler that will
        // close both.
        new DirectToGatewayTask(handler).execute();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window does not outlive the
        // activity.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            super.onDestroy();
        } catch (Exception ex) {
            LogWriter.logError(getClass().getSimpleName(), ex);
        }
    }


}
