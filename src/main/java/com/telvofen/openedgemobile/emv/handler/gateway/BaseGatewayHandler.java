/*
 * Maps the transaction request held by the handler onto any gateway request type.
 * prepareRequestData always copies the common credential, customer, billing and reference fields,
 * then runs one block per request kind it matches. The checks are independent, so a request that
 * is both a Transaction and an AddressedTransaction gets both sets of fields. Subclasses supply
 * the request objects and the outcome handling.
 */
package com.telvofen.openedgemobile.emv.handler.gateway;

import com.telvofen.openedgemobile.d.transaction.TransactionRequest;
import com.telvofen.openedgemobile.emv.g.base.AddressedTransaction;
import com.telvofen.openedgemobile.emv.g.base.CaptureTransaction;
import com.telvofen.openedgemobile.emv.g.base.GatewayRequest;
import com.telvofen.openedgemobile.emv.g.base.ReceiptDetailsRequest;
import com.telvofen.openedgemobile.emv.g.base.Transaction;
import com.telvofen.openedgemobile.emv.g.base.UpdateTransaction;
import com.telvofen.openedgemobile.emv.g.base.VoidTransaction;
import com.telvofen.openedgemobile.emv.handler.base.AbstractTransactionHandler;
import com.telvofen.openedgemobile.emv.response.CardData;
import com.telvofen.openedgemobile.emv.util.TransactionUtils;
import com.telvofen.openedgemobile.xweb.XWebConfig;

/**
 * Fills a gateway request from the transaction request being processed.
 */
public abstract class BaseGatewayHandler extends AbstractTransactionHandler {

    /**
     * Copies the credentials, customer, billing and reference fields of this.request into the
     * request, and the fields of its kind: amount, invoice, alias and receipt texts. The reader's
     * card data command (emvData) becomes the DeviceEncryptedData of a transaction, and a request
     * marked offline (EMV fallback) is sent as EMVFallback. Typed text is XML-escaped here, since
     * XmlElementFormatter.wrapTag leaves escaping to its callers.
     */
    @Override
    public void prepareRequestData(GatewayRequest xmlRequest, CardData data, String emvData) {
        // this.request must be set before this is called; every field below is read from it.
        TransactionRequest source = this.request;
        // Credentials and IDs go over unchanged, without escaping, unlike the free text fields.
        xmlRequest.xWebId = source.xWebId;
        xmlRequest.authKey = source.authKey;
        xmlRequest.userId = source.userId;
        xmlRequest.password = source.password;
        xmlRequest.terminalId = source.terminalId;
        xmlRequest.customerName = XWebConfig.escapeXml(source.customerName);
        xmlRequest.customerEmailAddress = XWebConfig.escapeXml(source.customerEmail);
        xmlRequest.customerPhoneNumber = XWebConfig.escapeXml(source.customerPhone);
        xmlRequest.billingAddress1 = XWebConfig.escapeXml(source.billingAddress);
        xmlRequest.billingCity = XWebConfig.escapeXml(source.billingCity);
        xmlRequest.billingState = XWebConfig.escapeXml(source.billingState);
        xmlRequest.billingPostalCode = XWebConfig.escapeXml(source.billingPostalCode);
        xmlRequest.transactionId = source.transactionId;
        xmlRequest.setOrderId(XWebConfig.escapeXml(source.orderId));

        if (xmlRequest instanceof ReceiptDetailsRequest) {
            ReceiptDetailsRequest receipt = (ReceiptDetailsRequest) xmlRequest;
            receipt.receiptHeader = XWebConfig.escapeXml(source.receiptHeader);
            receipt.receiptFooter = XWebConfig.escapeXml(source.receiptFooter);
            receipt.receiptPolicy = XWebConfig.escapeXml(source.receiptPolicy);
            receipt.receiptLineItems = XWebConfig.escapeXml(source.receiptLineItems);
            receipt.receiptAddress = XWebConfig.escapeXml(source.receiptAddress);
            receipt.receiptPhone = XWebConfig.escapeXml(source.receiptPhone);
        }
        // The amount is copied unescaped, as the request holds it.
        if (xmlRequest instanceof Transaction) {
            Transaction transaction = (Transaction) xmlRequest;
            transaction.amount = source.amount;
            // A null emvData leaves deviceEncryptedData as the request already had it, so a call
            // without reader data does not clear it.
            if (emvData != null) {
                transaction.deviceEncryptedData = emvData;
            }
            // Blank encryptedData (null, empty or spaces) is skipped instead of being sent as an
            // empty value.
            if (!TransactionUtils.isBlank(source.encryptedData)) {
                transaction.encryptedData = source.encryptedData;
            }
            // Unlike the two fields above, this is always written, so offlineMode false clears any
            // fallback flag.
            transaction.emvFallback = source.offlineMode;
            // This only turns partial approval off; with enablePartialApprovals true the request
            // keeps its own default.
            if (!source.enablePartialApprovals) {
                transaction.disablePartialApproval();
            }
        }
        if (xmlRequest instanceof AddressedTransaction) {
            AddressedTransaction addressed = (AddressedTransaction) xmlRequest;
            // For this kind the invoice goes into invoiceNumber2, but for capture, update and void
            // it goes into invoiceNumber.
            addressed.invoiceNumber2 = XWebConfig.escapeXml(source.invoiceNumber);
            addressed.alias = source.alias;
            addressed.createAlias = source.createAlias;
        }
        // Capture and update both take the amount and the invoice; a void takes only the invoice.
        if (xmlRequest instanceof CaptureTransaction) {
            ((CaptureTransaction) xmlRequest).amount = source.amount;
            ((CaptureTransaction) xmlRequest).invoiceNumber = XWebConfig.escapeXml(source.invoiceNumber);
        }
        if (xmlRequest instanceof UpdateTransaction) {
            ((UpdateTransaction) xmlRequest).amount = source.amount;
            ((UpdateTransaction) xmlRequest).invoiceNumber = XWebConfig.escapeXml(source.invoiceNumber);
        }
        if (xmlRequest instanceof VoidTransaction) {
            ((VoidTransaction) xmlRequest).invoiceNumber = XWebConfig.escapeXml(source.invoiceNumber);
        }
    }
}
