/*
 * Stand-in for the IDTech Shuttle (UniMag) audio reader SDK: not the vendor's code. Written from
 * the app's calls only (ShuttleActivity).
 */
package com.magreader.settings.commands;

/** Asks a UniJack reader to read a card. */
public class ReaderCardMessage {

    private final String deviceAddress;

    public ReaderCardMessage(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    @Override
    public String toString() {
        return "ReaderCardMessage(" + deviceAddress + ")";
    }
}
