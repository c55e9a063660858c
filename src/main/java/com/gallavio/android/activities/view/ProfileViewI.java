package com.gallavio.android.activities.view;

import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.controller.ProfileProperty;

/**
 * One rendering of a profile property, editable or read-only (see ProfileView).
 */
public interface ProfileViewI {

    void init(ViewGroup parent);

    View getView();

    void setFocusable(boolean isFocusable);

    void setHint(String hint);

    void setText(String text);

    void setInputType(ProfileProperty property);
}
