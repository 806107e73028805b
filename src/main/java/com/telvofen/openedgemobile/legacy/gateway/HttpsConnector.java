/*
 * Sends one request XML to the gateway and records the reply. The URL and the request, with
 * credentials masked, are logged before XmlGateway posts it. A reply starting with "Error" is
 * wrapped by buildClientResponse before going into responseHistory. The raw reply is returned
 * either way.
 */
package com.telvofen.openedgemobile.legacy.gateway;

import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.util.XmlGateway;

public final class HttpsConnector {

    public static String tag = "HttpsConnector";

    public static String sendRequest(String url, String xml, boolean usePlainHttp){
        LogWriter.logInfo(tag, "Url: " + url);
        LogWriter.logDebug(tag, GatewayMessages.maskCredentials(xml));

        String response = XmlGateway.postXml(xml, url);
        LogWriter.logDebug(tag, "response: " + response);

        if(!response.startsWith("Error")){
            TransactionSettings.responseHistory.parseXml(response, usePlainHttp);
        }else{
            String xmlClientResponse = GatewayMessages.buildClientResponse(response);
            TransactionSettings.responseHistory.parseXml(xmlClientResponse, true);
        }

        return response;
    }

}
