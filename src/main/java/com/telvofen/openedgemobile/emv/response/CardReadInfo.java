package com.telvofen.openedgemobile.emv.response;

import com.telvofen.openedgemobile.emv.transaction.GatewayTypes;
import com.telvofen.openedgemobile.emv.device.CardType.EntryMode;
import com.telvofen.openedgemobile.d.transaction.TransactionType;

/**
 * Until a read fills it in, this reports the US currency code and swipe entry.
 */
public final class CardReadInfo {
    public int currencyCode = GatewayTypes.CurrencyCode.usCode;
    public TransactionType transactionType;
    public EntryMode entryMode = EntryMode.SWIPE;
    public String amount;
    public String cashbackAmount;
}
