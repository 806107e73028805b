/*
 * Builds the text shown to the user for the latest response held in TransactionSettings, choosing
 * the wording from the three-digit response code.
 */
package com.telvofen.openedgemobile.legacy.gateway;

import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.legacy.config.LogWriter;

public final class ResponseParser {

    /**
     * A client response carries its code as ClientResponseCode. Returns null for "100", the code
     * buildClientResponse uses for cancellation.
     */
    public static String getResponseMessage(){
        String responseCode = TransactionSettings.getResponseValue("ResponseCode");
        if (responseCode == null)
            responseCode = TransactionSettings.getResponseValue("ClientResponseCode");
        StringBuilder sb = new StringBuilder();
        LogWriter.logWithLevel("ResponseParser","responseCode: " + responseCode, LogLevel.Info);
        if(responseCode.equals("000")) {
            // The approval text gets a card balance line only when the response carries a
            // CardBalance.
            sb.append("Approved: " + TransactionSettings.getResponseValue("ApprovalCode"));
            String balance = TransactionSettings.getResponseValue("CardBalance");
            if (balance != null)
                sb.append("\n\nCard Balance: $" + balance);
        }else if (responseCode.equals("007")) {
            // Partial approval: the requested Amount comes from requestParams and the approved one
            // from the response. For example, 50.00 requested and 30.00 approved prints "Approved
            // Amount: $30.0" and "Additional funds required: $20.0". With no requested Amount the
            // total stays 0.0, so the difference is negative.
            Double amountApproved = 0.0;
            Double totalAmount = 0.0;

            if (TransactionSettings.requestParams.containsKey("Amount"))
                totalAmount = Double.parseDouble(TransactionSettings.requestParams.get("Amount"));
            amountApproved = Double.parseDouble(TransactionSettings.getResponseValue("Amount"));
            sb.append("Approved: " + TransactionSettings.getResponseValue("ApprovalCode"));
            sb.append("\n\nApproved Amount: $" + amountApproved);
            sb.append("\nAdditional funds required: $" + (totalAmount - amountApproved));
        } else if (responseCode.equals("100")){
            return null;
        }else if(responseCode.equals("011")){
            sb.append("Check Submitted");
        }else {
            // Any other code is shown as a decline, with the ResponseDescription appended right
            // after the code and no separator.
            sb.append("Declined: " + responseCode);
            sb.append(TransactionSettings.getResponseValue("ResponseDescription"));
        }
        LogWriter.logWithLevel("ResponseParser","message: " + sb.toString(), LogLevel.Info);

        return sb.toString();
    }
}
