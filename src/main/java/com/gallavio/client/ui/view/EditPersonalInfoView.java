/*
 * Profile editing view: the controller reads the value the user entered for each property, shows
 * each property's validation result with its error message, and can clear focus or reload the
 * fields.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.controller.ProfileProperty;
import com.gallavio.client.ui.Screen;

public interface EditPersonalInfoView {

    Screen getScreen();

    String getUserProvidedValueFor(ProfileProperty.Property property);

    void showPropertyValidationResult(ProfileProperty.Property property, boolean valid, String errorMessage);

    void removeFocusFromViews();

    void reloadFields();
}
