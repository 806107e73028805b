/*
 * Posts a transaction to the gateway and reports the outcome to the activity's handler.
 * doInBackground calls processRequest, which posts and returns an empty Bundle, and onPostExecute
 * hands that Bundle to handleResult. handleResult picks FAILED or SUCCEEDED from the
 * TransactionSettings error flag, not from the Bundle.
 */
package com.telvofen.openedgemobile.legacy.xweb.directtogateway;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.GatewayTask;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

public final class DirectToGatewayTask extends GatewayTask {
    private Handler handler;

    public DirectToGatewayTask(Handler handler) {
        super();
        this.handler = handler;
    }

    @Override
	protected final Bundle processRequest() {
    	postToGateway();
		// The Bundle is always empty; the outcome is read from TransactionSettings in
		// handleResult.
		return new Bundle();
	}
	
	@Override
	protected final void handleResult(Bundle result) {	

		// This placeholder is replaced by obtainMessage in both branches, so the message sent is
		// always bound to the activity's handler.
		Message msg = new Message();	
		String logMsg = "";
		// The activity's handler treats only SUCCEEDED as success. Any other value fails.
		if (TransactionSettings.isError()){
			msg = handler.obtainMessage(GatewayTask.PostResult.FAILED);
			logMsg = "posting Error";
			LogWriter.logWithLevel(getClass().getSimpleName(), logMsg, LogLevel.Error);
		}
		else {
			msg = handler.obtainMessage(GatewayTask.PostResult.SUCCEEDED);
			logMsg = "posting success";
			LogWriter.logWithLevel(getClass().getSimpleName(), logMsg, LogLevel.Progress);
		}
		
		handler.sendMessage(msg); 
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return processRequest();
	}

	@Override
	protected final void onPostExecute(Object result) {
		handleResult((Bundle) result);
	}
}
