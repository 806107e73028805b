/*
 * Formats an EditText as a US phone number, rebuilt from its digits on every change.
 */
package com.telvofen.openedgemobile.widget;

import android.widget.EditText;

/**
 * US phone number: up to ten digits shown as (555) 123-4567 while typed.
 */
public class PhoneNumberTextWatcher extends FormattingTextWatcher {

    public PhoneNumberTextWatcher(EditText editText) {
        super(editText);
    }

    @Override
    String format(String text) {
        String digits = text.replaceAll("[^0-9]", "");
        if (digits.length() > 10) {
            digits = digits.substring(0, 10);
        }
        // Three digits or fewer show bare; four to six get the area-code parentheses, so "5551"
        // shows as "(555) 1", and seven or more add the dash, as in "5551234" giving "(555)
        // 123-4".
        if (digits.length() <= 3) {
            return digits;
        } else if (digits.length() <= 6) {
            return "(" + digits.substring(0, 3) + ") " + digits.substring(3);
        }
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }
}
