/*
 * Stand-in for the BBPOS reader SDK, written from the calls that ParameterSetTask and
 * StartTransactionTask make; not the vendor's code. No device is driven: nothing in the app
 * constructs these tasks.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Holds the link and the installed tag tables for the two tasks. Errors have no listener to go to.
 */
public class DeviceController {
    static CommLink commLink;
    static DeviceController controller;

    static String[] optionalTags;
    static int[] tagIds;
    static String[] tagCodes;
    static String[] tagNumbers;
    static String[] tagValues;
    static Hashtable tagTable;

    /** Amount data kept for the next START_TRANSACTION that carries no amount. */
    static String pendingData;
    static CommandMessage pendingCommand;

    /** True while a command has been sent and not answered; no device answers here. */
    boolean busy;

    void reportError(EmvTerminal.ErrorType error, String message) {
    }

    boolean isReady() {
        return !busy;
    }

    void onNotReady() {
    }

    /** Marks a command as sent. */
    static void access$3900() {
        controller.busy = true;
    }

    /** Clears the error left by an earlier command: none is kept. */
    static void access$4100() {
    }

    /** Drops the tag table installed before. */
    static void access$4400() {
        tagTable = null;
    }

    /** Drops the tag arrays installed before. */
    static void access$4500() {
        tagIds = null;
        tagCodes = null;
        tagNumbers = null;
        tagValues = null;
    }

    /** Ends the parameter update. */
    static void access$5000() {
        controller.busy = false;
    }

    /**
     * Files each installed entry in tagTable under its id, as {type, field, value}.
     */
    static void applyTags() {
        for (int i = 0; i < tagIds.length; i++) {
            tagTable.put(tagIds[i], new String[]{tagCodes[i], tagNumbers[i], tagValues[i]});
        }
    }
}
