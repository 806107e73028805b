/*
 * Concrete form of the abstract sale-with-attachment request, setting the US country kind and US
 * currency code; the attachment and body logic are inherited.
 */
package com.telvofen.openedgemobile.emv.g.concrete;

import com.telvofen.openedgemobile.emv.g.base.CreditSaleWithAttachment;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CurrencyCode;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CountryType;

public final class DefaultCreditSaleWithAttachment extends CreditSaleWithAttachment {
    public DefaultCreditSaleWithAttachment() {
        countryCode = CountryType.usKind;
        currencyCode = CurrencyCode.usCode;
    }
}
