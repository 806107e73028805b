/*
 * Formats an EditText as a month and year entered digit by digit.
 */
package com.telvofen.openedgemobile.widget;

import android.widget.EditText;

/**
 * Card expiry as MM/YY: up to four digits, with "/" after the month once the year is typed.
 */
public class ExpiryDateTextWatcher extends FormattingTextWatcher {

    public ExpiryDateTextWatcher(EditText editText) {
        super(editText);
    }

    @Override
    String format(String text) {
        String digits = text.replaceAll("[^0-9]", "");
        if (digits.length() > 4) {
            digits = digits.substring(0, 4);
        }
        // Digits past the fourth are dropped: "123" shows as "12/3" and "12345" as "12/34"; two or
        // fewer show bare.
        return digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
    }
}
