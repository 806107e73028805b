/*
 * Picks the EMV reader from the saved Client_DeviceType setting, returning a new reader or null.
 */
package com.telvofen.openedgemobile.emv.device;

import android.content.Context;

import com.telvofen.openedgemobile.emv.reader.CardReader;
import com.telvofen.openedgemobile.emv.transaction.walker.WalkerReader;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.util.ReaderType;

/**
 * Gives the EMV card reader configured in the settings (Client_DeviceType).
 */
public final class EmvManager {

    private EmvManager() {
    }

    /**
     * @return the configured EMV reader, built without starting its SDK, or null when the
     * configured reader is not an EMV reader
     */
    public static CardReader getInstance(Context context) {
        // The setting is read on every call, so a changed reader type takes effect at the next
        // call; each match builds a new WalkerReader and nothing is kept.
        if (ReaderType.fromName(SettingsFile.getString("Client_DeviceType", context)) == ReaderType.ANYWHERE_COMMERCE) {
            return new WalkerReader();
        }
        return null;
    }
}
