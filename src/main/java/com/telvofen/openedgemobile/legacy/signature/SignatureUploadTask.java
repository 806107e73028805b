/*
 * Builds a CreditUpdateTransaction XML request that attaches a captured signature image to the
 * transaction whose TransactionID is in the stored response, and can also carry a new amount and a
 * gratuity, then posts it to the gateway. Credentials, terminal settings and earlier response
 * values are all read from the shared static TransactionSettings state, so that state and
 * TransactionSettings.signatureImage must be filled before the task runs. doInBackground runs
 * processRequest, which sends the request and returns an empty Bundle. onPostExecute passes that
 * Bundle to handleResult, which reads the outcome back from TransactionSettings and reports it to
 * the Handler as a Message.
 */
package com.telvofen.openedgemobile.legacy.signature;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.telvofen.openedgemobile.emv.transaction.GatewayTypes;
import com.telvofen.openedgemobile.emv.transaction.TransactionLookup;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.GatewayTask;
import com.telvofen.openedgemobile.legacy.gateway.HttpsConnector;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public final class SignatureUploadTask extends GatewayTask {

    private static String logTag = "CaptureSignatureService";
    /**
     * Receives the outcome Message from handleResult; it must be non-null, since the success path
     * calls obtainMessage on it and both paths call sendMessage.
     */
    Handler handler;
    /**
     * Amount to post, possibly including a tip; null leaves out both Amount and GratuityAmount. It
     * is compared as text with the stored response Amount, so "10.0" and "10.00" count as
     * different.
     */
    private String amount;
    /**
     * When true and no TrackCapabilities setting exists, the request declares CHIP along with
     * country and currency codes; when true, a CertificationID is also added no matter which track
     * branch ran.
     */
    private boolean chipMode;
    public SignatureUploadTask(Handler handler, String amount, boolean chipMode) {
        this.amount = amount;
        this.handler = handler;
        this.chipMode = chipMode;
    }

    @Override
    protected final Bundle processRequest() {
        String urlString = gatewayUrl();

        // Stays "0.00" when the stored response has no Amount, and that value switches off the
        // gratuity calculation below.
        String originalAmount = "0.00";

        StringBuilder requestContent = new StringBuilder();
        requestContent.append("<?xml version='1.0'?>");
        requestContent.append("<GatewayRequest>");

        // Each optional setting is copied, trimmed, only when present; most are tested by key, but
        // UserID and Password are tested by value instead.
        if (TransactionSettings.requestParams.containsKey("SpecVersion")) {
            requestContent.append(String.format("<SpecVersion>" + TransactionSettings.requestParams.get("SpecVersion").trim() + "</SpecVersion>"));
        }

        requestContent.append("<TransactionType>CreditUpdateTransaction</TransactionType>");

        if (TransactionSettings.requestParams.containsKey("XWebID")) {
            requestContent.append(String.format("<XWebID>%s</XWebID>", TransactionSettings.requestParams.get("XWebID").trim()));
        }

        if (TransactionSettings.requestParams.containsKey("AuthKey")) {
            requestContent.append(String.format("<AuthKey>%s</AuthKey>", TransactionSettings.requestParams.get("AuthKey").trim()));
        }

        if (TransactionSettings.requestParams.get("UserID") != null) {
            requestContent.append(String.format("<UserID>%s</UserID>", TransactionSettings.requestParams.get("UserID").trim()));
        }

        if (TransactionSettings.requestParams.get("Password") != null) {
            requestContent.append(String.format("<Password>%s</Password>", TransactionSettings.requestParams.get("Password").trim()));
        }

        if (TransactionSettings.requestParams.containsKey("TerminalID")) {
            requestContent.append(String.format("<TerminalID>%s</TerminalID>", TransactionSettings.requestParams.get("TerminalID").trim()));
        }

        requestContent.append(String.format("<DuplicateMode>%s</DuplicateMode>", "CHECKING_OFF"));

        if (TransactionSettings.getResponseValue("Amount") != null) {
            originalAmount = TransactionSettings.getResponseValue("Amount");
        }

        // Amount is sent only when it differs from the original as text: "12.50" against "10.00"
        // is sent, while "10.00" against "10.00" is not.
        if (amount != null && !amount.contentEquals(originalAmount)) {
            requestContent.append(String.format("<Amount>%s</Amount>", amount));
        }

        // Gratuity is the new amount minus the original after stripping everything but digits and
        // dots: "$12.50" and "10.00" give 2.50, written with Locale.US so the separator is always
        // a dot. A zero or negative difference adds nothing, and text with no digits makes
        // parseDouble throw NumberFormatException.
        if (amount != null && !originalAmount.contentEquals("0.00")) {
            Double tipGratuity = Double.parseDouble(amount.replaceAll("[^0-9.]", "")) - Double.parseDouble(originalAmount.replaceAll("[^0-9.]", ""));

            if (tipGratuity > 0) {
                requestContent.append(String.format(Locale.US, "<GratuityAmount>%.2f</GratuityAmount>", tipGratuity));
            }
        }

        // Defaults to FALSE when no PinCapabilities setting is present.
        if (TransactionSettings.requestParams.containsKey("PinCapabilities")) {
            requestContent.append(String.format("<PinCapabilities>%s</PinCapabilities>", TransactionSettings.requestParams.get("PinCapabilities").trim()));
        } else {
            requestContent.append("<PinCapabilities>FALSE</PinCapabilities>");
        }

        // Ties this update to the stored response's TransactionID; with none, the element is left
        // out.
        if (TransactionSettings.getResponseValue("TransactionID") != null) {
            String transactionId = TransactionSettings.getResponseValue("TransactionID");

            requestContent.append(String.format("<TransactionID>%s</TransactionID>", transactionId));
        }

        // An explicit POSType setting takes precedence over TransactionSettings.platform.
        if (TransactionSettings.requestParams.containsKey("POSType")) {
            requestContent.append(String.format("<POSType>%s</POSType>", TransactionSettings.requestParams.get("POSType").trim()));
        } else {
            requestContent.append(String.format("<POSType>%s</POSType>", TransactionSettings.platform));
        }

        // TrackCapabilities is chosen in this order: an explicit setting, overridden to BOTH when
        // EMVFallback equals exactly "TRUE"; otherwise CHIP in chip mode; otherwise BOTH. Only the
        // chip-mode branch adds CountryCode and CurrencyCode, both looked up from the fixed US
        // kinds.
        if (TransactionSettings.requestParams.containsKey("TrackCapabilities")) {
            if (TransactionSettings.requestParams.containsKey("EMVFallback")) {
                String fallback = TransactionSettings.requestParams.get("EMVFallback");

                if (fallback.equals("TRUE")) {
                    requestContent.append("<TrackCapabilities>BOTH</TrackCapabilities>");
                } else {
                    requestContent.append(String.format("<TrackCapabilities>%s</TrackCapabilities>", TransactionSettings.requestParams.get("TrackCapabilities").trim()));
                }
            } else {
                requestContent.append(String.format("<TrackCapabilities>%s</TrackCapabilities>", TransactionSettings.requestParams.get("TrackCapabilities").trim()));
            }
        } else if (chipMode) {
            requestContent.append("<TrackCapabilities>CHIP</TrackCapabilities>");
            int country = GatewayTypes.CountryType.usKind;

            requestContent.append("<CountryCode>" + TransactionLookup.countryCodeOf(country) + "</CountryCode>");

            int currency = GatewayTypes.CurrencyCode.usCode;

            requestContent.append("<CurrencyCode>" + TransactionLookup.currencyCodeOf(currency) + "</CurrencyCode>");
        } else {
            requestContent.append("<TrackCapabilities>BOTH</TrackCapabilities>");
        }

        // signatureImage holds the signature to upload and must be set before the task runs, since
        // compress is called on it directly.
        Bitmap customerSignImg = TransactionSettings.signatureImage;

        // Encodes the signature as lossless PNG, for which the quality argument is ignored, and
        // then as Base64. Base64.DEFAULT wraps its output with line breaks, and those breaks end
        // up inside the SignatureImage element.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        customerSignImg.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] signatureData = baos.toByteArray();
        String signatureString = Base64.encodeToString(signatureData, Base64.DEFAULT);

        requestContent.append(String.format("<SignatureImage>%s</SignatureImage>", signatureString));
        requestContent.append("<SignatureFormat>PNG</SignatureFormat>");

        // Fixed receipt options request a signature line, text plus XML output, a merchant copy
        // label and a duplicate.
        requestContent.append("<ReceiptSignatureLine>TRUE</ReceiptSignatureLine>");
        requestContent.append("<ReceiptFormat>TEXT_AND_XML</ReceiptFormat>");
        requestContent.append("<ReceiptCopyLabel>MERCHANT_COPY</ReceiptCopyLabel>");
        requestContent.append("<ReceiptDuplicate>TRUE</ReceiptDuplicate>");
        requestContent.append(String.format("<ApplicationVersion>%s</ApplicationVersion>", TransactionSettings.version));
        requestContent.append(String.format("<ApplicationName>%s</ApplicationName>", TransactionSettings.getAppName()));

        if (chipMode) {
            requestContent.append(String.format("<CertificationID>%s</CertificationID>", "OEMAV2.0"));
        }

        requestContent.append("</GatewayRequest>");

        // Any return value of sendRequest is ignored; handleResult reads the outcome through
        // TransactionSettings, and the empty Bundle only serves as the Message data on failure.
        HttpsConnector.sendRequest(urlString, requestContent.toString(), true);

        return new Bundle();
    }

    @Override
    protected final void handleResult(Bundle resultData) {
        String msg = "posting Error";

        Message message = new Message();

        // A run counts as failed when the upload's reply, the last section, has no description or
        // one starting with "Error:". The failure message is a new Message with what 0 carrying
        // the empty Bundle, so the handler must tell the outcomes apart by what.
        if (TransactionSettings.isError()) {
            LogWriter.logError(logTag, new Exception(msg));
            message.setData(resultData);
        } else {
            // On success the Message comes from the handler with what set to
            // GatewayTask.PostResult.SUCCEEDED and no data attached.
            message = handler.obtainMessage(GatewayTask.PostResult.SUCCEEDED);
            LogWriter.logProgress(logTag, "posting success");
        }
        handler.sendMessage(message);

    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        // The arguments are ignored; everything the request needs comes from fields and
        // TransactionSettings.
        return processRequest();
    }

    @Override
    protected final void onPostExecute(Object o) {
        // Casts back the Bundle that doInBackground returned and hands it to handleResult.
        this.handleResult((Bundle) o);
    }
}
