package com.telvofen.openedgemobile.emv.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

/**
 * Static helpers that build an alert dialog, show it and return it so the caller can dismiss it
 * later.
 */
public final class AlertDialogs {

    /**
     * Show a non-cancelable alert dialog using string resources
     *
     * @param context     The context of the activity or dialog
     * @param title       The title resource for the alert dialog, or -1 for none
     * @param message     The message content of the dialog
     * @param buttonPos   The positive button label resource, or -1 for none
     * @param buttonNeg   The negative button label resource, or -1 for none
     * @param clickEvents The event that will be triggered when a button is clicked
     * @param theme       The theme applied to the dialog
     */
    public static AlertDialog showResourceDialog(Context context, int title, String message, int buttonPos, int buttonNeg, DialogInterface.OnClickListener clickEvents, int theme) {
        // The theme comes from a wrapping context, so the builder applies it to the dialog.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, theme);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        // -1 means "none". Any other value must be a real string resource id, or getString throws.
        if (title != -1) {
            builder.setTitle(context.getString(title));
        }

        builder.setMessage(message);
        if (buttonPos != -1) {
            // Both buttons share one listener. The clicked button is told apart by the which
            // argument, BUTTON_POSITIVE or BUTTON_NEGATIVE.
            builder.setPositiveButton(context.getString(buttonPos), clickEvents);
        }
        if (buttonNeg != -1) {
            builder.setNegativeButton(context.getString(buttonNeg), clickEvents);
        }

        // The back key cannot close it. With both buttons set to -1, it stays until the returned
        // dialog is dismissed.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Display a dialog alert with text
     *
     * @param context         The context of the activity or dialog
     * @param title           The title for the alert dialog
     * @param message         The message content of the dialog
     * @param buttonPos       The positive button label
     * @param buttonNeg       The negative button label
     * @param clickEvents     The event that will be triggered when a button is clicked
     * @param dismissListener The event that will be invoked when the dialog is dismissed
     */
    public static AlertDialog showTextDialog(Context context, String title, String message, String buttonPos, String buttonNeg, DialogInterface.OnClickListener clickEvents, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        if (title != null) builder.setTitle(title);
        builder.setMessage(message);
        // Without a listener, either button just closes the dialog.
        if (clickEvents == null) {
            clickEvents = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            };
        }
        if (buttonPos != null) {
            builder.setPositiveButton(buttonPos, clickEvents);
        }
        if (buttonNeg != null) {
            builder.setNegativeButton(buttonNeg, clickEvents);
        }
        if (dismissListener != null) {
            builder.setOnDismissListener(dismissListener);
        }

        AlertDialog alertDialog = builder.create();
        // A touch outside does not close it. Cancelable is left at the builder default, so the
        // back key still does.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Accepts null, and skips dialogs already hidden or never shown.
     */
    public static void dismissSafely(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }



}
