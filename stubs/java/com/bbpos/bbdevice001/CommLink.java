/*
 * Stand-in for the BBPOS reader SDK, written from the calls that ParameterSetTask and
 * StartTransactionTask make; not the vendor's code. No device is driven: nothing in the app
 * constructs these tasks.
 */
package com.bbpos.bbdevice001;

import java.util.EnumMap;
import java.util.Map;

/**
 * The link to the reader. With no device behind it, sent messages go nowhere.
 */
public class CommLink {
    /** Connection type codes sent first in every START_TRANSACTION payload (tag DF39). */
    static Map<EmvTerminal.ConnectionType, Object> typeCodes = new EnumMap<>(EmvTerminal.ConnectionType.class);

    static {
        typeCodes.put(EmvTerminal.ConnectionType.AUDIO, "01");
        typeCodes.put(EmvTerminal.ConnectionType.BLUETOOTH, "02");
    }

    EmvTerminal.ConnectionType connectionType = EmvTerminal.ConnectionType.BLUETOOTH;
    boolean connected;

    /** Nothing to prepare without a device. */
    static void prepare() {
    }

    /** No device answers, so the link stays unconnected. */
    void connect() {
        connected = false;
    }

    void send(CommandMessage message) {
    }
}
