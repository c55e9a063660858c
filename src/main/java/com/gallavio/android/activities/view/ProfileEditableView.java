/*
 * Shows one profile property as an editable text field wrapped in a TextInputLayout. init must run
 * before any other method, since each of them works on the layout it inflates. The hint goes on
 * the layout itself, while text, focus and keyboard type go to its inner EditText.
 */
package com.gallavio.android.activities.view;

import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.controller.ProfileProperty;
import com.jazz.androidsync.R;

public class ProfileEditableView implements ProfileViewI
{
    private TextInputLayout textInputLayout;

    @Override
    public void init(ViewGroup parent)
    {
        textInputLayout = createPropertyView(parent);
    }

    private TextInputLayout createPropertyView(ViewGroup parent)
    {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        // attachToRoot is false, so the parent only supplies layout params; the caller adds the
        // view to the hierarchy itself through getView.
        return (TextInputLayout)li.inflate(R.layout.lay_editable_property, parent, false);
    }

    @Override
    public View getView() {
        return textInputLayout;
    }

    private int getInputType(ProfileProperty.Property type) {

        // Phone numbers get a phone keypad and emails a text keyboard in email mode; any other
        // kind falls to plain text, and every case adds the no-suggestions flag.
        switch(type) {
            case PHONENUMBER:
                return (InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            case EMAIL:
                return (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            default:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
    }

    @Override
    public void setFocusable(boolean isFocusable) {
        textInputLayout.getEditText().setFocusable(isFocusable);
    }

    @Override
    public void setHint(String hint) {
        textInputLayout.setHint(hint);
    }

    @Override
    public void setText(String text) {
        textInputLayout.getEditText().setText(text);
    }

    @Override
    public void setInputType(ProfileProperty property) {
        textInputLayout.getEditText().setInputType(getInputType(property.getProperty()));
    }
}
