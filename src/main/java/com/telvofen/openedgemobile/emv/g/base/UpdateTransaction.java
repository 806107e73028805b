/*
 * Builds an update request on top of ReprintRequest's body, adding changed amounts, shipping date,
 * invoice and purchase order details. Setting summaryOnly sends the parent body alone. Otherwise
 * each amount goes through EmvValueFormatter.formatAmount and is skipped when blank, while the
 * invoice number is always passed to wrapTag.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.EmvValueFormatter;
import com.telvofen.openedgemobile.emv.transaction.XmlElementFormatter;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.TransactionKind;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.XmlTag;
import com.telvofen.openedgemobile.emv.util.TransactionUtils;

public class UpdateTransaction extends ReprintRequest {
    public String amount;
    public String shippingDate;
    public String gratuityAmount;
    public String taxAmount;
    public String destZipCode;
    /**
     * Gates both PONumber and DestZipCode; when false, neither is sent even if the fields are
     * filled in.
     */
    public boolean hasPoNumber;
    public String poNumber;
    public String invoiceNumber;
    public boolean summaryOnly;

    public UpdateTransaction() {
        this.amount = "";
        this.shippingDate = "";
        this.gratuityAmount = "";
        this.taxAmount = "";
        this.destZipCode = "";
        this.hasPoNumber = false;
        this.poNumber = "";
        this.invoiceNumber = "";
        this.summaryOnly = false;
        transactionType = TransactionKind.CreditUpdateTransaction;
    }

    @Override
    String buildBody() {
        String result = super.buildBody();
        // summaryOnly suppresses every tag below, including the invoice number.
        if (!this.summaryOnly) {
            if (!TransactionUtils.isBlank(this.shippingDate)) {
                result += XmlElementFormatter.wrapTag(XmlTag.ShippingDate,
                        EmvValueFormatter.formatDate(this.shippingDate));
            }

            // The order is shipping date, amount, tax, gratuity, invoice, then PO details. Unlike
            // SaleTransaction there is no zero check, so "0" is sent after formatting.
            if (!TransactionUtils.isBlank(this.amount)) {
                result += XmlElementFormatter.wrapTag(XmlTag.Amount,
                        EmvValueFormatter.formatAmount(this.amount));
            }

            if (!TransactionUtils.isBlank(this.taxAmount)) {
                result += XmlElementFormatter.wrapTag(XmlTag.TaxAmount,
                        EmvValueFormatter.formatAmount(this.taxAmount));
            }

            if (!TransactionUtils.isBlank(this.gratuityAmount)) {
                result += XmlElementFormatter.wrapTag(XmlTag.GratuityAmount,
                        EmvValueFormatter.formatAmount(this.gratuityAmount));
            }

            result += XmlElementFormatter.wrapTag(XmlTag.InvoiceNumber, this.invoiceNumber);
            // truncateName shortens the PO number; the destination zip is sent as stored, blank or
            // not.
            if (this.hasPoNumber) {
                result += XmlElementFormatter.wrapTag(XmlTag.PONumber,
                        EmvValueFormatter.truncateName(this.poNumber));
                result += XmlElementFormatter.wrapTag(XmlTag.DestZipCode, this.destZipCode);
            }
        }

        return result;
    }
}
