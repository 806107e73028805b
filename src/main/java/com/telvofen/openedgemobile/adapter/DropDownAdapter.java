/*
 * Supplies spinner drop-down rows for a plain string array, each drawn as the framework's spinner
 * drop-down item with a grey background and black text.
 */
package com.telvofen.openedgemobile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvofen.openedgemobile.R;

public final class DropDownAdapter extends ArrayAdapter<String> {
    private Context context;

    public DropDownAdapter(Context ctx, String[] data) {
        super(ctx, android.R.layout.simple_spinner_dropdown_item, data);
        context = ctx;
    }

    @Override
    public final View getDropDownView(final int index, final View convert, final ViewGroup parent) {
        // The drop-down row comes from getView, which inflates the simple_spinner_dropdown_item
        // resource passed to super, or reuses convert when it is non-null.
        View view = super.getView(index, convert, parent);
        if (view != null) {
            TextView label = (TextView) view.findViewById(android.R.id.text1);
            label.setBackgroundColor(context.getResources().getColor(R.color.bg_grey));
            label.setTextColor(Color.BLACK);
        }
        return view;
    }

}
