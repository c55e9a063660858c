/*
 * Inflates the key/value row layout, sets the two texts and their resource colors, and returns the
 * row unattached, for the caller to add to its own container.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jazz.androidsync.R;

/**
 * The rows of an item's info page: a key and its value.
 */
public class InfoPageViewFactory {

    public static View createMetadataView(Context context, String key, String value) {
        // Inflated with no parent, so the caller decides where the row goes.
        View vwItemDetailsView = LayoutInflater.from(context).inflate(R.layout.vwopenitemdetail, null);
        TextView keyTextView = (TextView)vwItemDetailsView.findViewById(R.id.openitemdetail_lblLabel);
        TextView valueTextView = (TextView)vwItemDetailsView.findViewById(R.id.openitemdetail_lblValue);
        keyTextView.setText(key);
        keyTextView.setTextColor(context.getResources().getColor(R.color.common_info_text_key_color));
        valueTextView.setText(value);
        valueTextView.setTextColor(context.getResources().getColor(R.color.common_info_text_value_color));
        return vwItemDetailsView;
    }
}
