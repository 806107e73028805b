/*
 * Wraps an EditText whose digits, not its shown text, serve as the account; setAccount writes text
 * back unchanged.
 */
package com.telvofen.openedgemobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Card number field. Its toString() is the typed account digits, which the transaction screen
 * uses for length checks and card brand detection.
 */
public class AccountEditText extends EditText {

    public AccountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The digits of the typed account number.
     */
    public CharSequence getAccountNumber() {
        // Strips every non-digit: "1234 5678-90" gives "1234567890", and an empty field gives "".
        return getText() == null ? "" : getText().toString().replaceAll("[^0-9]", "");
    }

    public void setAccount(String account) {
        setText(account);
    }

    @Override
    public String toString() {
        return getAccountNumber().toString();
    }
}
