/*
 * Runs a gateway request on a background thread and hands its Bundle result to the UI thread, and
 * builds the gateway URL from the server mode. Subclasses supply processRequest, which
 * doInBackground runs, and handleResult, which onPostExecute calls with that return value.
 * postToGateway sends the request XML from TransactionSettings to gatewayUrl through
 * HttpsConnector.
 */
package com.telvofen.openedgemobile.legacy.gateway;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

public abstract class GatewayTask extends AsyncTask<Object, Object, Object> {

	public static final void postToGateway()
	{ 
		Log.e("EMV", "postToGateway()");
		HttpsConnector.sendRequest(gatewayUrl(), TransactionSettings.getRequestXml(), false);
	}
	
	protected abstract Bundle processRequest();
	protected abstract void handleResult( final Bundle result );

	@Override
	protected Object doInBackground(Object... arg0) {

		return processRequest();
	}

	@Override
	protected void onPostExecute(Object result) {
		
		// The cast holds because doInBackground returns only processRequest's Bundle.
		handleResult((Bundle)result);
	}	

	/**
	 * Integer codes for the outcome of a post; the protected constructor keeps it from being
	 * created outside the package or subclasses.
	 */
	public static final class PostResult {protected PostResult() {};
	public final static int FAILED = 0;
	public final static int SUCCEEDED = 1;
	  
	private static final int[] VALUES =
	{FAILED,SUCCEEDED};
	}
	
	
	/**
	 * For example, mode CERT without CLIENT_PORT gets that host with its default port, and
	 * CLIENT_PORT "9000" replaces the port part with ":9000". TEST and PROD add no default port,
	 * and an unknown mode yields an empty string.
	 */
	public static String gatewayUrl() {
		
		
		String url = "";

		// A port from the client parameters, stored with its colon, takes the place of each mode's
		// default port.
		if(TransactionSettings.clientParams.containsKey("CLIENT_PORT"))
			url = ":" + TransactionSettings.clientParams.get("CLIENT_PORT");
		

		if (TransactionSettings.mode.equals(com.telvofen.openedgemobile.util.ServerMode.DEV)) {
			url = "https://server-one.example" + (url.length() == 0 ? ":443" : url) + "/x-chargeweb.dll";
		} else if (TransactionSettings.mode.equals(com.telvofen.openedgemobile.util.ServerMode.CERT)) {
			url = "https://server-one.example" + (url.length() == 0 ? ":25106" : url) + "/x-chargeweb.dll";
		}
		else if (TransactionSettings.mode.equals(com.telvofen.openedgemobile.util.ServerMode.G2)) {
			
			url = "https://server-two.example" + (url.length() == 0 ? ":443" : url) + "/x-chargeweb.dll";
		} else if (TransactionSettings.mode.equals(com.telvofen.openedgemobile.util.ServerMode.QA)) {
			url = "https://server-three.example" + (url.length() == 0 ? ":28706" : url) + "/x-chargeweb.dll";
		} else if (TransactionSettings.mode.equals(com.telvofen.openedgemobile.util.ServerMode.TEST)) {
			url = "https://server-four.example" + url + "/x-chargeweb.dll";
		} else if (TransactionSettings.mode.equals(com.telvofen.openedgemobile.util.ServerMode.PROD)) {
			url = "https://server-five.example" + url + "/x-chargeweb.dll";
		} else
			url = "";
		// The gateway.url setting replaces scheme, host and port; the path stays.
		if (System.getProperty("gateway.url") != null)
			url = url.replaceFirst("^https?://[^/]+", System.getProperty("gateway.url"));
	
		return url;
	}
}
