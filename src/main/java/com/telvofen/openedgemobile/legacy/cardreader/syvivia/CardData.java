/*
 * Holds one reader swipe as public strings and arrays that parsing code fills directly; clear()
 * resets everything so an instance can be reused for the next swipe.
 */
package com.telvofen.openedgemobile.legacy.cardreader.syvivia;

/**
 * One swipe read from a BulleT reader: the raw text, its '|' sections and the values parsed from
 * them.
 */
public class CardData {

    public String rawData;
    public String[] sections;
    public String firstSection;
    public String[] trackParts;
    public String encryptedData;
    public String cardBrand;
    public String maskedAcctNum;
    public String expDate;
    public String cardholderName;

    public CardData() {
        clear();
    }

    /**
     * Empties every field, so a first section left empty marks the read as failed.
     */
    public void clear() {
        rawData = "";
        // Empty arrays rather than null, so callers can read their length before any parse.
        sections = new String[0];
        firstSection = "";
        trackParts = new String[0];
        encryptedData = "";
        cardBrand = "";
        maskedAcctNum = "";
        expDate = "";
        cardholderName = "";
    }

    public String getFirstSection() {
        return firstSection;
    }
}
