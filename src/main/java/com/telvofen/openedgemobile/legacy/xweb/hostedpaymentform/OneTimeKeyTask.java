/*
 * Posts the current request to the gateway in the background and reports through a handler whether
 * the response code marks success. doInBackground runs processRequest, and onPostExecute passes
 * its empty Bundle to handleResult. handleResult then sends SUCCEEDED or FAILED based only on
 * TransactionSettings.
 */
package com.telvofen.openedgemobile.legacy.xweb.hostedpaymentform;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.GatewayTask;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

public final class OneTimeKeyTask extends GatewayTask {
    private Handler handler;

    /**
     * The handler must be non-null, because handleResult calls it without a check.
     */
    public OneTimeKeyTask(Handler execHandler) {
        handler = execHandler;
    }

    @Override
    protected final Bundle processRequest() {
        LogWriter.logWithLevel("OneTimeKeyService", "the XML Transaction in doInBackground: ", LogLevel.Info);
        postToGateway();

        // The bundle is empty; the outcome is read from TransactionSettings after postToGateway.
        return new Bundle();
    }

    @Override
    protected final void handleResult(Bundle result) {
        Message msg;
        // Uses contains, not equals, so a code such as "1100" also counts as success. A null code
        // gives FAILED.
        if ((TransactionSettings.getResponseValue("ResponseCode") != null) && (TransactionSettings.getResponseValue("ResponseCode").contains("100")))
            msg = handler.obtainMessage(PostResult.SUCCEEDED);
        else
            msg = handler.obtainMessage(PostResult.FAILED);
        handler.sendMessage(msg);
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
