/*
 * Builds a receipt-fetch request: the base credential tags from buildFields, then receipt format,
 * signature line, function name, copy label and the target transaction id.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.XmlElementFormatter;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.RequestKind;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.XmlTag;

public final class ReceiptRequest extends GatewayRequest {

    /**
     * Sent as the TransactionID tag; this class does not use the inherited transactionId field.
     */
    public String receiptTransactionId;

    /**
     * These text defaults are sent unchanged unless the caller overwrites the public fields.
     */
    public String receiptFormat = "TEXT_AND_SIGNATURE";
    public String receiptSignatureLine = "TRUE";
    public String function = "GetReceipt";
    public String receiptCopyLabel = "CUSTOMER_COPY";

    @Override
    final String buildBody() {
        String xml = "";
        // buildFields adds its transaction-only block only for RequestKind.transaction.
        xml += buildFields(RequestKind.receipt);
        xml += XmlElementFormatter.wrapTag(XmlTag.ReceiptFormat, this.receiptFormat);
        xml += XmlElementFormatter.wrapTag(XmlTag.ReceiptSignatureLine, this.receiptSignatureLine);
        xml += XmlElementFormatter.wrapTag(XmlTag.Function, this.function);
        xml += XmlElementFormatter.wrapTag(XmlTag.ReceiptCopyLabel, this.receiptCopyLabel);
        xml += XmlElementFormatter.wrapTag(XmlTag.TransactionID, this.receiptTransactionId);
        return xml;
    }
}
