/*
 * Selective-upload screen for music, built on the music full view. A fresh creation starts a media
 * scan that excludes new items and checks excluded metadata, and a matching scan message on the
 * bus ends the scanning state. The scanning flag is written under the inherited lock by both the
 * creation path and the bus handler. It reaches the controller when the options menu is built, and
 * on the UI thread when the scan ends. The handler is registered in the constructor and
 * unregistered in onDestroy.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.view.SelectiveUploadView;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;
import com.jazz.androidsync.R;

/**
 * Selective upload of the tracks found on the device: lists the excluded tracks, scanned when the
 * view is created.
 */
public class MusicSelectiveUploadView extends MusicFullView implements SelectiveUploadView, BusMessageHandler {

    /**
     * True from the scan start in onCreate until the matching scan message arrives; it is read
     * when the options menu is built, so a menu created during a scan shows progress.
     */
    private boolean scanning = false;

    public MusicSelectiveUploadView() {
        setHasOptionsMenu(true);
        // Registering here puts the handler in place before onCreate starts the scan.
        BusService.registerMessageHandler(ScanMessage.class, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As in the other selective upload views, only a fresh creation scans
        if (savedInstanceState == null) {
            synchronized (lock) {
                MediaScannerOptions options = new MediaScannerOptions();
                options.excludeAllNewItems = true;
                options.checkExcludedMetadataIntegrity = true;
                refreshablePlugin.getMediaScanner().scan(options);
                scanning = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        BusService.unregisterMessageHandler(ScanMessage.class, this);
        super.onDestroy();
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidMusicSelectiveUploadViewController(this, globalController);
    }

    @Override
    public AndroidMusicSelectiveUploadViewController getController() {
        // The controller is created lazily on first use; the cast holds because createController
        // here always returns the selective upload controller.
        if (thumbnailsGridViewController == null) {
            thumbnailsGridViewController = createController();
        }
        return (AndroidMusicSelectiveUploadViewController) thumbnailsGridViewController;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_selectiveupload_source, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // Any multiselect entry added by the inflated menu or by the superclass is removed from
        // this screen.
        if (menu.findItem(R.id.menuid_enter_multiselect) != null) {
            menu.removeItem(R.id.menuid_enter_multiselect);
        }
        getController().setScanningInProgress(scanning);
    }

    @Override
    public void receiveMessage(BusMessage msg) {
        // Only scan messages from this view's own plugin that carry code 1 clear the flag; all
        // others are ignored.
        if (msg instanceof ScanMessage && ((ScanMessage) msg).getSourcePlugin() == refreshablePlugin
                && ((ScanMessage) msg).getCode() == 1) {
            synchronized (lock) {
                scanning = false;
                Activity activity = (Activity) getContainerUiScreen();
                // A view with no activity only clears the flag; otherwise the controller update is
                // run on the activity's UI thread.
                if (activity != null) {
                    activity.runOnUiThread(() -> getController().setScanningInProgress(false));
                }
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
