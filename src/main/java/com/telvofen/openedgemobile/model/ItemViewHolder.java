/*
 * Plain holder grouping a row's label, value, title and detail text views with a logo image.
 */
package com.telvofen.openedgemobile.model;

import android.widget.ImageView;
import android.widget.TextView;

public final class ItemViewHolder {
    public TextView labelText;
    public TextView valueText;
    public ImageView logoImage;

    public TextView titleText;
    public TextView detailText;
}
