/*
 * Authorization with an EMV attachment, preset to the US country kind and currency code; the
 * attachment handling and body come from CreditAuthAttachment.
 */
package com.telvofen.openedgemobile.emv.g.concrete;

import com.telvofen.openedgemobile.emv.g.base.CreditAuthAttachment;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CurrencyCode;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CountryType;

public final class DefaultCreditAuthAttachment extends CreditAuthAttachment {
    public DefaultCreditAuthAttachment() {
        countryCode = CountryType.usKind;
        currencyCode = CurrencyCode.usCode;
    }
}
