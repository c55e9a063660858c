package com.gallavio.client.ui;

import android.app.Activity;

import com.gallavio.client.controller.Controller;

/**
 * A full screen of the application (on Android an Activity).
 */
public interface Screen {

    /**
     * The platform object behind this screen.
     */
    Activity getUiScreen();

    Controller.ScreenID getScreenId();
}
