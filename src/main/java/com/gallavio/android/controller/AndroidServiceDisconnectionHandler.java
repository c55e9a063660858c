package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.ServiceDisconnectionHandler;
import com.gallavio.client.refreshable.RefreshablePluginManager;

/**
 * The Android ServiceDisconnectionHandler: it cleans the media of an external service from the
 * metadata tables when the service is saved with a new import, like its parent.
 */
public class AndroidServiceDisconnectionHandler extends ServiceDisconnectionHandler {

    private final Context context;

    public AndroidServiceDisconnectionHandler(RefreshablePluginManager refreshablePluginManager, Context context) {
        super(refreshablePluginManager);
        this.context = context.getApplicationContext();
    }
}
