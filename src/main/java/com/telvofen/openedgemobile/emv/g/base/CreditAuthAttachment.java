/*
 * Authorization request that appends EMV fields to the sale-style body. The attachment starts as a
 * fresh EmvTransactionFields and is replaced by onResponse. buildBody serializes it with the auth
 * transaction kind after SaleTransaction's tags.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.EmvTransactionFields;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.TransactionKind;

public class CreditAuthAttachment extends CreditAuth implements ResponseListener {
    private EmvTransactionFields attachment = new EmvTransactionFields();

    public CreditAuthAttachment() {}

    @Override
    public final String buildBody() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.buildBody());
        // A null passed to onResponse drops the EMV block instead of failing.
        if (this.attachment != null) {
            builder.append(this.attachment.toXml(TransactionKind.CreditAuthTransaction));
        }

        return builder.toString();
    }

    @Override
    public final void onResponse(EmvTransactionFields attachment) {
        this.attachment = attachment;
    }
}
