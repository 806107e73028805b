/*
 * Application start-up hook that logs crashes on the start-up thread before passing them to the
 * default handler, then stores a true default for the prompt-for-tip preference if none exists.
 */
package com.telvofen.openedgemobile.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;

public class OEApplicationClass extends Application {

    @Override
    public void onCreate() {
        // Installed before super.onCreate so crashes later in start-up are logged too; a
        // per-thread handler takes priority over the default one, so handing the throwable on
        // keeps the usual crash handling.
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(Thread thread, Throwable throwable) {
                LogWriter.logWithLevel(OEApplicationClass.class.getSimpleName(), "App Crash: " + throwable.getMessage(), LogLevel.Error);
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, throwable);
            }
        });
        super.onCreate();

        Context context;
        final String promptForTipKey = getString(R.string.preference_key_prompt_for_tip);
        if ((context = this.getApplicationContext()) != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Only an absent key is filled in, so a value already saved, true or false, is left
            // alone.
            if(!preferences.contains(promptForTipKey)) {
                // Write default
                SettingsFile.saveBoolean(promptForTipKey, true, context);
            }
        }
    }


}
