/*
 * Holds one gateway response as plain string fields. populate copies every field from the response
 * values held by TransactionSettings at the moment it is called. GatewayTransactionHandler creates
 * a fresh instance and populates it before reading any field, so an object reflects only the reply
 * present when populate ran. getProcessorResponseCode trims the processor response to its first
 * three characters and keeps the trimmed value in the field.
 */
package com.telvofen.openedgemobile.emv.response2;

import com.telvofen.openedgemobile.emv.transaction.GatewayTypes;
import com.telvofen.openedgemobile.emv.util.TransactionUtils;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

/**
 * Fields are public and mutable; callers read them directly after populate.
 */
public final class EmvResponseData {

    public String responseCode;

    public String responseDescription;


    public String trackingId;

    public String transactionId;

    public String amount;

    public String cardType;

    public String cardBrand;

    public String cardBrandShort;

    /**
     * Read by the AMEX check in resolveResponseCode.
     */
    public String maskedAcctNum;

    public String expDate;

    public String entryLegend;

    /**
     * May be shortened in place by getProcessorResponseCode.
     */
    public String processorResponse;

    public String batchNum;

    public String batchAmount;

    public String approvalCode;

    public String localDate;

    public String localTime;

    public String language;


    /**
     * A value of Z1 makes notifyStatus fail a 001 or 002 response without contacting the card.
     */
    public String emvResponseCode;

    /**
     * Its last four characters carry the AMEX response code decoded by resolveResponseCode.
     */
    public String emvIssuerAuthenticationData;

    public String emvDedicatedFileName;

    public String emvIssuerScriptTemplate1;

    public String emvIssuerScriptTemplate2;

    /**
     * Every field is overwritten on each call, so a second call replaces all earlier values with
     * the current response values.
     */
    public final void populate() {
        responseCode = TransactionSettings.getResponseValue(GatewayTypes.FieldName.ResponseCode.toString());
        responseDescription = TransactionSettings.getResponseValue(GatewayTypes.FieldName.ResponseDescription.toString());
        trackingId = TransactionSettings.getResponseValue(GatewayTypes.FieldName.TrackingID.toString());
        transactionId = TransactionSettings.getResponseValue(GatewayTypes.FieldName.TransactionID.toString());
        amount = TransactionSettings.getResponseValue(GatewayTypes.FieldName.Amount.toString());
        cardType = TransactionSettings.getResponseValue(GatewayTypes.FieldName.CardType.toString());
        cardBrand = TransactionSettings.getResponseValue(GatewayTypes.FieldName.CardBrand.toString());
        cardBrandShort = TransactionSettings.getResponseValue(GatewayTypes.FieldName.CardBrandShort.toString());
        maskedAcctNum = TransactionSettings.getResponseValue(GatewayTypes.FieldName.MaskedAcctNum.toString());
        expDate = TransactionSettings.getResponseValue(GatewayTypes.FieldName.ExpDate.toString());
        entryLegend = TransactionSettings.getResponseValue(GatewayTypes.FieldName.EntryLegend.toString());
        processorResponse = TransactionSettings.getResponseValue(GatewayTypes.FieldName.ProcessorResponse.toString());
        batchNum = TransactionSettings.getResponseValue(GatewayTypes.FieldName.BatchNum.toString());
        batchAmount = TransactionSettings.getResponseValue(GatewayTypes.FieldName.BatchAmount.toString());
        approvalCode = TransactionSettings.getResponseValue(GatewayTypes.FieldName.ApprovalCode.toString());
        localDate = TransactionSettings.getResponseValue(GatewayTypes.FieldName.LocalDate.toString());
        localTime = TransactionSettings.getResponseValue(GatewayTypes.FieldName.LocalTime.toString());
        language = TransactionSettings.getResponseValue(GatewayTypes.FieldName.Language.toString());
        emvResponseCode = TransactionSettings.getResponseValue(GatewayTypes.FieldName.EMVResponseCode.toString());
        emvIssuerAuthenticationData = TransactionSettings.getResponseValue(GatewayTypes.FieldName.EMVIssuerAuthenticationData.toString());
        emvDedicatedFileName = TransactionSettings.getResponseValue(GatewayTypes.FieldName.EMVDedicatedFileName.toString());
        emvIssuerScriptTemplate1 = TransactionSettings.getResponseValue(GatewayTypes.FieldName.EMVIssuerScriptTemplate1.toString());
        emvIssuerScriptTemplate2 = TransactionSettings.getResponseValue(GatewayTypes.FieldName.EMVIssuerScriptTemplate2.toString());
    }

    /**
     * The result is written back into processorResponse, so later reads of the field see the
     * shortened value as well.
     */
    public final String getProcessorResponseCode() {
        // Keep only the first three characters of the processor response
        if (!TransactionUtils.isBlank(processorResponse) && processorResponse.length() > 3) {
            // Example: "000 APPROVED" becomes "000". Values of three characters or fewer, and
            // blank values, are returned unchanged.
            processorResponse = processorResponse.substring(0, 3);
        }
        return processorResponse;
    }

}
