/*
 * Builds the about page in code, without a layout: a centered text view shows the localized app
 * name with the customization's version on the line below, under the localized "menu_about" title.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;

/**
 * The about entry of the "more" page: the app's name and version.
 */
public class AndroidAboutScreen extends BasicFragmentBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads texts through the Controller singleton, so the controller must already exist when
        // this activity is created.
        Controller controller = Controller.getInstance();
        setTitle(controller.getLocalization().getLanguage("menu_about"));
        TextView aboutView = new TextView(this);
        aboutView.setGravity(Gravity.CENTER);
        aboutView.setText(controller.getLocalization().getLanguage("app_name") + "\n" + controller.getCustomization().getVersion());
        setContentView(aboutView);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.ABOUT_SCREEN_ID;
    }
}
