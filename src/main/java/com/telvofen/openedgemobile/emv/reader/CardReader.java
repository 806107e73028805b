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
     * The argument takes the same AbstractCardMode values that supportsMode checks.
     */
    public abstract void setMode(int cardMode);

    public abstract void setCallback(CardReadInfo info);

    public abstract void configure(String name, String value, String user, String apikey);

    public abstract void addListener(CardReadInfo info);

    /**
     * @param cardMode a card entry mode value
     * @return true if the reader supports the entry mode
     */
    public abstract boolean supportsMode(int cardMode);
}
