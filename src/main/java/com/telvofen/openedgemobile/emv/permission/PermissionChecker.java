/*
 * Holds one permission name with its context. isGranted checks it, canRequest decides whether
 * asking is still useful, and toString hands the name to the request call.
 */
package com.telvofen.openedgemobile.emv.permission;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.util.PermissionHelper;

/**
 * One runtime permission a card reader needs. toString gives the Android permission name, which
 * is what requestPermissions takes.
 */
public abstract class PermissionChecker {
    private final Context context;
    private final String permission;

    protected PermissionChecker(Context context, String permission) {
        this.context = context;
        this.permission = permission;
    }

    public boolean isGranted() {
        return PermissionHelper.isPermissionGranted(context, permission);
    }

    /**
     * True when the system will still show its prompt: the permission was never asked for, or the
     * user refused without "don't ask again". The first call records that it is being asked for.
     */
    public boolean canRequest() {
        // There is one settings flag per permission name, so the first request of each permission
        // is tracked on its own.
        String askedKey = "PermissionAsked_" + permission;
        // shouldShowRequestPermissionRationale is false both before the first request and after
        // "don't ask again", and this flag tells the two apart. It is saved before any prompt
        // appears.
        if (!SettingsFile.getBoolean(askedKey, context)) {
            SettingsFile.saveBoolean(askedKey, true, context);
            return true;
        }
        // Without an Activity context, every call after the first returns false.
        return context instanceof Activity
                && ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
    }

    @Override
    public String toString() {
        return permission;
    }
}
