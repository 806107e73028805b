/*
 * Void request preset to the US country kind and US currency code; the reason code default and the
 * body come from VoidTransaction.
 */
package com.telvofen.openedgemobile.emv.g.concrete;

import com.telvofen.openedgemobile.emv.g.base.VoidTransaction;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CurrencyCode;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CountryType;

public final class DefaultVoid extends VoidTransaction {
    public DefaultVoid() {
        countryCode = CountryType.usKind;
        currencyCode = CurrencyCode.usCode;
    }
}
