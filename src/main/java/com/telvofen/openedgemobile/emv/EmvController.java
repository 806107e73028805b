package com.telvofen.openedgemobile.emv;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.d.transaction.TransactionRequest;
import com.telvofen.openedgemobile.emv.TransactionStatuses.TransactionStatus;
import com.telvofen.openedgemobile.emv.permission.PermissionChecker;
import com.telvofen.openedgemobile.emv.device.CardType.ReaderCapability;
import com.telvofen.openedgemobile.emv.device.CardType.DeviceResponse;
import com.telvofen.openedgemobile.emv.device.CardType.EntryMode;
import com.telvofen.openedgemobile.emv.device.DeviceTypeMap;
import com.telvofen.openedgemobile.emv.reader.CardReader;
import com.telvofen.openedgemobile.emv.response.CardData;
import com.telvofen.openedgemobile.emv.transaction.stub.NullReader;
import com.telvofen.openedgemobile.emv.transaction.stub.NullSecondaryReader;
import com.telvofen.openedgemobile.emv.transaction.walker.WalkerReader;
import com.telvofen.openedgemobile.emv.transaction.walker.WalkerStubReader;
import com.telvofen.openedgemobile.emv.handler.TransactionHandler;
import com.telvofen.openedgemobile.emv.handler.base.AbstractTransactionHandler;
import com.telvofen.openedgemobile.emv.handler.gateway.CreditTransactionHandler;
import com.telvofen.openedgemobile.emv.handler.gateway.GatewayTransactionHandler;
import com.telvofen.openedgemobile.emv.handler.defaults.DefaultTransactionHandler;
import com.telvofen.openedgemobile.emv.util.TransactionUtils;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

import java.util.List;

/**
 * Designated manager operating EMV devices at the lowest level. It oversees the processing of
 * an Emv Request, oversees the processing of an Emv Reversal.
 */
public class EmvController implements com.telvofen.openedgemobile.emv.core.EmvCallback {
    // Holds last known transaction status
    public TransactionStatus status;

    //The device being currently processed
    public CardReader device;

    //Emv processor handling transaction stages according to the current mode.
    public TransactionHandler emvProcessor;

    //Whether the operation reads a card (TransactionUtils.isNotCreditOnline)
    private Boolean usesCardReader = true;

    //Handles Offline state of the device.
    public boolean offlineMode;

    //Listener notified about status changes; this is the context itself.
    private EmvCallback callback;

    //Context wrapper
    private Context context;

    //Holds the transaction data relevant to the active data
    private TransactionRequest transactionRequest;

    //A snapshot of the last response code for the device that was in operation.
    private DeviceResponse lastResponseCode;

    /**
     * Constructs the object.
     *
     * @param iContext The context in which the controller object is required,
     *                 it must implement EmvCallback
     */
    public EmvController(Context iContext) {
        // The context must implement EmvCallback or this cast throws ClassCastException. Status
        // events go straight to it.
        context = iContext;
        callback = (EmvCallback) iContext;
    }

    /**
     * Runs a message to the caller.
     *
     * @param iMessage the message to be shown
     */
    private void reportMessage(String iMessage) {
        if (callback != null)
            callback.onStatusChanged(status, iMessage);
    }

    /**
     * Runs status to caller.
     */
    private void reportStatus() {
        if (callback != null)
            callback.onStatusChanged(status, null);
    }

    /**
     * Defines gateway transaction finishing operation.
     */
    private void finishGatewayTransaction() {
        // Hands the callback to the handler so it reports the gateway outcome itself. GATEWAY_COM
        // is reported only when the last device response was not an EMV result, so
        // lastResponseCode must be current before this runs.
        emvProcessor.setListener(callback);
        if (lastResponseCode != DeviceResponse.EMV
                && lastResponseCode != DeviceResponse.EMV_FINISH
                && lastResponseCode != DeviceResponse.EMV_DECLINED_BY_CARD) {
            status = TransactionStatus.GATEWAY_COM;
            reportStatus();
        }
    }

    /**
     * caller should call this when a bluetooth connection is established
     */
    public final void onConnected() {
        // Status is set without being reported, and the request starts with no entry mode chosen.
        status = TransactionStatus.CONNECTED;
        emvProcessor.startRequest(device, EntryMode.NONE);
    }

    /**
     * caller starts transaction by invoking this method to do the initial conditions check.
     *
     * @param iRequest transaction properties data
     */
    public final void startTransaction(TransactionRequest iRequest) {
        boolean credit;
        boolean emvSupported = false;
        boolean defaultSupported = false;

        transactionRequest = iRequest;
        // Recomputed on every call. Together with offlineMode it decides whether a new reader is
        // built and connected, or the request goes straight to the handler.
        usesCardReader = TransactionUtils.isNotCreditOnline();

        // Offline mode still needs a network; without one the flow stops with NO_INTERNET.
        if (offlineMode && !TransactionUtils.isNetworkAvailable(context)) {
            status = TransactionStatus.NO_INTERNET;
            reportStatus();
        } else {
            if (usesCardReader && !offlineMode) {
                int deviceType = TransactionUtils.getDeviceTypeCode(context);
                CardReader device;
                // Device type codes start at 1. A code outside 1..indices.length throws
                // ArrayIndexOutOfBoundsException, and an unmapped index throws
                // IllegalArgumentException.
                switch (DeviceTypeMap.indices[deviceType - 1]) {
                    case 1:
                        device = new WalkerReader(context, this);
                        break;
                    case 2:
                        device = new NullReader(context, this);
                        break;
                    case 3:
                        device = new WalkerStubReader(context, this);
                        break;
                    case 4:
                        device = new NullSecondaryReader(context, this);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid Device Type!!");
                }

                this.device = device;
            }

            // On the offline path no reader is built, so the one from an earlier call, or null, is
            // used here.
            CardReader reader = this.device;
            if (reader != null) {
                credit = reader.supportsMode(ReaderCapability.CREDIT);
                emvSupported = reader.supportsMode(ReaderCapability.EMV_SUPPORTED);
                defaultSupported = reader.supportsMode(ReaderCapability.DEFAULT_PROCESSING);
            } else {
                credit = false;
            }

            // Credit with EMV uses the gateway handler, and credit with default processing uses
            // the default handler. Anything else, including no reader, uses the credit handler.
            this.emvProcessor = credit && emvSupported
                    ? (new GatewayTransactionHandler())
                    : (credit && defaultSupported
                    ? new DefaultTransactionHandler()
                    : new CreditTransactionHandler());

            // A validation error message ends the flow with INVALID_INPUT_DATA.
            String errorMessage = emvProcessor.validate();
            if (null != errorMessage) {
                status = TransactionStatus.INVALID_INPUT_DATA;
                reportMessage(errorMessage);
            } else if (usesCardReader && !offlineMode) {
                // this.device is always set here, because this branch runs only when a reader was
                // just built.
                if (this.device.supportsMode(ReaderCapability.BLUETOOTH)
                        && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    status = TransactionStatus.ENABLE_BLUETOOTH;
                    reportStatus();
                } else {
                    // Permissions still missing are handed to the caller to request. With none
                    // missing, the reader connects directly.
                    List<PermissionChecker> missingPermissions = this.device.listMissingPermissions();
                    if (missingPermissions != null && !missingPermissions.isEmpty()) {
                        this.callback.onPermissionsNeeded(missingPermissions);
                    } else {
                        this.status = TransactionStatus.CONNECTING;
                        this.reportStatus();
                        this.device.connect();
                    }
                }
            } else {
                // Offline path: the handler processes the request without card data.
                emvProcessor.processResponse(null, null, transactionRequest);
                finishGatewayTransaction();
            }
        }
    }

    /**
     * The device will trigger this callback upon response codes that it generates.
     * A detailed response code will be supplied along with this for logging and debugging purposes.
     *
     * @param iCode detailed response code.
     */
    @Override
    public final void onResponse(DeviceResponse iCode) {
        LogWriter.logDebug(EmvController.class.getSimpleName(), "onDeviceResponse: ResponseCodes: " + iCode.name());

        switch (iCode) {
            // The connection is not reported; the request starts right away.
            case BT_DEVICE_CONNECTED:
                status = TransactionStatus.CONNECTED;
                emvProcessor.startRequest(device, EntryMode.NONE);
                break;
            case SWIPE:
                status = TransactionStatus.SWIPE;
                reportStatus();
                break;
            case INSERT:
                status = TransactionStatus.INSERT;
                reportStatus();
                break;
            case DEVICE_FAILURE:
                status = TransactionStatus.DEFAULT_FAILURE;
                reportMessage(context.getString(R.string.default_failure));
                break;
            case DEVICE_INIT_ERROR:
                status = TransactionStatus.DEVICE_INIT_ERROR;
                reportStatus();
                break;
            case COULDNT_READ_CARD:
                status = TransactionStatus.CARD_READ_ERROR;
                reportStatus();
                break;
            case CARD_BLOCKED:
                status = TransactionStatus.TRANSACTION_CANCELED;
                reportMessage(context.getString(R.string.card_blocked));
                break;
            case KEY_FALL_BACK:
                status = TransactionStatus.KEY_FALL_BACK_REACHED;
                reportStatus();
                break;
            case CARD_REMOVED:
                status = TransactionStatus.TRANSACTION_CANCELED;
                reportMessage(context.getString(R.string.card_removed));
                break;
            case NO_CARD:
                status = TransactionStatus.CARD_TIMEOUT;
                reportStatus();
                break;
            case BAD_SWIPE:
                status = TransactionStatus.BAD_SWIPE;
                reportStatus();
                break;
            case MAX_TRIES_REACHED:
                status = TransactionStatus.MAXIMUM_TRIES_FOR_EMV_REACHED;
                reportStatus();
                break;
            case USE_ICC:
                status = TransactionStatus.USE_ICC;
                reportStatus();
                break;
            // Only shuts the reader down; status is left unchanged and nothing is reported.
            case FINAL_CARD_CONFIRM:
                device.shutdown();
                break;
            case BT_DEVICE_DISCONNECTED:
                status = TransactionStatus.DISCONNECTED;
                reportStatus();
                break;
            case BT_CONNECTION_TIMEOUT:
                status = TransactionStatus.COULDNT_CONNECT;
                reportStatus();
                break;
            // Status is updated but not reported before disconnecting.
            case CHECK_CARD_CANCELLED:
                status = TransactionStatus.CHECK_CARD_CANCELLED;
                device.disconnect();
                break;
            case EMV:
                // The handler starts the chip transaction before READING_CARD is reported.
                emvProcessor.startTransaction(device, transactionRequest, EntryMode.INSERT);
                status = TransactionStatus.READING_CARD;
                reportStatus();
                break;
            case APP_SELECTION_TIMEOUT:
                status = TransactionStatus.APP_SELECTION_TIMEOUT;
                reportStatus();
                break;
            case SWIPE_INSERT:
                status = TransactionStatus.SWIPE_OR_INSERT;
                reportStatus();
                break;
            default:
                status = TransactionStatus.UNKNOWN;
                reportStatus();
                break;
        }
        // Recorded for every code, including those mapped to UNKNOWN; finishGatewayTransaction
        // reads it.
        lastResponseCode = iCode;
    }

    /**
     * Will be triggered when EMV processes for the card are done.
     *
     * @param iCode     detailed response code.
     * @param iCardData data processed before the result was supplied.
     */
    @Override
    public final void onResponse(DeviceResponse iCode, CardData iCardData) {
        // iCardData must not be null, because its cardholder name is read unconditionally.
        boolean successTransaction = false;
        // Set first so finishGatewayTransaction below sees this result rather than the last device
        // response.
        lastResponseCode = iCode;

        // A null or empty name keeps the previously stored owner name.
        if (iCardData.cardholderName != null && iCardData.cardholderName.length() > 0) {
            TransactionSettings.ownerName = iCardData.cardholderName.trim();
        }

        switch (lastResponseCode) {
            case EMV_FINISH:
                successTransaction = emvProcessor.processReversal(iCardData, false);
                break;
            case EMV_DECLINED_BY_CARD:
                // While a retry is pending, no reversal is made; the retry check below then
                // reports GATEWAY_FAIL.
                if (!((AbstractTransactionHandler) emvProcessor).retryPending) {
                    successTransaction = emvProcessor.processReversal(iCardData, true);
                }
                break;
            // Falls through after marking the request offline, so fallback data goes through
            // processResponse like any other code.
            case EMV_FALLBACK:
                transactionRequest.offlineMode = true;
            default:
                successTransaction = emvProcessor.processResponse(iCardData, device.formatCommand(iCardData), transactionRequest);
                break;
        }

        // emvProcessor must be an AbstractTransactionHandler or this cast throws. A pending retry
        // outranks the success flag.
        if (((AbstractTransactionHandler) emvProcessor).retryPending) {
            status = TransactionStatus.GATEWAY_FAIL;
            reportStatus();
        } else if (successTransaction) {
            finishGatewayTransaction();
        } else {
            status = TransactionStatus.DEFAULT_FAILURE;
            reportMessage(context.getString(R.string.default_failure));
        }
    }

    /**
     * Hands the card's application list to the caller to choose from.
     *
     * @param iApplications the applications on the card
     */
    @Override
    public final void onApplicationList(List<String> iApplications) {
        callback.onApplicationList(iApplications);
    }

    /**
     * Cancels the current check card operation on the device.
     */
    public final void cancelCheckCard() {
        LogWriter.logDebug(EmvController.class.getSimpleName(), "cancelCheckCard");
        // Re-initializes the reader to abandon the card check. It needs a reader set by
        // startTransaction.
        device.initialize();
    }

}
