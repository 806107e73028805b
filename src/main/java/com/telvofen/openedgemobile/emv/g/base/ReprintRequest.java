/*
 * Builds a request body from the full transaction field set, followed by duplicate mode, a
 * transaction id or order id, receipt format and copy label. The class is abstract, so only a
 * subclass can be instantiated.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.TransactionLookup;
import com.telvofen.openedgemobile.emv.transaction.XmlElementFormatter;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CheckingMode;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.RequestKind;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.OutputFormat;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.XmlTag;

public abstract class ReprintRequest extends GatewayRequest {

    public CheckingMode duplicateMode;
    public OutputFormat receiptFormat;
    public String copyLabel;

    /**
     * Defaults are duplicate checking off and TEXT_AND_XML format; receiptFormat must stay
     * non-null because buildBody calls toString on it.
     */
    public ReprintRequest() {
        this.duplicateMode = CheckingMode.CHECKING_OFF;
        this.receiptFormat = OutputFormat.TEXT_AND_XML;
    }

    @Override
    String buildBody() {
        String xml = "";
        xml += buildFields(RequestKind.transaction);
        xml += XmlElementFormatter.wrapTag(XmlTag.DuplicateMode, TransactionLookup.checkingState(this.duplicateMode));
        xml += XmlElementFormatter.wrapTag(XmlTag.TransactionID, this.transactionId);
        // Fall back to the order id when no transaction id was written.
        if (!xml.contains(XmlTag.TransactionID.toString())) {
            xml += XmlElementFormatter.wrapTag(XmlTag.OrderID, orderId);
        }
        xml += XmlElementFormatter.wrapTag(XmlTag.ReceiptFormat, this.receiptFormat.toString());
        xml += XmlElementFormatter.wrapTag(XmlTag.ReceiptCopyLabel, this.copyLabel);
        return xml;
    }
}
