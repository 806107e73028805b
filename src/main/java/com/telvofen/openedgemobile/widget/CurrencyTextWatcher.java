/*
 * Formats an EditText as a US dollar amount, rebuilt from its digits on every change.
 */
package com.telvofen.openedgemobile.widget;

import android.widget.EditText;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Amount typed from the cents up: the digits, read as cents, shown as US currency. For example,
 * typing 1, 2, 3, 4, 5 gives "$123.45"; "12.50" and "$0.00" keep their value.
 */
public class CurrencyTextWatcher extends FormattingTextWatcher {

    public CurrencyTextWatcher(EditText editText) {
        super(editText);
    }

    @Override
    String format(String text) {
        String digits = text.replaceAll("[^0-9]", "");
        // With no digits at all the field is left empty rather than showing "$0.00".
        if (digits.isEmpty()) {
            return "";
        }
        // "7" becomes 0.07 and shows as "$0.07"; "123456" becomes "$1,234.56" with a grouping
        // comma.
        return NumberFormat.getCurrencyInstance(Locale.US).format(new BigDecimal(digits).movePointLeft(2));
    }
}
