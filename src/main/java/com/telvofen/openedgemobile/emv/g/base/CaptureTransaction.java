/*
 * Builds a capture request body from GatewayRequest's shared fields plus amount, transaction id,
 * invoice and order tags. The constructor sets the capture transaction type and turns duplicate
 * checking off by default. buildBody is final, so subclasses such as CaptureOnly can change field
 * values but not the tags or their order.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.EmvValueFormatter;
import com.telvofen.openedgemobile.emv.transaction.TransactionLookup;
import com.telvofen.openedgemobile.emv.transaction.XmlElementFormatter;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CheckingMode;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.RequestKind;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.OutputFormat;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.TransactionKind;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.XmlTag;

public class CaptureTransaction extends GatewayRequest {
    public CheckingMode checkingMode;
    public String invoiceNumber;
    public String amount;
    public String orderId2;
    public OutputFormat receiptFormat;

    public CaptureTransaction() {
        this.checkingMode = CheckingMode.CHECKING_OFF;
        this.invoiceNumber = "";
        this.amount = "";
        this.orderId2 = "";
        this.receiptFormat = OutputFormat.TEXT_AND_XML;
        transactionType = TransactionKind.CreditCaptureTransaction;
    }

    @Override
    final String buildBody() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.buildFields(RequestKind.transaction));
        // Duplicate checking defaults to CHECKING_OFF here, unlike the CHECKING_ON default in
        // Transaction; TransactionLookup.checkingState turns the enum into the text that is sent.
        builder.append(XmlElementFormatter.wrapTag(XmlTag.DuplicateMode, TransactionLookup.checkingState(this.checkingMode)));
        // Only the amount goes through formatAmount; the transaction id and order id are sent as
        // stored.
        builder.append(XmlElementFormatter.wrapTag(XmlTag.Amount, EmvValueFormatter.formatAmount(this.amount)));
        builder.append(XmlElementFormatter.wrapTag(XmlTag.TransactionID, this.transactionId));
        // The invoice number is sent with at most 25 characters
        String invoice = this.invoiceNumber;
        // A null invoice becomes "", which wrapTag leaves out. A 30-character invoice is cut to its
        // first 25 characters.
        if (invoice == null) {
            invoice = "";
        } else if (invoice.length() > 25) {
            invoice = invoice.substring(0, 25);
        }

        builder.append(XmlElementFormatter.wrapTag(XmlTag.InvoiceNumber, invoice));
        builder.append(XmlElementFormatter.wrapTag(XmlTag.OrderID, this.orderId));
        builder.append(XmlElementFormatter.wrapTag(XmlTag.ReceiptFormat, "TEXT_AND_XML"));
        return builder.toString();
    }
}
