/*
 * Formats an EditText by dropping everything except ASCII letters and digits, so "K1A 0B1" becomes
 * "K1A0B1".
 */
package com.telvofen.openedgemobile.widget;

import android.widget.EditText;

/**
 * Keeps letters and digits only (postal codes).
 */
public class AlphaNumericTextWatcher extends FormattingTextWatcher {

    public AlphaNumericTextWatcher(EditText editText) {
        super(editText);
    }

    @Override
    String format(String text) {
        return text.replaceAll("[^A-Za-z0-9]", "");
    }
}
