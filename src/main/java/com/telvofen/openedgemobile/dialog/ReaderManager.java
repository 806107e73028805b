/*
 * Process-wide bridge between the a_2 reader library and the screens that use it. A single
 * instance, created on demand by getInstance and dropped by clearInstance, passes itself to a_2.a
 * on construction and forwards a few callbacks to two package-private listeners. deviceListener
 * gets Bluetooth scan results, and cardListener gets card checks, connection changes and errors.
 * Static methods start scans and connect or disconnect, and startCardCheck begins a timed card
 * read that restarts itself on NO_CARD results until the timeout passes. Most other callbacks have
 * empty bodies.
 */
package com.telvofen.openedgemobile.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bbpos.b.a_2;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.legacy.config.LogWriter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ReaderManager implements a_2.a_3 {
    /**
     * Assigned once in the constructor; startCardCheck passes its options to reader.h.
     */
    final a_2 reader; // Reader controller
    /**
     * Set by getInstance and cleared by clearInstance; the static methods here call a_2 directly
     * and never read it.
     */
    private static ReaderManager instance; // Static instance of this class

    /**
     * Passed to a_2.c by scanForDevices.
     */
    public static final String[] supportedDeviceNames = { "CHB" };

    /**
     * Set from System.nanoTime at each startCardCheck, so every restart begins a new measurement.
     */
    long cardCheckStartNanos;
    /**
     * Briefly holds nanoseconds before the division in the NO_CARD case.
     */
    long elapsedSeconds;

    CardCheckListener cardListener; // Listener interface for reporting card check results
    /**
     * Must be set before b() or the scan-results callback runs, as neither checks it for null.
     */
    DeviceScanListener deviceListener; // Listener interface for reporting discovered BT devices

    // Default option values
    String checkCardTimeout = "20";

    /**
     * Listener interface for reporting discovered BT devices
     */
    interface DeviceScanListener {
        /**
         * Called by d() after a lost connection; DeviceListDialog answers with a new scan.
         */
        void onRescanRequested();
        void onDevicesFound(List<BluetoothDevice> devices);
        void onNoDevicesFound();
    }

    /**
     * Listener interface for reporting card check results
     */
    interface CardCheckListener {
        void onWaitingForCard();
        void onConnectionChanged(boolean connected);
        void showMessage(int resId);
        void onError(a_2.r error);
    }

    /**
     * DeviceListDialog calls this when it opens and again on each rescan request.
     */
    public static void scanForDevices() {
        if (a_2.O() == a_2.f.BLUETOOTH) {
            a_2.V(); // If bluetooth is connected, disconnect the device
        }
        else {
            LogWriter.logDebug(ReaderManager.class.getSimpleName(), "listBluetoothDevices");
            a_2.c(supportedDeviceNames);
        }
    }

    // Remote device lookup method
    public static BluetoothDevice findRemoteDevice(String address, BluetoothAdapter adapter) {
        // A null adapter yields null; otherwise getRemoteDevice throws IllegalArgumentException
        // for a malformed address.
        if (adapter == null) {
            return null;
        }
        return adapter.getRemoteDevice(address);
    }

    // Null out instance reference
    public static void clearInstance() {
        LogWriter.logDebug(ReaderManager.class.getSimpleName(), "setInstanceNull");
        // Listeners on the old object are dropped; the next getInstance builds a new one with both
        // listeners null and the timeout back at "20".
        instance = null;
    }

    public static ReaderManager getInstance(Context context) {
        // Double-checked under the class lock so only the first caller builds the instance; later
        // calls return it and ignore their context.
        if (instance == null) {
            synchronized (ReaderManager.class) {
                if (instance == null) {
                    instance = new ReaderManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get an instance; this object goes to a_2.a as the
     * callback target.
     */
    private ReaderManager(Context context) {
        reader = a_2.a(context, this);
    }

    // Connect or disconnect from BT reader
    public static void connectOrDisconnect(boolean isToConnect, BluetoothDevice device) {
        LogWriter.logDebug(ReaderManager.class.getSimpleName(), "connectDisconnectBT: isToConnect: " + isToConnect);
        // Three outcomes: connect when asked and a_2.O() returns a_2.f.NONE, disconnect whenever
        // isToConnect is false, and nothing when asked to connect while a_2.O() returns anything
        // else.
        if (isToConnect && a_2.O() == a_2.f.NONE) {
            a_2.c(device);
        }
        else if (!isToConnect) {
            a_2.V();
        }
    }

    // Start a card check
    public final void startCardCheck() {
        LogWriter.logDebug(ReaderManager.class.getSimpleName(), "startCardInteraction");
        // The timeout goes in as a string; the NO_CARD case parses the same field to compare
        // against elapsed seconds.
        Hashtable<String, Object> config = new Hashtable<String, Object>();
        config.put("checkCardTimeout", checkCardTimeout);
        config.put("checkCardMode", a_2.d.SWIPE_OR_INSERT);
        // Taken just before reader.h so the elapsed time covers the whole attempt.
        cardCheckStartNanos = System.nanoTime();
        reader.h(config);
    }

    // Interface Callback Implementations
    // ---------------------------
    @Override
    public final void a() {
    }

    @Override
    public final void a(final a_2.d mode) {
        LogWriter.logDebug(ReaderManager.class.getSimpleName(), "onWaitingForCard CheckCardMode: " + mode.name());

        // Each forwarding callback checks cardListener for null, so card events with no listener
        // are only logged.
        if (cardListener != null) {
            cardListener.onWaitingForCard();
        }
    }

    @Override
    public final void a(final a_2.e result, final Hashtable<String, String> decodedData) {
        LogWriter.logDebug(ReaderManager.class.getSimpleName(), "onReturnCheckCardResult: " + "checkCardResult: " + result.name());

        if (cardListener != null) {
            switch(result) {
                case NO_CARD: {
                    // Worked example: 7.5e9 ns becomes 7 after integer division, 7 < 20, so the
                    // check restarts; 20.3e9 ns becomes 20, not below 20, so the timeout message
                    // shows. Each restart resets cardCheckStartNanos, so the limit applies to each
                    // attempt on its own.
                    elapsedSeconds = System.nanoTime() - cardCheckStartNanos;
                    elapsedSeconds /= 1000000000;
                    // checkCardTimeout must hold an integer string, or parseInt throws
                    // NumberFormatException.
                    boolean withinTimeout = elapsedSeconds < Integer.parseInt(checkCardTimeout);
                    if (withinTimeout) {
                        startCardCheck();
                    }
                    else {
                        cardListener.showMessage(R.string.card_read_timeout);
                    }
                } break;
                // Each of these results counts as a successful test read; a result not named in a
                // case is ignored.
                case INSERTED_CARD: case NOT_ICC: case BAD_SWIPE: case MSR:
                case MAG_HEAD_FAIL: case USE_ICC_CARD: case TAP_CARD_DETECTED: {
                    cardListener.showMessage(R.string.test_card_success);
                } break;
                default: {
                    // Do nothing in default
                } break;
            }
        }
    }

    @Override
    public final void a(a_2.r error, String message) {
        LogWriter.logDebug(ReaderManager.class.getSimpleName(), "onError: " + error.name());

        if (cardListener != null) {
            // Only the error value is forwarded; message is neither logged nor passed on.
            cardListener.onError(error);
        }
    }

    /**
     * Empty overrides like this one drop their events; only the overrides with bodies reach a
     * listener.
     */
    @Override
    public final void a(boolean isPresent) {
    }

    @Override
    public final void a(a_2.v info) {
    }

    @Override
    public final void a(a_2.u result, Hashtable<String, String> decodedData) {
    }

    @Override
    public final void a(a_2.t dataType, String dataValue) {
    }

    @Override
    public final void a(String result) {
    }

    @Override
    public final void a(ArrayList<String> encryptedData) {
        a_2.b(0);
    }

    @Override
    public final void a(Hashtable<String, String> storedData) {
    }

    @Override
    public final void F() {
    }

    @Override
    public final void E() {
    }

    @Override
    public final void D() {
    }

    @Override
    public final void C() {
    }

    @Override
    public final void B() {
    }
    // -------------------------------------------------------------------------

    @Override
    public final void a(BluetoothDevice device) {
        // The device argument is not used; the card listener only learns that a connection now
        // exists.
        LogWriter.logDebug(ReaderManager.class.getSimpleName(), "onBTConnected");
        if (cardListener != null) {
            cardListener.onConnectionChanged(true);
        }
    }

    @Override
    public final void b() {
        LogWriter.logDebug(ReaderManager.class.getSimpleName(), "onBTScanTimeout");
        // DeviceListDialog closes itself on this only if it has listed no devices.
        deviceListener.onNoDevicesFound();
    }

    @Override
    public final void a(List<BluetoothDevice> deviceList) {
        LogWriter.logDebug(ReaderManager.class.getSimpleName(), "onBTReturnScanResults: " + "Device List size: " + deviceList.size());

        // The list goes to the dialog as received; DeviceListDialog keeps it and indexes into it
        // on row taps.
        deviceListener.onDevicesFound(deviceList);
    }

    @Override
    public final void c() {
        LogWriter.logDebug(ReaderManager.class.getSimpleName(), "onBTScanStopped");
    }
    // -------------------------------------------------------------------------

    @Override
    public final void c(final boolean powerState) {
    }

    @Override
    public final void p() {
    }

    @Override
    public final void z() {
    }

    @Override
    public final void x() {
    }

    @Override
    public final void w() {
    }

    @Override
    public final void v() {
    }

    @Override
    public final void u() {
    }

    @Override
    public final void t() {
    }

    @Override
    public final void s() {
    }

    @Override
    public final void q() {
    }

    @Override
    public final void k() {
    }
    // -------------------------------------------------------------------------

    @Override
    public final void a(boolean flag, Hashtable<String, String> status) {
    }

    @Override
    public final void a(boolean flag, String number) {
    }

    @Override
    public final void n() {
    }

    @Override
    public final void l() {
    }

    @Override
    public final void o() {
    }

    @Override
    public final void h() {
    }

    @Override
    public final void r() {
    }

    @Override
    public final void m() {
    }

    @Override
    public final void j() {
    }

    @Override
    public final void i() {
    }

    @Override
    public final void g() {
    }

    @Override
    public final void f() {
    }

    @Override
    public final void e() {
    }

    @Override
    public final void y() {
    }

    @Override
    public final void A() {
    }
    // -------------------------------------------------------------------------

    // Reports the lost connection and asks the device list for a new scan
    @Override
    public final void d() {
        // Both listeners are optional here, unlike in b() and the scan-results callback.
        if (cardListener != null) {
            cardListener.onConnectionChanged(false);
        }
        if (deviceListener != null) {
            deviceListener.onRescanRequested();
        }
    }

    @Override
    public final void b(boolean flag, String text) {
    }

    @Override
    public final void a(final int value, final boolean flag) {
    }

    @Override
    public final void b(Hashtable<String, String> data) {
    }

    @Override
    public final void b(boolean flag, Hashtable<String, String> data) {
    }

    @Override
    public final void b(boolean flag) {
    }

    @Override
    public final void c(String text) {
    }

    @Override
    public final void d(boolean flag) {
    }

    @Override
    public final void a(a_2.l value) {
    }

    @Override
    public final void a(a_2.b_2 value) {
    }

    @Override
    public final void a(a_2.y value) {
    }

    @Override
    public final void a(a_2.y value, String text) {
    }

    @Override
    public final void a(a_2.w value) {
    }

    @Override
    public final void a(a_2.z value) {
    }

    /**
     * Empty like the other bodyless overrides, so this event is ignored.
     */
    @Override
    public final void b(String text) {
    }

}
