/*
 * Static helpers: a null-or-empty string test and a ready-made exit confirmation built on
 * ConfirmDialog.
 */
package com.telvofen.openedgemobile.dialog;

import android.content.DialogInterface;

import com.telvofen.openedgemobile.R;

public final class DialogFactory {

    public DialogFactory() {
        // Default constructor
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static ConfirmDialog createExitConfirmDialog(final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener) {
        final ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
        builder.setMessageId(R.string.title_exit);
        builder.setPositiveButton(R.string.button_yes, yesListener);
        builder.setNegativeButton(R.string.button_no, noListener);
        final ConfirmDialog confirm = builder.build();
        // Not cancelable, so a back press or outside touch cannot close it; the user must answer
        // yes or no.
        confirm.setCancelable(false);
        return confirm;
    }
}
