/*
 * Abstract update request that appends EMV fields, serialized for the update transaction kind,
 * after the update body. The attachment is replaced through onResponse or the public field, and
 * null leaves it out. The attachment is appended even when summaryOnly is set.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.EmvTransactionFields;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.TransactionKind;

public abstract class UpdateWithAttachment extends UpdateTransaction implements ResponseListener {
    public EmvTransactionFields attachment = new EmvTransactionFields();

    public UpdateWithAttachment() {
    }

    @Override
    public final String buildBody() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.buildBody());
        if (this.attachment != null) {
            builder.append(this.attachment.toXml(TransactionKind.CreditUpdateTransaction));
        }

        return builder.toString();
    }

    @Override
    public final void onResponse(EmvTransactionFields attachment) {
        this.attachment = attachment;
    }
}
