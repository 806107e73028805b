/*
 * Stand-in for the IDTech Shuttle (UniMag) audio reader SDK: not the vendor's code. Written from
 * the app's calls only (ShuttleActivity).
 */
package com.magreader.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class ConfigFiles {

    public static boolean exists(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String getAppDirectory(Context context) {
        return context.getFilesDir().getPath();
    }
}
