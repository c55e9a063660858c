/*
 * Selective-upload version of the chronological source view: on first creation it starts a media
 * scan and shows a progress placeholder until a scan-completed bus message for its own plugin
 * arrives. The constructor registers for ScanMessage and onDestroy unregisters it. The scanning
 * flag is set in onCreate and cleared in scanCompleted under the inherited lock. The empty view
 * and the options menu read that flag, and scanCompleted posts a UI-thread update to the
 * controller and the empty view. The menu drops multi-select entry and the cast button and shows
 * select-all only when metadata exist.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.view.SelectiveUploadView;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;
import com.jazz.androidsync.R;

/**
 * Implements a SourceView specific to the SelectiveUpload source.
 */
public class AndroidSourceSelectiveUploadView extends AndroidChronologicalSourceView 
                                              implements SelectiveUploadView, BusMessageHandler {
    
    private static final String TAG_LOG = "AndroidSourceSelectiveUploadView";

    // Holds if the plugin is checking for photos and videos in the device.
    private boolean scanning = false;
    /**
     * Kept so the same listener instance can later be removed from the grid's view tree observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener gridviewLayoutlistener;

    public AndroidSourceSelectiveUploadView() {
        super();

        // Registered in the constructor, so scan messages can arrive before onCreate; the handler
        // is unregistered in onDestroy.
        setHasOptionsMenu(true);
        //
        // Register for the scan messages.
        //
        BusService.registerMessageHandler(ScanMessage.class, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        // to detect the moment the gridview appears
        setupGridviewLayoutListener();

        return result;
    }

    /**
     * Initializes the listener that detects when the first thumbnail is shown.
     */
    private void setupGridviewLayoutListener() {
        gridviewLayoutlistener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.info(TAG_LOG, "gridview onGlobalLayout");
                onGridViewLayout();
            }
        };

        // Relies on super.onCreateView having created recyclerGridView.
        recyclerGridView.getViewTreeObserver().addOnGlobalLayoutListener(gridviewLayoutlistener);
    }

    /**
     * Called when the gridview layout changed, for example because it is loading thumbnails
     * or because the first thumbnail is shown.
     */
    protected void onGridViewLayout() {
        Log.debug(TAG_LOG, "Something changed in the GridView.");
        // Fires on every layout pass until the adapter has at least one item; the listener is
        // removed after that.
        if ( (recyclerGridView != null) && (recyclerGridView.getAdapter().getItemCount() > 0) ) {
            Log.info(TAG_LOG, "First view has appeared. Calling onFirstThumbnailShown().");
            removeGridViewLayoutListener();
        }
    }

    private void removeGridViewLayoutListener() {
        Log.debug(TAG_LOG, "removing gridviewlayoutlistener");
        // API 16 and later use removeOnGlobalLayoutListener, and older versions use the older
        // removeGlobalOnLayoutListener method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            recyclerGridView.getViewTreeObserver().removeOnGlobalLayoutListener(gridviewLayoutlistener);
        } else {
            recyclerGridView.getViewTreeObserver().removeGlobalOnLayoutListener(gridviewLayoutlistener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This view cannot start its scan without a plugin, so it fails at once instead.
        if(refreshablePlugin == null) {
            throw new IllegalStateException("refreshablePlugin is null");
        }

        // Scans only on a fresh creation; after a state restore no scan starts and scanning stays
        // false.
        if(savedInstanceState == null) {
            MediaSourcePluginScanner mediaScanner = refreshablePlugin.getMediaScanner();
            synchronized(lock) {
                MediaScannerOptions options = new MediaScannerOptions();
                // The scan runs with new items excluded and the integrity check on excluded
                // metadata enabled.
                options.excludeAllNewItems = true;
                options.checkExcludedMetadataIntegrity = true;
                mediaScanner.scan(options);
                // Set under the same lock that scanCompleted takes when it clears the flag.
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
        return new AndroidChronologicalSelectiveUploadViewController(this,
            globalController);
    }

    @Override
    public AndroidChronologicalSelectiveUploadViewController getController() {
        // Created lazily; the cast depends on createController returning this controller type.
        if (thumbnailsGridViewController == null) {
            thumbnailsGridViewController = createController();
        }
        return (AndroidChronologicalSelectiveUploadViewController) thumbnailsGridViewController;
    }



    @Override
    protected void inflateEmptyView(ViewGroup emptyView) {
        // While a scan runs, the empty area shows a progress layout tagged as the normal empty
        // view instead of the placeholder texts.
        if (scanning) {
            View.inflate(getContainerActivity(), R.layout.vwprogress, emptyView);
            emptyView.setTag(NORMAL_EMPTY_VIEW_TAG);
        } else {
            super.inflateEmptyView(emptyView);
            TextView lblTitle = emptyView.findViewById(R.id.sourceviewplaceholder_lblTitle);
            if(lblTitle != null) {
                String message = localization.getLanguage("source_placeholder_selective_upload_title");
                lblTitle.setText(message);
            }
            TextView lblPlaceholder = emptyView.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
            if(lblPlaceholder != null) {
                String message = localization.getLanguage("source_placeholder_selective_upload_text");
                lblPlaceholder.setText(message);
            }
            ImageView imgPlaceholder = emptyView.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);
            if (imgPlaceholder != null) {
                imgPlaceholder.setImageResource(R.drawable.selective_upload_empty);
            }
        }
    }

    /**
     * Prevents the user from going to the multiselect mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates this source's menu before the superclass adds its items, so the removals below
        // also reach items added by the superclass.
        inflater.inflate(R.menu.menu_selectiveupload_source, menu);

        super.onCreateOptionsMenu(menu, inflater);

        // Remove the Enter Multi Select menu option
        MenuItem multiSelectItem = menu.findItem(R.id.menuid_enter_multiselect);
        if (multiSelectItem != null) {
            menu.removeItem(multiSelectItem.getItemId());
        }
        MenuItem selectAllItem = menu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem selectNoneItem = menu.findItem(R.id.menuid_multiselect_selectnone);

        // Select-all is shown only when there is metadata; select-none is always hidden here.
        if (selectAllItem != null && selectNoneItem != null && thumbnailsGridViewController != null) {
            if(getController().getMetadataSize() > 0) {
                selectAllItem.setVisible(true);
                selectNoneItem.setVisible(false);
            } else {
                selectAllItem.setVisible(false);
                selectNoneItem.setVisible(false);
            }
        }

        if(menu.findItem(R.id.media_route_menu_item_chromecast) != null) {
            menu.removeItem(R.id.media_route_menu_item_chromecast);
        }
        // Pushes the current scanning state into the controller each time the menu is built, then
        // refreshes the empty view.
        if (getController() != null) {
            getController().setScanningInProgress(scanning);
        }

        if (getController() != null) {
            updateEmptyView(false);
        }
    }

    // This is the messaging handling

    @Override
    public void receiveMessage(BusMessage msg) {
        if (msg instanceof ScanMessage) {
            ScanMessage smsg = (ScanMessage) msg;
            // Compared by identity, so scans of other plugins are ignored.
            if (smsg.getSourcePlugin() == refreshablePlugin) {
                int scanType = smsg.getCode();
                // Only code 1 is handled as completion; other codes are ignored.
                if (scanType == 1) {
                    scanCompleted();
                }
            }
        }
    }

    public void scanCompleted() {
        Log.trace(TAG_LOG, "scanCompleted");
        synchronized(lock) {
            scanning = false;
            // If there is no container screen, the flag is cleared but the UI is not refreshed
            // until the next menu build.
            Activity activity = (Activity)getContainerUiScreen();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getController() != null) {
                            getController().setScanningInProgress(false);
                            updateEmptyView(true);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
