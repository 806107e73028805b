/*
 * Creates a void request that carries EMV data, with US country and currency already set.
 */
package com.telvofen.openedgemobile.emv.g.concrete;

import com.telvofen.openedgemobile.emv.g.base.EmvDataRequest;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CurrencyCode;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CountryType;

/**
 * Void with EMV data (an EmvDataRequest, typed CreditVoidTransaction); this constructor only
 * sets the country and currency defaults.
 */
public final class DefaultEmvVoid extends EmvDataRequest {
    public DefaultEmvVoid() {
        // Any other field keeps what EmvDataRequest gives it.
        countryCode = CountryType.usKind;
        currencyCode = CurrencyCode.usCode;
    }
}
