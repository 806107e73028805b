package com.telvofen.openedgemobile.emv.response;

import com.telvofen.openedgemobile.emv.transaction.GatewayTypes;
import com.telvofen.openedgemobile.emv.device.CardType.EntryMode;
import com.telvofen.openedgemobile.d.transaction.TransactionType;

/**
 * Until a read fills it in, this reports the US country code and swipe entry.
 */
public final class CardReadInfo {
    public int readerType = GatewayTypes.CountryCode.usCode;
    public TransactionType reader;
    public EntryMode entryMode = EntryMode.SWIPE;
    public String status;
    public String detail;
}
