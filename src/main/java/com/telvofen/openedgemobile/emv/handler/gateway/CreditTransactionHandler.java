/*
 * Builds plain credit requests and reports outcomes from the gateway response code alone.
 * createRequest picks the request class from the transaction type, falling back to the type
 * EdgeExpress stored in the response extras. notifyStatus and onFailure turn the result into a
 * status, and a reversal is never attempted.
 */
package com.telvofen.openedgemobile.emv.handler.gateway;

import com.telvofen.openedgemobile.d.transaction.TransactionType;
import com.telvofen.openedgemobile.emv.TransactionStatuses.TransactionStatus;
import com.telvofen.openedgemobile.emv.g.base.GatewayRequest;
import com.telvofen.openedgemobile.emv.g.concrete.DefaultCapture;
import com.telvofen.openedgemobile.emv.g.concrete.DefaultCreditAuth;
import com.telvofen.openedgemobile.emv.g.concrete.DefaultCreditSale;
import com.telvofen.openedgemobile.emv.g.concrete.DefaultReturn;
import com.telvofen.openedgemobile.emv.g.concrete.DefaultUpdate;
import com.telvofen.openedgemobile.emv.g.concrete.DefaultVoid;
import com.telvofen.openedgemobile.emv.reader.CardReader;
import com.telvofen.openedgemobile.emv.response.CardData;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

/**
 * Handler for transactions without EMV card data: the card-less operations (void, return, update,
 * online capture, alias) and readers that are not EMV readers. The gateway code alone decides the
 * outcome, and there is nothing to reverse on a card.
 */
public final class CreditTransactionHandler extends BaseGatewayHandler {

    /**
     * A null or UNKNOWN type is replaced from TransactionSettings.getResponseExtras, which is
     * state shared with the rest of the flow, so the result depends on what that map holds when
     * this runs.
     */
    @Override
    public GatewayRequest createRequest(TransactionType type) {
        // EdgeExpress requests name their type (TRANSACTIONTYPE) in a form TransactionType does not
        // read, such as CREDITONLINECAPTURE.
        if (type == null || type == TransactionType.UNKNOWN) {
            type = edgeExpressType(TransactionSettings.getResponseExtras().get("TRANSACTIONTYPE"));
        }
        switch (type) {
            case CreditSaleTransaction:
                return new DefaultCreditSale();
            case CreditAuthTransaction:
                return new DefaultCreditAuth();
            case CreditUpdateTransaction:
                return new DefaultUpdate();
            case CreditVoidTransaction:
                return new DefaultVoid();
            case CreditReturnTransaction:
                return new DefaultReturn();
            case CreditOnlineCaptureTransaction:
                return new DefaultCapture();
            // Any other type, including UNKNOWN when the extras name nothing usable, gives null,
            // so callers must handle a null request.
            default:
                return null;
        }
    }

    @Override
    public void notifyStatus(CardReader reader) {
        // The reader argument is not used here.
        handleResponseCode();
    }

    @Override
    public void onFailure(CardReader reader) {
        // Every failure is reported as the gateway being unreachable, whatever the reader's state.
        dispatchStatus(TransactionStatus.GATEWAY_NOT_REACHABLE);
    }

    @Override
    public boolean processReversal(CardData cardData, boolean isVoid) {
        // Returns false for voids and for every other transaction.
        return false;
    }

    private static TransactionType edgeExpressType(String name) {
        // A null name (no TRANSACTIONTYPE in the extras) gives UNKNOWN, which createRequest then
        // maps to null.
        if (name == null) {
            return TransactionType.UNKNOWN;
        }
        // TransactionType.fromName reads the other EdgeExpress names (CREDITSALE, CREDITVOID, ...).
        return name.equals("CREDITONLINECAPTURE") ? TransactionType.CreditOnlineCaptureTransaction : TransactionType.fromName(name);
    }
}
