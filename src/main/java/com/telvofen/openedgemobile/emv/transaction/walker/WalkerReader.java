package com.telvofen.openedgemobile.emv.transaction.walker;

import android.content.Context;

import com.bbpos.b.a_2;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.emv.bbpos.BbposEmvHandler;
import com.telvofen.openedgemobile.emv.device.CardType.AbstractCardMode;
import com.telvofen.openedgemobile.emv.core.EmvCallback;
import com.telvofen.openedgemobile.emv.permission.BluetoothPermission;
import com.telvofen.openedgemobile.emv.permission.CoarseLocationPermission;
import com.telvofen.openedgemobile.emv.permission.PermissionChecker;
import com.telvofen.openedgemobile.emv.util.TransactionUtils;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link BbposEmvHandler} for use with the BBPOS Walker over Bluetooth.
 */
public class WalkerReader extends BbposEmvHandler {
    /**
     * Context provided via the constructor and passed to the permission checkers.
     */
    private Context context;

    private static final String[] chbModels = {"CHB"};

    public WalkerReader() {
        nameResId = R.string.device_walker_bt;
    }

    /**
     * Instantiate a card reader.
     *
     * @param context Application Context
     * @param emvCallback Receiver for events from this object
     */
    public WalkerReader(Context context, EmvCallback emvCallback) {
        super(context, emvCallback);
        // Kept for the permission checkers and for reading the stored reader address in connect.
        this.context = context;
    }

    @Override
    public final List<PermissionChecker> listMissingPermissions() {
        // Instantiate permissions to check and the list for those we don't have (yet)
        List<PermissionChecker> checkers = new ArrayList<>();
        // Holds only the checkers that report not granted. An empty list means every permission is
        // held, and the result is never null.
        List<PermissionChecker> missing = new ArrayList<>();

        // Location is checked before Bluetooth, and missing keeps that order.
        checkers.add(new CoarseLocationPermission(context));
        checkers.add(new BluetoothPermission(context));

        // Determine which permissions remain unchecked or denied
        for (PermissionChecker check : checkers) {
            if (!check.isGranted()) missing.add(check);
        }

        return missing;
    }

    @Override
    public final void connect() {
        LogWriter.logDebug(WalkerReader.class.getSimpleName(), "connect");

        // Load the stored reader address
        String addr = SettingsFile.getString("Client_MacAddress_ANYWHERE_COMMERCE", context);

        // The connection mode is read once, before connecting, and decides which call receives the
        // device.
        boolean bluetoothMode = a_2.O() == a_2.f.BLUETOOTH;

        if (bluetoothMode) {
            // Already in Bluetooth mode: hand the device to the handler directly
            a(TransactionUtils.getRemoteDevice(addr));
        }
        else {
            // Both branches resolve the same stored address; only the call the device is handed to
            // differs.
            a_2.c(TransactionUtils.getRemoteDevice(addr));
        }
    }

    @Override
    public final void disconnect() {
        // Logs the mode before the check, so the log shows why a disconnect did nothing.
        LogWriter.logDebug(WalkerReader.class.getSimpleName(), "disconnect, Connection Mode " + a_2.O());

        // In any mode other than BLUETOOTH, disconnect does nothing.
        if (a_2.O() == a_2.f.BLUETOOTH) {
            a_2.V();
        }
    }

    /**
     * Accepts exactly these five modes; any other value returns false.
     */
    @Override
    public final boolean supportsMode(int acm) {
        // Weed out alternate card entry modes
        return acm == AbstractCardMode.EMV_CHIP
                || acm == AbstractCardMode.MAGNETIC_STRIPE
                || acm == AbstractCardMode.CONTACTLESS
                || acm == AbstractCardMode.MANUAL_ENTRY
                || acm == AbstractCardMode.LEGACY_MAG_STRIPE;
    }
}
