/*
 * Base for Android monitors that stores the application Context given through setAppContext and
 * offers a shared list of screen classes that subclasses can leave out of reporting. The context
 * stays null until setAppContext is called.
 */
package com.gallavio.android.monitor;

import android.content.Context;

import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidOpenTrackScreen;
import com.gallavio.android.activities.SimpleEditProfileActivity;
import com.gallavio.android.activities.TrackPlaybackQuestion;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.ui.SplashScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * base class for implementing monitor
 */
public abstract class AndroidMonitor implements Monitor {

    /**
     * Context
     */
    protected Context appContext;

    public void setAppContext(Context ctx) {
        appContext = ctx;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * A new list is built on every call, so a caller may change it without affecting others; it
     * holds six screen classes.
     */
    protected static List<Class> getIgnoredScreens() {
        List<Class> notAllowedScreens = new ArrayList<Class>();
        notAllowedScreens.add(AndroidOpenTrackScreen.class);
        notAllowedScreens.add(AndroidMainScreen.class);
        notAllowedScreens.add(AndroidDebugToolScreen.class);
        notAllowedScreens.add(SplashScreen.class);
        notAllowedScreens.add(SimpleEditProfileActivity.class);
        notAllowedScreens.add(TrackPlaybackQuestion.class);
        return notAllowedScreens;
    }
}
