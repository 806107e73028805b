/*
 * Drives EMV transactions through the gateway and back to the card. createRequest picks the
 * concrete request class for a transaction type and records that type. prepareRequestData adds the
 * chip fields when the card data is EmvCardData, and sets emvDataSent. When the gateway answers,
 * notifyStatus either falls back to the base response-code mapping or reloads the response into
 * emvResult and sends the result to the card through reader.sendOnlineResult. processReversal
 * builds a void or a summary-only update. The state in emvResult, emvDataSent and partialApproval
 * carries over between these calls, so a partial approval recorded on a sale is reported when the
 * later update succeeds.
 */
package com.telvofen.openedgemobile.emv.handler.gateway;

import com.telvofen.openedgemobile.d.transaction.TransactionType;
import com.telvofen.openedgemobile.emv.TransactionStatuses.TransactionStatus;
import com.telvofen.openedgemobile.emv.device.CardType;
import com.telvofen.openedgemobile.emv.bbpos.EmvParameterKeys;
import com.telvofen.openedgemobile.emv.reader.CardReader;
import com.telvofen.openedgemobile.emv.response.CardData;
import com.telvofen.openedgemobile.emv.response.EmvCardData;
import com.telvofen.openedgemobile.emv.transaction.EmvTransactionFields;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes;
import com.telvofen.openedgemobile.emv.g.base.GatewayRequest;
import com.telvofen.openedgemobile.emv.g.base.ReprintRequest;
import com.telvofen.openedgemobile.emv.g.base.ResponseListener;
import com.telvofen.openedgemobile.emv.g.base.Transaction;
import com.telvofen.openedgemobile.emv.g.base.UpdateTransaction;
import com.telvofen.openedgemobile.emv.g.concrete.DefaultCaptureOnly;
import com.telvofen.openedgemobile.emv.g.concrete.DefaultCreditAuthAttachment;
import com.telvofen.openedgemobile.emv.g.concrete.DefaultCreditSaleWithAttachment;
import com.telvofen.openedgemobile.emv.g.concrete.DefaultReturnWithAttachment;
import com.telvofen.openedgemobile.emv.g.concrete.DefaultEmvVoid;
import com.telvofen.openedgemobile.emv.g.concrete.DefaultUpdateWithAttachment;
import com.telvofen.openedgemobile.emv.response2.EmvResponseData;
import com.telvofen.openedgemobile.emv.util.TransactionUtils;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

/**
 * Transaction handler for EMV transactions sent to the gateway. Retrieves
 * response fields from the gateway response.
 */
public final class GatewayTransactionHandler extends BaseGatewayHandler {

    /**
     * Last gateway response read from the transaction settings
     */
    private EmvResponseData emvResult;

    /**
     * Chooses the path in notifyStatus and onFailure: false uses the plain gateway statuses, true
     * sends a result to the card. Only true is ever assigned, so it stays set for the life of this
     * handler.
     */
    private boolean emvDataSent = false;

    /**
     * Set on a 007 sale or auth and cleared on a 000 sale, auth or return. A later successful
     * update reads it to choose between GATEWAY_PARTIAL_APPROVAL and TRANSACTION_APPROVED.
     */
    private boolean partialApproval = false;

    /**
     * Maps the gateway response code to the code sent to the card.
     */
    private String resolveResponseCode(String response) {

        // A blank input is returned unchanged, without the AMEX decoding or the mapping below.
        if (!TransactionUtils.isBlank(response)) {

            // For AMEX the code is decoded from the last two bytes of the issuer authentication data
            if (TransactionUtils.isAmexPrefix(this.emvResult.maskedAcctNum)) {

                // Requires emvResult to be populated already, because the AMEX check reads its
                // masked account number; every caller in notifyStatus populates it first.
                String authData = this.emvResult.emvIssuerAuthenticationData;
                StringBuilder emvResponse = new StringBuilder();
                if (authData != null) {
                    // Only the last four hex characters are kept, and every two of them become one
                    // character.
                    authData = authData.substring(authData.length() - 4,
                            authData.length());

                    for (int n = 0; n < authData.length(); n = n + 2) {

                        String hexPair = authData.substring(n, n + 2);
                        // Example: issuer data ending in "3030" yields 0x30 twice, so the result
                        // is "00".
                        int charCode = Integer.parseInt(hexPair, 16);
                        emvResponse.append((char) charCode);

                    }
                }

                String emvResponseString = emvResponse.toString();

                // With no issuer data the builder stays empty, and the code falls through to the
                // generic mapping.
                if (!TransactionUtils.isBlank(emvResponseString)) {
                    return emvResponseString;
                }

            }

            // Map the gateway response code to an approve, referral or decline code
            if (response.length() >= 3) {
                // Example: "000" or "0NC" becomes "00", "002" becomes "01", and any other value of
                // three or more characters, such as "123", becomes "05".
                if (response.equals("000") || response.equals("008")
                        || response.equals("010") || response.equals("0NC")
                        || response.equals("0NE") || response.equals("0P1")) {

                    response = "00";

                } else if (response.equals("001") || response.equals("002")) {
                    response = "01";
                } else {
                    response = "05";
                }
            }
        }
        // Values shorter than three characters, such as "00", are returned as they are.
        return response;

    }

    @Override
    public final GatewayRequest createRequest(TransactionType type) {

        GatewayRequest xmlRequest = null;
        // The type is recorded even when no request class matches, and notifyStatus later reads
        // it.
        this.transactionType = type;

        switch (type) {

            case CreditSaleTransaction: {

                xmlRequest = new DefaultCreditSaleWithAttachment();
            }
            break;
            case CreditAuthTransaction: {

                xmlRequest = new DefaultCreditAuthAttachment();
            }
            break;
            case CreditUpdateTransaction: {

                xmlRequest = new DefaultUpdateWithAttachment();
            }
            break;
            case CreditVoidTransaction: {

                xmlRequest = new DefaultEmvVoid();
            }
            break;
            case CreditReturnTransaction: {

                xmlRequest = new DefaultReturnWithAttachment();
            }
            break;
            case CreditOnlineCaptureTransaction: {

                xmlRequest = new DefaultCaptureOnly();
            }
            break;

            // Any other type, including TransactionType values not listed, returns null.
            default:
                break;
        }

        return xmlRequest;

    }

    @Override
    public final void notifyStatus(CardReader reader) {
        // Without chip data in the request, the base class's ResponseCode mapping decides the
        // status.
        if (!this.emvDataSent) {

            this.handleResponseCode();

        } else {

            // A missing ResponseCode becomes "null" and takes the default branch, GATEWAY_FAIL.
            switch (String.valueOf(TransactionSettings
                    .getResponseValue(GatewayTypes.FieldName.ResponseCode.toString()))) {

                case "000": {

                    // A return with chip data waits for the online result on the card too.
                    if ((this.transactionType == TransactionType.CreditSaleTransaction)
                            || (this.transactionType == TransactionType.CreditAuthTransaction)
                            || (this.transactionType == TransactionType.CreditReturnTransaction)) {
                        // Cleared so that a following update reports full approval rather than a
                        // stale partial approval.
                        this.partialApproval = false;
                        this.emvResult = new EmvResponseData();
                        // The response is read again into a new object, so emvResult always
                        // reflects the latest gateway reply.
                        this.emvResult.populate();

                        // send online result to the card
                        reader.sendOnlineResult(
                                this.resolveResponseCode(this.emvResult
                                        .getProcessorResponseCode()),
                                this.emvResult.emvIssuerAuthenticationData,
                                this.emvResult.emvIssuerScriptTemplate1,
                                this.emvResult.emvIssuerScriptTemplate2);

                    } else if (this.transactionType == TransactionType.CreditUpdateTransaction) {

                        // Set before the status is dispatched, so the listener sees the updated
                        // prompt flag.
                        TransactionSettings.promptEnabled = TransactionSettings
                                .hasSignatureLine();

                        if (this.partialApproval) {
                            this
                                    .dispatchStatus(TransactionStatus.GATEWAY_PARTIAL_APPROVAL);
                        } else {
                            this
                                    .dispatchStatus(TransactionStatus.TRANSACTION_APPROVED);
                        }

                    } else if (this.transactionType == TransactionType.CreditVoidTransaction) {

                        // With 000 on any transaction type not checked above, no status is
                        // dispatched at all.
                        this
                                .dispatchStatus(TransactionStatus.EMV_DECLINED_BY_CARD);

                    }

                }
                break;
                case "032": {
                    // 032 reports approval for every transaction type without contacting the card.
                    this.dispatchStatus(TransactionStatus.TRANSACTION_APPROVED);
                }
                break;
                case "007": {
                    // 007 on other transaction types dispatches nothing.
                    if ((this.transactionType == TransactionType.CreditSaleTransaction)
                            || (this.transactionType == TransactionType.CreditAuthTransaction)) {
                        // Recorded so the update that completes this transaction reports a partial
                        // approval.
                        this.partialApproval = true;
                        this.emvResult = new EmvResponseData();
                        this.emvResult.populate();

                        // send online result to the card
                        reader.sendOnlineResult(
                                this.resolveResponseCode(this.emvResult
                                        .getProcessorResponseCode()),
                                this.emvResult.emvIssuerAuthenticationData,
                                this.emvResult.emvIssuerScriptTemplate1,
                                this.emvResult.emvIssuerScriptTemplate2);

                    }
                }
                break;
                case "001":
                case "002": {

                    // These codes flag a retry. The card then gets resolveResponseCode applied to
                    // the processor response, not to this gateway code.
                    this.retryPending = true;
                    this.emvResult = new EmvResponseData();
                    this.emvResult.populate();

                    // An EMV response code of Z1 ends the transaction with GATEWAY_FAIL without
                    // sending anything to the card.
                    if ("Z1".equals(this.emvResult.emvResponseCode)) {

                        this.dispatchStatus(TransactionStatus.GATEWAY_FAIL);

                    } else {

                        // send online result to the card
                        reader.sendOnlineResult(
                                this.resolveResponseCode(this.emvResult
                                        .getProcessorResponseCode()),
                                this.emvResult.emvIssuerAuthenticationData,
                                this.emvResult.emvIssuerScriptTemplate1,
                                this.emvResult.emvIssuerScriptTemplate2);

                    }

                }
                break;
                default: {
                    // Every unlisted code fails without contacting the card.
                    this.dispatchStatus(TransactionStatus.GATEWAY_FAIL);
                }
                break;
            }

        }

    }

    @Override
    public final void startRequest(CardReader reader,
                                   CardType.EntryMode entryMode) {
        // Keeps the base behaviour, so the reader is stored and a NONE entry mode is resolved.
        super.startRequest(reader, entryMode);
    }

    @Override
    public final void prepareRequestData(GatewayRequest request,
                                         CardData data, String emvData) {
        // The base request data goes in first, and then the EMV fields are added on top.
        super.prepareRequestData(request, data, emvData);
        // Only EMV card data adds the EMV fields and sets emvDataSent. Other card data gets
        // just the base request data.
        if (data instanceof EmvCardData) {
            this.emvDataSent = true;

            // With EMV card data, the request must implement ResponseListener; otherwise this cast
            // throws ClassCastException.
            ResponseListener listener = (ResponseListener) request;
            EmvCardData emv = (EmvCardData) data;
            // Each field below is copied only when it is not blank, so empty chip values leave the
            // field at its default.
            EmvTransactionFields fields = new EmvTransactionFields();

            if (!TransactionUtils.isBlank(emv.applicationCryptogram)) {
                fields.applicationCryptogram = emv.applicationCryptogram;
            }

            if (!TransactionUtils.isBlank(emv.applicationInterchangeProfile)) {
                fields.applicationInterchangeProfile = emv.applicationInterchangeProfile;
            }

            if (!TransactionUtils.isBlank(emv.atc)) {
                fields.applicationTransactionCounter = emv.atc;
            }

            if (!TransactionUtils.isBlank(emv.appVersion)) {
                fields.applicationVersionNumber = emv.appVersion;
            }

            if (!TransactionUtils.isBlank(emv.cvmResults)) {
                fields.cardholderVerificationMethodResults = emv.cvmResults;
            }

            if (!TransactionUtils.isBlank(emv.currencyCode)) {
                fields.cryptogramCurrencyCode = emv.currencyCode;
            }

            if (!TransactionUtils.isBlank(emv.cryptogramInformationData)) {
                fields.cryptogramInformationData = emv.cryptogramInformationData;
            }

            if (!TransactionUtils.isBlank(emv.dedicatedFileName)) {
                fields.dedicatedFileName = emv.dedicatedFileName;
            }

            if (!TransactionUtils.isBlank(emv.issuerApplicationData)) {
                fields.issuerApplicationData = emv.issuerApplicationData;
            }

            if (!TransactionUtils.isBlank(emv.terminalCapabilities)) {
                fields.terminalCapabilityProfile = emv.terminalCapabilities;
            }

            if (!TransactionUtils.isBlank(emv.terminalCountryCode)) {
                fields.terminalCountryCode = emv.terminalCountryCode;
            }

            if (!TransactionUtils.isBlank(emv.terminalType)) {
                fields.terminalType = emv.terminalType;
            }

            if (!TransactionUtils.isBlank(emv.tvr)) {
                fields.terminalVerificationResults = emv.tvr;
            }

            if (!TransactionUtils.isBlank(emv.transactionDate)) {
                fields.transactionDate = emv.transactionDate;
            }

            if (!TransactionUtils.isBlank(emv.transactionType)) {
                fields.transactionType = emv.transactionType;
            }

            if (!TransactionUtils.isBlank(emv.unpredictableNumber)) {
                fields.unpredictableNumber = emv.unpredictableNumber;
            }

            if (!TransactionUtils.isBlank(emv.cardholderNameTag)) {
                fields.cardholderName = emv.cardholderNameTag;
            }

            if (!TransactionUtils.isBlank(emv.panSequenceNumber)) {
                fields.cardSequenceNumber = emv.panSequenceNumber;
            }

            if (!TransactionUtils.isBlank(emv.applicationPreferredName)) {
                fields.applicationPreferredName = emv.applicationPreferredName;
            }

            if (!TransactionUtils.isBlank(emv.applicationLabel)) {
                fields.applicationLabel = emv.applicationLabel;
            }

            if (!TransactionUtils.isBlank(emv.tsi)) {
                fields.transactionStatusInformation = emv.tsi;
            }

            if (!TransactionUtils.isBlank(emv.authorizationResponseCode)) {
                fields.responseCode = emv.authorizationResponseCode;
            }

            // The same fixed CA key version string is set on every EMV request.
            fields.caKeyVersion = "6.0.120150914";

            // Hands the collected fields to the request object.
            listener.onResponse(fields);

            // Marks the request as EMV-enabled when it is a Transaction.
            if (request instanceof Transaction) {
                ((Transaction) request).emvEnabled = true;
            }

            // A reprint request takes the transaction id from the last reply, but only if a reply
            // has already been loaded.
            if ((request instanceof ReprintRequest) && (this.emvResult != null)) {
                ((ReprintRequest) request).transactionId = this.emvResult.transactionId;
            }

        }

    }

    /**
     * true builds a void of the last transaction; false builds a summary-only update through this
     * class's own prepareRequestData.
     */
    @Override
    public final boolean processReversal(CardData cardData,
                                         boolean reversePending) {

        // Prepare reversal
        if (reversePending) {

            // Create a void request
            GatewayRequest voidRequest = this
                    .createRequest(TransactionType.CreditVoidTransaction);

            // Initialize request layer containing data from card reader
            super.prepareRequestData(voidRequest, cardData, null);

            // Add TransactionID
            if (this.emvResult != null) {
                // With no reply loaded, the transaction id stays as the base preparation left it.
                voidRequest.transactionId = this.emvResult.transactionId;
            }

            // Set the entry code
            ((DefaultEmvVoid) voidRequest).reasonCode = GatewayTypes.ReasonCodes.secondCode;

            // Add EMV data if available
            if (cardData instanceof EmvCardData) {

                // Marking chip data as sent sends a later failure to reach the gateway down the
                // card path in onFailure.
                this.emvDataSent = true;
                EmvCardData data = (EmvCardData) cardData;

                // As in prepareRequestData, only chip values that are not blank are copied onto
                // the void.
                if (!TransactionUtils.isBlank(data.issuerScriptResults)) {
                    ((DefaultEmvVoid) voidRequest).issuerScriptResults = data.issuerScriptResults;
                }

                if (!TransactionUtils.isBlank(data.issuerApplicationData)) {
                    ((DefaultEmvVoid) voidRequest).issuerApplicationData = data.issuerApplicationData;
                }

                if (!TransactionUtils.isBlank(data.applicationCryptogram)) {
                    ((DefaultEmvVoid) voidRequest).applicationCryptogram = data.applicationCryptogram;
                }

                if (!TransactionUtils.isBlank(data.cryptogramInformationData)) {
                    ((DefaultEmvVoid) voidRequest).cryptogramInformationData = data.cryptogramInformationData;
                }

                if (!TransactionUtils.isBlank(data.tvr)) {
                    ((DefaultEmvVoid) voidRequest).terminalVerificationResults = data.tvr;
                }

                if (!TransactionUtils.isBlank(data.tsi)) {
                    ((DefaultEmvVoid) voidRequest).transactionStatusInformation = data.tsi;
                }

            }

            // Same contract as processResponse: true only when XML was produced and stored.
            String payload = voidRequest.toXml();
            if (payload != null) {
                TransactionSettings.setRequestXml(payload);
                return true;
            }
            return false;

        } else {

            // Create an update request
            GatewayRequest updateRequest = this
                    .createRequest(TransactionType.CreditUpdateTransaction);

            ((UpdateTransaction) updateRequest).summaryOnly = true;

            // Initialize request layer containing data from card reader
            prepareRequestData(updateRequest, cardData, null);

            // The prepareRequestData call above is this class's override, so EMV card data also
            // adds the full EMV field set to the update and sets emvDataSent.
            String payload = updateRequest.toXml();
            // Returns false and stores nothing when the update yields no XML.
            if (payload != null) {
                TransactionSettings.setRequestXml(payload);
                return true;
            }
            return false;

        }

    }

    @Override
    public final void onFailure(CardReader reader) {

        // Without chip data there is no card to inform, so only the gateway status is dispatched.
        if (!this.emvDataSent) {
            this.dispatchStatus(TransactionStatus.GATEWAY_NOT_REACHABLE);
        } else {
            // The listener is told before the card gets its offline result.
            this.dispatchStatus(TransactionStatus.UNABLE_TO_GO_ONLINE);

            // pass the offline result to the card
            this.emvResult = new EmvResponseData();
            // Issuer data comes from whatever response values are present at failure time, and
            // these may be empty.
            this.emvResult.populate();

            // The response code slot takes "Z3" (unable to go online), the text whose hex is
            // EmvParameterKeys.offlineResponseCode, rather than a value from resolveResponseCode.
            reader.sendOnlineResult(TransactionUtils.hexToString(EmvParameterKeys.offlineResponseCode),
                    this.emvResult.emvIssuerAuthenticationData,
                    this.emvResult.emvIssuerScriptTemplate1,
                    this.emvResult.emvIssuerScriptTemplate2);

        }

    }
}
