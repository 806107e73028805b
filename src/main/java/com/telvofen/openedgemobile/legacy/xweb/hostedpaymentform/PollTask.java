/*
 * Waits four seconds, posts the current request to the gateway, and reports the outcome through a
 * handler as message 0 or 1. The payment form activity uses it for repeated polls and for the
 * final poll after a cancel. With a null handler the post still happens, but no message is sent.
 */
package com.telvofen.openedgemobile.legacy.xweb.hostedpaymentform;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telvofen.openedgemobile.legacy.gateway.GatewayTask;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

public final class PollTask extends GatewayTask {
    private Handler handler;

    public PollTask(Handler execHandler) {
        this.handler = execHandler;
    }

    @Override
    protected final Bundle processRequest() {
        // Wait four seconds before polling.
        try {
            // The delay spaces out repeated polls. An interrupted sleep is only printed, and the
            // post still runs.
            Thread.sleep(4000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        postToGateway();

        return new Bundle();
    }

    @Override
    protected final void handleResult(Bundle result) {
        // A null handler, as in the activity's constructor, makes the result silent.
        if (handler != null) {

            Message msg = new Message();
            String responseCode = TransactionSettings.getResponseValue("ResponseCode");
            // Only exact matches count, so 102, 100 or 000 gives what 0. Any other code or null
            // gives what 1, and unlike OneTimeKeyTask, 1100 gives 1.
            if ((responseCode != null)
                    && (responseCode.equals("102")
                    || responseCode.equals("100") || responseCode.equals("000")))
            {
                msg = handler.obtainMessage(0); // response received
                msg.setData(result);
            } else {
                msg = handler.obtainMessage(1); // failed post
                msg.setData(result);
            }
            handler.sendMessage(msg);

        }
    }

    @Override
    protected final Object doInBackground(Object... paramsIgnore) {
        return processRequest();
    }

    @Override
    protected final void onPostExecute(Object result) {
        handleResult((Bundle) result);
    }
}
