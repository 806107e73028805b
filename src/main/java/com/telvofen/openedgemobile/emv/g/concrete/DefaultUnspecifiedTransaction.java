package com.telvofen.openedgemobile.emv.g.concrete;

import com.telvofen.openedgemobile.emv.g.base.EmvDataRequest;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CurrencyCode;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CountryType;

/**
 * Plain EmvDataRequest with no transaction subtype; this constructor only sets the country and
 * currency defaults.
 */
public final class DefaultUnspecifiedTransaction extends EmvDataRequest {
    public DefaultUnspecifiedTransaction() {
        countryCode = CountryType.usKind;
        currencyCode = CurrencyCode.usCode;
    }
}
