/*
 * Checks and requests the external-storage write permission for one activity through
 * PermissionHelper.
 */
package com.telvofen.openedgemobile.permissions;

import android.Manifest;
import android.app.Activity;

import com.telvofen.openedgemobile.util.PermissionHelper;

public final class StoragePermission implements PermissionChecker {

    private final Activity activity;

    public StoragePermission(Activity activity) {
        this.activity = activity;
    }

    public boolean isGranted() {
        return PermissionHelper.isPermissionGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void requestPermission() {
        String[] perms   = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 1 is passed on with the request; RecordAudioPermission passes 2, so the two
        // requests carry different codes.
        int     permsReq = 1;

        PermissionHelper.requestWithRationale(activity, perms, permsReq);
    }

}
