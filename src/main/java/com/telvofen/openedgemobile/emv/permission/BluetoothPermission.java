/*
 * Wraps the Bluetooth connect permission, choosing its name by Android version.
 */
package com.telvofen.openedgemobile.emv.permission;

import android.Manifest;
import android.content.Context;
import android.os.Build;

/**
 * Connecting to a Bluetooth reader: BLUETOOTH_CONNECT from Android 12, BLUETOOTH before.
 */
public final class BluetoothPermission extends PermissionChecker {
    public BluetoothPermission(Context context) {
        // The name is chosen once, at construction, from the running SDK level (S is API 31).
        super(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH);
    }
}
