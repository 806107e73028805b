/*
 * Holds the values of one card read, such as masked PAN, KSN, service code and encrypted track
 * data, as plain strings. The table constructor copies one key per field. EmvCardData extends this
 * class and fills the protected ksn and encTrack2 from its own keys, and the final getters expose
 * them for both classes.
 */
package com.telvofen.openedgemobile.emv.response;

import java.util.Hashtable;

public class CardData {
    protected String ksn;
    public String serviceCode;
    public String encTrack1;
    public String encTrack3;
    public String cardholderName;
    public String maskedPan;
    protected String encTrack2;
    private String pan;
    private String formatId;
    private String expiryDate;
    private String track1Length;
    private String track2Length;
    private String track3Length;
    private String encTracks;
    private String track1Status;
    private String track2Status;
    private String track3Status;
    private String partialTrack;
    private String productType;
    private String trackEncoding;
    private String randomNumber;
    private String finalMessage;
    private String encWorkingKey;
    private String mac;
    private String serialNumber;
    private String bId;

    /**
     * Leaves every field null. EmvCardData's constructor reaches this one through its implicit
     * super() call.
     */
    public CardData() {
    }

    /**
     * Each field takes the value stored under its key, and a missing key leaves that field null.
     * Hashtable cannot store null values, so a key that is present always yields a string. Some
     * keys differ from their field names: formatID, maskedPAN, PAN and bID. A null table throws
     * NullPointerException on the first get.
     */
    public CardData(Hashtable<String, String> cardTable) {
        formatId = cardTable.get("formatID");
        maskedPan = cardTable.get("maskedPAN");
        pan = cardTable.get("PAN");
        expiryDate = cardTable.get("expiryDate");
        cardholderName = cardTable.get("cardholderName");
        ksn = cardTable.get("ksn");
        serviceCode = cardTable.get("serviceCode");
        track1Length = cardTable.get("track1Length");
        track2Length = cardTable.get("track2Length");
        track3Length = cardTable.get("track3Length");
        encTracks = cardTable.get("encTracks");
        encTrack1 = cardTable.get("encTrack1");
        encTrack2 = cardTable.get("encTrack2");
        encTrack3 = cardTable.get("encTrack3");
        track1Status = cardTable.get("track1Status");
        track2Status = cardTable.get("track2Status");
        track3Status = cardTable.get("track3Status");
        partialTrack = cardTable.get("partialTrack");
        productType = cardTable.get("productType");
        trackEncoding = cardTable.get("trackEncoding");
        randomNumber = cardTable.get("randomNumber");
        finalMessage = cardTable.get("finalMessage");
        encWorkingKey = cardTable.get("encWorkingKey");
        mac = cardTable.get("mac");
        serialNumber = cardTable.get("serialNumber");
        bId = cardTable.get("bID");
    }

    /**
     * Final, so a subclass can assign ksn but cannot change how it is read.
     */
    public final String getKsn() {
        return ksn;
    }

    public final String getEncTrack2() {
        return encTrack2;
    }
}
