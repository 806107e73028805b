/*
 * Base for the field formatters: a subclass supplies only format, and afterTextChanged writes its
 * result back when it differs.
 */
package com.telvofen.openedgemobile.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Rewrites its EditText's text into the form given by format after every change, with the
 * cursor at the end.
 */
abstract class FormattingTextWatcher implements TextWatcher {
    private final EditText editText;

    FormattingTextWatcher(EditText editText) {
        this.editText = editText;
    }

    abstract String format(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String formatted = format(s.toString());
        // Equal text is left alone, avoiding a setText that would also move the cursor.
        if (!formatted.equals(s.toString())) {
            // Removed while rewriting so the new text does not come back here.
            editText.removeTextChangedListener(this);
            editText.setText(formatted);
            // The cursor goes to the end, even after an edit made in the middle of the text.
            editText.setSelection(formatted.length());
            editText.addTextChangedListener(this);
        }
    }
}
