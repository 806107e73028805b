/*
 * Stand-in for the IDTech Shuttle (UniMag) audio reader SDK: not the vendor's code. Written from
 * the app's calls only (ShuttleActivity).
 */
package unimag.sdk.reader;

/**
 * Reader events, called on the reader's own thread.
 */
public interface CardReaderListener {

    void onPoweringUp();

    void onDeviceError(String message);

    void onCardData(byte[] data);

    boolean isValidCode(int code);

    void onConnected();

    void onDisconnected();

    void onTimeout();

    void onSwipePrompt();
}
