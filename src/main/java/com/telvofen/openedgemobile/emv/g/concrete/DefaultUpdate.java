/*
 * Update request preset to the US country kind and US currency code; summaryOnly and the
 * optional-field logic are inherited from UpdateTransaction.
 */
package com.telvofen.openedgemobile.emv.g.concrete;

import com.telvofen.openedgemobile.emv.g.base.UpdateTransaction;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CurrencyCode;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CountryType;

public final class DefaultUpdate extends UpdateTransaction {
    public DefaultUpdate() {
        countryCode = CountryType.usKind;
        currencyCode = CurrencyCode.usCode;
    }
}
