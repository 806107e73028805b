/*
 * Finishes the activity that was given as its context when a listener reports 0.
 */
package com.telvofen.openedgemobile.util;

import android.app.Activity;
import android.content.Context;

public final class ExitDialogCallback implements Callback {


    final Context context;

    public ExitDialogCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onResult(Object o) {
        // The result must be an Integer and the context an Activity, or a ClassCastException is
        // thrown. Only 0 finishes; -1 and all other values do nothing.
        int resultCode = ((Integer)o).intValue();
        if (resultCode == 0) { ((Activity)context).finish(); }
    }
}
