package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Base of the bars shown under the app bar: each one draws itself on refresh and reacts to the bus
 * messages it registered for.
 */
public abstract class NotificationBarController implements BusMessageHandler {

    protected final Context context;
    protected final Localization localization;

    public NotificationBarController(Context context) {
        this.context = context;
        this.localization = Controller.getInstance().getLocalization();
    }

    public abstract void refresh();

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
