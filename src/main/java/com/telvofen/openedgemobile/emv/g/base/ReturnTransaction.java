/*
 * Return request built from the addressed body with TransactionID appended last. The constructor
 * switches the type to credit return after the parent constructors have run.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.XmlElementFormatter;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.TransactionKind;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.XmlTag;

public class ReturnTransaction extends AddressedTransaction {
    public ReturnTransaction() {
        this.transactionType = TransactionKind.CreditReturnTransaction;
    }

    @Override
    public String buildBody() {
        String result = super.buildBody();
        result += XmlElementFormatter.wrapTag(XmlTag.TransactionID, this.transactionId);
        return result;
    }
}
