/*
 * Collects the shared flow for transaction handlers. startTransaction and startRequest fill the
 * single readInfo object and start the reader. setListener stores the callback and starts a
 * DirectToGatewayTask whose messages reach the inner Handler. That Handler routes each message to
 * the subclass hooks notifyStatus or onFailure, using the reader stored by startRequest.
 * processResponse builds a gateway request through createRequest and then prepareRequestData, and
 * stores its XML in TransactionSettings. handleResponseCode turns the gateway ResponseCode into a
 * status for the listener.
 */
package com.telvofen.openedgemobile.emv.handler.base;

import android.os.Handler;
import android.os.Message;

import com.telvofen.openedgemobile.d.transaction.TransactionRequest;
import com.telvofen.openedgemobile.d.transaction.TransactionType;
import com.telvofen.openedgemobile.emv.EmvCallback;
import com.telvofen.openedgemobile.emv.TransactionStatuses.TransactionStatus;
import com.telvofen.openedgemobile.emv.device.CardType;
import com.telvofen.openedgemobile.emv.reader.CardReader;
import com.telvofen.openedgemobile.emv.response.CardData;
import com.telvofen.openedgemobile.emv.response.CardReadInfo;
import com.telvofen.openedgemobile.emv.g.base.GatewayRequest;
import com.telvofen.openedgemobile.emv.handler.TransactionHandler;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.legacy.xweb.directtogateway.DirectToGatewayTask;

/**
 * Base class for transaction handlers.
 */
public abstract class AbstractTransactionHandler implements TransactionHandler {

    /**
     * Set only by startRequest; the message Handler passes it to notifyStatus and onFailure, so
     * startRequest must run before the gateway task reports back.
     */
    protected CardReader reader;

    /**
     * Assigned by processResponse before createRequest runs, so subclasses can read the request
     * while building the gateway payload.
     */
    public TransactionRequest request;

    /**
     * One instance is reused for every call, so a value set by startTransaction (amount, type)
     * stays in place for a later startRequest unless it is overwritten.
     */
    public CardReadInfo readInfo = new CardReadInfo();

    /**
     * Never assigned in this class; subclasses set it, as GatewayTransactionHandler.createRequest
     * does, and read it back when the response arrives.
     */
    public TransactionType transactionType;

    /**
     * Set by GatewayTransactionHandler when the gateway answers with response code 001 or 002.
     */
    public boolean retryPending = false;

    /**
     * Stays null until setListener runs, and while it is null dispatchStatus drops every status.
     */
    private EmvCallback listener;

    /**
     * Receives messages from the DirectToGatewayTask started in setListener. what == 1 runs
     * notifyStatus; any other value is treated as a failure. Both get the reader stored by
     * startRequest, which is null if startRequest has not run.
     */
    private final Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {

            try {
                // Logs every incoming message before it is routed, including failures.
                LogWriter.logProgress(getClass().getSimpleName(), "Message "
                        + msg.toString());

                switch (msg.what) {
                    case 1: {
                        notifyStatus(reader);
                    }
                    break;
                    default: {
                        onFailure(reader);
                    }
                    break;
                }

            } catch (Exception e) {
                // Catching here keeps an exception thrown by a subclass hook from escaping
                // handleMessage; it is only logged.
                LogWriter.logError(AbstractTransactionHandler.class.getSimpleName(),
                        e);
            }
        }


    };

    /**
     * May return null: GatewayTransactionHandler does this for types it does not list, and
     * SimpleTransactionHandler always does.
     */
    public abstract GatewayRequest createRequest(TransactionType type);

    @Override
    public final String validate() {
        // Delegates entirely to the static settings check, so subclasses cannot change validation.
        return TransactionSettings.validate();
    }

    /**
     * Handles the gateway response once the request has completed
     */
    public abstract void notifyStatus(CardReader reader);

    @Override
    public final void startTransaction(CardReader reader,
                                       TransactionRequest request, CardType.EntryMode entryMode) {
        // Unlike startRequest, this does not store the reader, so messages handled later still use
        // whatever reader startRequest stored.
        this.readInfo.amount = request.amount;
        this.readInfo.transactionType = request.transactionType;
        this.readInfo.entryMode = entryMode;
        reader.startEmvTransaction(this.readInfo);
    }

    @Override
    public void startRequest(CardReader reader, CardType.EntryMode entryMode) {
        this.reader = reader;
        // The requested mode is stored first and is replaced only when it is NONE.
        this.readInfo.entryMode = entryMode;

        // Pick the widest entry mode the reader supports
        if (entryMode == CardType.EntryMode.NONE) {
            // Example: a reader with SWIPE and TAP but no INSERT fails the first two tests because
            // canEmv is false, and falls to SWIPE. A reader with no capabilities also ends up with
            // SWIPE.
            boolean canMag = reader.supportsMode(CardType.ReaderCapability.SWIPE);
            boolean canEmv = reader.supportsMode(CardType.ReaderCapability.INSERT);
            boolean canNfc = reader.supportsMode(CardType.ReaderCapability.TAP);
            if (canMag && canEmv && canNfc) {
                this.readInfo.entryMode = CardType.EntryMode.SWIPE_OR_INSERT_OR_TAP;
            } else if (canMag && canEmv) {
                this.readInfo.entryMode = CardType.EntryMode.SWIPE_OR_INSERT;
            } else if (canEmv) {
                this.readInfo.entryMode = CardType.EntryMode.INSERT;
            } else {
                this.readInfo.entryMode = CardType.EntryMode.SWIPE;
            }
        }

        // Starts card detection with the resolved entry mode in readInfo.
        reader.startCheckCard(this.readInfo);

    }

    /**
     * @param status
     */
    public final void dispatchStatus(TransactionStatus status) {
        if (this.listener != null) {
            // Statuses always carry null as the second argument.
            this.listener.onStatusChanged(status, null);
        }
    }

    @Override
    public final void setListener(EmvCallback callback) {
        // The listener is stored before the task starts, so statuses dispatched from the task's
        // messages can reach it.
        this.listener = callback;
        // Initialize DirectToGatewayTask
        new DirectToGatewayTask(handler).execute();

    }

    public abstract void prepareRequestData(GatewayRequest request,
                                            CardData data, String EMVdata);

    /**
     * Handles a failed gateway request
     */
    public abstract void onFailure(CardReader reader);


    @Override
    public final boolean processResponse(CardData cardData, String EMVData,
                                         TransactionRequest request) {
        // Must be stored before createRequest because the request type is read from this.request.
        this.request = request;

        GatewayRequest xmlRequest = createRequest(this.request.transactionType);
        prepareRequestData(xmlRequest, cardData, EMVData);

        // Returns true only when the request produced XML; on null nothing is written to
        // TransactionSettings.
        String payload = xmlRequest.toXml();
        if (payload != null) {
            TransactionSettings.setRequestXml(payload);
            return true;
        }
        return false;
    }

    public final void handleResponseCode() {
        // String.valueOf turns a missing value into "null", which matches no case and dispatches
        // GATEWAY_FAIL. Codes 000 and 011 both give GATEWAY_SUCCESS.
        switch (String.valueOf(TransactionSettings.getResponseValue("ResponseCode"))) {
            case "007":
                this.dispatchStatus(TransactionStatus.GATEWAY_PARTIAL_APPROVAL);
                break;
            case "000":
            case "011":
                this.dispatchStatus(TransactionStatus.GATEWAY_SUCCESS);
                break;
            case "032":
                this.dispatchStatus(TransactionStatus.ZERO_DOLLAR_AUTH_APPROVED);
                break;
            default:
                this.dispatchStatus(TransactionStatus.GATEWAY_FAIL);
                break;
        }
    }

}
