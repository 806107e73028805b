package com.telvofen.openedgemobile.emv.handler;

import com.telvofen.openedgemobile.d.transaction.TransactionRequest;
import com.telvofen.openedgemobile.emv.EmvCallback;
import com.telvofen.openedgemobile.emv.device.CardType;
import com.telvofen.openedgemobile.emv.reader.CardReader;
import com.telvofen.openedgemobile.emv.response.CardData;

/**
 * In the shown implementations, processResponse and processReversal return true only after a
 * request payload has been stored with TransactionSettings.setRequestXml. False means nothing new
 * was stored.
 */
public interface TransactionHandler {
    /**
     * @return null when the transaction settings are acceptable, otherwise a message
     */
    String validate();

    /**
     * Start a new transaction
     *
     * @param reader
     * @param request
     * @param requestedInterface
     */
    void startTransaction(CardReader reader, TransactionRequest request,
                          CardType.EntryMode requestedInterface);

    /**
     * Start reading a card with the requested interface.
     *
     * @param reader
     * @param requestedInterface
     */
    void startRequest(CardReader reader, CardType.EntryMode requestedInterface);

    /**
     * @param callback a listener for completion
     */
    void setListener(EmvCallback callback);

    /**
     * Build the gateway request for the card data
     *
     * @param cardData
     * @param xml
     * @param request
     */
    boolean processResponse(CardData cardData, String xml,
                            TransactionRequest request);

    /**
     * Build a reversal request
     *
     * @param cardData
     * @param isVoid
     */
    boolean processReversal(CardData cardData, boolean isVoid);

}
