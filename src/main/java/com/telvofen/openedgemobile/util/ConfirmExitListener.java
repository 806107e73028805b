/*
 * Click handler that dismisses its dialog and reports 0, which ExitDialogCallback treats as a
 * request to finish the activity.
 */
package com.telvofen.openedgemobile.util;

import android.app.Dialog;
import android.view.View;

public final class ConfirmExitListener implements View.OnClickListener {

    final Dialog dialog;
    final int requestCode;
    final Callback callback;

    public ConfirmExitListener(Dialog dialog, Callback callback) {
        this.dialog = dialog;
        this.callback = callback;
        this.requestCode = 111;
    }

    @Override
    public void onClick(View view) {
        // Unlike CancelExitListener there is no null or isShowing check, so the dialog passed in
        // must not be null.
        this.dialog.dismiss();
        callback.onResult(0);
    }

}
