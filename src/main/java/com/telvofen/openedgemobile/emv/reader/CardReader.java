package com.telvofen.openedgemobile.emv.reader;

import com.telvofen.openedgemobile.emv.permission.PermissionChecker;
import com.telvofen.openedgemobile.emv.response.CardData;
import com.telvofen.openedgemobile.emv.response.CardReadInfo;

import java.util.List;

/**
 * Base class for card readers.
 */
public abstract class CardReader {
    /**
     * String resource ID of the card reader's name.
     */
    public int nameResId;

    public abstract void initialize();

    public abstract void shutdown();

    public abstract void reset();

    /**
     * Runs the permission checks and returns a list of the missing permissions,
     * if any.
     * @return A List of PermissionChecker objects for the permissions not yet granted.
     */
    public abstract List<PermissionChecker> listMissingPermissions();

    /**
     * The stub readers shown treat connect and disconnect as no-ops, so callers cannot rely on
     * them for any state change.
     */
    public abstract void connect();

    public abstract void disconnect();

    public abstract String formatCommand(CardData cd);

    /**
     * The argument is the position, in the list given to onApplicationList, of the EMV
     * application the user chose.
     */
    public abstract void selectApplication(int index);

    public abstract void startCheckCard(CardReadInfo info);

    public abstract void sendOnlineResult(String authResponseCode, String issuerAuthData, String issuerScript1, String issuerScript2);

    public abstract void startEmvTransaction(CardReadInfo info);

    /**
     * @param cardMode a card entry mode value
     * @return true if the reader supports the entry mode
     */
    public abstract boolean supportsMode(int cardMode);
}
