/*
 * Click handler that closes its dialog if it is showing and then reports -1 to the callback.
 * ExitDialogCallback ignores -1, so the activity stays open.
 */
package com.telvofen.openedgemobile.util;

import android.app.Dialog;
import android.view.View;

public final class CancelExitListener implements View.OnClickListener {

    final Dialog dialog;
    final int requestCode;
    final Callback callback;

    public CancelExitListener(Dialog dialog, Callback callback) {
        this.dialog = dialog;
        this.callback = callback;
        // The request code is always 111 and is not read in this class.
        this.requestCode = 111;
    }

    @Override
    public void onClick(View view) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        callback.onResult(-1);
    }
}
