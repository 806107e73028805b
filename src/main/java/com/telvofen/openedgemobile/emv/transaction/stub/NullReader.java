/*
 * Overrides the BbposEmvHandler connection, permission and capability hooks so that connect and
 * disconnect have no effect, no permission list is produced, and every card entry mode is reported
 * as unsupported.
 */
package com.telvofen.openedgemobile.emv.transaction.stub;

import android.content.Context;

import com.telvofen.openedgemobile.emv.bbpos.BbposEmvHandler;
import com.telvofen.openedgemobile.emv.core.EmvCallback;
import com.telvofen.openedgemobile.emv.permission.PermissionChecker;

import java.util.List;

/**
 * A {@link BbposEmvHandler} whose operations do nothing.
 */
public final class NullReader extends BbposEmvHandler {
    public NullReader() {
    }

    public NullReader(Context mContext, EmvCallback emvCallback) {
        super(mContext, emvCallback);
    }

    @Override
    public final List<PermissionChecker> listMissingPermissions() {
        // Returns null rather than an empty list, so a caller must check for null before iterating
        // the result.
        return null;
    }

    @Override
    public final void connect() {
    }

    @Override
    public final boolean supportsMode(int abstractCardMode) {
        return false;
    }

    @Override
    public final void disconnect() {
    }
}
