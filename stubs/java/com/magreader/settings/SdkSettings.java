/*
 * Stand-in for the IDTech Shuttle (UniMag) audio reader SDK: not the vendor's code. Written from
 * the app's calls only (ShuttleActivity).
 */
package com.magreader.settings;

public final class SdkSettings {

    /** 1 = strict configuration matching. */
    public static int mode = 0;
}
