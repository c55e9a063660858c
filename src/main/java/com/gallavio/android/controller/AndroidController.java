/*
 * Builds the shared Controller for Android. The pending upload and download repositories are taken
 * from the app context instead of being passed in. A platform monitor is attached after the base
 * controller is constructed. The display manager is exposed as its Android type, and MediaUtils
 * comes from PlatformFactory.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.monitor.AndroidMonitor;
import com.gallavio.android.monitor.MonitorFactory;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Store;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.WatchFolderController;
import com.gallavio.client.transfer.download.PendingDownloadRepository;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.ui.AndroidActivityClassProvider;
import com.gallavio.util.MediaUtils;

/**
 * Android implementation of the Controller.
 */
public class AndroidController extends Controller {

    public AndroidController(Configuration configuration, Customization customization, Localization localization,
                             RefreshablePluginManager pluginManager,
                             DisplayManager displayManager,
                             NetworkTaskExecutor taskExecuter,
                             MediaContentResolver mediaContentResolver,
                             WatchFolderController watchFolderController,
                             Store store, Context appContext, AndroidActivityClassProvider activityClassProvider) {
        // Both pending transfer repositories come from getInstance with the app context, so the
        // caller never supplies them.
        super(configuration, customization, localization, pluginManager, displayManager, taskExecuter,
                mediaContentResolver, watchFolderController, PendingUploadRepository.getInstance(appContext),
                PendingDownloadRepository.getInstance(appContext), store, activityClassProvider);

        // The monitor receives the app context before setMonitor attaches it, which happens after
        // the base constructor has finished.
        AndroidMonitor monitor = MonitorFactory.getMonitorByFactory(appContext);
        monitor.setAppContext(appContext);
        setMonitor(monitor);
    }

    public AndroidDisplayManager getAndroidDisplayManager() {
        // The cast assumes the display manager given to the constructor is an
        // AndroidDisplayManager; any other type throws ClassCastException here.
        return (AndroidDisplayManager)getDisplayManager();
    }

    @Override
    protected MediaUtils createMediaUtils() {
        // Supplies the platform MediaUtils instance created by PlatformFactory to the base
        // controller.
        return PlatformFactory.createMediaUtils();
    }
}
