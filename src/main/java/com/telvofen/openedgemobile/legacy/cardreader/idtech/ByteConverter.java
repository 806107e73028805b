package com.telvofen.openedgemobile.legacy.cardreader.idtech;

/**
 * Byte conversions for the data a card reader sends.
 */
public final class ByteConverter {

    /**
     * Two hex digits per byte, upper case: {0x02, 0xA5} gives "02A5".
     */
    public static String bytesToString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
