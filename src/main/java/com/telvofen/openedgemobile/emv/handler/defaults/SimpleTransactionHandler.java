package com.telvofen.openedgemobile.emv.handler.defaults;

import com.telvofen.openedgemobile.d.transaction.TransactionType;
import com.telvofen.openedgemobile.emv.device.CardType;
import com.telvofen.openedgemobile.emv.reader.CardReader;
import com.telvofen.openedgemobile.emv.response.CardData;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes;
import com.telvofen.openedgemobile.emv.g.base.GatewayRequest;
import com.telvofen.openedgemobile.emv.handler.base.AbstractTransactionHandler;

/**
 * Stub class for un-specified transaction handling.
 */
public class SimpleTransactionHandler extends AbstractTransactionHandler {

    @Override
    public final GatewayRequest createRequest(TransactionType type) {
        // Always null, so this handler builds no gateway request of its own.
        return null;
    }

    @Override
    public final void notifyStatus(CardReader reader) {
        // Do nothing
    }

    @Override
    public final void startRequest(CardReader reader, CardType.EntryMode entryMode) {
        // Does not call super, so the reader is never stored and the entry mode is not resolved.
        // Only currencyCode changes.
        readInfo.currencyCode = GatewayTypes.CurrencyCode.canadaCode;
    }

    @Override
    public final void prepareRequestData(GatewayRequest request,
                                         CardData data, String EMVdata) {
        // Do nothing
    }

    @Override
    public final void onFailure(CardReader reader) {
        // Do nothing
    }

    @Override
    public final boolean processReversal(CardData cardData, boolean isVoid) {
        return false;
    }

}
