/*
 * Checks and requests the record-audio runtime permission for one activity through
 * PermissionHelper.
 */
package com.telvofen.openedgemobile.permissions;

import android.Manifest;
import android.app.Activity;

import com.telvofen.openedgemobile.util.PermissionHelper;

public final class RecordAudioPermission implements PermissionChecker {


    private Activity activity;

    public RecordAudioPermission(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isGranted() {
        return PermissionHelper.isPermissionGranted(activity, Manifest.permission.RECORD_AUDIO);
    }

    @Override
    public void requestPermission() {
        String[] perms   = new String[]{Manifest.permission.RECORD_AUDIO};
        // Request code 2 is passed on with the request; StoragePermission passes 1, so the two
        // requests carry different codes.
        int     permsReq = 2;

        PermissionHelper.requestWithRationale(activity, perms, permsReq);
    }

}
