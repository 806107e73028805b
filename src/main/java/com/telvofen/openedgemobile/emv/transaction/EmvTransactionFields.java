/*
 * Carries the EMV values of one card transaction as public string fields and turns them into a run
 * of gateway XML elements with no enclosing element. Callers fill the fields, then call toXml,
 * which passes each value through XmlElementFormatter.wrapTag in a fixed order, so a null or empty
 * field adds nothing and the others are trimmed. Cardholder name, response code and application
 * label are decoded from hex by TransactionUtils.hexToString and then escaped. The preferred name
 * is escaped as it is, and the other values go in without escaping.
 */
package com.telvofen.openedgemobile.emv.transaction;

import com.telvofen.openedgemobile.emv.util.TransactionUtils;

/**
 * Holds EMV values that are written into the gateway request XML.
 */
public final class EmvTransactionFields {

    public String dedicatedFileName;
    public String applicationCryptogram;
    public String applicationInterchangeProfile;
    public String applicationTransactionCounter;
    public String applicationVersionNumber;
    public String cardholderVerificationMethodResults;
    public String cryptogramCurrencyCode;
    public String cryptogramInformationData;

    public String issuerApplicationData;
    public String terminalCapabilityProfile;
    public String terminalCountryCode;
    public String terminalType;
    public String terminalVerificationResults;
    public String transactionDate;
    public String transactionType;
    public String unpredictableNumber;
    public String formFactorIndicator;
    public String customerExclusiveData;
    public String cardholderName;
    public String transactionSequenceCounter;
    public String responseCode;
    public String issuerScriptResults;
    public String cardSequenceNumber;
    public String applicationPreferredName;
    public String applicationLabel;
    public String transactionStatusInformation;
    /**
     * Starts empty rather than null; either way wrapTag drops it, so the CAKeyVersion element
     * appears only once a caller sets a non-empty value.
     */
    public String caKeyVersion = "";

    /**
     * Boxed Booleans set to false, so reading them unboxed cannot throw unless a caller assigns
     * null.
     */
    public Boolean enabledFlag = false;
    public Boolean activeFlag = false;

    /**
     * Element order follows the append calls, not the field declarations: dedicatedFileName is
     * written eighth, after cryptogramInformationData. Only CreditUpdateTransaction changes the
     * output; any other kind, including null, fails the inequality test below and so includes the
     * cardholder name.
     */
    public String toXml(GatewayTypes.TransactionKind gatewayTransactionKind) {
        StringBuilder xml = new StringBuilder();

        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVApplicationCryptogram, applicationCryptogram));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVApplicationInterchangeProfile, applicationInterchangeProfile));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVApplicationTransactionCounter, applicationTransactionCounter));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVApplicationVersionNumber, applicationVersionNumber));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVCardholderVerificationMethodResults, cardholderVerificationMethodResults));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVCryptogramCurrencyCode, cryptogramCurrencyCode));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVCryptogramInformationData, cryptogramInformationData));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVDedicatedFileName, dedicatedFileName));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVIssuerApplicationData, issuerApplicationData));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVTerminalCapabilityProfile, terminalCapabilityProfile));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVTerminalCountryCode, terminalCountryCode));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVTerminalType, terminalType));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVTerminalVerificationResults, terminalVerificationResults));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVTransactionDate, transactionDate));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVTransactionType, transactionType));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVUnpredictableNumber, unpredictableNumber));

        // Credit updates are sent without the cardholder name
        if (gatewayTransactionKind != GatewayTypes.TransactionKind.CreditUpdateTransaction) {
            // The name is decoded from hex before it is escaped, so escapeXml works on the decoded
            // text; an '&' in the decoded name ends up as "&amp;" inside the element.
            xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVCardholderName, escapeXml(TransactionUtils.hexToString(cardholderName))));
        }
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVTransactionSequenceCounter, transactionSequenceCounter));
        // The response code is also hex-decoded and escaped, unlike the neighbouring counter and
        // script results, which are written as stored.
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVResponseCode, escapeXml(TransactionUtils.hexToString(responseCode))));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVIssuerScriptResults, issuerScriptResults));

        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVCardSequenceNumber, cardSequenceNumber));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVFormFactorIndicator, formFactorIndicator));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVCustomerExclusiveData, customerExclusiveData));

        // The preferred name is escaped but not hex-decoded, while the label on the next line goes
        // through both.
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVApplicationPreferredName, escapeXml(applicationPreferredName)));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVApplicationLabel, escapeXml(TransactionUtils.hexToString(applicationLabel))));
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.EMVTransactionStatusInformation, transactionStatusInformation));

        // Written last, after all EMV-prefixed elements.
        xml.append(XmlElementFormatter.wrapTag(GatewayTypes.XmlTag.CAKeyVersion, caKeyVersion));

        return xml.toString();
    }

    /**
     * Replaces the five XML special characters in a single pass, so an '&' added by an earlier
     * replacement is never escaped again. For example, "A&B<C" becomes "A&amp;B&lt;C". Null is
     * returned as null, and wrapTag then leaves the element out.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // Sized to the input length; each escaped character adds three to five characters, and the
        // builder grows as needed.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
}
