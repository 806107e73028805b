/*
 * A plain EditText subclass that adds only the constructor used when a layout inflates it.
 */
package com.telvofen.openedgemobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Amount field; the screens attach a CurrencyTextWatcher to it.
 */
public class CurrencyEditText extends EditText {

    public CurrencyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
