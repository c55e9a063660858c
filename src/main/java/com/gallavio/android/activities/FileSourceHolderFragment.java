/*
 * Shows a single file item: a thumbnail container that opens the file when tapped, an info panel
 * inflated from a stub, and an open button. An image passed to setImage before the container
 * exists is kept as pending and applied in onViewCreated. A bus handler, registered once in
 * onViewCreated and removed in onDestroyView, refreshes the panel's details on the UI thread
 * whenever a download message names this item. Playing from a remote location downloads the file
 * and then opens it.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.mediatype.file.FileRowThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;
import com.jazz.androidsync.R;

public class FileSourceHolderFragment extends PlayableItemSourceHolderFragment {

    private static final String TAG_LOG = "FileSourceHolderFragment";

    private ViewGroup thumbFixedImageContainer;
    private OpenItemRepresentation pendingRepresentation;
    private InfoPanelUpdater infoPanelUpdater;
    private AppInitializer appInitializer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appInitializer = AppInitializer.i(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = super.onCreateView(inflater, container, savedInstanceState);
        // The container is found in the view the superclass inflated; until this runs, setImage
        // only stores its argument.
        thumbFixedImageContainer = res.findViewById(R.id.itemContainer);
        return res;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The handler exists only if onViewCreated has run, hence the null check.
        if (infoPanelUpdater != null) {
            BusService.unregisterMessageHandler(DownloadTaskMessage.class, infoPanelUpdater);
        }
    }

    /**
     * Needs getView to return the inflated root, so it works only after onCreateView has returned.
     */
    @Override
    protected TextView getFileNameTextView(View view) {
        //The file name is on the root view, not on the info panel
        return getView().findViewById(R.id.openitem_lblname);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Applies an image that arrived through setImage before the container was found.
        if (pendingRepresentation != null && thumbFixedImageContainer != null) {
            setImage(pendingRepresentation);
        }

        thumbFixedImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlay();
            }
        });

        // The stub is inflated only when no info panel is held yet, since a ViewStub can be
        // inflated just once.
        if (infoPanel == null) {
            ViewStub stub = getView().findViewById(R.id.stub_infopanel);
            infoPanel = stub.inflate();
        }

        setDetailsOnView(infoPanel);
        // toggleInfoPanel here only makes the panel visible, so this call shows it on each view
        // creation.
        toggleInfoPanel(infoPanel);

        View contentActionsView = view.findViewById(R.id.fileprev_btnopen);
        contentActionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlay();
            }
        });

        //file type thumbnail inside the item container
        ImageView ivThumb = thumbFixedImageContainer.findViewById(R.id.fileThumb);
        // setImage replaces the container's children, so the fileThumb view may no longer be
        // there.
        if (ivThumb != null) {
            FileRowThumbnailView.prepareImageView(getItemName(), ivThumb, getResources(), getActivity());
        }

        //refresh the details when a download of this item is reported
        if (infoPanelUpdater == null) {
            // Created only once, so repeated onViewCreated calls do not register a second handler.
            infoPanelUpdater = new InfoPanelUpdater();
            BusService.registerMessageHandler(DownloadTaskMessage.class, infoPanelUpdater);
        }

        String itemName = getItemName();
        String extension = StringUtil.getFileExtension(itemName);
        Controller controller = Controller.getInstance();
        // The file extension selects a drawable resource id from the customization; the drawable
        // is shown to the left of the file name.
        int filePreviewIcon = (Integer) controller.getCustomization().getFilePreviewIcon(extension).getContent();
        Drawable fileTypeIcon = ResourcesCompat.getDrawable(getResources(), filePreviewIcon, null);

        getFileNameTextView(infoPanel).setCompoundDrawablesWithIntrinsicBounds(fileTypeIcon, null, null, null);
    }

    private String getItemName() {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(getItemId(),
                getRefreshablePlugin().getMetadataTable());
        // getColIndexOrThrow throws when the item's metadata tuple has no name column.
        int nameIndex = item.getColIndexOrThrow("name");
        return item.getStringField(nameIndex);
    }

    public void setImage(OpenItemRepresentation representation) {
        // Clearing pendingRepresentation keeps onViewCreated from applying an older image; while
        // the container is missing, only the latest representation is kept.
        if (thumbFixedImageContainer != null) {
            pendingRepresentation = null;
            thumbFixedImageContainer.removeAllViews();
            // The box content of the suggested version must be a View; it replaces whatever the
            // container showed.
            Box box = (Box) representation.getSuggestedVersion();
            View imageLayout = (View) box.getContent();
            thumbFixedImageContainer.addView(imageLayout);
        } else {
            pendingRepresentation = representation;
        }
    }

    /**
     * Player and location are ignored; in this fragment remote play means download, then open.
     */
    @Override
    protected void playRemotely(ItemPlayer player, ItemLocation location) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "Starting remote play");
        }
        downloadAndOpen();
    }

    @Override
    protected void toggleInfoPanel(View infoPanel) {
        // Only ever shows the panel, reporting the session each time it turns visible; a panel
        // that is already visible is left as it is.
        if (infoPanel.getVisibility() != View.VISIBLE) {
            reportSessionToMonitor(true);
            infoPanel.setVisibility(View.VISIBLE);
            infoPanel.setClickable(true);
        }
    }

    @Override
    protected void onDownloadCompleted() {
        super.onDownloadCompleted();
        if (infoPanel != null) {
            // Posting to the panel runs setDetailsOnView on the UI thread after the download
            // finishes.
            infoPanel.post(() -> setDetailsOnView(infoPanel));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_page_open_file;
    }

    /**
     * Bus handler for download messages; messages for other items are skipped by comparing item
     * ids.
     */
    class InfoPanelUpdater implements BusMessageHandler {

        public void receiveMessage(BusMessage busMessage) {
            DownloadTaskMessage msg = (DownloadTaskMessage) busMessage;
            long itemId = getItemId();
            if (itemId == msg.getItemId()) {
                Activity activity = getContainerActivity();
                // A null activity means the fragment is detached, so nothing is refreshed.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (null != infoPanel) {
                                    setDetailsOnView(infoPanel);
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            }
        }

        /**
         * False means the bus calls it on the sending thread, which is why the refresh is posted
         * with runOnUiThread.
         */
        public boolean runOnSeparateThread() {
            return false;
        }
    }

}
