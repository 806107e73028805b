/*
 * Concrete form of the abstract update-with-attachment request, assigning the US country kind and
 * US currency code in its constructor.
 */
package com.telvofen.openedgemobile.emv.g.concrete;

import com.telvofen.openedgemobile.emv.g.base.UpdateWithAttachment;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CurrencyCode;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CountryType;

public final class DefaultUpdateWithAttachment extends UpdateWithAttachment {
    public DefaultUpdateWithAttachment() {
        countryCode = CountryType.usKind;
        currencyCode = CurrencyCode.usCode;
    }
}
