/*
 * Builds on the common transaction body by adding presence flags, alias handling and optional
 * shipping and address tags. buildBody takes Transaction's body and appends tags in a fixed order.
 * Each optional string is skipped when TransactionUtils.isBlank reports it blank. The inherited
 * address and zip code setters write into this class's own fields, so values set through them are
 * the ones this body emits.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.BooleanText;
import com.telvofen.openedgemobile.emv.transaction.EmvValueFormatter;
import com.telvofen.openedgemobile.emv.transaction.XmlElementFormatter;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.XmlTag;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.YesNo;
import com.telvofen.openedgemobile.emv.util.TransactionUtils;

public class AddressedTransaction extends Transaction {
    public String address2 = "";
    public String invoiceNumber2 = "";
    private String zipCode2 = "";
    /**
     * Sent as CreateAlias whenever it is non-blank, so the default "FALSE" is sent too unless it
     * is cleared.
     */
    public String createAlias;
    public String alias;
    private String destZipCode;
    private String shippingDate;
    private String poNumber;
    private boolean unusedFlag;

    public AddressedTransaction() {
        this.createAlias = "FALSE";
        this.alias = "";
        this.destZipCode = "";
        this.shippingDate = "";
        this.poNumber = "";
        this.unusedFlag = false;
    }

    @Override
    public String buildBody() {
        String result = super.buildBody();
        String wire;
        // Both presence tags follow isPartialApprovalAllowed. With partialApprovalOverride set
        // they stay true even after disablePartialApproval; otherwise disablePartialApproval turns
        // both false.
        if (this.isPartialApprovalAllowed()) {
            wire = result + XmlElementFormatter.wrapTag(XmlTag.CustomerPresent, BooleanText.booleanText(true));
            wire += XmlElementFormatter.wrapTag(XmlTag.CardPresent, BooleanText.booleanText(true));
        } else {
            wire = result + XmlElementFormatter.wrapTag(XmlTag.CustomerPresent, BooleanText.booleanText(false));
            wire += XmlElementFormatter.wrapTag(XmlTag.CardPresent, BooleanText.booleanText(false));
        }

        // EMVFallback is only ever sent as true; a false flag leaves the tag out.
        if (this.emvFallback) {
            wire += XmlElementFormatter.wrapTag(XmlTag.EMVFallback, BooleanText.booleanText(true));
        }

        if (!TransactionUtils.isBlank(this.createAlias)) {
            wire += XmlElementFormatter.wrapTag(XmlTag.CreateAlias, this.createAlias);
            // equals is exact, so any text other than YesNo.TRUE's string form sends CreateAlias
            // without ManagedAlias.
            if (this.createAlias.equals(YesNo.TRUE.toString())) {
                wire += XmlElementFormatter.wrapTag(XmlTag.ManagedAlias, YesNo.TRUE.toString());
            }
        }

        if (!TransactionUtils.isBlank(this.shippingDate)) {
            // The date goes through formatDate and the PO number below through truncateName; the
            // remaining optional fields are sent as stored.
            wire += XmlElementFormatter.wrapTag(XmlTag.ShippingDate, EmvValueFormatter.formatDate(this.shippingDate));
        }

        if (!TransactionUtils.isBlank(this.poNumber)) {
            wire += XmlElementFormatter.wrapTag(XmlTag.PONumber, EmvValueFormatter.truncateName(this.poNumber));
        }

        if (!TransactionUtils.isBlank(this.destZipCode)) {
            wire += XmlElementFormatter.wrapTag(XmlTag.DestZipCode, this.destZipCode);
        }

        if (!TransactionUtils.isBlank(this.address2)) {
            wire += XmlElementFormatter.wrapTag(XmlTag.Address, this.address2);
        }

        if (!TransactionUtils.isBlank(this.invoiceNumber2)) {
            wire += XmlElementFormatter.wrapTag(XmlTag.InvoiceNumber, this.invoiceNumber2);
        }

        if (!TransactionUtils.isBlank(this.zipCode2)) {
            wire += XmlElementFormatter.wrapTag(XmlTag.ZipCode, this.zipCode2);
        }

        if (!TransactionUtils.isBlank(this.alias)) {
            wire += XmlElementFormatter.wrapTag(XmlTag.Alias, this.alias);
        }

        return wire;
    }

    @Override
    public final void setAddress(String address) {
        this.address2 = address;
    }

    @Override
    public final void setZipCode(String zipCode) {
        this.zipCode2 = zipCode;
    }
}
