/*
 * Runs one card-reader transaction screen. onCreate builds an EmvController and starts the
 * transaction with the request passed in the launching intent. The controller reports progress
 * through onStatusChanged, which turns each TransactionStatus into a progress dialog, an alert or
 * an end result. The last status is kept in currentState, and the cancel button, the back key and
 * the Bluetooth receiver use it to choose between stopping the card check, disconnecting the
 * device and finishing. Results of started activities (Bluetooth enabling, signature capture,
 * receipt email) come back through onActivityResult, and finishTransaction returns the stored
 * gateway response to the caller.
 */
package com.telvofen.openedgemobile.emv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.d.transaction.TransactionRequest;
import com.telvofen.openedgemobile.d.transaction.TransactionResponse;
import com.telvofen.openedgemobile.emv.EmvCallback;
import com.telvofen.openedgemobile.emv.EmvController;
import com.telvofen.openedgemobile.emv.TransactionStatuses.TransactionStatus;
import com.telvofen.openedgemobile.emv.reader.CardReader;
import com.telvofen.openedgemobile.emv.device.EmvManager;
import com.telvofen.openedgemobile.emv.bbpos.BbposEmvHandler;
import com.telvofen.openedgemobile.emv.device.CardType;
import com.telvofen.openedgemobile.emv.permission.PermissionChecker;
import com.telvofen.openedgemobile.emv.permission.PermissionSettingsListener;
import com.telvofen.openedgemobile.emv.g.base.ReceiptRequest;
import com.telvofen.openedgemobile.emv.validation.ActivityResultHelper;
import com.telvofen.openedgemobile.emv.validation.ResponseXmlParser;
import com.telvofen.openedgemobile.emv.util.DebugLog;
import com.telvofen.openedgemobile.emv.util.TransactionUtils;
import com.telvofen.openedgemobile.legacy.ResponseFormat;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.legacy.signature.CaptureSignatureActivity;
import com.telvofen.openedgemobile.util.ReceiptPdf;
import com.telvofen.openedgemobile.util.ServerMode;

import java.util.ArrayList;
import java.util.List;

public class EmvActivity extends Activity implements EmvCallback {

    /**
     * Built in onCreate, registered in onStart and unregistered in onStop, so Bluetooth changes
     * are only handled while the activity is visible.
     */
    private BroadcastReceiver bluetoothReceiver;
    /**
     * Matches only adapter state changes, and the receiver checks the action again before reading
     * the extra.
     */
    private IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    /**
     * Static, so one field is shared by every instance of this activity. It holds the most recent
     * alert, which dismissDialogs may close and clear.
     */
    static AlertDialog alertDialog;
    /**
     * Created on CONNECTING or by showProcessing. Many status branches hide and later reshow it
     * instead of building a new one, and dismissDialogs sets it to null once it is dismissed.
     */
    ProgressDialog progressDialog;
    /**
     * Built in onCreate with this activity as its callback. Its device, emvProcessor, status and
     * offlineMode are read and written directly from the handlers below.
     */
    EmvController controller;
    /**
     * Written only after the switch in onStatusChanged has run, so inside that switch it still
     * holds the previous status. READING_CARD and CARD_TIMEOUT depend on this.
     */
    TransactionStatus currentState;
    /**
     * Read from the "TransactionData" extra. If the extra is absent it stays null and is passed on
     * as null to startTransaction and takesSignature.
     */
    TransactionRequest transactionData;
    /**
     * String resource id of the reader name. It is 0 unless the legacy flow runs online, and the
     * Bluetooth receiver treats 0 as no reader in use.
     */
    int deviceNameRes;

    /**
     * Set when the user asks to stop, so a later DISCONNECTED ends quietly with RESULT_OK instead
     * of an error dialog. It also keeps the cancel button and the back key (when CONNECTED) from
     * sending their stop request twice.
     */
    boolean stopRequested;
    /**
     * Read once in onCreate. It decides whether GATEWAY_SUCCESS finishes at once and, together
     * with offlineMode, which path finishTransaction takes.
     */
    private boolean usesLegacyFlow;
    /**
     * The application list built in onApplicationList. dismissDialogs clears it once it has been
     * dismissed.
     */
    Dialog appSelectionDialog;

    /**
     * Prepares and starts the transaction before anything is shown. It stores the extras in
     * TransactionSettings, reads the request and the offline flag, and then starts the controller.
     * The Bluetooth receiver is only built here and is registered later in onStart. deviceNameRes
     * is filled only after startTransaction has been called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        usesLegacyFlow = TransactionUtils.isNotCreditOnline();
        final Bundle extras = getIntent().getExtras();
        // Runs before the controller is built, so settings from the extras are already stored when
        // startTransaction runs.
        TransactionSettings.setAppDataSettings(this, extras);
        if (extras != null && extras.containsKey("TransactionData")) {
            transactionData = (TransactionRequest) extras.getSerializable("TransactionData");
        }

        controller = new EmvController(this);
        // offlineMode must be set before startTransaction so that the transaction starts in the
        // requested mode. When the key is absent, the controller keeps its own default.
        if (extras != null && extras.containsKey("Key_Transaction")) {
            controller.offlineMode = extras.getBoolean("Key_Transaction");
        }
        controller.startTransaction(transactionData);
        // Shows an error when bluetooth is being turned off, unless card data is being processed
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // -1 is the fallback when the extra is missing. It matches no case, so nothing
                    // happens.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    DebugLog.trace(getClass(), "initiateBroadCastReceiver=" + state);
                    switch (state) {
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            // While card data is being processed, or with no reader in use (no
                            // reader name), Bluetooth turning off does not interrupt with an error
                            // dialog.
                            if (deviceNameRes == 0 || currentState != null && currentState.equals(TransactionStatus.PROCESSING_DATA)) {
                                return;
                            }
                            // The format string takes the reader name as its one parameter, for
                            // example the name resource of the reader found by EmvManager.
                            String failBtMsg = String.format(getString(R.string.device_bt_off_param), getString(deviceNameRes));
                            showErrorDialog(failBtMsg);
                            break;
                    }
                }
            }
        };
        // Only the legacy flow in online mode looks up a reader. In every other case deviceNameRes
        // stays 0, so the Bluetooth-off receiver never shows a dialog.
        if (usesLegacyFlow && !controller.offlineMode) {
            CardReader reader = EmvManager.getInstance(this);
            deviceNameRes = reader.nameResId;
        }
    }

    /**
     * Paired with the unregister in onStop, so each visible period registers the receiver exactly
     * once.
     */
    protected void onStart() {
        DebugLog.trace(getClass(), "onStart()");
        super.onStart();
        registerReceiver(bluetoothReceiver, bluetoothFilter);
    }

    /**
     * Closes any dialogs, then resets the controller's device and drops the reference so the
     * reader is released when the screen is destroyed.
     */
    protected void onDestroy() {
        DebugLog.trace(getClass(), "onDestroy()");
        super.onDestroy();
        dismissDialogs();
        if (bluetoothReceiver != null) {
            bluetoothReceiver = null;
        }
        // The device may already be null, for example when no reader was ever attached, so reset
        // is guarded.
        if (controller.device != null) {
            controller.device.reset();
            controller.device = null;
        }
    }

    /**
     * Undoes the registration from onStart.
     */
    protected void onStop() {
        DebugLog.trace(getClass(), "onStop()");
        super.onStop();
        unregisterReceiver(bluetoothReceiver);
    }

    protected void onResume() {
        DebugLog.trace(getClass(), "onResume()");
        super.onResume();
    }

    protected void onPause() {
        DebugLog.trace(getClass(), "onPause()");
        super.onPause();
    }

    /**
     * Handles statuses from transaction
     *
     * @param state   status from transaction
     * @param message text shown in the dialogs of some statuses
     */
    @Override
    public void onStatusChanged(TransactionStatus state, String message) {
        // Each branch may compare state with currentState, which is updated only at the end of
        // this method. So during the switch it still holds the previous status.
        LogWriter.logDebug(EmvActivity.class.getSimpleName(), "onProcessResult: Response received: " + state.name());
        switch (state) {
            // Builds the one progress dialog that later statuses (SWIPE, SWIPE_OR_INSERT, USE_ICC,
            // the card-read errors) retitle, hide and show again.
            case CONNECTING:
                progressDialog = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
                progressDialog.setTitle(getString(R.string.connecting_title));
                progressDialog.setMessage(getString(R.string.please_wait_msg));
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // While a swipe prompt is shown, the button asks the controller to stop
                        // the card check, and does so only once. In any other state it ends the
                        // screen with RESULT_OK and no data.
                        if (currentState == TransactionStatus.SWIPE || currentState == TransactionStatus.SWIPE_OR_INSERT) {
                            if (!stopRequested) {
                                stopRequested = true;
                                controller.cancelCheckCard();
                            }
                        } else {
                            setResult(Activity.RESULT_OK, null);
                            finish();
                        }
                    }
                });
                // Not cancelable, so a back press reaches the key listener below instead of
                // silently closing the dialog.
                progressDialog.setCancelable(false);
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back key: during a swipe prompt it stops the card check; when CONNECTED
                        // it disconnects the device once; while still CONNECTING it is swallowed
                        // with no effect; in any other state it finishes. Every back press is
                        // consumed by returning true.
                        if (keyCode == KeyEvent.KEYCODE_BACK && currentState != null) {
                            if (currentState == TransactionStatus.SWIPE || currentState == TransactionStatus.SWIPE_OR_INSERT) {
                                // This path sets stopRequested but does not check it first, so
                                // each back press during a swipe prompt calls cancelCheckCard
                                // again.
                                stopRequested = true;
                                controller.cancelCheckCard();
                            } else if (currentState == TransactionStatus.CONNECTED) {
                                if (!stopRequested) {
                                    stopRequested = true;
                                    controller.device.disconnect();
                                }
                            } else if (currentState != TransactionStatus.CONNECTING) {
                                setResult(Activity.RESULT_OK, null);
                                finish();
                            }

                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                progressDialog.show();
                // Called after show because the dialog's buttons exist only once it has been
                // shown. Cancel stays off until SWIPE or SWIPE_OR_INSERT turns it on.
                setCancelButtonEnabled(false);
                break;
            case CONNECTED:
                break;
            case COULDNT_CONNECT:
                // Uses the same Bluetooth-off message as the receiver, naming the reader from
                // deviceNameRes.
                showErrorDialog(String.format(getString(R.string.device_bt_off_param), getString(deviceNameRes)));
                break;
            case INSERT:
                break;
            case DISCONNECTED:
                // All three dialogs are closed before deciding how the screen ends.
                AlertDialogs.dismissSafely(progressDialog);
                AlertDialogs.dismissSafely(appSelectionDialog);
                AlertDialogs.dismissSafely(alertDialog);
                // stopRequested marks a disconnect the user asked for, so it ends without an
                // error.
                if (stopRequested) {
                    setResult(Activity.RESULT_OK, null);
                    finish();
                } else {
                    showErrorDialog(String.format(getString(R.string.device_bt_off_param), getString(deviceNameRes)));
                }
                break;
            case DISCONNECT:
                // Only asks the device to disconnect; the screen itself stays open in this branch.
                controller.device.disconnect();
                break;
            case SWIPE:
                // progressDialog can be null here after dismissDialogs, so only an existing dialog
                // is retitled, and only then is cancel turned on.
                if (progressDialog != null) {
                    progressDialog.setTitle(R.string.ready_to_swipe);
                    progressDialog.setMessage(getString(R.string.please_swipe_card));
                    setCancelButtonEnabled(true);
                }
                break;
            case SWIPE_OR_INSERT:
                if (progressDialog != null) {
                    progressDialog.setTitle(R.string.ready_to_insert_swipe);
                    progressDialog.setMessage(getString(R.string.please_insert_or_swipe_card));
                    setCancelButtonEnabled(true);
                }
                break;
            // Zero-amount approvals skip the signature and receipt steps. OK goes straight to
            // finishTransaction with RESULT_OK.
            case ZERO_DOLLAR_AUTH_APPROVED:
                dismissDialogs();
                AlertDialogs.showResourceDialog(this, R.string.transaction_approved, "", R.string.button_ok, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    finishTransaction(RESULT_OK);
                                }
                            }
                        }, R.style.XChargeMobileBaseTheme_AlertDialog_Positive_Black);
                break;
            // The progress dialog is hidden, not dismissed, so OK can show it again and call
            // controller.onConnected to read the inserted card.
            case USE_ICC:
                progressDialog.hide();
                AlertDialogs.showResourceDialog(this, R.string.title_icc_card, getString(R.string.please_insert_card), R.string.button_ok,
                        -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    progressDialog.show();
                                    controller.onConnected();
                                }
                            }
                        }, R.style.XChargeMobileBaseTheme_AlertDialog_Positive_Black);
                break;
            // Same hide-and-retry pattern as USE_ICC, but the prompt asks for a swipe.
            case CARD_READ_ERROR_FALLBACK:
                progressDialog.hide();
                AlertDialogs.showResourceDialog(this, R.string.ready_to_swipe, getString(R.string.please_swipe_card), R.string.button_ok,
                        -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    progressDialog.show();
                                    controller.onConnected();
                                }
                            }
                        }, R.style.XChargeMobileBaseTheme_AlertDialog_Positive_Black);
                break;
            case GATEWAY_FAIL:
                // The result code is still RESULT_OK. Whatever finishTransaction sends back is the
                // only sign of failure the caller gets.
                progressDialog.dismiss();
                finishTransaction(RESULT_OK);
                break;
            case GATEWAY_SUCCESS:
                // When takesSignature is true, a signature is captured first. Otherwise the
                // legacy flow finishes at once, and the other flow offers an emailed receipt.
                if (TransactionUtils.takesSignature(transactionData))
                    startSignatureCapture();
                else if (usesLegacyFlow)
                    finishTransaction(RESULT_OK);
                else
                    showApprovedDialog(RESULT_OK);
                break;
            case GATEWAY_COM:
                // Replaces every open dialog with a non-cancelable processing dialog while the
                // gateway call runs.
                showProcessing(R.string.please_wait);
                break;
            case TRANSACTION_APPROVED:
                dismissDialogs();
                // With a signature, the approval alert asks for the card to be removed, and its OK
                // (defaultClickListener) starts signature capture. Without a signature the screen
                // finishes at once.
                if (TransactionUtils.takesSignature(transactionData))
                    alertDialog = AlertDialogs.showResourceDialog(this, R.string.transaction_approved, getString(R.string.please_remove_card), R.string.button_ok, -1, defaultClickListener,
                            R.style.XChargeMobileBaseTheme_AlertDialog_Positive_Black);
                else
                    finishTransaction(RESULT_OK);
                break;
            case GATEWAY_NOT_REACHABLE:
                // Ends with RESULT_FIRST_USER, a code separate from both RESULT_OK and
                // RESULT_CANCELED. The progress dialog is dismissed here, but its field is not
                // cleared.
                progressDialog.dismiss();
                AlertDialogs.showResourceDialog(this, R.string.title_payment_not_approved, getString(R.string.message_transaction_not_successful) + getString(R.string.error_processing_request), R.string.button_ok, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialog.dismiss();
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    }
                }, R.style.XChargeMobileBaseTheme_AlertDialog_Negative);

                break;
            case UNABLE_TO_GO_ONLINE:
                progressDialog.dismiss();
                // Same outcome and code as GATEWAY_NOT_REACHABLE. Only the second half of the
                // message differs.
                AlertDialogs.showResourceDialog(this, R.string.title_payment_not_approved, getString(R.string.message_transaction_not_successful) + getString(R.string.message_unable_to_go_online), R.string.button_ok, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialog.dismiss();
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    }
                }, R.style.XChargeMobileBaseTheme_AlertDialog_Negative);
                break;
            case GATEWAY_PARTIAL_APPROVAL:
                dismissDialogs();
                // The approved amount is read back from the stored response history in the
                // configured response format.
                TransactionResponse response = new TransactionResponse(TransactionSettings.responseHistory.toIntent(
                        TransactionSettings.getResponseFormat()).getExtras());
                // A null or non-numeric amount throws here before any dialog is shown.
                double transactionAmount = Double.valueOf(transactionData.amount);
                double authorizedAmount = Double.parseDouble(response.amount);
                // Example: a requested amount of "50.00" with "30.00" authorized leaves 20.0, so
                // the message shows 30.00 approved and 20.00 still required.
                double remainingAmount = transactionAmount - authorizedAmount;

                response.displayMessage = getString(R.string.partial_approval);
                // Two decimals are formatted with the default locale, so the decimal separator
                // follows the device's locale.
                response.displayMessage += String.format("%.2f", Double.parseDouble(response.amount));
                response.displayMessage = response.displayMessage.concat(getString(R.string.message_additional_funds_required));
                response.displayMessage = response.displayMessage.concat(String.format("%.2f", remainingAmount));
                response.displayMessage = response.displayMessage.concat(getString(R.string.please_remove_card));
                alertDialog = AlertDialogs.showResourceDialog(this, R.string.title_partial_approved, response.displayMessage, R.string.button_ok, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any button continues the flow. The signature is captured only
                                // when takesSignature holds.
                                alertDialog.dismiss();
                                if (TransactionUtils.takesSignature(transactionData))
                                    startSignatureCapture();
                                else
                                    finishTransaction(RESULT_OK);
                            }
                        }, R.style.XChargeMobileBaseTheme_AlertDialog_Positive_Black);
                break;
            case CHECK_CARD_CANCELLED:
            // These statuses only record the new currentState.
            case PROCESSING_DATA:
                break;
            case TRANSACTION_CANCELED:
                dismissDialogs();
                // The cancel message is reported to ActivityResultHelper before the dialog
                // appears, so it is recorded even if the dialog is never answered.
                ActivityResultHelper.reportCanceled(message);
                AlertDialogs.showResourceDialog(this, R.string.message_transaction_canceled, "Transaction Canceled: " + message, R.string.button_ok,
                        -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    dialog.dismiss();
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }
                        }, R.style.XChargeMobileBaseTheme_AlertDialog_Negative);
                break;
            case DEFAULT_FAILURE:
                dismissDialogs();
                // Only extendedEdition stores the failure message for the caller. The dialog is
                // shown in every case and ends with RESULT_CANCELED.
                if (TransactionSettings.extendedEdition) ActivityResultHelper.setErrorMessage(message);
                AlertDialogs.showResourceDialog(this, R.string.title_transaction_fail, "Failed." + message, R.string.button_ok, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    dialog.dismiss();
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }
                        }, R.style.XChargeMobileBaseTheme_AlertDialog_Negative);
                break;
            case EMV_DECLINED_BY_CARD:
                dismissDialogs();
                // In extendedEdition the gateway response is parsed in GATEWAY format and
                // processed before the decline is shown.
                if (TransactionSettings.extendedEdition) {
                    ActivityResultHelper.processGatewayResponse(ResponseXmlParser.parse(TransactionSettings.responseHistory.toIntent(ResponseFormat.GATEWAY)));
                }
                AlertDialogs.showResourceDialog(this, R.string.title_payment_not_approved, getString(R.string.declined_by_device), R.string.button_ok, R.string.button_email_receipt_on_file,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK ends with RESULT_CANCELED. The second button requests an
                                // emailed receipt for the declined transaction, using the
                                // transaction id from the stored response and the credentials from
                                // the request.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    dialog.dismiss();
                                    setResult(RESULT_CANCELED);
                                    finish();
                                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    TransactionResponse response = new TransactionResponse(TransactionSettings.responseHistory.toIntent(TransactionSettings.getResponseFormat()).getExtras());
                                    ReceiptRequest receiptRequest = new ReceiptRequest();
                                    receiptRequest.receiptTransactionId = response.transactionId;
                                    receiptRequest.xWebId = transactionData.xWebId;
                                    receiptRequest.terminalId = transactionData.terminalId;
                                    receiptRequest.authKey = transactionData.authKey;
                                    receiptRequest.userId = transactionData.userId;
                                    receiptRequest.password = transactionData.password;

                                    // The Intent below carries no extras, so this stored XML is
                                    // the only way the request reaches EmailReceiptActivity. Its
                                    // result comes back under request code 105.
                                    TransactionSettings.setRequestXml(receiptRequest.toXml());

                                    startActivityForResult(new Intent(getApplicationContext(), EmailReceiptActivity.class), 105);
                                }
                            }
                        }, R.style.XChargeMobileBaseTheme_AlertDialog_Negative);
                break;
            case READING_CARD:
                // Because currentState still holds the previous status, repeated READING_CARD
                // reports open the processing dialog only once.
                if (currentState != TransactionStatus.READING_CARD)
                    showProcessing(R.string.do_not_remove_card);
                break;
            case CARD_TIMEOUT:
                // A timeout before any status has been recorded is ignored. When CONNECTED, the
                // read is retried silently; in any other state the user chooses between retrying
                // and giving up.
                if (currentState != null) {
                    if (currentState != TransactionStatus.CONNECTED) {
                        progressDialog.hide();
                        String text = String.format(getString(R.string.card_read_timeout_param), getString(deviceNameRes));
                        AlertDialog timeoutDialog = AlertDialogs.showTextDialog(EmvActivity.this, getString(R.string.card_reader_timeout_title), text, getString(R.string.retry_transaction), getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Gives up: closes the dialogs, disconnects the device and
                                    // ends with RESULT_OK.
                                    case AlertDialog.BUTTON_NEGATIVE:
                                        AlertDialogs.dismissSafely(progressDialog);
                                        AlertDialogs.dismissSafely(appSelectionDialog);
                                        dialog.dismiss();
                                        controller.device.disconnect();
                                        setResult(Activity.RESULT_OK, null);
                                        finish();
                                        break;
                                    case AlertDialog.BUTTON_POSITIVE:
                                        // Retries: the progress dialog is shown again and
                                        // onConnected restarts the read.
                                        AlertDialogs.dismissSafely(appSelectionDialog);
                                        progressDialog.show();
                                        // For a BbposEmvHandler, tryCount is reset to 0 first so
                                        // that the retry starts from a fresh count.
                                        if (controller.device instanceof BbposEmvHandler) {
                                            ((BbposEmvHandler) controller.device).tryCount = 0;
                                        }
                                        controller.onConnected();
                                        break;
                                }
                            }
                        }, null);
                        // The back key on the timeout dialog behaves like giving up: it
                        // disconnects and ends with RESULT_OK.
                        timeoutDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    AlertDialogs.dismissSafely(progressDialog);
                                    dialog.dismiss();
                                    controller.device.disconnect();
                                    setResult(Activity.RESULT_OK, null);
                                    finish();
                                    return true;
                                } else
                                    return false;
                            }
                        });
                    } else if (currentState == TransactionStatus.CONNECTED) {
                        controller.onConnected();
                    }
                }
                break;
            case BAD_SWIPE:
                dismissDialogs();
                AlertDialogs.showResourceDialog(this, R.string.error_bad_swipe, null, R.string.button_ok,
                        -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The caller gets RESULT_OK with an "isBadSwipe" extra set to
                                // true, so it can tell this end apart from a normal one.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                    intent.putExtra("isBadSwipe", true);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }
                        }, R.style.XChargeMobileBaseTheme_AlertDialog_Positive_Black);
                break;
            case INVALID_INPUT_DATA:
                dismissDialogs();
                // The finish is tied to the dismiss listener, so closing the dialog in any way
                // ends the screen with RESULT_OK.
                alertDialog = AlertDialogs.showTextDialog(this, null, message, getString(R.string.button_ok), null, null, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setResult(RESULT_OK, null);
                        finish();
                    }
                });
                break;
            case ENABLE_BLUETOOTH:
                // Asks the system to turn Bluetooth on. Request code 103 is handled in
                // onActivityResult, which restarts the transaction or finishes.
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 103);
                break;
            case KEY_FALL_BACK_REACHED:
                dismissDialogs();
                AlertDialogs.showResourceDialog(
                        this,
                        R.string.error_bad_swipe,
                        null,
                        R.string.button_ok, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                    // Same dialog title as BAD_SWIPE, but the extra is
                                    // "isKeyFallBack", so the caller can tell the two ends apart.
                                    intent.putExtra("isKeyFallBack", true);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }
                        }, R.style.XChargeMobileBaseTheme_AlertDialog_Positive_Black);
                break;
            case MAXIMUM_TRIES_FOR_EMV_REACHED:
                progressDialog.hide();
                AlertDialogs.showResourceDialog(this, R.string.title_card_read_failed, getString(R.string.please_swipe_card), R.string.button_ok, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Forces the controller back to CONNECTED and starts a swipe-only
                            // request directly on the processor, instead of going through
                            // onConnected.
                            progressDialog.show();
                            controller.status = TransactionStatus.CONNECTED;
                            controller.emvProcessor.startRequest(controller.device, CardType.EntryMode.SWIPE);
                        }
                    }
                }, R.style.XChargeMobileBaseTheme_AlertDialog_Positive_Black);
                break;
            case CARD_READ_ERROR:
                progressDialog.hide();
                AlertDialogs.showResourceDialog(this, R.string.title_card_read_failed, getString(R.string.please_insert_or_swipe_card), R.string.button_ok, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            progressDialog.show();
                            controller.onConnected();
                        }
                    }
                }, R.style.XChargeMobileBaseTheme_AlertDialog_Positive_Black);
                break;
            case DEVICE_INIT_ERROR:
                dismissDialogs();
                // ActivityResultHelper is reset before the error is shown, so no earlier stored
                // result is sent back with this failure.
                ActivityResultHelper.reset();
                AlertDialogs.showResourceDialog(this, R.string.device_init_error_title, "Device initialization error.", R.string.button_ok, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialog.dismiss();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }
                }, R.style.XChargeMobileBaseTheme_AlertDialog_Negative);
                break;
            case NO_INTERNET:
                // Both dialogs go through showResultDialog, which ends the screen with RESULT_OK
                // on OK.
                showResultDialog(R.string.error_no_internet, R.string.error_internet_try_again);
                break;
            case APP_SELECTION_TIMEOUT:
                showResultDialog(R.string.app_selection_timeout_title, R.string.app_selection_timeout_message);
                break;
            default:
                // Any other status shows the generic failure message with no title, since -1 means
                // empty text.
                showResultDialog(-1, R.string.default_failure);
                break;
        }
        // currentState is updated last, so the branches above could compare against the previous
        // status. A null state leaves it unchanged.
        if (state != null) {
            currentState = state;
            DebugLog.trace(getClass(), "onProcessResult:" + currentState.name());
        }
    }

    /**
     * Splits the missing permissions into those the system can still ask for and those that need
     * the settings screen. Both actions can happen in the same call. An empty list throws
     * IllegalArgumentException.
     */
    @Override
    public void onPermissionsNeeded(List<PermissionChecker> missingPermissions) {
        PermissionChecker[] permissions = missingPermissions.toArray(new PermissionChecker[0]);
        if (permissions == null || permissions.length == 0) {
            throw new IllegalArgumentException("Permissions can't be null");
        }
        List<PermissionChecker> requestPermissions = new ArrayList<>();
        List<PermissionChecker> needGoToSettings = new ArrayList<>();
        for (PermissionChecker permission : permissions) {
            if (permission.canRequest()) {
                requestPermissions.add(permission);
            } else {
                needGoToSettings.add(permission);
            }
        }

        if (requestPermissions.size() > 0) {
            String[] permissionsArray = new String[requestPermissions.size()];
            for (int i = 0; i < requestPermissions.size(); i++) {
                // Each checker's toString is used as the permission string sent to the system.
                permissionsArray[i] = requestPermissions.get(i).toString();
            }
            // Request code 3. onRequestPermissionsResult then ends the screen with RESULT_OK,
            // whatever the outcome.
            ActivityCompat.requestPermissions(this, permissionsArray, 3);
        }

        if (needGoToSettings.size() > 0) {
            // PermissionSettingsListener handles both the settings button and cancel for
            // permissions that can no longer be requested.
            AlertDialogs.showResourceDialog(
                    this,
                    R.string.location_permission_title,
                    getString(R.string.location_permission_process_msg),
                    R.string.button_settings, R.string.cancel,
                    new PermissionSettingsListener(this),
                    R.style.XChargeMobileBaseTheme_AlertDialog_Positive_Black
            );
        }
    }

    /**
     * Hides the progress dialog and shows a single-choice list of card applications. The dialog
     * cannot be cancelled or closed by touching outside, so the user must pick an application. OK
     * sends the checked position to the device and shows the progress dialog again.
     */
    @Override
    public void onApplicationList(final List<String> appList) {
        if (progressDialog != null) {
            progressDialog.hide();
        }
        appSelectionDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
        appSelectionDialog.setCancelable(false);
        appSelectionDialog.setCanceledOnTouchOutside(false);
        appSelectionDialog.setContentView(R.layout.layout_emv_app_selection);
        appSelectionDialog.setTitle(R.string.emv_app_list_select_app);

        final ListView listView = (ListView) appSelectionDialog.findViewById(R.id.listview_emv_app_list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, appList.toArray(new String[0])) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_single_choice inflates a CheckedTextView, so the cast holds.
                // Every row is forced to black text at 16sp.
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTextColor(ContextCompat.getColor(EmvActivity.this, R.color.black));
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                return view;
            }
        });

        View line = new View(this);
        // Converts 1dp to pixels for the footer divider. On a density of 2.0 this is 2 pixels, and
        // the int cast drops any fraction.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        line.setLayoutParams(params);
        line.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
        listView.addFooterView(line);

        final Button button = (Button) appSelectionDialog.findViewById(R.id.btn_ok_emv_app_list);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appSelectionDialog.dismiss();
                // The first item is checked when the dialog is shown, so this position defaults to
                // 0 unless the user picks another row.
                int selectedApp = listView.getCheckedItemPosition();
                controller.device.selectApplication(selectedApp);
                progressDialog.show();
            }
        });

        appSelectionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Checks the first application in onShow, when the list is on screen, so OK always
                // has a selection to send.
                listView.setItemChecked(0, true);
            }
        });
        appSelectionDialog.show();
    }

    /**
     * Replaces all dialogs with a fresh, non-cancelable progress dialog. For the DEV, TEST, CERT,
     * G2 and QA modes, the mode's text is added to the title in parentheses; any other mode keeps
     * the plain title.
     */
    private void showProcessing(int messageRes) {
        dismissDialogs();
        String title = getString(R.string.processing);
        if (TransactionSettings.getMode().equals(ServerMode.DEV) || TransactionSettings.getMode().equals(ServerMode.TEST) || TransactionSettings.getMode().equals(ServerMode.CERT) || TransactionSettings.getMode().equals(ServerMode.G2) || TransactionSettings.getMode().equals(ServerMode.QA)) // Append the server mode to the title for these modes
        {
            title += " - (" + TransactionSettings.getMode().toString() + ")";
        }
        // A new dialog is built each time. Any previous one was dismissed and cleared by
        // dismissDialogs just above.
        progressDialog = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
        progressDialog.setTitle(title);
        progressDialog.setMessage(getString(messageRes));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Final approval dialog for the non-legacy flow. The positive button emails a receipt (result
     * code 105), and Done finishes with the given code. The code is RESULT_OK, or the signature
     * activity's result when reached through request code 104.
     */
    private void showApprovedDialog(final int code) {
        dismissDialogs();
        // The title says the signature was accepted when one was captured, and plain approval
        // otherwise.
        int title = TransactionUtils.takesSignature(transactionData) ? R.string.title_signature_accepted : R.string.transaction_approved;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        finishTransaction(code);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Builds the receipt request from the stored response and the original
                        // request, the same way as the decline path in onStatusChanged.
                        TransactionResponse response = new TransactionResponse(TransactionSettings.responseHistory.toIntent(TransactionSettings.getResponseFormat()).getExtras());
                        ReceiptRequest receiptRequest = new ReceiptRequest();
                        receiptRequest.receiptTransactionId = response.transactionId;
                        receiptRequest.xWebId = transactionData.xWebId;
                        receiptRequest.terminalId = transactionData.terminalId;
                        receiptRequest.authKey = transactionData.authKey;
                        receiptRequest.userId = transactionData.userId;
                        receiptRequest.password = transactionData.password;

                        TransactionSettings.setRequestXml(receiptRequest.toXml());

                        startActivityForResult(new Intent(getApplicationContext(), EmailReceiptActivity.class), 105);
                        break;
                }
            }
        };
        alertDialog = AlertDialogs.showResourceDialog(this, title, "", R.string.button_email_receipt_on_file, R.string.button_done, onClickListener,
                R.style.XChargeMobileBaseTheme_AlertDialog_Positive_Black);
    }

    /**
     * Shows a plain result dialog. A resource id of -1 gives empty text, and the negative label is
     * empty. OK ends the screen with RESULT_OK.
     */
    private void showResultDialog(int title, int message) {
        dismissDialogs();
        DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    setResult(Activity.RESULT_OK, null);
                    finish();
                }
            }
        };

        String titleText = title != -1 ? getString(title) : "";
        String messageText = message != -1 ? getString(message) : "";
        alertDialog = AlertDialogs.showTextDialog(EmvActivity.this, titleText, messageText, getString(R.string.button_ok), "", onOkClickListener, null);
    }

    /**
     * Error dialog for the Bluetooth and connection failures. OK ends the screen with RESULT_OK,
     * not with a failure code.
     */
    private void showErrorDialog(String message) {
        dismissDialogs();
        alertDialog = AlertDialogs.showResourceDialog(
                this,
                R.string.bt_not_found_title,
                message,
                R.string.button_ok, -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            setResult(Activity.RESULT_OK, null);
                            finish();
                        }
                    }
                }, R.style.XChargeMobileBaseTheme_AlertDialog_Positive_Black);
    }

    /**
     * Does nothing when no progress dialog exists, for example after dismissDialogs has cleared
     * it.
     */
    private void setCancelButtonEnabled(boolean enabled) {
        if (progressDialog != null) {
            progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(enabled);
        }
    }

    /**
     * Checks isNotCreditOnline again instead of using usesLegacyFlow. The non-legacy path uses
     * request code 104, whose result leads to showApprovedDialog. The legacy path first saves
     * "DTG" as SignatureState and uses request code 102, whose result goes straight to
     * finishTransaction.
     */
    void startSignatureCapture() {
        if (!TransactionUtils.isNotCreditOnline())
            startActivityForResult(new Intent(this, CaptureSignatureActivity.class), 104);
        else {
            SettingsFile.saveString("SignatureState", "DTG", this);
            startActivityForResult(new Intent(this, CaptureSignatureActivity.class), 102);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogWriter.logDebug(EmvActivity.class.getSimpleName(), "onActivityResult: requestCode: " + requestCode + " : resultCode: " + resultCode);
        // Dispatches on the request codes used in this activity. Any unknown code simply finishes.
        switch (requestCode) {
            case 104:
                showApprovedDialog(resultCode);
                break;
            case 102:
                // If no SignatureState is stored, the result is RESULT_OK whatever the signature
                // screen returned. Otherwise its own result code is passed on.
                finishTransaction(SettingsFile.getString("SignatureState", this) == null ? RESULT_OK : resultCode);
                break;
            case 103:
                // After Bluetooth is enabled, the same request is started again. If the user
                // refuses, the screen closes with no result set.
                if (resultCode == RESULT_OK)
                    controller.startTransaction(transactionData);
                else
                    finish();
                break;
            case 105:
                // Without extras nothing happens, and the screen stays on the approval or decline
                // dialog.
                if (data != null && data.getExtras() != null) {
                    String receipt = data.getExtras().getString("Receipt");
                    String signatureImage = data.getExtras().getString("SignatureImage");

                    if (receipt == null) {
                        // A missing receipt only shows a toast. The screen stays open so another
                        // choice can be made.
                        Toast.makeText(this, getString(R.string.toast_message_signature_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        ReceiptPdf.generate(receipt, signatureImage);

                        Intent email = new Intent(Intent.ACTION_SEND);
                        email.putExtra(Intent.EXTRA_EMAIL, new String[]{transactionData.customerEmail});
                        email.putExtra(Intent.EXTRA_SUBJECT, "Your Receipt");
                        email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Thank you for your business. Attached is the receipt for your recent transaction."));
                        // The attachment points at receipt.pdf in the root of external storage,
                        // next to the PDF generated just above.
                        email.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + "/" + "receipt" + ".pdf"));
                        email.setType("text/html");
                        email.putExtra("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");

                        // Request code 9. Whatever the mail app returns, finishTransaction then
                        // runs with RESULT_CANCELED.
                        startActivityForResult(email, 9);
                    }
                }
                break;
            case 9:
                finishTransaction(RESULT_CANCELED);
                break;
            default:
                finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Logs each permission with its grant result. The two arrays come from the platform with
        // matching lengths.
        for (int i = 0; i < permissions.length; i++) {
            LogWriter.logDebug(EmvActivity.class.getSimpleName(), "PermissionName: " + permissions[i] + " GrantResult: " + grantResults[i]);
        }
        // The screen ends with RESULT_OK whether the permissions were granted or not, so the
        // caller has to start the transaction again.
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * Returns the result in one of two ways. In the non-legacy online flow, the gateway response
     * is processed through ActivityResultHelper and RESULT_OK is always set, ignoring resultCode.
     * Otherwise the stored response history, in the configured format, is returned with the given
     * code. Example: request code 9 calls this with RESULT_CANCELED, and the non-legacy online
     * flow still returns RESULT_OK.
     */
    private void finishTransaction(int resultCode) {
        if (!usesLegacyFlow && !controller.offlineMode) {
            ActivityResultHelper.processGatewayResponse(ResponseXmlParser.parse(TransactionSettings.responseHistory.toIntent(ResponseFormat.GATEWAY)));
            setResult(RESULT_OK);
            finish();
        } else {
            Intent resultIntent = TransactionSettings.responseHistory.toIntent(TransactionSettings.getResponseFormat());
            setResult(resultCode, resultIntent);
            finish();
        }
    }

    /**
     * Only dialogs that are showing are dismissed and cleared. A progress dialog that was hidden
     * with hide() is not showing, so it stays referenced and can be shown again.
     */
    private void dismissDialogs() {
        if (appSelectionDialog != null && appSelectionDialog.isShowing()) {
            appSelectionDialog.dismiss();
            appSelectionDialog = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Click listener for the TRANSACTION_APPROVED alert. Because it is created with the activity,
     * it reads transactionData at click time, not when it is created.
     */
    public DialogInterface.OnClickListener defaultClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // Only the positive button acts. It continues to signature capture when
                // takesSignature holds, and finishes with RESULT_OK otherwise.
                case DialogInterface.BUTTON_POSITIVE:
                    if (TransactionUtils.takesSignature(transactionData))
                        startSignatureCapture();
                    else
                        finishTransaction(RESULT_OK);
                    break;
            }
        }
    };
}
