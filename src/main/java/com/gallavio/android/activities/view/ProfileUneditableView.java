/*
 * Shows one profile property read-only, as a hint label and a value label inside an inflated
 * LinearLayout. init must be called before the setters, because they write into the two TextViews
 * it looks up.
 */
package com.gallavio.android.activities.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.client.controller.ProfileProperty;
import com.jazz.androidsync.R;

public class ProfileUneditableView implements ProfileViewI
{
    private LinearLayout linearLayout;
    private TextView hintTextView;
    private TextView valueTextView;

    @Override
    public void init(ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        linearLayout = (LinearLayout)li.inflate(R.layout.lay_uneditable_property, parent, false);
        hintTextView = (TextView)linearLayout.findViewById(R.id.layout_uneditable_hint);
        valueTextView = (TextView)linearLayout.findViewById(R.id.layout_uneditable_property);
    }

    @Override
    public View getView() {
        return linearLayout;
    }

    /**
     * Left empty because plain labels take no focus or keyboard settings, so these calls from
     * ProfileView have no effect on a read-only row.
     */
    @Override
    public void setFocusable(boolean isFocusable) { }

    @Override
    public void setHint(String hint) {
        hintTextView.setText(hint);
    }

    @Override
    public void setText(String text) {
        valueTextView.setText(text);
    }

    @Override
    public void setInputType(ProfileProperty profileProperty) { }
}
