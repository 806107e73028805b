/*
 * Sale-style request whose constructor replaces SaleTransaction's default type with credit
 * authorization.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.TransactionKind;

public class CreditAuth extends SaleTransaction {
    public CreditAuth() {
        transactionType = TransactionKind.CreditAuthTransaction;
    }
}
