/*
 * Builds a card record from an EMV tag table. Most fields come from keys that are hexadecimal tag
 * identifiers such as 9F26 and 82. The constructor also fills the inherited ksn and encTrack2 from
 * track-2-equivalent keys. It sets the cardholder name by passing the 5F20 value through
 * TransactionUtils.hexToString. CardData's table constructor is not used, so inherited fields such
 * as maskedPan, pan and serviceCode stay null.
 */
package com.telvofen.openedgemobile.emv.response;

import java.util.Hashtable;

import com.telvofen.openedgemobile.emv.util.TransactionUtils;

public final class EmvCardData extends CardData {
    public String authorizationResponseCode;
    public String appVersion;
    public String panSequenceNumber;
    public String currencyCode;
    public String applicationCryptogram;
    public String cryptogramInformationData;
    public String issuerApplicationData;
    public String unpredictableNumber;
    public String applicationInterchangeProfile;
    public String dedicatedFileName;
    public String terminalCapabilities;
    public String terminalCountryCode;
    public String terminalType;
    public String transactionType;
    public String atc;
    public String iacDefault;
    public String iacDenial;
    public String iacOnline;
    public String tvr;
    public String transactionDate;
    public String transactionSequenceCounter;
    public String cvmResults;
    public String applicationLabel;
    public String applicationPreferredName;
    public String cardholderNameTag;
    public String tsi;
    public String issuerScriptResults;

    /**
     * A null table leaves every field null, including cardholderName, and hexToString is never
     * called.
     */
    public EmvCardData(Hashtable<String, String> tags) {
        if (tags != null) {
            // These two come from the track2EqKsn and encTrack2Eq keys, not from the ksn and
            // encTrack2 keys that CardData's table constructor reads.
            ksn = tags.get("track2EqKsn");
            encTrack2 = tags.get("encTrack2Eq");
            applicationCryptogram = tags.get("9F26");
            applicationInterchangeProfile = tags.get("82");
            applicationPreferredName = tags.get("9F12");
            atc = tags.get("9F36");
            appVersion = tags.get("9F09");
            cvmResults = tags.get("9F34");
            panSequenceNumber = tags.get("5F34");
            currencyCode = tags.get("5F2A");
            cryptogramInformationData = tags.get("9F27");
            dedicatedFileName = tags.get("84");
            iacDefault = tags.get("9F0D");
            iacDenial = tags.get("9F0E");
            iacOnline = tags.get("9F0F");
            issuerApplicationData = tags.get("9F10");
            terminalCapabilities = tags.get("9F33");
            terminalCountryCode = tags.get("9F1A");
            terminalType = tags.get("9F35");
            tvr = tags.get("95");
            transactionDate = tags.get("9A");
            transactionSequenceCounter = tags.get("9F41");
            transactionType = tags.get("9C");
            unpredictableNumber = tags.get("9F37");
            cardholderNameTag = tags.get("5F20");
            applicationLabel = tags.get("50");
            tsi = tags.get("9B");
            issuerScriptResults = tags.get("9F5B");

            // cardholderNameTag keeps the raw 5F20 value, while cardholderName holds the string
            // hexToString makes from it.
            cardholderName = TransactionUtils.hexToString(cardholderNameTag);
        }
    }
}
