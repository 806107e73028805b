/*
 * Thin wrappers that read and write single entries of the app's default SharedPreferences. Every
 * method treats a null Context as a no-op: writes are skipped and reads give null or false. Writes
 * go through apply(), which updates memory at once and writes to disk in the background. Any
 * exception a write raises is logged and not passed on.
 */
package com.telvofen.openedgemobile.legacy.gateway;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telvofen.openedgemobile.legacy.config.LogWriter;

public final class SettingsFile {

    public static void remove(String key, Context context){
        try {
            if(context != null){
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.remove(key);
                editor.apply();
            }

        }catch(Exception e){
            LogWriter.logError("SettingsFile", e);
        }
    }

    public static void saveBoolean(String settingsField, Boolean boolSetting, Context context){
        try {
            if(context != null){
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean(settingsField, boolSetting);
                editor.apply();
            }
        }catch(Exception e){
            LogWriter.logError("SettingsFile", e);
        }
    }

    public static void saveString(String settingsField, String stringSetting, Context context){
        try {
            if(context != null){
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString(settingsField, stringSetting);
                editor.apply();
            }
        }catch(Exception e){
            LogWriter.logError("SettingsFile", e);
        }
    }

    public static String getString(String settingsField, Context context){
        return context != null ?
                PreferenceManager.getDefaultSharedPreferences(context).getString(settingsField, null)
                : null;
    }

    /**
     * Returns false for a missing key, and also when the stored entry is not a boolean, because
     * that read throws and the exception is caught here.
     */
    public static Boolean getBoolean(String settingsField, Context context) {
        boolean result = false;

        if(context != null){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            try{
                result = preferences.getBoolean(settingsField, false);
            }catch (Exception e){
                result = false;
            }
        }

        return result;
    }
}
