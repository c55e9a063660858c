/*
 * Fragment that builds a profile edit form from the properties an EditPersonalInfoController
 * reports. Once the view is created, it takes the controller's sorted property-to-state map,
 * fetches each ProfileProperty and adds one ProfileView per property in map order. Only editable
 * properties are remembered, so that their text can be read back and their errors shown. The
 * controller, created in the constructor with this fragment as its view, calls back through
 * getUserProvidedValueFor, showPropertyValidationResult and reloadFields. reloadFields drops the
 * cached map and rebuilds the form on the UI thread.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.activities.view.ProfileView;
import com.gallavio.client.controller.EditPersonalInfoController;
import com.gallavio.client.controller.ProfileProperty;
import com.gallavio.client.controller.SimpleEditPersonalInfoController;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.EditPersonalInfoView;
import com.jazz.androidsync.R;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

public class BasicPersonalInfoFragment extends BasicFragment
        implements EditPersonalInfoView
{
    private ViewGroup propertyContainer;
    /**
     * Holds only editable properties, so lookups for read-only ones return null.
     */
    private Map<ProfileProperty.Property, TextInputLayout> propertyViewMap = new HashMap<>();
    private Map<ProfileProperty.Property, ProfileProperty> propertyProfilePropertyMap = new HashMap<>();

    /**
     * Filled lazily from the controller; reloadFields sets it back to null to force a fresh read.
     */
    private SortedMap<ProfileProperty.Property, ProfileProperty.State> propertyStateMap = null;

    protected EditPersonalInfoController editPersonalInfoController;

    public BasicPersonalInfoFragment() {
        // Created at construction, so getController returns a controller even before any view
        // exists.
        this.editPersonalInfoController = new SimpleEditPersonalInfoController(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //
        // Inflate the fragment
        //
        View v = inflater.inflate(R.layout.fraeditpersonalinfo, container, false);
        propertyContainer = (ViewGroup) v.findViewById(R.id.edit_personal_info_property_container);

        return v;
    }

    private SortedMap<ProfileProperty.Property, ProfileProperty.State> getPropertyStateMap() {
        if(propertyStateMap == null) {
            propertyStateMap = editPersonalInfoController.getPropertiesStateMap();
        }

        return propertyStateMap;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        appendFields();
    }

    private void appendFields() {
        SortedMap<ProfileProperty.Property, ProfileProperty.State> propertyStateMap = getPropertyStateMap();
        propertyProfilePropertyMap = getInfoList(propertyStateMap);

        // Iterates the sorted map's keys, so fields appear in the map's key order.
        for (ProfileProperty.Property pp : propertyStateMap.keySet()) {
            ProfileProperty profileProperty = propertyProfilePropertyMap.get(pp);

            ProfileView profileView = new ProfileView(profileProperty, propertyContainer);

            // The cast assumes that the view of a ProfileView for an editable property is a
            // TextInputLayout.
            if (profileProperty.isEditable()) propertyViewMap.put(pp, (TextInputLayout) profileView.getView());

            boundView(profileView, profileProperty);

            propertyContainer.addView(profileView.getView());
        }
    }

    private void boundView(ProfileView profileView, ProfileProperty property) {
        profileView.setHint(property.getHint());
        profileView.setText(property.getValue());
        // Read-only properties are still shown, but cannot take focus.
        profileView.setFocusable(property.isEditable());
        profileView.setInputType(property);
    }

    @Override
    public void removeFocusFromViews() {
        // Moves focus to a layout in the host activity, so that view id must exist in the
        // activity's layout.
        getActivity().findViewById(R.id.account_settings_main_layout).requestFocus();
    }

    private TextInputLayout getView(ProfileProperty.Property pp) {
        return propertyViewMap.get(pp);
    }

    private Map<ProfileProperty.Property, ProfileProperty> getInfoList(SortedMap<ProfileProperty.Property, ProfileProperty.State> propertyStateMap) {
        Map<ProfileProperty.Property, ProfileProperty> infoList = new HashMap<>();

        for (ProfileProperty.Property pp : propertyStateMap.keySet()) {
            ProfileProperty profileProperty = editPersonalInfoController.getProfileProperty(pp);
            infoList.put(pp, profileProperty);
        }

        return infoList;
    }

    @Override
    public String getUserProvidedValueFor(ProfileProperty.Property key) {
        TextInputLayout textInputLayout = getView(key);

        // Null for unknown or read-only properties, because they are not in propertyViewMap.
        if (textInputLayout != null) {
            return textInputLayout.getEditText().getText().toString();
        }

        return null;
    }

    @Override
    public void showPropertyValidationResult(ProfileProperty.Property property, boolean valid, String errorMessage) {
        TextInputLayout layout = getView(property);
        if (layout != null) {
            // Turning error display off when the value is valid hides any earlier message.
            layout.setErrorEnabled(!valid);

            // show the error message
            if (!valid) {
                layout.setError(errorMessage);
            }
        }
    }

    @Override
    public void reloadFields() {
        // The cache and view map are cleared at once on the caller's thread, while the views are
        // removed and rebuilt on the UI thread; appendFields then reads the map from the
        // controller again.
        propertyStateMap = null;
        propertyViewMap.clear();
        getActivity().runOnUiThread(() -> {
            // reload fields.
            propertyContainer.removeAllViews();
            appendFields();
        });
    }

    @Override
    public Screen getScreen() {
        return (Screen) getActivity();
    }

    public EditPersonalInfoController getController() {
        return editPersonalInfoController;
    }
}
