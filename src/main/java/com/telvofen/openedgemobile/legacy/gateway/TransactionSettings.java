/*
 * Holds, in static fields shared by the whole process, the settings and results of the transaction
 * in progress. setAppDataSettings is the entry point: it resets the maps and response history,
 * splits the caller's Bundle into CLIENT_ options and gateway request fields, builds the request
 * XML, and derives format, mode, operation and flags from the options. validate then checks those
 * options. Responses later parsed into responseHistory are read back through getResponseValue,
 * findField and hasSignatureLine. Because every value is static, each setAppDataSettings call
 * replaces what the previous transaction left, apart from fields it does not touch.
 */
package com.telvofen.openedgemobile.legacy.gateway;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.emv.device.CardType;
import com.telvofen.openedgemobile.emv.validation.ResponseXmlParser;
import com.telvofen.openedgemobile.legacy.ResponseFormat;
import com.telvofen.openedgemobile.legacy.TransactionType;
import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.util.AppUtils;
import com.telvofen.openedgemobile.util.ServerMode;

import java.util.HashMap;
import java.util.Locale;

public class TransactionSettings {

    public static boolean extendedEdition = false;
    public static String version;
    public static String platform = "MOBILE";

    public static ServerMode mode = ServerMode.NONE;
    public static Boolean storageGranted = false;

    /**
     * setAppDataSettings stores both keys and values upper-cased, so lookups use names such as
     * "CLIENT_MODE" and compare against upper-case values.
     */
    public static HashMap<String, String> clientParams = new HashMap<>();
    /**
     * Fields sent to the gateway; buildGatewayRequest removes entries from this very map when it
     * builds the XML.
     */
    public static HashMap<String, String> requestParams = new HashMap<>();
    /**
     * Collects the parsed responses of the current transaction as sections, and readers treat the
     * last section as the latest.
     */
    public static ApiResponseParser responseHistory = new ApiResponseParser();

    public static ResponseFormat responseFormat = ResponseFormat.ITEMIZED;

    private static Boolean autoProcess = false;
    /**
     * Default level, and also the fallback when CLIENT_LOGLEVEL cannot be parsed.
     */
    private static int logLevel = 5;

    private static TransactionType operation = TransactionType.NONE;
    private static String lastResult = null;
    private static String clientValue = null;
    private static boolean promptForSignature = false;
    public static HashMap<String, String> responseExtras = new HashMap<>();
    public static Bitmap signatureImage;

    public static CardType.CardKind cardType = CardType.CardKind.Unknown;

    /**
     * updateVersion and buildGatewayRequest compare against this name, and initialize sets it back
     * to this value.
     */
    private static String appName = "OE_Mobile_Android";
    private static String requestXml;
    public static String ownerName = "";
    public static String fallbackText = "";

    private static CharSequence message;

    public static boolean promptEnabled = true;
    public static boolean inProgress = false;

    /**
     * Never returns null, so callers can call equals on the result directly.
     */
    public static String getAppName() {
        return appName != null ? appName : "";
    }

    /**
     * Strips any "App version:" label from the text AppUtils returns, so "App version:2.1" gives
     * "2.1".
     */
    public static void initialize(Context context) {
        appName = "OE_Mobile_Android";
        version = AppUtils.getAppVersion(context).replace("App version:", "");
    }

    /**
     * Puts back the app's own settings after an outside caller's request: standard edition, the OE
     * app name and the installed version.
     */
    public static void restoreAppDataSettings(Context context) {
        extendedEdition = false;
        ownerName = "";
        fallbackText = "";
        initialize(context);
    }

    public static void setMessage(CharSequence message){
        TransactionSettings.message = message;
    }

    /**
     * Matching is exact and case-sensitive, and null or any unlisted text gives NONE. Values taken
     * from clientParams are already upper-cased, so "card" passed as CLIENT_OPERATION arrives here
     * as "CARD".
     */
    public static void setOperation(String operationString) {
        LogWriter.logWithLevel(TransactionSettings.class.getSimpleName(),"setOperation: " + operationString, LogLevel.Progress);

        if (operationString == null)
            operation = TransactionType.NONE;
        else {
            switch (operationString) {
                case "PAYMENTFORM":
                    operation = TransactionType.NATIVE_PAYMENT_FORM;
                    break;
                case "CARD":
                    operation = TransactionType.CARD;
                    break;
                case "CREDITONLINECAPTURE":
                    operation = TransactionType.CREDITONLINECAPTURE;
                    break;
                case "CREDITUPDATE":
                    operation = TransactionType.CREDITUPDATE;
                    break;
                case "ALIASTRANSACTION":
                    operation = TransactionType.ALIASTRANSACTION;
                    break;
                case "CREDITRETURN":
                    operation = TransactionType.CREDITRETURN;
                    break;
                case "CREDITVOID":
                    operation = TransactionType.CREDITVOID;
                    break;
                case "DTG":
                    operation = TransactionType.DTG;
                    break;
                case "RETRIEVEVALUE":
                    operation = TransactionType.RETRIEVE_VALUE;
                    break;
                case "PROMPTFORCARD":
                    operation = TransactionType.PROMPT_FOR_CARD;
                    break;
                case "OTK":
                    operation = TransactionType.OTK;
                    break;
                case "HPF":
                    operation = TransactionType.HPF;
                    break;
                case "SETUP":
                    operation = TransactionType.SETUP;
                    break;
                default:
                    operation = TransactionType.NONE;
                    break;
            }
        }
    }

    /**
     * Only a change of version switches the name. Extended edition takes "EE_Mobile_Android" with
     * the APIVERSION extra, or "UNKNOWN" without one; otherwise the name is "EL_Mobile_Android"
     * with a fixed version. A null old version counts as "", so null to "x" is a change, while
     * equal versions leave the name alone.
     */
    public static void updateVersion(String oldVersion, String newVersion, Context context) {
        // Pick the app name and version when the version changes
        oldVersion = oldVersion != null ? oldVersion : "";
        if (!oldVersion.equals(newVersion)) {
            if (TransactionSettings.extendedEdition) {
                TransactionSettings.appName = "EE_Mobile_Android";
                if (responseExtras.containsKey("APIVERSION"))
                    version = responseExtras.get("APIVERSION");
                else
                    version = "UNKNOWN";
            } else {
                TransactionSettings.appName = "EL_Mobile_Android";
                version = "1.2.0";
            }
        }
        // Both branches above set another name, so the OE name can only remain when no switch
        // happened; the version then comes from the installed app.
        if(appName.equals("OE_Mobile_Android")){
            version = AppUtils.getAppVersion(context)
                    .replace("App version:", "");
        }
    }

    /**
     * Returns false when the Bundle cannot be read or a parameterString cannot be expanded. The
     * maps, history and flags are already reset by then, so a failed call leaves them partly
     * filled. Operation, mode and log level keep their earlier values when their CLIENT_ key is
     * missing.
     */
    public static boolean setAppDataSettings(Context context, Bundle data) {
        boolean success = false;

        try {
            clientParams = new HashMap<>();
            requestParams = new HashMap<>();
            promptForSignature = false;
            autoProcess = false;

            responseHistory = new ApiResponseParser();
            // A Bundle holding only parameterString is rewritten in place into separate entries
            // before the loop below reads it.
            if (data.keySet().size() == 1 && data.getString("parameterString") != null) {
                if (!expandParameterString(data))
                    return false;
            }
            String key;
            for (String parameter : data.keySet()) {
                // getString gives null for a missing or non-String entry, so such entries are
                // skipped.
                if (data.getString(parameter) != null) {
                    String value = data.getString(parameter);
                    value = value != null ? value.trim() : "";
                    key = parameter.trim();

                    // Sensitive fields are left out of both maps, so they never reach the request
                    // XML built below.
                    if (!AppUtils.isSensitiveField(parameter)) {
                        // The CLIENT_ prefix matches in any case, and both key and value are
                        // upper-cased. When two keys differ only in case, the first one the Bundle
                        // yields wins. Other keys keep their case, and a later key that is equal
                        // after trimming overwrites the earlier one.
                        if (key.toUpperCase(Locale.US).startsWith("CLIENT_")) {
                            if (!clientParams.containsKey(key.toUpperCase(Locale.US))) {
                                clientParams.put(key.toUpperCase(Locale.US), value.toUpperCase(Locale.US));
                            }
                        } else {
                            requestParams.put(key, value);
                        }
                    }
                }
            }
            // Without an explicit tip option, the stored prompt_for_tip preference is used,
            // written as "true" or "false".
            if (!clientParams.containsKey(context.getString(R.string.client_request_prompt_for_tip)))
                clientParams.put(context.getString(R.string.client_request_prompt_for_tip), SettingsFile.getBoolean("prompt_for_tip", context).toString());

            // Built before the options below are read, and this call may remove credentials and
            // Industry from requestParams.
            requestXml = GatewayMessages.buildGatewayRequest(requestParams);
            LogWriter.logInfo(TransactionSettings.class.getSimpleName(),"transaction: " + GatewayMessages.maskCredentials(requestXml));

            if (clientParams.containsKey("CLIENT_RESPONSEFORMAT") && clientParams.get("CLIENT_RESPONSEFORMAT").equals("XML"))
                responseFormat = ResponseFormat.XML;
            else
                responseFormat = ResponseFormat.ITEMIZED;
            if (clientParams.containsKey("CLIENT_VALUE"))
                clientValue = clientParams.get("CLIENT_VALUE");
            else
                clientValue = "NONE";
            if (clientParams.containsKey("CLIENT_OPERATION"))
                TransactionSettings.setOperation(clientParams.get("CLIENT_OPERATION"));
            if (clientParams.containsKey("CLIENT_MODE")) {
                if (clientParams.get("CLIENT_MODE").equals(ServerMode.PROD.toString())) {
                    mode = ServerMode.PROD;
                } else if (clientParams.get("CLIENT_MODE").equals(ServerMode.TEST.toString())) {
                    mode = ServerMode.TEST;
                } else if (clientParams.get("CLIENT_MODE").equals(ServerMode.DEV.toString())) {
                    mode = ServerMode.DEV;
                } else if (clientParams.get("CLIENT_MODE").equals(ServerMode.CERT.toString())) {
                    mode = ServerMode.CERT;
                } else if (clientParams.get("CLIENT_MODE").equals(ServerMode.G2.toString())) {
                    mode = ServerMode.G2;
                } else if (clientParams.get("CLIENT_MODE").equals(ServerMode.QA.toString())) {
                    mode = ServerMode.QA;
                } else {
                    mode = ServerMode.NONE;
                }
                LogWriter.logInfo(TransactionSettings.class.getSimpleName(),"Client_Mode: " + clientParams.get("CLIENT_MODE"));
            }
            // Autoprocess and signature become true only for the text TRUE; values are already
            // upper-cased, so "true" counts too.
            if (clientParams.containsKey("CLIENT_AUTOPROCESS"))
                autoProcess = clientParams.get("CLIENT_AUTOPROCESS").toUpperCase().equals("TRUE");
            if (clientParams.containsKey("CLIENT_PROMPTFORSIGNATURE"))
                promptForSignature = clientParams.get("CLIENT_PROMPTFORSIGNATURE").equals("TRUE");
            // A value that is not a number falls back to 5. The range 1 to 5 is checked by
            // validate, not here.
            if (clientParams.containsKey("CLIENT_LOGLEVEL")) {
                try {
                    logLevel = Integer.parseInt(clientParams.get("CLIENT_LOGLEVEL"));
                } catch (Exception e) {
                    logLevel = 5;
                }
            }
            success = true;
            return success;

        } catch (Exception e) {
            LogWriter.logWithLevel(TransactionSettings.class.getSimpleName(),"Error at setAppDataSettings", LogLevel.Error);
            success = false;
            return success;
        }

    }

    /**
     * The string is a list of "/Name:Value" pairs separated by " /". For example, "/Amount:1.00
     * /Client_Mode:TEST" splits into "/Amount:1.00" and "Client_Mode:TEST"; each segment loses its
     * slashes and is split on ':' into name and value. A segment with other than two parts, such
     * as a value containing ':', is skipped. The first occurrence of a name wins. The Bundle is
     * cleared first, so parameterString itself is gone afterwards.
     */
    private static boolean expandParameterString(Bundle data) {
        if (!data.isEmpty() && data.containsKey("parameterString")) {
            String parameters = data.getString("parameterString");
            String[] values = parameters != null ? parameters.split(" /") : new String[0];
            data.clear();

            for (String segment : values) {

                String value = segment.replace("/", "");
                String[] parts = value.split(":");
                if (parts.length == 2) {
                    String name = parts[0].trim();
                    String keyValue = parts[1].trim();
                    if (!data.containsKey(name))
                        data.putString(name, keyValue);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the options are acceptable, otherwise a message for the first problem
     * found. RETRIEVEVALUE and SETUP need nothing further. Every other operation, or none, needs
     * CLIENT_MODE, and CARD also needs CLIENT_AUTOPROCESS set to true or false.
     */
    public static String validate() {
        if (clientParams == null || clientParams.size() == 0)
            return "Invalid parameters.";

        String missingFields = "";
        if (!clientParams.containsKey("CLIENT_OPERATION") || (!clientParams.get("CLIENT_OPERATION").equals("RETRIEVEVALUE") && !clientParams.get("CLIENT_OPERATION").equals("SETUP"))) {
            if (clientParams.get("CLIENT_OPERATION") != null && clientParams.get("CLIENT_OPERATION").toUpperCase().equals("CARD")) {
                String autoProcess = clientParams.get("CLIENT_AUTOPROCESS");
                if (autoProcess == null || autoProcess.length() == 0)
                    missingFields = missingFields + "Client_AutoProcess, ";
                else if (!autoProcess.equalsIgnoreCase("TRUE") && !autoProcess.equalsIgnoreCase("FALSE"))
                    return "Client_AutoProcess has invalid value. Must be true or false.";
            }

            if (!clientParams.containsKey("CLIENT_MODE")) {
                missingFields = missingFields + "Client_Mode, ";
            }
        }

        String errorMessage;

        // The list ends in ", ", so trimming leaves a trailing comma that substring cuts. With
        // both fields missing, "Client_AutoProcess, Client_Mode, " becomes "Missing required
        // fields: Client_AutoProcess, Client_Mode.".
        if (missingFields.length() > 0) {
            errorMessage = "Missing required fields: " + missingFields.trim().substring(0, missingFields.trim().length() - 1) + ".";
        } else {
            // Preset so that a CLIENT_LOGLEVEL that fails to parse returns this text through the
            // catch below.
            errorMessage = "Client_LogLevel has an invalid value.";
            try {
                String mode;
                if (clientParams.containsKey("CLIENT_LOGLEVEL")) {
                    int level = Integer.parseInt(clientParams.get("CLIENT_LOGLEVEL"));
                    if (level > 5 || level <= 0)
                        return "Client_LogLevel must be between 1 and 5.";
                }

                if (clientParams.containsKey("CLIENT_OPERATION") && (clientParams.get("CLIENT_OPERATION").equals("RETRIEVEVALUE") || clientParams.get("CLIENT_OPERATION").equals("SETUP")))
                    errorMessage = null;
                else {
                    mode = clientParams.get("CLIENT_MODE");
                    // Only the six listed modes pass. Values are upper-cased, so "test" is
                    // accepted as TEST.
                    if (clientParams.containsKey("CLIENT_MODE") && !mode.equals("PROD") && !mode.equals("TEST") && !mode.equals("DEV") && !mode.equals("CERT") && !mode.equals("G2") && !mode.equals("QA"))
                        return "Client_Mode has invalid value.";
                    else
                        errorMessage = null;
                }
                return errorMessage;
            } catch (NumberFormatException e) {
                return errorMessage;
            }

        }
        return errorMessage;
    }

    public static void setRequestXml(String containerXml){
        requestXml = containerXml;
    }

    public static ResponseFormat getResponseFormat() {
        return responseFormat;
    }

    /**
     * Always reads the itemized form of the latest section, whatever responseFormat is set to.
     * With more than one section the key gets a suffix of the section count. For example, with 3
     * sections "ResponseCode" is looked up as "ResponseCode_3".
     */
    public static String getResponseValue(String fieldName) {
        String result = null;
        if (fieldName != null && responseHistory != null) {
            ApiResponseParser history = responseHistory;
            ResponseFormat format = ResponseFormat.ITEMIZED;
            Intent data;
            // With no sections, data stays null and the method returns null after logging.
            if (history.sections != null && history.sections.size() != 0) {
                if (format.equals(ResponseFormat.ITEMIZED))
                    data = history.putValueExtras(history.sections.size() - 1);
                else if (format.equals(ResponseFormat.XML))
                    data = history.putXmlExtras(history.sections.size() - 1);
                else
                    data = null;
            } else {
                data = null;
            }
            if (data == null) {
                LogWriter.logInfo(TransactionSettings.class.getSimpleName(),"Cannot find field, no results.");
            } else {
                String key = fieldName;
                if (fieldName != null && responseHistory != null) {
                    int length = responseHistory.sections.size();
                    if (length > 1) {
                        key += "_" + length;
                    }
                } else {
                    key = null;
                }
                // A key missing from the section also returns null.
                result = data.getStringExtra(key);
            }
        } else {
            LogWriter.logInfo(TransactionSettings.class.getSimpleName(),"Cannot find field, null data.");
        }

        return result;
    }

    public static String getLastResult() {
        return lastResult;
    }

    /**
     * Unlike getResponseValue, this reads the Intent from toIntentWithoutGateway and uses the path
     * as the extra key with no section suffix.
     */
    public static String findField(String path) {
        LogWriter.logInfo(TransactionSettings.class.getSimpleName(),"Looking for field " + path);

        String result = null;
        if (path != null && responseHistory != null) {
            Intent data = responseHistory.toIntentWithoutGateway(ResponseFormat.ITEMIZED);
            if (data == null)
                LogWriter.logInfo(TransactionSettings.class.getSimpleName(),"Cannot find field, no results.");
            else {
                result = data.getStringExtra(path);
                LogWriter.logInfo(TransactionSettings.class.getSimpleName(),"Search results:" + result);
            }
        } else
            LogWriter.logInfo(TransactionSettings.class.getSimpleName(),"Cannot find field, null data.");

        return result;
    }

    public static String getClientValue() {
        return clientValue;
    }

    public static boolean isPromptForSignature() {
        return promptForSignature;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static boolean isAutoProcess() {
        return autoProcess;
    }

    public static void resetAutoProcess() {
        autoProcess = false;
    }

    public static ServerMode getMode() {
        return mode;
    }

    public static TransactionType getOperation() {
        return operation;
    }

    /**
     * Falls back to "XWeb3.5" when no SpecVersion was requested.
     */
    public static String getSpecVersion() {
        String result = null;
        if (TransactionSettings.requestParams != null)
            result = TransactionSettings.requestParams.get("SpecVersion");
        return result != null ? result : "XWeb3.5";
    }

    /**
     * The longer "XWebSecure" prefix is stripped before "XWeb", otherwise "XWebSecure3.6" would
     * become "Secure3.6" and fail to parse; as written it gives 3.6. Missing or unparseable values
     * give 0.0.
     */
    @SuppressWarnings("unused")
    public static Double getSpecVersionNumber() {
        String ver = requestParams.get("SpecVersion");
        Double value = 0d;
        if (ver != null) {
            try {
                ver = ver.replace("XWebSecure", "").replace("XWeb", "");
                value = Double.parseDouble(ver);
            } catch (NumberFormatException nfe) {
                LogWriter.logInfo(TransactionSettings.class.getSimpleName(), "Error at getSpecVersionNumber: " + ver);
            }
        }
        return value;
    }

    public static String getRequestXml() {
        return requestXml;
    }

    /**
     * A missing ResponseDescription also counts as an error.
     */
    public static boolean isError() {
        String desc = getResponseValue("ResponseDescription");
        return desc == null || desc.startsWith("Error:");
    }

    public static HashMap<String, String> getResponseExtras() {
        return responseExtras;
    }

    public static CharSequence getMessage() {
        return message;
    }

    /**
     * Reads the XML form of the latest section, stored under "response" for a single section and
     * under "response_N" otherwise, with N the section count, for example "response_2". Returns
     * whether the parsed receipt has an XMLRECEIPT_SIGNATURELINE entry. Expects at least one
     * section.
     */
    public static boolean hasSignatureLine() {
        return responseHistory != null
                && ResponseXmlParser.parse(responseHistory.putXmlExtras(
                responseHistory.sections.size()-1).getExtras().getString(
                (responseHistory.sections.size()) > 1
                        ? "response_" + (responseHistory.sections.size()) : "response")).containsKey("XMLRECEIPT_SIGNATURELINE");
    }
}
