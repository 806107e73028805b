/*
 * Wraps the Android runtime permission flow. requestWithRationale asks for a set of permissions in
 * one system request. After denials, showDeniedPermissionsDialog splits the denied permissions
 * into those that can still be requested, which are requested again, and those that need the app
 * settings page. For the second group it opens a non-cancelable confirm dialog that links to
 * settings. isPermissionGranted is a logged check of a single permission.
 */
package com.telvofen.openedgemobile.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.dialog.ConfirmDialog;
import com.telvofen.openedgemobile.legacy.config.LogWriter;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper
{
    private static String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static void requestWithRationale(final Activity activity, String[] permissions, int requestCode)
    {
        if(permissions.length > 0) {

            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    switch (permission) {
                        case Manifest.permission.RECORD_AUDIO:
                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            break;
                    }
                }
            }
            // All permissions go in one system request, and the result arrives in the activity's
            // onRequestPermissionsResult with this requestCode.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * The context is cast to Activity, so callers must pass an Activity.
     */
    public static void showDeniedPermissionsDialog(final Context context, String[] permissions)
    {
        List<String> requestPermissionsList = new ArrayList<>();
        List<String> showSettingsList = new ArrayList<>();

        for(int i=0; i<permissions.length; i++) {
            String deniedPermission = permissions[i];
            // A true rationale flag means the system will still show its prompt, so the permission
            // is requested again. Otherwise the prompt will not appear and only the settings page
            // can grant it.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, deniedPermission))
                requestPermissionsList.add(deniedPermission);
            else
                showSettingsList.add(deniedPermission);
        }

        if(requestPermissionsList.size() > 0) {
            String[] requestPermissions = new String[requestPermissionsList.size()];
            for (int i=0; i<requestPermissionsList.size(); i++)
                requestPermissions[i] = requestPermissionsList.get(i);

            // Re-requests always use request code 0, whatever code the first request used.
            ActivityCompat.requestPermissions((Activity)context, requestPermissions, 0);
        }

        if(showSettingsList.size() > 0)
        {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
            builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The "package:" URI opens this app's own details page in system
                            // settings, where the user can grant the permission by hand.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            context.startActivity(intent);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .build();

            // The dialog is built with title and message resources and shown through the
            // activity's fragment manager.
            final ConfirmDialog dialog = builder
                    .setTitleId(R.string.location_permission_title)
                    .setMessageId(R.string.location_permission_message)
                    .build();

            // Not to cancel on click outside the alert dialog.
            dialog.setCancelable(false);

            // Show Alert Dialog fragment.
            dialog.show(((Activity) context).getFragmentManager(), "AlertDialogFragment");
        }
    }

    public static boolean isPermissionGranted(Context context, String permissionToCheck)
    {
        boolean isGranted = (ContextCompat.checkSelfPermission(context, permissionToCheck) == PackageManager.PERMISSION_GRANTED);
        // The permission name and its state are logged on every check.
        LogWriter.logInfo(PermissionHelper.class.getSimpleName(), "Access to "+permissionToCheck+" is "+((isGranted)?"granted":"denied"));
        return isGranted;
    }
}
