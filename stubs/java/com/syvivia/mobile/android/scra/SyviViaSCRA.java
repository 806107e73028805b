/*
 * Stand-in for the uDynamo audio card-reader SDK: not the vendor's code. Written from the app's
 * calls only (SyviViaAudioActivity, SyviViaCardParser). It plays a reader in the audio jack: on
 * openDevice it reports connecting, then connected, then the swipe of the card that the system
 * property stubs.card names (PAN=YYMM=CARDHOLDER NAME[=insert|swipe]). Without a card it waits and
 * then reports a data error. No cryptography: the "encrypted" tracks are the track text
 * hex-encoded in upper case, track 1 = "%BPAN^NAME^YYMM101?" and track 2 = ";PAN=YYMM101?".
 */
package com.syvivia.mobile.android.scra;

import android.os.Handler;

public class SyviViaSCRA {

    // Handler message kinds and device states
    private static final int DEVICE_MESSAGE_STATE_CHANGE = 1;
    private static final int DEVICE_MESSAGE_DATA_START = 2;
    private static final int DEVICE_MESSAGE_DATA_CHANGE = 3;
    private static final int DEVICE_MESSAGE_DATA_ERROR = 4;
    private static final int DEVICE_STATE_CONNECTED = 1;
    private static final int DEVICE_STATE_CONNECTING = 2;
    private static final int DEVICE_TYPE_AUDIO = 1;

    private static final long CONNECT_DELAY_MS = 500;
    private static final long SWIPE_DELAY_MS = 1500;
    private static final long NO_CARD_TIMEOUT_MS = 15000;
    private static final String KSN = "FFFF9876543210E00001";

    private final Handler handler;
    private volatile boolean connected;
    private volatile Thread session;

    private String track1Masked = "";
    private String track2Masked = "";
    private String track1 = "";
    private String track2 = "";
    private String ksn = "";

    public SyviViaSCRA(Handler handler) {
        this.handler = handler;
    }

    public void openDevice() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    post(DEVICE_MESSAGE_STATE_CHANGE, DEVICE_STATE_CONNECTING, null);
                    Thread.sleep(CONNECT_DELAY_MS);
                    connected = true;
                    post(DEVICE_MESSAGE_STATE_CHANGE, DEVICE_STATE_CONNECTED, null);

                    String[] card = card();
                    if (card == null) {
                        Thread.sleep(NO_CARD_TIMEOUT_MS);
                        post(DEVICE_MESSAGE_DATA_ERROR, 0, "timeout");
                        return;
                    }
                    Thread.sleep(SWIPE_DELAY_MS);
                    post(DEVICE_MESSAGE_DATA_START, 0, "swipe");
                    swipe(card[0], card[1], card[2]);
                    post(DEVICE_MESSAGE_DATA_CHANGE, 0, "card data");
                } catch (InterruptedException e) {
                    // closeDevice ended the session
                }
            }
        });
        session = thread;
        thread.start();
    }

    /**
     * Closing from the app sends no state message.
     */
    public void closeDevice() {
        connected = false;
        Thread thread = session;
        session = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public boolean isDeviceConnected() {
        return connected;
    }

    public int getDeviceType() {
        return DEVICE_TYPE_AUDIO;
    }

    public void clearBuffers() {
        track1Masked = "";
        track2Masked = "";
        track1 = "";
        track2 = "";
        ksn = "";
    }

    /**
     * Takes "NAME=VALUE," pairs such as "INPUT_SAMPLE_RATE_IN_HZ=48000,".
     */
    public void setConfigurationParams(String params) throws MTSCRAException {
        if (params == null || !params.contains("=")) {
            throw new MTSCRAException("Invalid configuration parameters: " + params);
        }
    }

    public String getTrack1Masked() {
        return track1Masked;
    }

    public String getTrack2Masked() {
        return track2Masked;
    }

    /** Encrypted track 1, as hex. */
    public String getTrack1() {
        return track1;
    }

    /** Encrypted track 2, as hex. */
    public String getTrack2() {
        return track2;
    }

    public String getKSN() {
        return ksn;
    }

    private void post(int what, int arg1, Object obj) {
        if (Thread.currentThread() == session) {
            handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }

    /** PAN, YYMM and name of the card named by stubs.card, or null without one. */
    private static String[] card() {
        String value = System.getProperty("stubs.card");
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        String[] parts = value.trim().split("=");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : ""};
    }

    private synchronized void swipe(String pan, String yymm, String name) {
        String masked = pan.length() > 10
                ? pan.substring(0, 6) + "**********".substring(0, pan.length() - 10) + pan.substring(pan.length() - 4)
                : pan;
        track1Masked = "%B" + masked + "^" + name + "^" + yymm + "101?";
        track2Masked = ";" + masked + "=" + yymm + "101?";
        track1 = hex("%B" + pan + "^" + name + "^" + yymm + "101?");
        track2 = hex(";" + pan + "=" + yymm + "101?");
        ksn = KSN;
    }

    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%02X", (int) c & 0xFF));
        }
        return hex.toString();
    }
}
