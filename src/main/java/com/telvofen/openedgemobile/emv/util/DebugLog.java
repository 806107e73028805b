/*
 * Sends debug trace lines to LogWriter, tagged by the calling class.
 */
package com.telvofen.openedgemobile.emv.util;

import com.telvofen.openedgemobile.legacy.config.LogWriter;

/**
 * Traces the EMV flow in the debug log.
 */
public final class DebugLog {

    private DebugLog() {
    }

    public static void trace(Class<?> source, String message) {
        // The tag is the simple class name, without the package.
        LogWriter.logDebug(source.getSimpleName(), message);
    }
}
