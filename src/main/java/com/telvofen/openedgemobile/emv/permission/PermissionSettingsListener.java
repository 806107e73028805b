/*
 * Handles the settings dialog for denied permissions, then closes the activity that showed it.
 */
package com.telvofen.openedgemobile.emv.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Buttons of the dialog shown for permissions the system no longer prompts for: the positive one
 * opens the app's settings page. Either way the activity ends, as it does after a permission
 * request.
 */
public final class PermissionSettingsListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public PermissionSettingsListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The app's settings page is opened through a package: URI for this package, and the
            // activity finishes right after starting it.
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        }
        // The result is RESULT_OK with no data for either button, so the caller cannot tell which
        // button was pressed.
        activity.setResult(Activity.RESULT_OK, null);
        activity.finish();
    }
}
