/*
 * Base holder for gateway replies: it keeps the Bundle and the common response fields as public
 * strings and leaves their extraction to each subclass's parseBundle.
 */
package com.telvofen.openedgemobile.xweb;

import android.os.Bundle;

/**
 * A gateway reply kept as its flattened Bundle of fields. Subclasses read their fields out of
 * bundle in parseBundle, which their constructors call. Fields a reply leaves out stay null.
 */
public abstract class BaseResponse {
    public Bundle bundle;
    public String responseCode;
    public String responseDescription;
    public String responseMessage;
    /**
     * Text composed by a screen for its dialog; not read from the reply.
     */
    public String displayMessage;

    /**
     * Only stores the bundle; it does not call parseBundle.
     */
    public BaseResponse(Bundle bundle) {
        this.bundle = bundle;
    }

    public abstract void parseBundle();

    public String cleanValue(String value) {
        return clean(value);
    }

    /**
     * A reply value without surrounding white space; null stays null.
     */
    public static String clean(String value) {
        // " 00 " becomes "00".
        return value == null ? null : value.trim();
    }
}
