/*
 * Handles an incoming payment request from start to finish. It resets the shared static
 * TransactionSettings state, works out who called, reads the request from the intent extras and
 * turns XML requests into key-value text. onCreate parses the request into a TransactionRequest, a
 * PaymentRequest or settings held in TransactionSettings, and sets the operation there. The switch
 * then starts the matching screen with startActivityForResult, and onActivityResult passes the
 * child's result back through ActivityResultHelper or finishWithResult. Rejections end early
 * through finishWithError or ActivityResultHelper.sendResult with RESULT_CANCELED, so
 * TransactionSettings must be filled before the switch reads the operation.
 */
package com.telvofen.openedgemobile.edgelinkmobile;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.emv.device.EmvManager;
import com.telvofen.openedgemobile.emv.reader.CardReader;
import com.telvofen.openedgemobile.emv.bbpos.BbposEmvHandler;
import com.telvofen.openedgemobile.emv.ui.EmvActivity;
import com.telvofen.openedgemobile.emv.util.TransactionUtils;
import com.telvofen.openedgemobile.emv.validation.ActivityResultHelper;
import com.telvofen.openedgemobile.emv.validation.ClientFieldNames;
import com.telvofen.openedgemobile.emv.validation.LegacyXmlConverter;
import com.telvofen.openedgemobile.emv.validation.RequestValidator;
import com.telvofen.openedgemobile.legacy.ResponseFormat;
import com.telvofen.openedgemobile.legacy.SetupActivity;
import com.telvofen.openedgemobile.legacy.TransactionType;
import com.telvofen.openedgemobile.legacy.cardreader.PromptForCreditEntryActivity;
import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.GatewayMessages;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.legacy.xweb.directtogateway.DirectToGatewayActivity;
import com.telvofen.openedgemobile.legacy.xweb.hostedpaymentform.HostedPaymentFormActivity;
import com.telvofen.openedgemobile.legacy.xweb.hostedpaymentform.OneTimeKeyActivity;
import com.telvofen.openedgemobile.payment.request.PaymentRequest;
import com.telvofen.openedgemobile.d.transaction.TransactionRequest;
import com.telvofen.openedgemobile.permissions.StoragePermission;
import com.telvofen.openedgemobile.transactions.credit.TransactionActivity;
import com.telvofen.openedgemobile.util.AppUtils;
import com.telvofen.openedgemobile.util.PermissionHelper;
import com.telvofen.openedgemobile.util.ReaderType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Marker checked against the trimmed parameterString; a request whose text starts with it is
     * treated as XML and converted before any other parsing.
     */
    private static String XML_START = "<";
    /**
     * Filled either from an XML void, return, update, capture or alias request, or from a
     * serialized "TransactionData" extra; otherwise it stays null, and the CARD and EMV cases of
     * the switch check for that before launching.
     */
    private TransactionRequest transactionData;

    /**
     * True only when the intent action is the web-socket PROCESS_TRANSACTION action; it limits
     * which extras are read, skips RequestValidator and makes finishWithResult close the task
     * instead of setting a result.
     */
    private boolean isWebSocketRequest;

    /**
     * Both default to the empty string in onCreate and are used for the reply intent's
     * ComponentName, so a request with no calling activity gets an empty component.
     */
    private String callingClassName;
    private String callingPackageName;
    /**
     * Null for a plain startActivity launch, otherwise the real caller package or "WebSocket"; it
     * is compared with this app's package to decide whether app settings must be restored.
     */
    private String callingPackage;

    /**
     * Runs the whole request pipeline once per launch: reset, caller detection, extras parsing,
     * validation, routing, network check and launch of the child activity; each failure path
     * returns right after sending its result, so nothing after it runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Intent receivedIntent;

        String errorMessage = null;
        PaymentRequest paymentRequest = null;

        //Reset the response
        TransactionSettings.responseHistory.clear();

        //Reset TransactionSettings
        TransactionSettings.setOperation("NONE");
        // These are static, so they keep their values from an earlier request in the same process;
        // they are cleared before parsing, and requestParams is read later only after
        // setAppDataSettings fills it again.
        TransactionSettings.requestParams = null;
        TransactionSettings.clientParams = null;
        TransactionSettings.inProgress = false;

        // Housekeeping runs only with write permission: it makes sure the app folder exists,
        // deletes leftover signature files there, and deletes shuttle config and log files from
        // the root of external storage.
        if (PermissionHelper.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String mobileFolderPath = Environment.getExternalStorageDirectory().getPath() + getString(R.string.openedge_mobile_folder_name);

            AppUtils.createDirectory(mobileFolderPath);
            AppUtils.deleteFilesContaining(mobileFolderPath, getString(R.string.signature_file_prefix));


            String sdCardPath = Environment.getExternalStorageDirectory().getPath();
            AppUtils.deleteFilesContaining(sdCardPath, getString(R.string.shuttle_config_file_name));
            AppUtils.deleteFilesContaining(sdCardPath, getString(R.string.shuttle_log_file));

        }

        super.onCreate(savedInstanceState);
        LogWriter.logWithLevel(TAG, "Main onCreate", LogLevel.Progress);
        LogWriter.logInfo(TAG, AppUtils.getAppVersion(this));
        LogWriter.logInfo(TAG, AppUtils.getAndroidVersion());

        receivedIntent = getIntent();
        Bundle bundle = new Bundle();
        isWebSocketRequest = false;


        // An intent with no action is treated as an ordinary intent call.
        if(receivedIntent.getAction() != null) {
            isWebSocketRequest = receivedIntent.getAction().equals("com.telvofen.edgemobilewebsockets.action.PROCESS_TRANSACTION");
        }

        callingClassName = "";
        callingPackageName = "";
        // getCallingActivity is non-null only when this activity was started with
        // startActivityForResult, so a plain launch leaves the class name empty.
        if(getCallingActivity() != null && getCallingActivity().getClass() != null) {
            callingClassName = getCallingActivity().getClassName();
        }


        if(getCallingPackage() != null && getCallingPackage().getClass() != null ) {
            callingPackageName = getCallingPackage();
            callingPackage = getCallingPackage();
            // The caller details go to ActivityResultHelper only when another app made the call; a
            // launch from inside this app leaves whatever values it already holds.
            if(!callingPackage.equalsIgnoreCase(getApplicationContext().getPackageName())){
                ActivityResultHelper.callingPackage = callingPackage;
                ActivityResultHelper.callingClass = callingClassName;
            }
        } else if (isWebSocketRequest){
            // A web-socket launch has no calling package, so this label keeps callingPackage
            // non-null and different from this app's package.
            callingPackage = "WebSocket";

        }


        LogWriter.logInfo(TAG, "callingClass: " + callingClassName);
        LogWriter.logInfo(TAG, "callingPackage: " + callingPackageName);

        //Step 1: Grab the bundle from receivedIntent.getExtras()
        if(isWebSocketRequest){
            // For web-socket requests only parameterString is copied into a new bundle, so other
            // extras such as Client_Operation are dropped; other callers' extras bundle is used as
            // it is and may be null.
            if(receivedIntent.getExtras().containsKey("parameterString")) {
                bundle.putString("parameterString", receivedIntent.getExtras().getString("parameterString"));
            }
        }
        else{
            bundle = receivedIntent.getExtras();
        }

        //check if we have permissions first
        StoragePermission permissionsManager = new StoragePermission(this);
        // The permission result is stored in TransactionSettings.storageGranted, and the branch
        // below depends on it.
        TransactionSettings.storageGranted = permissionsManager.isGranted();


        // Without storage permission the request is not parsed; app data settings are still loaded
        // from the bundle, and the error set here stops processing at the error check after the
        // branches.
        if (!TransactionSettings.storageGranted) {
            //if we don't have permissions, then we need to notify client
            //NOTE: we don't want to continue if permissions aren't set!!!!
            if (bundle != null) {
                //Step 2: load the app data settings from the bundle
                TransactionSettings.setAppDataSettings(this, bundle);
            }

            // This branch runs only when storage is not granted, so the format always gives
            // "Required system permissions not granted: STORAGE,"; the substring drops the
            // trailing comma to give "Required system permissions not granted: STORAGE".
            String permissions = String.format("Required system permissions not granted:%s", !TransactionSettings.storageGranted ? " STORAGE," : " ");
            errorMessage = permissions.substring(0, permissions.length() - 1);

        } else {
            //we have permissions, so continue

            if (bundle != null) {
                //a parameterString starting with "<" is EdgeExpress XML,
                //anything else comes from the Mobile API
                if(bundle.containsKey("parameterString") || bundle.containsKey("Client_Operation")){
                    // parameterString is null when only Client_Operation was sent; the XML and
                    // reader checks below are then skipped.
                    String parameterString = bundle.getString("parameterString");
                    if (parameterString != null) {
                        if (parameterString.trim().startsWith(XML_START)) {
                            //Starts with "<" - EdgeExpress only uses XML
                            LogWriter.logWithLevel(TAG, "EdgeExpress Parameter before parsing, length: " + parameterString.length(), LogLevel.Info);
                            // Marks the request as extended (XML). Later this lets it skip
                            // isValidParameterString, and the EMV routing requires it.
                            TransactionSettings.extendedEdition = true;
                            TransactionSettings.ownerName = "";
                            TransactionSettings.fallbackText = "";
                            //This converts Edge Express XML to Key-Value pairs
                            parameterString = LegacyXmlConverter.convertLegacyXml(parameterString);
                            bundle.putString("parameterString", parameterString);
                            LogWriter.logWithLevel(TAG, "EdgeExpress Parameter after parsing, length: " + (parameterString != null ? parameterString.length() : 0), LogLevel.Info);
                            // Web-socket requests skip RequestValidator. An invalid direct request
                            // is cancelled through ActivityResultHelper, and the saved app
                            // settings are restored before returning.
                            boolean validateRequest = isWebSocketRequest ? true : RequestValidator.validateRequest(parameterString);
                            if (!validateRequest) {
                                ActivityResultHelper.sendResult(this, Activity.RESULT_CANCELED);
                                TransactionSettings.restoreAppDataSettings(this);
                                return;
                            }
                        }
                        else {
                            // Not an Edge Express Call, check to make sure an EMV reader is not being used since that is not allowed with MobileAPI
                            CardReader reader = EmvManager.getInstance(this);
                            // A non-XML request is refused while the configured reader is a
                            // BbposEmvHandler; the reason is passed to ActivityResultHelper.
                            if (reader != null && reader instanceof BbposEmvHandler){
                                // send a fail response to the integrator if this API is being used and an EMV reader is connected
                                String message = "EdgeExpress Mobile API must be used when an EMV card reader is configured";
                                ActivityResultHelper.setErrorMessage(message);
                                ActivityResultHelper.sendResult(this, Activity.RESULT_CANCELED);
                                return;
                            }
                        }
                    }

                    // Read only from the bundle, so it is always null for web-socket requests,
                    // where only parameterString was copied.
                    String operation = bundle.getString("Client_Operation");
                    //Void, return, update, online capture and alias requests go to the EMV flow
                    if((
                            parameterString != null &&
                                    (parameterString.toUpperCase(Locale.US).contains(TransactionType.CREDITVOID.toString()) ||
                                    parameterString.toUpperCase(Locale.US).contains(TransactionType.CREDITRETURN.toString()) ||
                                    parameterString.toUpperCase(Locale.US).contains(TransactionType.CREDITUPDATE.toString()) ||
                                    parameterString.toUpperCase(Locale.US).contains(TransactionType.CREDITONLINECAPTURE.toString()) ||
                                    parameterString.toUpperCase(Locale.US).contains("/ALIAS:"))
                    ) && TransactionSettings.extendedEdition) {
                        // Reached only by extended requests whose uppercased text contains one of
                        // these type names or "/ALIAS:". The raw string is parsed into a
                        // TransactionRequest, which the switch later passes to EmvActivity.
                        this.transactionData = new TransactionRequest(parameterString, this);

                        // Matching is by substring in this fixed order, so the first name found
                        // wins. For example, text containing both the void and return names
                        // becomes CREDITVOID, and text with both the online-capture and update
                        // names becomes CREDITONLINECAPTURE.
                        if (parameterString.toUpperCase(Locale.US).contains(TransactionType.CREDITVOID.toString())) {
                            TransactionSettings.setOperation(TransactionType.CREDITVOID.toString());
                        } else if (parameterString.toUpperCase(Locale.US).contains(TransactionType.CREDITRETURN.toString())) {
                            TransactionSettings.setOperation(TransactionType.CREDITRETURN.toString());
                        } else if (parameterString.toUpperCase(Locale.US).contains(TransactionType.CREDITONLINECAPTURE.toString())) {
                            TransactionSettings.setOperation(TransactionType.CREDITONLINECAPTURE.toString());
                        } else if (parameterString.toUpperCase(Locale.US).contains(TransactionType.CREDITUPDATE.toString())) {
                            TransactionSettings.setOperation(TransactionType.CREDITUPDATE.toString());
                        } else if (parameterString.toUpperCase(Locale.US).contains("/ALIAS:")) {
                            TransactionSettings.setOperation(TransactionType.ALIASTRANSACTION.toString());
                        }
                        // Responses on the EMV path are always XML.
                        TransactionSettings.responseFormat = ResponseFormat.XML;
                    } else if (parameterString != null && parameterString.toUpperCase(Locale.US).contains("PAYMENTFORM")) {
                        // "PAYMENTFORM" anywhere in the uppercased text selects the payment form
                        // path. A non-extended request must first pass isValidParameterString; if
                        // it fails, it is cancelled with an XML "Improper Data Format" reply.
                        if (TransactionSettings.extendedEdition || isValidParameterString(parameterString)) {
                            paymentRequest = new PaymentRequest(parameterString);
                            TransactionSettings.setOperation("PAYMENTFORM");
                            // Only an XML format in the PaymentRequest maps to XML; any other
                            // value, null included, becomes ITEMIZED.
                            TransactionSettings.responseFormat = (paymentRequest.responseFormat == com.telvofen.openedgemobile.payment.request.ResponseFormat.XML) ? ResponseFormat.XML : ResponseFormat.ITEMIZED;
                            // A parse error from PaymentRequest is not returned at once; it is
                            // kept in errorMessage and ends the request at the shared error check
                            // after the branches.
                            if (PaymentRequest.getErrorMessage() != null) {
                                errorMessage = PaymentRequest.getErrorMessage();
                            }
                        }
                        else {
                            TransactionSettings.responseFormat = ResponseFormat.XML;
                            finishWithError("Improper Data Format");
                            return; }
                    } else if (operation != null && operation.toUpperCase(Locale.US).contentEquals("PAYMENTFORM")) {
                        if (TransactionSettings.extendedEdition || isValidParameterString(parameterString)) {
                            // Same as the text branch, but the PaymentRequest is built from the
                            // bundle fields for callers sending Client_Operation PAYMENTFORM; the
                            // match is exact and ignores case.
                            paymentRequest = new PaymentRequest(bundle);
                            TransactionSettings.setOperation("PAYMENTFORM");
                            TransactionSettings.responseFormat = (paymentRequest.responseFormat == com.telvofen.openedgemobile.payment.request.ResponseFormat.XML) ? ResponseFormat.XML : ResponseFormat.ITEMIZED;
                            if (PaymentRequest.getErrorMessage() != null) {
                                errorMessage = PaymentRequest.getErrorMessage();
                            }
                        }
                        else {
                            TransactionSettings.responseFormat = ResponseFormat.XML;
                            finishWithError("Improper Data Format");
                            return; }
                    } else {
                        if (TransactionSettings.extendedEdition || isValidParameterString(parameterString)) {

                            // Every other request is loaded straight into TransactionSettings, and
                            // validate() supplies the error text, if any. A serialized
                            // TransactionData extra, when present, is kept for the card and EMV
                            // cases.
                            TransactionSettings.setAppDataSettings(this, bundle);
                            errorMessage = TransactionSettings.validate();

                            if (bundle != null && bundle.containsKey("TransactionData")) {
                                this.transactionData = (TransactionRequest) bundle.getSerializable("TransactionData");
                            }

                        }
                        else {
                            TransactionSettings.responseFormat = ResponseFormat.XML;
                            finishWithError("Improper Data Format");
                            return;
                        }
                    }

                    // Call updateVersion() when all the settings are in place
                    TransactionSettings.updateVersion(getCallingPackage(), getPackageName(), this);

                } else {
                    // A bundle with neither parameterString nor Client_Operation is still loaded
                    // and validated, as in the last branch above.
                    TransactionSettings.setAppDataSettings(this, bundle);
                    errorMessage = TransactionSettings.validate();
                }
            }
        }

        // An empty string counts as no error, so a validate() result of "" lets the request
        // continue.
        if (errorMessage != null && errorMessage.length() > 0) {
            finishWithError(errorMessage);
            LogWriter.logInfo(TAG, "validationResult: " + errorMessage);
            return;
        }

        Intent intent = null;
        boolean isNetworkRequired;
        int requestCode;

        //Pick the activity to start for the requested operation
        TransactionType transactionType = TransactionSettings.getOperation();
        // requestCode tells onActivityResult how to treat the result: 1 for the gateway, card and
        // setup screens, whose result first checks the saved "Signature" value; 2 for
        // TransactionActivity; 3 for EmvActivity. isNetworkRequired controls the connectivity
        // check and the reportHome call.
        switch (transactionType) {
            case DTG:
                intent = new Intent(MainActivity.this, DirectToGatewayActivity.class);
                requestCode = 1;
                isNetworkRequired = true;
                break;
            case OTK:
                intent = new Intent(MainActivity.this, OneTimeKeyActivity.class);
                requestCode = 1;
                isNetworkRequired = true;
                break;
            case HPF:
                intent = new Intent(MainActivity.this, HostedPaymentFormActivity.class);
                requestCode = 1;
                isNetworkRequired = true;
                break;
            case CARD:
            case PROMPT_FOR_CARD:
                // The Walker reads the card in EmvActivity, which needs a TransactionRequest.
                if (transactionData == null && EmvManager.getInstance(this) instanceof BbposEmvHandler) {
                    ActivityResultHelper.setErrorMessage(TransactionSettings.extendedEdition ? "Action not provided or recognized, " + TransactionSettings.getOperation().toString()
                            : "EdgeExpress Mobile API must be used when an EMV card reader is configured");
                    ActivityResultHelper.sendResult(this, Activity.RESULT_CANCELED);
                    TransactionSettings.restoreAppDataSettings(this);
                    return;
                }
                intent = new Intent(MainActivity.this, PromptForCreditEntryActivity.class);
                intent.putExtra("TransactionData", transactionData);
                requestCode = 1;
                // Card entry needs the network only when auto-processing is on.
                isNetworkRequired = TransactionSettings.isAutoProcess();

                break;
            case CREDITVOID:
            case CREDITRETURN:
            case CREDITUPDATE:
            case CREDITONLINECAPTURE:
            case ALIASTRANSACTION:
                // A null transactionData, for example when one of these operations was set without
                // going through the XML branch, ends the request with an error.
                if (transactionData == null) {
                    String statusMessage = "Action not provided or recognized, " + TransactionSettings.getOperation().toString();
                    finishWithError(statusMessage);
                    return;
                }

                // EmvActivity gets the request both as separate extras and as the serialized
                // object. It is started with code 3 right here, so the network check and
                // reportHome below are skipped.
                intent = new Intent(this, EmvActivity.class);
                TransactionUtils.putTransactionExtras(transactionData, intent);
                intent.putExtra("TransactionData", transactionData);
                intent.putExtra("CLIENT_MODE", transactionData.clientMode);
                intent.putExtra("CLIENT_OPERATION", TransactionSettings.getOperation().toString());
                intent.putExtra("CLIENT_PROMPTFORSIGNATURE", String.valueOf(transactionData.promptForSignature));
                intent.putExtra("CLIENT_PROMPTFORTIP", String.valueOf(transactionData.promptForTip));
                startActivityForResult(intent, 3);

                return;

            case SETUP:
                intent = new Intent(MainActivity.this, SetupActivity.class);
                requestCode = 1;
                isNetworkRequired = false;
                break;
            case RETRIEVE_VALUE:
                HashMap<String, String> returnBundle = new HashMap<>();

                // A null value name, or any name other than SWIPER or VERSION, is recorded in the
                // response history and refused.
                String retrieveValue = TransactionSettings.getClientValue();

                if (retrieveValue == null) {
                    TransactionSettings.responseHistory.parseResponse("Client_Value not provided or recognized");
                    finishWithError("Client_Value not provided or recognized");
                    return;
                }

                // SWIPER reports the saved device type; if none is stored, NONE is saved first, so
                // later calls return the same value.
                if (retrieveValue != null && retrieveValue.equals("SWIPER")) {
                    String clientDeviceTypeValue = SettingsFile.getString("Client_DeviceType", this);
                    if (clientDeviceTypeValue == null) {
                        SettingsFile.saveString("Client_DeviceType", ReaderType.NONE.toString(), this);
                        clientDeviceTypeValue = ReaderType.NONE.toString();
                    }
                    returnBundle.put("Client_DeviceType", clientDeviceTypeValue);

                    //if we have a saved bullet swiper, then always send its saved MAC address with it
                    if (SettingsFile.getString("Client_DeviceType", this).equals(ReaderType.BULLET.toString())) {
                        String macAddress = SettingsFile.getString("Client_MacAddress", this);
                        if (macAddress != null) {
                            returnBundle.put("Client_MacAddress", macAddress);
                            returnBundle.put("Client_UseSavedMacAddress", "TRUE");
                        }
                    }
                } else if (retrieveValue != null && retrieveValue.equals("VERSION")) {
                    returnBundle.put("Version", getString(R.string.api_version));
                } else {
                    TransactionSettings.responseHistory.parseResponse("Client_Value not provided or recognized");
                    finishWithError("Client_Value not provided or recognized");
                    return;
                }

                // The collected values go into the shared response history, and finishWithResult
                // turns that history into the reply intent.
                TransactionSettings.responseHistory.addValues("Success.", returnBundle);

                finishWithResult(Activity.RESULT_OK);
                finish();

                return;
            default:
                // Remaining operations, such as PAYMENTFORM, work only with a parsed
                // PaymentRequest. It is passed to TransactionActivity under the request-data key,
                // with code 2.
                if (paymentRequest == null) {
                    String statusMessage = "Action not provided or recognized, " + TransactionSettings.getOperation().toString();
                    finishWithError(statusMessage);
                    return;
                }

                intent = new Intent(MainActivity.this, TransactionActivity.class);
                requestCode = 2;
                isNetworkRequired = false;

                intent.putExtra(getString(R.string.edgelink_mobile_request_data_key), paymentRequest);
        }

        if (isNetworkRequired) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // The active network must be both available and connected; a null at any step counts
            // as offline.
            boolean isNetworkConnected = connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();

            // A caller can skip the offline refusal by passing isToCheckNetwork as false; it
            // defaults to true.
            if (!isNetworkConnected && MainActivity.this.getIntent().getBooleanExtra("isToCheckNetwork", true)) {
                finishWithError("Could not connect to internet.");
                return;
            }
        }

        // Settings are loaded again from the original intent extras, not from the bundle rebuilt
        // for web-socket requests; a false return refuses the request as "Invalid input.".
        if (isNetworkRequired && !TransactionSettings.setAppDataSettings(MainActivity.this, MainActivity.this.getIntent().getExtras())) {
            finishWithError("Invalid input.");
            return;
        }

        final String xWebId;
        final String terminalId;
        final String userId;

        if (isNetworkRequired) {
            // The IDs for reportHome come from the parsed request parameters, or from the
            // PaymentRequest, where a missing userId falls back to authKey.
            if (paymentRequest == null) {
                xWebId = TransactionSettings.requestParams.get("XWebID");
                terminalId = TransactionSettings.requestParams.get("TerminalID");

                userId = TransactionSettings.requestParams.get("UserID");
            } else {
                xWebId = paymentRequest.xWebId;
                terminalId = paymentRequest.terminalId;

                userId = paymentRequest.userId != null ? paymentRequest.userId : paymentRequest.authKey;
            }

            // reportHome runs on its own thread and is never joined, so the child activity starts
            // without waiting for it.
            Thread reportHomeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.reportHome(getApplicationContext(), TransactionSettings.mode.toString(), xWebId, terminalId, userId);
                }
            });

            reportHomeThread.start();
        }

        // Every case that breaks out of the switch arrives here with intent and requestCode set.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result whose component names EmvActivity ends this activity without setting a result
        // here.
        if (data != null && data.getComponent() != null && data.getComponent().getClassName().indexOf("EmvActivity") != -1) {
            finish();

            return;
        }

        LogWriter.logDebug(TAG, " onActivityResult requestCode: " + requestCode + "resultcode: " + resultCode);
        switch (requestCode) {
            case 1:
                // After code 1, a saved "Signature" of "DTG" or "HPF" restarts that screen with
                // code 1 again, and this repeats until the value is absent or something else. Any
                // other value falls through to the reply below.
                String message = SettingsFile.getString("Signature", this);

                LogWriter.logInfo(TAG, "restart signature: " + message);

                if (message != null) {
                    if (message.equals("DTG")) {
                        startActivityForResult(new Intent(MainActivity.this, DirectToGatewayActivity.class), 1);
                        return;
                    } else if (message.equals("HPF")) {
                        startActivityForResult(new Intent(MainActivity.this, HostedPaymentFormActivity.class), 1);
                        return;
                    }
                }
                // falls through
            case 2:
            case 3:
                // Extended requests from another app, not over web socket, get the child's result
                // code through ActivityResultHelper, and the original settings are restored. All
                // other requests get the reply built by finishWithResult.
                if (TransactionSettings.extendedEdition && !isWebSocketRequest && !getApplicationContext().getPackageName().equalsIgnoreCase(callingPackage)) {
                    ActivityResultHelper.sendResult(this, resultCode);
                    //Set App Settings to original call
                    TransactionSettings.restoreAppDataSettings(this);
                    return;
                }
                else {
                    finishWithResult(resultCode);
                    return;
                }

        }
    }


    //INTENT DATA VALIDATION
    private static boolean isValidParameterString(String parameterString) {
        // Checks a Mobile API key-value string. Null passes, and RETRIEVEVALUE and SETUP
        // operations pass at once. Otherwise the pair and colon counts must match, every required
        // field must appear, and the collected keys must include AuthKey or both UserID and
        // Password.
        boolean isValid = false;
        String[] requestedFields;
        List<String> passedFields = new ArrayList<String>();

        if (parameterString != null) {
            if (parameterString.contains("Client_Operation:RETRIEVEVALUE") || parameterString.contains("Client_Operation:SETUP")) {
                return true;
            }
            int keyCount = 0;
            String[] keyValuePairCollection = new String[0];
            // Pairs are split on " /", so a string without that separator has no pairs and always
            // fails.
            if (parameterString.contains(" /")) {
                keyValuePairCollection = parameterString.split(" /");
                keyCount = keyValuePairCollection.length;
            }

            int parameterCount = 0;
            if (parameterString.contains(":")) {
                parameterCount = parameterString.split(":").length;
            }

            // The counts match only when every key, the first included, is preceded by " /" and no
            // value contains a colon. For example, " /A:1 /B:2" splits into three pieces both
            // ways, while "A:1 /B:2" gives two pairs but three colon pieces and fails.
            if (keyCount == parameterCount) {
                requestedFields = ClientFieldNames.requiredFields;
                int foundFields = 0;
                // For each required field the pairs are scanned until its key matches. Keys passed
                // over before that match, or every key when there is no match, are added to
                // passedFields, so a key can be recorded more than once.
                for (int i = 0; i < requestedFields.length; i++) {
                    for (String keyValuePair : keyValuePairCollection) {
                        if (keyValuePair.contains(":")) {
                            if (keyValuePair.substring(0, keyValuePair.indexOf(":")).equals(requestedFields[i])) {
                                foundFields++;
                                break;
                            } else {
                                passedFields.add(keyValuePair.substring(0, keyValuePair.indexOf(":")));
                            }
                        }
                    }
                }

                if (foundFields == ClientFieldNames.requiredFields.length) {
                    isValid = true;
                }
                // The credential rule is checked against passedFields, the keys collected in the
                // scans above, and can clear a result that the field count had set.
                if(!passedFields.contains("AuthKey")){
                    if(!passedFields.contains("UserID") || !passedFields.contains("Password")){
                        isValid = false;
                    }
                }
            }
        } else {
            isValid = true;
        }
        return isValid;
    }


    //INTENT RESPONSE DATA
    private void finishWithResult(int resultCode) {
        // Builds the reply from the shared response history in the requested format and restores
        // settings for outside callers. It then either sets the result or, for web-socket
        // requests, closes the task.
        LogWriter.logWithLevel(TAG, "Closing up API now and returning bundle", LogLevel.Progress);

        // Send the intent back to caller in the format requested.
        Intent data = TransactionSettings.responseHistory.toIntent(TransactionSettings.getResponseFormat());


        logIntentExtras(data);

        // callingPackage is null for a plain launch, and equalsIgnoreCase(null) is false, so
        // settings are restored in that case too.
        if(!getApplicationContext().getPackageName().equalsIgnoreCase(callingPackage)) {
            // Reset the App Data back to the default saved settings
            TransactionSettings.restoreAppDataSettings(this);
        }

        // With no reply from the history, the outcome comes from the saved TestResultRequestCode:
        // a value containing SUCCESS gives "Success", any other saved value gives "Status:
        // Operation cancelled", and no value gives "Unexpected error occurred.".
        if (data == null) {
            LogWriter.logInfo(TAG, "SettingsFile.getSetupStateMessage(): " + SettingsFile.getString("TestResultRequestCode", this));

            String statusMessage = "Unexpected error occurred.";
            if (SettingsFile.getString("TestResultRequestCode", this) != null) {
                if (SettingsFile.getString("TestResultRequestCode", this).toUpperCase(Locale.US).contains("SUCCESS")) {
                    statusMessage = "Success";
                } else {
                    statusMessage = "Status: Operation cancelled";
                }
            }

            LogWriter.logInfo(TAG, "returnMessage: " + statusMessage);

            data = new Intent();
            if (TransactionSettings.getResponseFormat().equals(ResponseFormat.XML)) {
                data.putExtra("response", GatewayMessages.buildClientResponse(statusMessage));
            } else {
                // Itemized codes are "000" for success, "100" for a cancel and "900" otherwise;
                // for example, a missing TestResultRequestCode gives "900" with "Unexpected error
                // occurred.".
                String rc = "900";
                if (statusMessage.toUpperCase(Locale.US).contains("SUCCESS")) {
                    rc = "000";
                    statusMessage = "Success";
                } else if (statusMessage.contains("Operation cancelled")) {
                    rc = "100";
                }

                data.putExtra("ResponseCode", rc);
                data.putExtra("ResponseDescription", statusMessage);
            }
        }

        // The reply is addressed to the recorded caller; both names are empty when there was no
        // calling activity or package.
        data.setComponent(new ComponentName(callingPackageName, callingClassName));

        //Remove SettingsFile values that should not be retained
        SettingsFile.remove("TestResultRequestCode", this);
        SettingsFile.remove("SetupStateKey", this);
        SettingsFile.remove("AppState", this);

        // No result is set for web-socket requests: the first app task is hidden from recents, and
        // finishAffinity closes this task's activities.
        if(isWebSocketRequest) {
            //Close MainActivity
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if(activityManager != null) {
                List<ActivityManager.AppTask> appTaskList;
                appTaskList = activityManager.getAppTasks();
                if (appTaskList != null && appTaskList.size() > 0) {
                    appTaskList.get(0).setExcludeFromRecents(true);
                }
            }
            finishAffinity();
        }
        else {
            setResult(resultCode, data);
            finish();
        }
    }

    private static void logIntentExtras(Intent data) {
        // Logs every extra of the reply, each read with getStringExtra.
        if ((data != null) && (data.getExtras() != null)) {
            for (String key : data.getExtras().keySet()) {
                LogWriter.logInfo(TAG, "API response: KEY = " + key + " \nValue = " + data.getStringExtra(key));
            }
        }
    }

    private void finishWithError(String message) {
        // Records the message in the response history, then copies the extras of the formatted
        // reply into a new intent, using the itemized form when the requested format gives no
        // intent. The caller always gets RESULT_CANCELED, and shared settings are not restored
        // here.
        TransactionSettings.responseHistory.parseResponse(message);
        // Send the intent back to caller in the format requested.
        Intent data = new Intent();
        if (TransactionSettings.responseHistory.toIntent(TransactionSettings.getResponseFormat()) != null){
        data.putExtras(TransactionSettings.responseHistory.toIntent(TransactionSettings.getResponseFormat()));
        }
        else{
            data.putExtras(TransactionSettings.responseHistory.toIntent(ResponseFormat.ITEMIZED));
        }
        data.setComponent(new ComponentName(callingPackageName, callingClassName));
        logIntentExtras(data);
        setResult(Activity.RESULT_CANCELED, data);
        finish();

    }


}
