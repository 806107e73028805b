/*
 * Abstract sale request that appends EMV fields, serialized for the sale transaction kind, after
 * the sale body. The public attachment field can be set directly or replaced through onResponse. A
 * null value leaves the block out.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.EmvTransactionFields;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.TransactionKind;

public abstract class CreditSaleWithAttachment extends CreditSale implements ResponseListener {
    public EmvTransactionFields attachment = new EmvTransactionFields();

    public CreditSaleWithAttachment() {
    }

    @Override
    public final String buildBody() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.buildBody());
        if (this.attachment != null) {
            builder.append(this.attachment.toXml(TransactionKind.CreditSaleTransaction));
        }

        return builder.toString();
    }

    @Override
    public final void onResponse(EmvTransactionFields attachment) {
        this.attachment = attachment;
    }
}
