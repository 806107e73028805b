/*
 * Return with an EMV attachment, preset to the US country kind and currency code; the enabled
 * attachment and body come from ReturnWithAttachment.
 */
package com.telvofen.openedgemobile.emv.g.concrete;

import com.telvofen.openedgemobile.emv.g.base.ReturnWithAttachment;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CurrencyCode;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CountryType;

public final class DefaultReturnWithAttachment extends ReturnWithAttachment {
    public DefaultReturnWithAttachment() {
        countryCode = CountryType.usKind;
        currencyCode = CurrencyCode.usCode;
    }
}
