/*
 * Return request preset to the US country kind and US currency code, with the addressed body and
 * trailing TransactionID inherited unchanged.
 */
package com.telvofen.openedgemobile.emv.g.concrete;

import com.telvofen.openedgemobile.emv.g.base.ReturnTransaction;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CurrencyCode;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CountryType;

public final class DefaultReturn extends ReturnTransaction {
    public DefaultReturn() {
        countryCode = CountryType.usKind;
        currencyCode = CurrencyCode.usCode;
    }
}
