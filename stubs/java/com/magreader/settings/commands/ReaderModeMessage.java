/*
 * Stand-in for the IDTech Shuttle (UniMag) audio reader SDK: not the vendor's code. Written from
 * the app's calls only (ShuttleActivity).
 */
package com.magreader.settings.commands;

/** Sets the reader mode of a Shuttle reader. */
public class ReaderModeMessage {

    private final String deviceAddress;
    private final int readerMode;

    public ReaderModeMessage(String deviceAddress, int readerMode) {
        this.deviceAddress = deviceAddress;
        this.readerMode = readerMode;
    }

    @Override
    public String toString() {
        return "ReaderModeMessage(" + deviceAddress + ", " + readerMode + ")";
    }
}
