package com.telvofen.openedgemobile.legacy.gateway;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

/**
 * Subclasses supply processRequest, which runs on the background thread, and handleResult, which
 * gets the same Bundle back on the UI thread.
 */
public abstract class GatewayTask extends AsyncTask<Object, Object, Object> {

	public static final void postToGateway2()
	{ 
		Log.e("EMV", "postToGateway()");
		HttpsConnector.sendRequest(gatewayUrl(), TransactionSettings.getRequestXml(), false);
	}
	
	protected abstract Bundle processRequest();
	protected abstract void handleResult( final Bundle result );

	@Override
	protected Object doInBackground(Object... arg0) {

		Bundle result = processRequest();
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		
		// The cast holds because doInBackground only ever returns the Bundle from processRequest,
		// which may be null.
		handleResult((Bundle)result);
	}	

	public static final class Environment2 {protected Environment2() {};
	public final static int FIRST_VALUE = 1;
	public final static int SECOND_VALUE = 2;
	  
	private static final int[] VALUES =
	{FIRST_VALUE,SECOND_VALUE};
	}
	
	
	public static String gatewayUrl() {
		
		
		String gatewayUrlBuilder2 = gatewayUrlBuilder2 = new String();

		// A configured CLIENT_PORT replaces the default port; for example "8443" becomes ":8443".
		if(TransactionSettings.clientParams.containsKey("CLIENT_PORT"))
			gatewayUrlBuilder2 = ":" + (String)TransactionSettings.clientParams.get("CLIENT_PORT");
		

		if (TransactionSettings.mode.equals(com.telvofen.openedgemobile.util.ServerMode.DEV)) {
			gatewayUrlBuilder2 = "https://server-one.example" + (gatewayUrlBuilder2.length() == 0 ? ":443" : gatewayUrlBuilder2) + "/x-chargeweb.dll";
		} else if (TransactionSettings.mode.equals(com.telvofen.openedgemobile.util.ServerMode.CERT)) {
			gatewayUrlBuilder2 = "https://server-one.example" + (gatewayUrlBuilder2.length() == 0 ? ":25106" : gatewayUrlBuilder2) + "/x-chargeweb.dll";
		}
		else if (TransactionSettings.mode.equals(com.telvofen.openedgemobile.util.ServerMode.G2)) {
			
			gatewayUrlBuilder2 = "https://server-two.example" + (gatewayUrlBuilder2.length() == 0 ? ":443" : gatewayUrlBuilder2) + "/x-chargeweb.dll";
		} else if (TransactionSettings.mode.equals(com.telvofen.openedgemobile.util.ServerMode.QA)) {
			gatewayUrlBuilder2 = "https://server-three.example" + (gatewayUrlBuilder2.length() == 0 ? ":28706" : gatewayUrlBuilder2) + "/x-chargeweb.dll";
		} else if (TransactionSettings.mode.equals(com.telvofen.openedgemobile.util.ServerMode.TEST)) {
			// TEST and PROD have no default port, so without CLIENT_PORT the URL uses the https
			// default.
			gatewayUrlBuilder2 = "https://server-four.example" + gatewayUrlBuilder2 + "/x-chargeweb.dll";
		} else if (TransactionSettings.mode.equals(com.telvofen.openedgemobile.util.ServerMode.PROD)) {
			gatewayUrlBuilder2 = "https://server-five.example" + gatewayUrlBuilder2 + "/x-chargeweb.dll";
		} else
			gatewayUrlBuilder2 = "";
		// The gateway.url setting replaces scheme, host and port; the path stays.
		if (System.getProperty("gateway.url") != null)
			gatewayUrlBuilder2 = gatewayUrlBuilder2.replaceFirst("^https?://[^/]+", System.getProperty("gateway.url"));
	
		return gatewayUrlBuilder2;
	}
}
