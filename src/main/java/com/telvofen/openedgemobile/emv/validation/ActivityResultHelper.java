/*
 * Builds the XML answer an EdgeExpress caller gets. The report methods and processGatewayResponse
 * fill one static map shared by all callers, each replacing what came before. sendResult falls
 * back to the stored response history when nothing was reported, writes the map as XML into the
 * activity result, finishes the activity and clears the map.
 */
package com.telvofen.openedgemobile.emv.validation;

import android.app.Activity;
import android.content.Intent;

import com.telvofen.openedgemobile.legacy.ResponseFormat;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the outcome of an EdgeExpress (extended edition) request for the app that called
 * MainActivity, and returns it with sendResult. The result is the XML extra "response":
 * &lt;RESPONSE&gt;&lt;RESULT&gt;code&lt;/RESULT&gt;&lt;RESULTMSG&gt;text&lt;/RESULTMSG&gt;...&lt;/RESPONSE&gt;,
 * where the code is a client code (000 success, 100 canceled, 900 error) or, for a gateway
 * response, the gateway's ResponseCode followed by the response's fields. The last report wins.
 */
public final class ActivityResultHelper {
    /** The calling app, set by MainActivity for outside callers. */
    public static String callingPackage;
    /**
     * Used here only in the log line that sendResult writes.
     */
    public static String callingClass;

    /**
     * Insertion order sets the element order in the XML, so RESULT and RESULTMSG come first.
     */
    private static final Map<String, String> result = new LinkedHashMap<>();

    private ActivityResultHelper() {
    }

    public static void reportEmptyRequest(String request) {
        // A null request gives "Empty request."; otherwise the message is "Empty request: "
        // followed by the request.
        setErrorMessage("Empty request" + (request != null ? ": " + request : "."));
    }

    public static void reportInvalidField(String field) {
        setErrorMessage("Invalid field: " + field);
    }

    public static void reportMissingFields(String fields) {
        setErrorMessage("Missing required fields: " + fields);
    }

    public static void setErrorMessage(String message) {
        report("900", message);
    }

    public static void reportCanceled(String message) {
        report("100", message);
    }

    public static void reportSaved(String message) {
        report("000", message);
    }

    /**
     * Keeps a gateway (or client) response, flattened by ResponseXmlParser.
     */
    public static void processGatewayResponse(Map<String, String> response) {
        if (response.isEmpty()) {
            report("900", "No response from the gateway.");
            return;
        }
        // Gateway fields win over client fields; with neither code present the result is 900.
        String code = response.containsKey("RESPONSECODE") ? response.get("RESPONSECODE") : response.get("CLIENTRESPONSECODE");
        String message = response.containsKey("RESPONSEDESCRIPTION") ? response.get("RESPONSEDESCRIPTION") : response.get("CLIENTRESPONSEDESCRIPTION");
        report(code != null ? code : "900", message);
        // Response fields are added after RESULT and RESULTMSG, so a response that itself holds
        // either key overwrites that value.
        result.putAll(response);
    }

    public static void reset() {
        result.clear();
    }

    /**
     * Sets the collected result (or, with none, the last gateway response kept, or else a
     * canceled/error result by resultCode) as the activity's result and finishes it.
     */
    public static void sendResult(Activity activity, int resultCode) {
        // The fallback runs only when nothing was reported since the last reset.
        if (result.isEmpty()) {
            Map<String, String> history = ResponseXmlParser.parse(TransactionSettings.responseHistory.toIntent(ResponseFormat.GATEWAY));
            if (!history.isEmpty()) {
                processGatewayResponse(history);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                report("100", "Operation cancelled.");
            } else {
                report("900", "Unexpected error occurred.");
            }
        }
        String xml = toXml();
        LogWriter.logInfo(ActivityResultHelper.class.getSimpleName(), "Result for " + callingPackage + " " + callingClass + ": " + xml);
        Intent data = new Intent();
        data.putExtra("response", xml);
        // The result code is passed through unchanged; only the XML carries the outcome code.
        activity.setResult(resultCode, data);
        activity.finish();
        // The map is cleared after finishing, so a later request does not inherit these fields.
        reset();
    }

    private static void report(String code, String message) {
        // Clearing first also removes gateway fields added by an earlier processGatewayResponse.
        result.clear();
        result.put("RESULT", code);
        result.put("RESULTMSG", message);
    }

    private static String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version='1.0'?><RESPONSE>");
        for (Map.Entry<String, String> field : result.entrySet()) {
            // Null or empty values are left out, so a null message gives no RESULTMSG element.
            if (field.getValue() != null && !field.getValue().isEmpty()) {
                // Values are trimmed and escaped, but keys go in unchanged, so they must already
                // be valid element names.
                xml.append('<').append(field.getKey()).append('>')
                        .append(escape(field.getValue().trim()))
                        .append("</").append(field.getKey()).append('>');
            }
        }
        return xml.append("</RESPONSE>").toString();
    }

    private static String escape(String text) {
        // & is replaced first; in the other order "<" would become "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
