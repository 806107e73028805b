/*
 * CaptureOnly variant that sets the US country kind and US currency code in its constructor; body
 * building is unchanged from CaptureTransaction.
 */
package com.telvofen.openedgemobile.emv.g.concrete;

import com.telvofen.openedgemobile.emv.g.base.CaptureOnly;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CurrencyCode;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CountryType;

public final class DefaultCaptureOnly extends CaptureOnly {
    public DefaultCaptureOnly() {
        countryCode = CountryType.usKind;
        currencyCode = CurrencyCode.usCode;
    }
}
