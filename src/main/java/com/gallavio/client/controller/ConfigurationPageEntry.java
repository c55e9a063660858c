/*
 * Immutable entry for the configuration screen list, holding an icon, the display text and the
 * listener to run when the row is clicked. toString returns the text, so any component that
 * renders items through toString shows the label.
 */
package com.gallavio.client.controller;

import android.view.View;

public class ConfigurationPageEntry {
    private final Icon icon;
    private final String mText;
    private final View.OnClickListener mViewClickListener;

    public ConfigurationPageEntry(Icon icon, String text, View.OnClickListener viewClickListener) {
        this.icon = icon;
        mText = text;
        mViewClickListener = viewClickListener;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getText() {
        return mText;
    }

    public View.OnClickListener getViewClickListener() {
        return mViewClickListener;
    }

    @Override
    public String toString() {
        return mText;
    }

    public enum Icon {
        call_log,
        app_list,
        settings,
        help,
        about,
        contacts,
        sms,
        privacy
    }
}
