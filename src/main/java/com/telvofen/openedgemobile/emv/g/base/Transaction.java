/*
 * Assembles the core of a sale-like body: shared request fields, amount, invoice, duplicate mode,
 * card data, receipt format, partial approval and EMV flags, followed by whatever
 * ReceiptDetailsRequest builds. Subclasses call it through super.buildBody and append their own
 * tags after it. Partial approval is controlled by three fields: an allowed flag that defaults to
 * true, an override that forces it on, and a mode compared against BooleanOption.trueValue.
 */
package com.telvofen.openedgemobile.emv.g.base;

import com.telvofen.openedgemobile.emv.transaction.BooleanText;
import com.telvofen.openedgemobile.emv.transaction.TransactionLookup;
import com.telvofen.openedgemobile.emv.transaction.XmlElementFormatter;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.BooleanOption;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.CheckingMode;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.RequestKind;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.OutputFormat;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes.XmlTag;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

public abstract class Transaction extends ReceiptDetailsRequest {
    public String amount = "";
    private String invoiceNumber = "";
    public CheckingMode checkingMode;
    public String deviceEncryptedData;
    public String encryptedData;
    private OutputFormat receiptFormat;
    public boolean emvFallback;
    public boolean partialApprovalOverride;
    protected boolean partialApprovalAllowed;
    public boolean emvEnabled;
    public int partialApprovalMode;

    public Transaction() {
        this.checkingMode = CheckingMode.CHECKING_ON;
        this.deviceEncryptedData = "";
        // Null by default, which makes buildBody send DeviceEncryptedData instead; any non-null
        // value, even an empty one, switches the body to EncryptedData.
        this.encryptedData = null;
        this.receiptFormat = OutputFormat.TEXT_AND_XML;
        this.emvFallback = false;
        this.partialApprovalOverride = false;
        this.partialApprovalAllowed = true;
        this.emvEnabled = false;
        this.partialApprovalMode = BooleanOption.trueValue;
    }

    @Override
    String buildBody() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.buildFields(RequestKind.transaction));
        builder.append(XmlElementFormatter.wrapTag(XmlTag.Amount, this.amount));
        builder.append(XmlElementFormatter.wrapTag(XmlTag.InvoiceNumber, this.invoiceNumber));
        builder.append(XmlElementFormatter.wrapTag(XmlTag.DuplicateMode, TransactionLookup.checkingState(this.checkingMode)));
        if (this.encryptedData != null) {
            builder.append(XmlElementFormatter.wrapTag(XmlTag.EncryptedData, this.encryptedData));
        } else {
            builder.append(XmlElementFormatter.wrapTag(XmlTag.DeviceEncryptedData, this.deviceEncryptedData));
        }

        builder.append(XmlElementFormatter.wrapTag(XmlTag.ReceiptFormat, "TEXT_AND_XML"));
        // There are three outcomes. If the app name equals "OE_Mobile_Android" and partial
        // approval is not allowed, false is sent. Otherwise, a mode equal to trueValue sends true,
        // and any other mode sends no tag. For example, a different app name with partial approval
        // disabled and the default mode still sends true.
        if (TransactionSettings.getAppName().equals("OE_Mobile_Android") && !this.isPartialApprovalAllowed()) {
            builder.append(XmlElementFormatter.wrapTag(XmlTag.EnablePartialApprovals, TransactionLookup.booleanName(BooleanOption.falseValue)));
        } else if (this.partialApprovalMode == BooleanOption.trueValue) {
            builder.append(XmlElementFormatter.wrapTag(XmlTag.EnablePartialApprovals, TransactionLookup.booleanName(BooleanOption.trueValue)));
        }

        builder.append(XmlElementFormatter.wrapTag(XmlTag.EMV, BooleanText.booleanText(this.emvEnabled)));
        // The parent's body comes last, after the EMV tag.
        return builder.append(super.buildBody()).toString();
    }

    protected final boolean isPartialApprovalAllowed() {
        // The override wins: when partialApprovalOverride is true this returns true regardless of
        // disablePartialApproval.
        return this.partialApprovalOverride ? true : this.partialApprovalAllowed;
    }

    public final void disablePartialApproval() {
        this.partialApprovalAllowed = false;
    }
}
