/*
 * A message dialog with up to three buttons, configured through the nested Builder. Title and
 * message ids travel in the fragment's arguments bundle, while button labels and listeners stay on
 * the Builder that build() hands over as options. onCreateDialog reads both to build an
 * AlertDialog, and the fragment is retained across configuration changes so options survives with
 * it.
 */
package com.telvofen.openedgemobile.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public final class ConfirmDialog extends DialogFragment {
    private Context context;

    /**
     * Not kept in the arguments, so a ConfirmDialog the system recreates through the empty
     * constructor has null options and shows no buttons.
     */
    public Builder options;

    public ConfirmDialog() {}

    @Override
    public final void onAttach(Activity ctx) {
        this.context = ctx;
        super.onAttach(ctx);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Retaining keeps options and its listeners across a configuration change, since they live
        // only on this object.
        setRetainInstance(true);
        super.onCreate(bundle);
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        // Arguments must be set, as build() does, or extras is null and the containsKey call below
        // throws.
        final Bundle extras = getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if(extras.containsKey("title_id")) {
            builder.setTitle(extras.getInt("title_id"));
        }
        if(options != null) {
            // A label of -1 means the button was never set, so it is left off the dialog.
            if(options.positiveLabel != -1) {
                builder.setPositiveButton(options.positiveLabel, options.positiveListener);
            }
        }
        if(options != null) {
            if(options.negativeLabel != -1) {
                builder.setNegativeButton(options.negativeLabel, options.negativeListener);
            }
        }
        if(options != null) {
            if(options.neutralLabel != -1) {
                builder.setNeutralButton(options.neutralLabel, options.neutralListener);
            }
        }
        final String message = extras.getString("message_text");
        // message_text, when present, takes priority over message_id.
        return (message == null) ? builder.setMessage(extras.getInt("message_id")).create() : builder.setMessage(message).create();
    }

    @Override
    public final void onDestroyView() {
        final Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // Clearing the dismiss message keeps the retained dialog from being dismissed when its
            // view is torn down, as on a rotation.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public final static class Builder {
        public Bundle arguments;

        /**
         * -1 marks a button as unset; onCreateDialog skips any label still at -1.
         */
        public int positiveLabel = -1;
        public int negativeLabel = -1;
        public int neutralLabel = -1;

        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;
        public DialogInterface.OnClickListener neutralListener;

        public Builder() {
            arguments = new Bundle();
        }

        public final Builder setTitleId(int id) {
            arguments.putInt("title_id", id);
            return this;
        }

        public final Builder setPositiveButton(int label, DialogInterface.OnClickListener listener) {
            positiveLabel = label;
            positiveListener = listener;
            return this;
        }

        /**
         * options refers to this Builder itself, so setter calls made on it after build() still
         * change the dialog's buttons.
         */
        public final ConfirmDialog build() {
            final ConfirmDialog confirm = new ConfirmDialog();
            confirm.options = this;
            confirm.setArguments(arguments);
            return confirm;
        }

        public final Builder setMessageId(int id) {
            arguments.putInt("message_id", id);
            return this;
        }

        public final Builder setNegativeButton(int label, DialogInterface.OnClickListener listener) {
            negativeLabel = label;
            negativeListener = listener;
            return this;
        }

    }
}
