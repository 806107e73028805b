/*
 * Credit sale preset to the US country kind and US currency code; the body and transaction type
 * are inherited from CreditSale.
 */
package com.telvofen.openedgemobile.emv.g.concrete;

import com.telvofen.openedgemobile.emv.g.base.CreditSale;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CurrencyCode;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CountryType;

public final class DefaultCreditSale extends CreditSale {
    public DefaultCreditSale() {
        countryCode = CountryType.usKind;
        currencyCode = CurrencyCode.usCode;
    }
}
