/*
 * Stand-in for the audio card-reader SDK's exception: not the vendor's code. Written from the
 * app's calls only (SyviViaAudioActivity catches it around setConfigurationParams).
 */
package com.syvivia.mobile.android.scra;

public class MTSCRAException extends Exception {

    public MTSCRAException(String message) {
        super(message);
    }
}
