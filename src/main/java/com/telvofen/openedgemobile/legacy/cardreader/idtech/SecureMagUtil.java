package com.telvofen.openedgemobile.legacy.cardreader.idtech;

/**
 * Sizes and text conversions for the fields of a SecureMag card record.
 */
public final class SecureMagUtil {

    /**
     * Encrypted track data fills whole 8-byte cipher blocks, so 37 clear bytes take 40.
     */
    public static int encryptedLength(int clearLength) {
        return (clearLength + 7) / 8 * 8;
    }

    /**
     * Turns hex text into the characters its bytes stand for: "2542" gives "%B".
     */
    public static String hexToAscii(String hex) {
        StringBuilder text = new StringBuilder(hex.length() / 2);
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString();
    }
}
