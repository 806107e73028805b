/*
 * Stand-in for the BBPOS reader SDK, written from the calls that ParameterSetTask and
 * StartTransactionTask make; not the vendor's code. No device is driven: nothing in the app
 * constructs these tasks.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * The terminal engine the tasks hand their tables to when one is present. The stand-in never
 * creates one, so emvTerminal stays null and the tasks take their own path.
 */
public class EmvTerminal {
    static EmvTerminal emvTerminal;

    enum ErrorType {
        COMM_LINK_UNINITIALIZED,
        INPUT_INVALID,
        CASHBACK_NOT_SUPPORTED
    }

    enum ConnectionType {
        AUDIO,
        BLUETOOTH
    }

    enum EmvOptionMode {
        START,
        START_WITH_FORCE_ONLINE
    }

    enum CheckCardMode {
        SWIPE,
        INSERT,
        TAP,
        SWIPE_OR_INSERT,
        SWIPE_OR_INSERT_OR_TAP
    }

    enum TransactionKind {
        GOODS,
        SERVICES,
        CASHBACK,
        INQUIRY,
        TRANSFER,
        PAYMENT,
        REFUND
    }

    void setParameters(Hashtable params) {
    }

    void startTransaction(Hashtable params) {
    }
}
