package com.telvofen.openedgemobile.emv.reader.stub;

import com.telvofen.openedgemobile.emv.device.CardType.AbstractCardMode;
import com.telvofen.openedgemobile.emv.permission.PermissionChecker;
import com.telvofen.openedgemobile.emv.reader.CardReader;
import com.telvofen.openedgemobile.emv.response.CardData;
import com.telvofen.openedgemobile.emv.response.CardReadInfo;

import java.util.List;

/**
 * A stub {@link CardReader} that supports chip, magnetic stripe and manual
 * entry modes.
 */
public final class ModeSetAReader extends CardReader {
    @Override
    public final void initialize() {
        // No-op for the stub
    }

    @Override
    public final void shutdown() { }

    @Override
    public final void reset() {
        // No-op for the stub
    }

    /**
     * Returns null rather than an empty list, so callers iterating missing permissions must
     * null-check.
     */
    @Override
    public final List<PermissionChecker> listMissingPermissions() {
        // No-op for the stub
        return null;
    }

    @Override
    public final void connect() {
        // No-op for the stub
    }

    @Override
    public final void disconnect() {
        // No-op for the stub
    }

    /**
     * Produces no command; callers receive null.
     */
    @Override
    public final String formatCommand(CardData cd) {
        // No-op for the stub
        return null;
    }

    @Override
    public final boolean supportsMode(int cardMode) {
        // Accepts chip, magnetic stripe and manual entry. Contactless and legacy magnetic stripe
        // return false, although WalkerReader accepts both.
        return cardMode == AbstractCardMode.EMV_CHIP
                || cardMode == AbstractCardMode.MAGNETIC_STRIPE
                || cardMode == AbstractCardMode.MANUAL_ENTRY;
    }

    @Override
    public final void selectApplication(int index) {
        // No-op for the stub
    }

    @Override
    public final void startCheckCard(CardReadInfo info) {
        // No-op for the stub
    }

    @Override
    public final void sendOnlineResult(String authResponseCode, String issuerAuthData, String issuerScript1, String issuerScript2) {
        // No-op for the stub
    }

    @Override
    public final void startEmvTransaction(CardReadInfo info) {
        // No-op for the stub
    }
}
