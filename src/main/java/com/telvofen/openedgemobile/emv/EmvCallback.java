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
     * @param iDevices BT devices found
     */
    void onDevicesFound(List<PermissionChecker> iDevices);

    /**
     * This will be called by the device in order to report additional information about a transaction issue.
     *
     * @param errors errors occurred
     */
    void onErrors(List<String> errors);
}
