/*
 * Holds the shared state of every gateway request and assembles its XML. toXml wraps the text from
 * a subclass's buildBody in an XML declaration and a GatewayRequest root element. Subclasses may
 * build that body by calling buildFields with a request kind and then appending their own tags.
 * buildFields reads the public fields set by the caller, plus protected defaults that subclasses
 * may change, such as the transaction type and order id.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.util.TransactionUtils;
import com.telvofen.openedgemobile.emv.transaction.BooleanText;
import com.telvofen.openedgemobile.emv.transaction.TransactionLookup;
import com.telvofen.openedgemobile.emv.transaction.XmlElementFormatter;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.RequestKind;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.TrackSource;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.TransactionKind;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.XmlTag;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

public abstract class GatewayRequest {
    public String xWebId;
    public String authKey;
    public String userId;
    public String password;
    public String terminalId;
    /**
     * These numeric codes are turned into text by buildFields through
     * TransactionLookup.countryCodeOf and currencyCodeOf.
     */
    public int countryCode;
    public int currencyCode;
    public String customerName;
    public String customerEmailAddress;
    public String billingAddress1;
    public String billingCity;
    public String billingState;
    public String billingPostalCode;
    public String customerPhoneNumber;
    public String additionalInfo;

    /**
     * Read by subclasses such as ReprintRequest; buildFields itself never writes it.
     */
    public String transactionId;

    protected String specVersion = "XWeb3.7";
    /**
     * While this stays Unknown, the TransactionType tag is omitted; the value also decides whether
     * the customer email and billing tags are written.
     */
    protected TransactionKind transactionType = TransactionKind.Unknown;
    /**
     * Private, and nothing in this class changes it, so buildFields sends it as false through
     * BooleanText.
     */
    private boolean pinCapabilities = false;
    protected String orderId;
    public TrackSource trackCapabilities = TrackSource.CHIP;
    /**
     * Like posType below, this is private with no setter, so every transaction-kind request sends
     * this fixed value.
     */
    private String trackingId = "XCharge.Transactions";
    private String address;
    private String zipCode;
    private String posType = "MOBILE";
    protected String certificationId = "OEMAV2.0";

    /**
     * Package-private, so only subclasses in this package can implement it; toXml is its caller in
     * this class.
     */
    abstract String buildBody();

    /**
     * Always writes the spec version, XWeb id, credentials and terminal id. Every other tag is
     * added only when requestKind is RequestKind.transaction.
     */
    public final String buildFields(final int requestKind) {
        String xmlFields = "";
        xmlFields += XmlElementFormatter.wrapTag(XmlTag.SpecVersion, this.specVersion);
        xmlFields += XmlElementFormatter.wrapTag(XmlTag.XWebID, this.xWebId);
        // An auth key replaces the user id / password pair.
        if (!TransactionUtils.isBlank(this.authKey)) {
            xmlFields += XmlElementFormatter.wrapTag(XmlTag.AuthKey, this.authKey);
        } else {
            xmlFields += XmlElementFormatter.wrapTag(XmlTag.UserID, this.userId);
            xmlFields += XmlElementFormatter.wrapTag(XmlTag.Password, this.password);
        }
        xmlFields += XmlElementFormatter.wrapTag(XmlTag.TerminalID, this.terminalId);

        // Only transaction requests carry the full field set.
        if (requestKind == RequestKind.transaction) {

            if (this.transactionType != TransactionKind.Unknown) {
                xmlFields += XmlElementFormatter.wrapTag(XmlTag.TransactionType, TransactionLookup.transactionTypeName(this.transactionType));
            }


            // Pin and track capabilities, certification id, POS type, country and currency are
            // written unconditionally for transaction requests.
            xmlFields += XmlElementFormatter.wrapTag(XmlTag.PinCapabilities, BooleanText.booleanText(this.pinCapabilities));
            xmlFields += XmlElementFormatter.wrapTag(XmlTag.TrackCapabilities, TransactionLookup.trackSourceName(this.trackCapabilities));
            xmlFields += XmlElementFormatter.wrapTag(XmlTag.CertificationID, this.certificationId);
            xmlFields += XmlElementFormatter.wrapTag(XmlTag.POSType, this.posType);
            xmlFields += XmlElementFormatter.wrapTag(XmlTag.CountryCode, TransactionLookup.countryCodeOf(this.countryCode));
            xmlFields += XmlElementFormatter.wrapTag(XmlTag.CurrencyCode, TransactionLookup.currencyCodeOf(this.currencyCode));

            xmlFields += XmlElementFormatter.wrapTag(XmlTag.TrackingID, this.trackingId);


            if (!TransactionUtils.isBlank(this.customerName))
                xmlFields += XmlElementFormatter.wrapTag(XmlTag.CustomerName, this.customerName);

            // For a CreditVoidTransaction, the email and billing address tags are skipped even
            // when they are set.
            if(transactionType != TransactionKind.CreditVoidTransaction) {
                if (!TransactionUtils.isBlank(this.customerEmailAddress))
                    xmlFields += XmlElementFormatter.wrapTag(XmlTag.CustomerEmailAddress, this.customerEmailAddress);

                if (!TransactionUtils.isBlank(this.billingAddress1))
                    xmlFields += XmlElementFormatter.wrapTag(XmlTag.BillingAddress1, this.billingAddress1);

                if (!TransactionUtils.isBlank(this.billingCity))
                    xmlFields += XmlElementFormatter.wrapTag(XmlTag.BillingCity, this.billingCity);

                if (!TransactionUtils.isBlank(this.billingState))
                    xmlFields += XmlElementFormatter.wrapTag(XmlTag.BillingState, this.billingState);

                if (!TransactionUtils.isBlank(this.billingPostalCode))
                    xmlFields += XmlElementFormatter.wrapTag(XmlTag.BillingPostalCode, this.billingPostalCode);
            }
                // This check sits outside the CreditVoidTransaction test, so a non-blank phone
                // number is written for every transaction type.
                if (!TransactionUtils.isBlank(this.customerPhoneNumber))
                    xmlFields += XmlElementFormatter.wrapTag(XmlTag.CustomerPhoneNumber, this.customerPhoneNumber);

            // address and zipCode are set only through their setters and are written only when not
            // blank.
            if (!TransactionUtils.isBlank(this.address))
                xmlFields += XmlElementFormatter.wrapTag(XmlTag.Address, this.address);

            if (!TransactionUtils.isBlank(this.zipCode))
                xmlFields += XmlElementFormatter.wrapTag(XmlTag.ZipCode, this.zipCode);

            // The application name and version come from the global TransactionSettings, not from
            // this request.
            xmlFields += XmlElementFormatter.wrapTag(XmlTag.ApplicationName, TransactionSettings.getAppName());
            xmlFields += XmlElementFormatter.wrapTag(XmlTag.ApplicationVersion, TransactionSettings.version);

        }
        return xmlFields;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public final void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * The body is inserted as is; the declaration and the root element are the only text added
     * here.
     */
    public final String toXml() {
        String xml = "<?xml version='1.0'?><GatewayRequest>";
        xml += buildBody();
        xml += "</GatewayRequest>";
        return xml;
    }

    public final TransactionKind getTransactionType() {
        return transactionType;
    }
}
