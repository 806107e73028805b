package com.telvofen.openedgemobile.emv;

import com.telvofen.openedgemobile.emv.TransactionStatuses.TransactionStatus;
import com.telvofen.openedgemobile.emv.permission.PermissionChecker;

import java.util.List;

/**
 * Callback interface for EMV transaction events.
 */
public interface EmvCallback {
    /**
     * This will be called by the device on transaction status change.
     *
     * @param iStatus  transaction status
     * @param iMessage extra message provided if needed
     */
    void onStatusChanged(TransactionStatus iStatus, String iMessage);

    /**
     * This will be called by the device when device flow requires user activity.
     *
     * @param iPermissions permissions the reader needs that are not yet granted
     */
    void onPermissionsNeeded(List<PermissionChecker> iPermissions);

    /**
     * This will be called by the device when the card holds several EMV applications to choose from.
     *
     * @param applications the applications on the card; the choice goes back to the reader by index
     */
    void onApplicationList(List<String> applications);
}
