/*
 * Stand-in for the IDTech Shuttle (UniMag) audio reader SDK: not the vendor's code. Written from
 * the app's calls only (ShuttleActivity).
 */
package com.magreader.core;

import android.util.Log;

public final class SdkLog {

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
