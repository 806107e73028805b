/*
 * Stand-in for the IDTech Shuttle (UniMag) audio reader SDK: not the vendor's code. Written from
 * the app's calls only (ShuttleActivity).
 */
package com.magreader.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unimag.sdk.reader.CardReaderListener;

/**
 * The SDK's link to the phone: headset events, the applied configuration and reader commands.
 */
public class SdkReader {

    public final Context context;
    public boolean listenerRegistered;
    /** The task the SDK is running, or null when idle. */
    public Object currentTask;
    public String config;
    public String configVersion;
    public final CommandHandler commandHandler = new CommandHandler();

    private final CardReaderListener listener;
    private boolean listenerActive;

    /**
     * Unplugging the reader while the listener is active reports a disconnect.
     */
    public final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listenerActive && Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())
                    && intent.getIntExtra("state", 0) == 0) {
                listener.onDisconnected();
            }
        }
    };

    public SdkReader(Context context, CardReaderListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setListenerActive(boolean active) {
        listenerActive = active;
    }

    public void unregisterListener() {
        if (listenerRegistered) {
            listenerRegistered = false;
            listenerActive = false;
            try {
                context.unregisterReceiver(headsetReceiver);
            } catch (IllegalArgumentException e) {
                SdkLog.warn("SDK", "listener was not registered");
            }
        }
    }

    /** Accepts ReaderCardMessage and ReaderModeMessage. */
    public void sendCommand(Object command) {
        SdkLog.info("SDK", "command: " + command);
    }

    /** Would send the configuration to the reader; there is none. */
    public static class CommandHandler {
        public void setConfig(String config) {
        }
    }
}
