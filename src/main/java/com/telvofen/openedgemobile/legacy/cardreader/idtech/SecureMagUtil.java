/*
 * Computes SecureMag field sizes; the single method rounds a clear length up to a multiple of
 * eight, so 0 stays 0.
 */
package com.telvofen.openedgemobile.legacy.cardreader.idtech;

/**
 * Sizes of the fields of a SecureMag card record.
 */
public final class SecureMagUtil {

    /**
     * Encrypted track data fills whole 8-byte cipher blocks, so 37 clear bytes take 40.
     */
    public static int encryptedLength(int clearLength) {
        return (clearLength + 7) / 8 * 8;
    }
}
