/*
 * Stand-in for the IDTech Shuttle (UniMag) audio reader SDK: not the vendor's code. Written from
 * the app's calls only (ShuttleActivity). It plays a Shuttle in the audio jack: start() powers it
 * up, reports it connected, prompts for a swipe and then delivers the card that the system
 * property stubs.card names (PAN=YYMM=CARDHOLDER NAME[=insert|swipe]) as a SecureMag record; with
 * no card it times out. No cryptography: each "encrypted" track is the track text hex-encoded.
 */
package unimag.sdk.reader;

import android.content.Context;

import com.magreader.core.SdkReader;
import com.magreader.settings.ConfigSettings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class ShuttleReader {

    public enum ReaderType { SHUTTLE, UNIJACK }

    public enum ResultCode { SUCCESS, NO_READER, SDK_BUSY, NO_CONFIG, NOT_CONNECTED }

    private static final long POWER_UP_MS = 1000;
    private static final long SWIPE_MS = 1500;
    private static final long SWIPE_TIMEOUT_MS = 15000;
    // Key serial number reported with every swipe
    private static final byte[] KSN = {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0x00, 0x01};

    public final SdkReader sdkReader;
    public final ConfigSettings configSettings;
    public final ReaderType readerType;
    public final String deviceAddress = "audio";
    public final int readerMode = 0;
    public final DeviceLink deviceLink = new DeviceLink();
    public boolean started;

    private final CardReaderListener listener;
    private volatile boolean connected;
    private volatile Thread session;

    public ShuttleReader(Context context, CardReaderListener listener, ReaderType readerType) {
        this.listener = listener;
        this.readerType = readerType;
        sdkReader = new SdkReader(context, listener);
        configSettings = new ConfigSettings(context);
    }

    public void start() {
        started = true;
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onPoweringUp();
                    Thread.sleep(POWER_UP_MS);
                    connected = true;
                    if (!current()) return;
                    listener.onConnected();
                    if (!current()) return;
                    listener.onSwipePrompt();

                    String card = System.getProperty("stubs.card");
                    if (card == null || card.trim().length() == 0) {
                        Thread.sleep(SWIPE_TIMEOUT_MS);
                        if (current()) listener.onTimeout();
                        return;
                    }
                    Thread.sleep(SWIPE_MS);
                    String[] parts = card.trim().split("=");
                    byte[] record = secureMagRecord(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
                    if (current()) listener.onCardData(record);
                } catch (InterruptedException e) {
                    // stopSwipeCard or release ended the session
                }
            }
        });
        session = thread;
        thread.start();
    }

    private boolean current() {
        return Thread.currentThread() == session;
    }

    public void stopSwipeCard() {
        Thread thread = session;
        session = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void release() {
        stopSwipeCard();
        connected = false;
        started = false;
    }

    /**
     * Returns the first of the given conditions that holds, or SUCCESS.
     */
    public ResultCode checkStatus(ResultCode... checks) {
        for (ResultCode check : checks) {
            if ((check == ResultCode.NO_READER && sdkReader == null)
                    || (check == ResultCode.SDK_BUSY && sdkReader.currentTask != null)
                    || (check == ResultCode.NO_CONFIG && sdkReader.config == null)
                    || (check == ResultCode.NOT_CONNECTED && !connected)) {
                return check;
            }
        }
        return ResultCode.SUCCESS;
    }

    /** The audio link; the stand-in has none to switch on. */
    public static class DeviceLink {
        public void enable() {
        }
    }

    /**
     * A SecureMag record: 5 header bytes, the clear lengths of tracks 1 and 2, 3 more header
     * bytes, the masked tracks 1 and 2, the encrypted tracks 1 and 2 (each filling whole 8-byte
     * blocks), 10 reserved bytes, the 10-byte key serial number, 2 check bytes and ETX (03).
     * The tracks carry discretionary digits, as real cards do, so each is a multiple of 8 long
     * and track 1 is at least 64.
     */
    static byte[] secureMagRecord(String pan, String yymm, String name) {
        String track1 = "%B" + pan + "^" + name + "^" + yymm + "101";
        track1 = pad(track1, Math.max(64, (track1.length() + 8) / 8 * 8));
        String track2 = ";" + pan + "=" + yymm + "101";
        track2 = pad(track2, (track2.length() + 8) / 8 * 8);
        String masked = pan.length() > 10
                ? pan.substring(0, 6) + "*********".substring(0, pan.length() - 10) + pan.substring(pan.length() - 4)
                : pan;
        String masked1 = track1.replace(pan, masked);
        String masked2 = track2.replace(pan, masked);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 3 + 2 * (track1.length() + track2.length()) + 10 + 10;
        out.write(0x02);
        out.write(length & 0xFF);
        out.write(length >> 8);
        out.write(0x80);                 // card encode type
        out.write(0x03);                 // tracks 1 and 2 read
        out.write(track1.length());
        out.write(track2.length());
        out.write(0x00);                 // track 3 length
        out.write(0x83);                 // clear/masked data sent
        out.write(0x03);                 // tracks 1 and 2 encrypted
        write(out, masked1);
        write(out, masked2);
        write(out, track1);              // "encrypted" track 1
        write(out, track2);              // "encrypted" track 2
        out.write(new byte[10], 0, 10);  // reserved
        out.write(KSN, 0, KSN.length);
        out.write(0x00);                 // check bytes
        out.write(0x00);
        out.write(0x03);                 // ETX
        return out.toByteArray();
    }

    /** Fills with discretionary zeros up to length - 1 and closes with the end sentinel. */
    private static String pad(String track, int length) {
        StringBuilder padded = new StringBuilder(track);
        while (padded.length() < length - 1) {
            padded.append('0');
        }
        return padded.append('?').toString();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
