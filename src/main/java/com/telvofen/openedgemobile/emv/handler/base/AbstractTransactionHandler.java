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

    protected CardReader context;

    public TransactionRequest request;

    public CardReadInfo result = new CardReadInfo();

    public TransactionType transactionType;

    public boolean retryPending = false;

    private EmvCallback listener;

    /**
     * Receives messages from the DirectToGatewayTask started in setListener. what == 1 runs
     * notifyStatus; any other value is treated as a failure. Both get the context stored by
     * startRequest, which is null if startRequest has not run.
     */
    private final Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {

            try {
                LogWriter.logProgress(getClass().getSimpleName(), "Message "
                        + msg.toString());

                switch (msg.what) {
                    case 1: {
                        notifyStatus(context);
                    }
                    break;
                    default: {
                        onFailure(context);
                    }
                    break;
                }

            } catch (Exception e) {
                LogWriter.logError(AbstractTransactionHandler.class.getSimpleName(),
                        e);
            }
        }


    };

    public abstract GatewayRequest createRequest(TransactionType type);

    @Override
    public final String getName() {
        return TransactionSettings.validate();
    }

    /**
     * Handles the gateway response once the request has completed
     */
    public abstract void notifyStatus(CardReader context);

    @Override
    public final void startTransaction(CardReader context,
                                       TransactionRequest request, CardType.EntryMode entryMode) {
        this.result.status = request.amount;
        this.result.reader = request.transactionType;
        this.result.entryMode = entryMode;
        context.startEmvTransaction(this.result);
    }

    @Override
    public void startRequest(CardReader context, CardType.EntryMode entryMode) {
        this.context = context;
        this.result.entryMode = entryMode;

        // Pick the widest entry mode the reader supports
        if (entryMode == CardType.EntryMode.NONE) {
            boolean canMag = context.supportsMode(CardType.ReaderCapability.SWIPE);
            boolean canEmv = context.supportsMode(CardType.ReaderCapability.INSERT);
            boolean canNfc = context.supportsMode(CardType.ReaderCapability.TAP);
            if (canMag && canEmv && canNfc) {
                this.result.entryMode = CardType.EntryMode.SWIPE_OR_INSERT_OR_TAP;
            } else if (canMag && canEmv) {
                this.result.entryMode = CardType.EntryMode.SWIPE_OR_INSERT;
            } else if (canEmv) {
                this.result.entryMode = CardType.EntryMode.INSERT;
            } else {
                this.result.entryMode = CardType.EntryMode.SWIPE;
            }
        }

        context.startCheckCard(this.result);

    }

    /**
     * @param status
     */
    public final void dispatchStatus(TransactionStatus status) {
        // Statuses are dropped silently when no listener is set.
        if (this.listener != null) {
            this.listener.onStatusChanged(status, null);
        }
    }

    @Override
    public final void setListener(EmvCallback callback) {
        this.listener = callback;
        // Initialize DirectToGatewayTask
        new DirectToGatewayTask(handler).execute();

    }

    public abstract void prepareRequestData(GatewayRequest request,
                                            CardData data, String EMVdata);

    /**
     * Handles a failed gateway request
     */
    public abstract void onFailure(CardReader context);


    @Override
    public final boolean processResponse(CardData cardData, String EMVData,
                                         TransactionRequest request) {
        this.request = request;

        GatewayRequest xmlRequest = createRequest(this.request.transactionType);
        prepareRequestData(xmlRequest, cardData, EMVData);

        String payload = xmlRequest.toXml();
        // A null payload returns false and leaves the previously stored request XML in place.
        if (payload != null) {
            TransactionSettings.setRequestXml(payload);
            return true;
        }
        return false;
    }

    public final void handleResponseCode() {
        // Reads the literal key "ResponseCode". Any code other than the four listed, including an
        // empty one, ends as GATEWAY_FAIL.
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
