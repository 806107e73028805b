/*
 * Abstract base for sale and auth requests. It appends gratuity and tax after the addressed body
 * and defaults the type to credit sale, which subclasses may override.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.XmlElementFormatter;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.TransactionKind;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.XmlTag;

public abstract class SaleTransaction extends AddressedTransaction {
    private String gratuityAmount;
    private String taxAmount;

    protected SaleTransaction() {
        gratuityAmount = "";
        taxAmount = "";
        transactionType = TransactionKind.CreditSaleTransaction;
    }

    @Override
    public String buildBody() {
        String result = super.buildBody();
        // Only the exact strings "0.00" and "0" are skipped; "0.0", or the default empty string,
        // still goes to wrapTag.
        if (!gratuityAmount.equals("0.00") && !gratuityAmount.equals("0")) {
            result += XmlElementFormatter.wrapTag(XmlTag.GratuityAmount, gratuityAmount);
        }

        if (!taxAmount.equals("0.00") && !taxAmount.equals("0")) {
            result += XmlElementFormatter.wrapTag(XmlTag.TaxAmount, taxAmount);
        }

        return result;
    }
}
