/*
 * Defines the reader states that ShuttleActivity moves through. Each state carries an integer
 * code, an active flag and a display label. A static block indexes each constant by its code, and
 * toString returns the label instead of the constant name.
 */
package com.telvofen.openedgemobile.legacy.cardreader.idtech;

import android.util.SparseArray;

import java.util.EnumSet;

public enum CardReaderState {

    NONE(-1, true, "UnInitialized"),
    DISCONNECTED(0, true, "Disconnected"),
    CONNECTING(1, true, "Connecting"),
    CONNECTED(2, true, "Connected"),
    TIMED_OUT(3, true, "Reading Card"),
    SWIPE_CARD_PROMPT(4, true, "Swipe Card Prompt"),
    READING_CARD(5, false, "Reading Card"),
    RECEIVING_CARD_DATA(6, false, "Receiving Card Data..."),
    AUTO_CONFIG_IN_PROGRESS(7, true, "Auto Config In Progress"),
    AUTO_CONFIG_COMPLETED(8, true, "Auto Config Completed");

    /**
     * Filled once by the static block. Each code is distinct, from -1 for NONE up to 8, so each
     * key holds exactly one constant.
     */
    private static final SparseArray<CardReaderState> BY_CODE = new SparseArray<CardReaderState>();

    static {
        for (CardReaderState state : EnumSet.allOf(CardReaderState.class)) {
            BY_CODE.append(state.code, state);
        }
    }

    private int code;
    private boolean active;
    private String label;

    CardReaderState(int code, boolean active, String label) {
        this.code = code;
        this.active = active;
        this.label = label;
    }

    @Override
    public final String toString() {
        return this.label;
    }
}
