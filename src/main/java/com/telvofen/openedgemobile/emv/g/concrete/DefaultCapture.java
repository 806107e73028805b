/*
 * Capture request preset to the US country kind and US currency code, both assigned in the
 * constructor after the parent constructors have run.
 */
package com.telvofen.openedgemobile.emv.g.concrete;

import com.telvofen.openedgemobile.emv.g.base.CaptureTransaction;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CurrencyCode;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CountryType;

public final class DefaultCapture extends CaptureTransaction {
    public DefaultCapture() {
        countryCode = CountryType.usKind;
        currencyCode = CurrencyCode.usCode;
    }
}
