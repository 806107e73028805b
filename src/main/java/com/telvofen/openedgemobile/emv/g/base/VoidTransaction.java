/*
 * Builds a void request body directly from GatewayRequest's shared fields, without the sale-style
 * tags from Transaction. Tags are added as amount, reason code, receipt format and transaction id,
 * then order id only when needed, then invoice number.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.TransactionLookup;
import com.telvofen.openedgemobile.emv.transaction.XmlElementFormatter;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.RequestKind;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.ReasonCodes;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.OutputFormat;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.TransactionKind;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.XmlTag;

/**
 * Void request. The reason code defaults to ReasonCodes.tenthCode, and reasonCodeOf maps it to
 * text.
 */
public class VoidTransaction extends GatewayRequest {
    public String amount;
    public int reasonCode;
    public OutputFormat receiptFormat;
    public String invoiceNumber;

    public VoidTransaction() {
        this.amount = "";
        this.reasonCode = ReasonCodes.tenthCode;
        this.receiptFormat = OutputFormat.TEXT_AND_XML;
        this.invoiceNumber = "";
        transactionType = TransactionKind.CreditVoidTransaction;
    }

    @Override
    String buildBody() {
        String result = this.buildFields(RequestKind.transaction);
        result += XmlElementFormatter.wrapTag(XmlTag.Amount, this.amount);
        result += XmlElementFormatter.wrapTag(XmlTag.ReasonCode,
                TransactionLookup.reasonCodeOf(this.reasonCode));
        // Unlike the other bodies, the receipt format comes from the field via toString, so
        // changing receiptFormat changes what is sent.
        result += XmlElementFormatter.wrapTag(XmlTag.ReceiptFormat, this.receiptFormat.toString());
        result += XmlElementFormatter.wrapTag(XmlTag.TransactionID, this.transactionId);
        // The order id is only sent when no transaction id made it into the body
        if (!result.contains(XmlTag.TransactionID.toString())) {
            result += XmlElementFormatter.wrapTag(XmlTag.OrderID, this.orderId);
        }

        // The invoice number is sent as stored, with no length cut here, unlike the 25-character
        // cut in CaptureTransaction.
        result += XmlElementFormatter.wrapTag(XmlTag.InvoiceNumber, this.invoiceNumber);
        return result;
    }
}
