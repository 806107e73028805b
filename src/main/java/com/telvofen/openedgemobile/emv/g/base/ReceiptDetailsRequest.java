/*
 * Builds a request that carries only receipt layout text and the order id. It does not call
 * buildFields, so no spec version, credentials or terminal id are written.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.XmlElementFormatter;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.XmlTag;

public class ReceiptDetailsRequest extends GatewayRequest{
    public String receiptHeader;
    public String receiptFooter;
    public String receiptPolicy;
    public String receiptLineItems;
    public String receiptAddress;
    public String receiptPhone;

    @Override
    String buildBody() {
        String xml = "";
        xml += XmlElementFormatter.wrapTag(XmlTag.ReceiptHeader, receiptHeader);
        xml += XmlElementFormatter.wrapTag(XmlTag.ReceiptFooter, receiptFooter);
        xml += XmlElementFormatter.wrapTag(XmlTag.ReceiptPolicy, receiptPolicy);
        xml += XmlElementFormatter.wrapTag(XmlTag.ReceiptLineItems, receiptLineItems);
        xml += XmlElementFormatter.wrapTag(XmlTag.ReceiptAddress, receiptAddress);
        xml += XmlElementFormatter.wrapTag(XmlTag.ReceiptPhone, receiptPhone);
        // orderId is inherited and set through setOrderId; the receipt tags before it are written
        // in a fixed order, whatever their values.
        xml += XmlElementFormatter.wrapTag(XmlTag.OrderID, orderId);
        return xml;
    }
}
