/*
 * Return request that appends EMV fields after the return body, including its trailing
 * TransactionID. The constructor sets enabledFlag on the initial attachment. An attachment passed
 * to onResponse replaces it as given, and null drops the block.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.EmvTransactionFields;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.TransactionKind;

public class ReturnWithAttachment extends ReturnTransaction implements ResponseListener {
    private EmvTransactionFields attachment = new EmvTransactionFields();

    public ReturnWithAttachment() {
        this.attachment.enabledFlag = true;
    }

    @Override
    public final String buildBody() {
        String result = super.buildBody();
        if (this.attachment != null) {
            result += this.attachment.toXml(TransactionKind.CreditReturnTransaction);
        }
        return result;
    }

    @Override
    public final void onResponse(EmvTransactionFields attachment) {
        this.attachment = attachment;
    }
}
