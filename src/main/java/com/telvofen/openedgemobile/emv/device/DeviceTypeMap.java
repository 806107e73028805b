/*
 * Table from a device type code to the kind of reader built for it.
 */
package com.telvofen.openedgemobile.emv.device;

/**
 * Reader to build for each device type code (TransactionUtils.getDeviceTypeCode, the configured
 * reader type, from 1), at index code - 1: 1 WalkerReader, 2 NullReader, 3 WalkerStubReader,
 * 4 NullSecondaryReader. Only the ANYWHERE_COMMERCE reader (code 4) is the Walker; the audio and
 * Bullet readers do not run through the EMV flow.
 */
public final class DeviceTypeMap {
    /**
     * Code 4 reads indices[3], which is 1; codes 1 to 3 read 4.
     */
    public static int[] indices = {4, 4, 4, 1};

    private DeviceTypeMap() {
    }
}
