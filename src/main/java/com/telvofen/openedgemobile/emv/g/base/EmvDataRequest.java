/*
 * Extends the void request body with six EMV chip values, each written as its own tag after
 * everything VoidTransaction.buildBody produces.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.XmlElementFormatter;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.XmlTag;

public class EmvDataRequest extends VoidTransaction {

    /**
     * Each EMV field starts as an empty string rather than null; callers fill in the values they
     * have before calling toXml.
     */
    public String issuerScriptResults = "";
    public String issuerApplicationData = "";
    public String applicationCryptogram = "";
    public String cryptogramInformationData = "";
    public String terminalVerificationResults = "";
    public String transactionStatusInformation = "";

    @Override
    final String buildBody() {
        // The parent's body comes first and the EMV tags follow in a fixed order; because the
        // method is final, no subclass can change that order.
        String fragment = super.buildBody();
        fragment += XmlElementFormatter.wrapTag(XmlTag.EMVIssuerScriptResults, this.issuerScriptResults);
        fragment += XmlElementFormatter.wrapTag(XmlTag.EMVIssuerApplicationData, this.issuerApplicationData);
        fragment += XmlElementFormatter.wrapTag(XmlTag.EMVApplicationCryptogram, this.applicationCryptogram);
        fragment += XmlElementFormatter.wrapTag(XmlTag.EMVCryptogramInformationData, this.cryptogramInformationData);
        fragment += XmlElementFormatter.wrapTag(XmlTag.EMVTerminalVerificationResults, this.terminalVerificationResults);
        fragment += XmlElementFormatter.wrapTag(XmlTag.EMVTransactionStatusInformation, this.transactionStatusInformation);
        return fragment;
    }

}
