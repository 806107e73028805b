/*
 * Credit authorization preset to the US country kind and US currency code; everything else,
 * including the body, comes from CreditAuth.
 */
package com.telvofen.openedgemobile.emv.g.concrete;

import com.telvofen.openedgemobile.emv.g.base.CreditAuth;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CurrencyCode;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CountryType;

public final class DefaultCreditAuth extends CreditAuth {
    public DefaultCreditAuth() {
        countryCode = CountryType.usKind;
        currencyCode = CurrencyCode.usCode;
    }
}
