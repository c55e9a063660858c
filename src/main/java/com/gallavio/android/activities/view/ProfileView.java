/*
 * Wraps one profile property row, choosing at construction between the editable and the read-only
 * view by the property's editable flag. Every setter is then forwarded to that choice.
 */
package com.gallavio.android.activities.view;

import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.controller.ProfileProperty;

public class ProfileView {

    private View view;
    private ProfileViewI profileViewI;

    public ProfileView(ProfileProperty property, ViewGroup parent){
        setView(property.isEditable(), parent);
    }

    /**
     * init runs here at once, so getView works as soon as the constructor ends; the property is
     * not kept, which is why setInputType takes it again.
     */
    private void setView(boolean isEditableView, ViewGroup parent){
        if (isEditableView){
            profileViewI = new ProfileEditableView();
        } else{
            profileViewI = new ProfileUneditableView();
        }

        profileViewI.init(parent);
        view = profileViewI.getView();
    }

    public View getView() {
        return view;
    }

    public void setHint(String hint) {
        profileViewI.setHint(hint);
    }

    public void setText(String text) {
        profileViewI.setText(text);
    }

    public void setFocusable(boolean isFocusable) {
        profileViewI.setFocusable(isFocusable);
    }

    public void setInputType(ProfileProperty property){
        profileViewI.setInputType(property);
    }
}
