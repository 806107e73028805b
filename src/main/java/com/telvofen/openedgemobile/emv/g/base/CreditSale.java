/*
 * Concrete sale request that sets the credit sale transaction type again, the same value
 * SaleTransaction already set.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.TransactionKind;

public class CreditSale extends SaleTransaction {
    public CreditSale() {
        transactionType = TransactionKind.CreditSaleTransaction;
    }
}
