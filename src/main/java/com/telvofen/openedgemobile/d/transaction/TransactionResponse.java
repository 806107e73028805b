/*
 * Turns a gateway reply, held as key/value pairs in an Android Bundle, into string fields. The
 * constructor hands the bundle to BaseResponse and then calls parseBundle. parseBundle visits each
 * key and, for each name it knows, stores cleanValue of that key's string in the matching field,
 * including the two inherited status fields. Names must match exactly, including case. Unknown
 * keys are ignored, and fields without a key keep their empty default.
 */
package com.telvofen.openedgemobile.d.transaction;

import android.os.Bundle;

import com.telvofen.openedgemobile.xweb.BaseResponse;

public final class TransactionResponse extends BaseResponse {

    /**
     * Each field starts as "" rather than null, so a reply without a key still leaves a readable
     * empty value.
     */
    public String acctNumSource = "";
    public String alias = "";
    public String amount = "";
    public String reserved = "";
    public String approvalCode = "";
    public String avsResponseCode = "";
    public String batchAmount = "";
    public String batchNum = "";
    public String trackingId = "";
    public String transactionId = "";
    public String invoiceNumber = "";
    public String userDefined1 = "";
    public String userDefined2 = "";
    public String userDefined3 = "";
    public String taxAmount = "";
    public String gratuityAmount = "";
    public String cardBalance = "";
    public String cardType = "";
    public String cardBrand = "";
    public String cardBrandShort = "";
    public String maskedAcctNum = "";
    public String expDate = "";
    public String cardholderName = "";
    public String processorResponse = "";
    public String commercialCardResponseCode = "";
    public String cardCodeResponse = "";
    public String recurringPaymentNumber = "";
    public String recurringPaymentDate = "";
    public String daysToPasswordExpiration = "";
    public String receiptId = "";
    public String receipt = "";
    public String publicKeyModulus = "";

    /**
     * parseBundle runs at the end of construction, after super(bundle) has given it the bundle to
     * read, so the fields are filled once the object exists.
     */
    public TransactionResponse(Bundle bundle) {
        super(bundle);
        this.parseBundle();
    }

    @Override
    public void parseBundle() {
        // A null or empty bundle skips parsing and leaves every field at "".
        if (this.bundle != null && this.bundle.size() > 0) {
            // The checks are separate ifs, not else-if, so each key is compared with every name.
            // At most one matches, because the names all differ.
            for (String key : this.bundle.keySet()) {
                // contentEquals compares the whole key with exact case, so a key such as
                // "responsecode" is ignored.
                if (key.contentEquals("ResponseDescription")) { this.responseDescription = this.cleanValue(this.bundle.getString(key)); }
                // Bundle.getString returns null when the key holds a value that is not a String.
                // The field then gets whatever cleanValue makes of null.
                if (key.contentEquals("ResponseCode")) { this.responseCode = this.cleanValue(this.bundle.getString(key)); }

                if (key.contentEquals("AcctNumSource")) { this.acctNumSource = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("Alias")) { this.alias = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("Amount")) { this.amount = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("ApprovalCode")) { this.approvalCode = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("AVSResponseCode")) { this.avsResponseCode = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("BatchAmount")) { this.batchAmount = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("BatchNum")) { this.batchNum = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("TrackingID")) { this.trackingId = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("TransactionID")) { this.transactionId = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("InvoiceNumber")) { this.invoiceNumber = this.cleanValue(this.bundle.getString(key)); }

                if (key.contentEquals("UserDefined1")) { this.userDefined1 = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("UserDefined2")) { this.userDefined2 = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("UserDefined3")) { this.userDefined3 = this.cleanValue(this.bundle.getString(key)); }

                if (key.contentEquals("TaxAmount")) { this.taxAmount = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("GratuityAmount")) { this.gratuityAmount = this.cleanValue(this.bundle.getString(key)); }

                if (key.contentEquals("CardBalance")) { this.cardBalance = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("CardType")) { this.cardType = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("CardBrand")) { this.cardBrand = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("CardBrandShort")) { this.cardBrandShort = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("MaskedAcctNum")) { this.maskedAcctNum = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("ExpDate")) { this.expDate = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("CardholderName")) { this.cardholderName = this.cleanValue(this.bundle.getString(key)); }

                if (key.contentEquals("ProcessorResponse")) { this.processorResponse = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("CommercialCardResponseCode")) { this.commercialCardResponseCode = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("CardCodeResponse")) { this.cardCodeResponse = this.cleanValue(this.bundle.getString(key)); }

                if (key.contentEquals("RecurringPaymentNumber")) { this.recurringPaymentNumber = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("RecurringPaymentDate")) { this.recurringPaymentDate = this.cleanValue(this.bundle.getString(key)); }

                if (key.contentEquals("DaysToPasswordExpiration")) { this.daysToPasswordExpiration = this.cleanValue(this.bundle.getString(key)); }

                // Whole-key matching keeps "Receipt" and "ReceiptID" apart, so neither fills the
                // other's field.
                if (key.contentEquals("ReceiptID")) { this.receiptId = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("Receipt")) { this.receipt = this.cleanValue(this.bundle.getString(key)); }

                if (key.contentEquals("PublicKeyModulus")) { this.publicKeyModulus = this.cleanValue(this.bundle.getString(key)); }
            }
        }
    }
}
