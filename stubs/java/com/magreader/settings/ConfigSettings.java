/*
 * Stand-in for the IDTech Shuttle (UniMag) audio reader SDK: not the vendor's code. Written from
 * the app's calls only (ShuttleActivity).
 */
package com.magreader.settings;

import android.content.Context;
import android.os.Build;

import com.magreader.core.SdkLog;

import unimag.sdk.config.ReaderConfig;

public class ConfigSettings {

    public String configPath;
    public final String deviceModel = Build.MODEL;
    public final String deviceInfo = Build.VERSION.RELEASE;
    public final Context context;
    public final AutoUpdate autoUpdate = new AutoUpdate();
    public ReaderConfig readerConfig;
    public String version;

    public ConfigSettings(Context context) {
        this.context = context;
    }

    public boolean loadConfig(ReaderConfig config) {
        if (config == null) {
            return false;
        }
        readerConfig = config;
        version = config.version;
        return true;
    }

    /** Fetching a configuration from the network is not played: it fails. */
    public boolean updateConfig() {
        autoUpdate.notifyError("No configuration update available.");
        return false;
    }

    public static class AutoUpdate {

        /** Auto-update is off for every kind. */
        public boolean isEnabled(int kind) {
            return false;
        }

        public void notifyError(String message) {
            SdkLog.warn("SDK", message);
        }
    }
}
