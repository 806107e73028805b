/*
 * Wraps ACCESS_COARSE_LOCATION as a permission a reader flow can check and request.
 */
package com.telvofen.openedgemobile.emv.permission;

import android.Manifest;
import android.content.Context;

/**
 * Coarse location, which Bluetooth scanning needs.
 */
public final class CoarseLocationPermission extends PermissionChecker {
    public CoarseLocationPermission(Context context) {
        super(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
