package com.gallavio.client.controller;

import android.support.annotation.Nullable;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.share.intent.ShareViaOptionsDialog;
import com.gallavio.client.share.link.CopyLink;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.ExportsInfoHandler;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.Task;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.TupleUtils;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * A class to control the screen where multimedia items are played or opened
 */
public abstract class OpenItemScreenController
        implements OnFaceDetectionListener,
        OpenItemScreen.OnPlayListener, BusMessageHandler {

    private static final String TAG_LOG = OpenItemScreenController.class
            .getSimpleName();

    /**
     * Delay before the action bar hides: 6 * 1000 = 6000 ms.
     */
    public final static int HIDE_ACTIONBAR_TIMEOUT = 6 * 1000;

    public interface ActionBarListener {
        /**
         * "Hide action bar" state has changed.
         *
         * @param toVisible should action bar be visible
         */
        void onActionBarVisibilityChanged(boolean toVisible);
    }

    /* Refreshable plugin associated to the item we are currently browsing */
    protected RefreshablePlugin refreshablePlugin = null;
    /* Interface to the platform player */
    protected ItemPlayer player = null;
    /* Interface to the screen displaying the play control elements */
    protected OpenItemScreen screen = null;
    /* The configuration object */
    protected Configuration configuration = null;
    /* The customization object */
    protected Customization customization = null;
    /* The controller */
    protected Controller controller = null;
    /* The localization layer */
    protected Localization localization = null;
    /* The display manager */
    protected DisplayManager displayManager = null;
    /* The database table with the items metadata */
    private Table metadata = null;
    /* The name of the file of the item currently being play */
    protected String name = null;
    /* The tuple of the item currently being played */
    protected Tuple currentItemTuple = null;
    /* The timestamp of the file of the item currently being play */
    protected Long currentTimestamp = null;
    /* The size of the file of the item currently being play */
    protected Long size = null;
    /* Helper for the upper InfoBar */
    private InfoBarController infoBarController;

    /* Countdown for hide the action bar */
    private Timer hideActionBarTimer = null;

    /**
     * Never reset to false once set; it governs shouldTryPlayNext.
     */
    private boolean wasSuccessfulInPlayingSomeTrack = false;
    private boolean stickyPrepareUntilNext = false;
    /**
     * -1 means no item id has yet been recorded from a -2, 1 or 2 status.
     */
    private long previewsItemId = -1;

    private AddToLabelHandler addToLabelHandler;
    private RemoveFromLabelHandler removeFromLabelHandler;
    private SaveItemsHandler saveItemsHandler;
    private FamilyHubActionHandler familyHubActionHandler;
    private QueryResultProvider mediaQueryResultProvider;

    /* List of tasks to be run as soon as the screen is ready */
    private Vector<Runnable> onScreenReady;

    public OpenItemScreenController() {
        Bus.getInstance().registerMessageHandler(MetadataBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(MetadataMultipleOperationsBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(DownloadTaskMessage.class, this);
        Bus.getInstance().registerMessageHandler(UploadTaskMessage.class, this);
        Bus.getInstance().registerMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, this);
    }

    public void setQueryResult(QueryResult queryResult) {
        Playback playback = PlatformFactory.createPlayback(queryResult, refreshablePlugin);

        // New query result will contain an ID of an item currently being played
        Long idPlaybackCurrentItem = playback.getCurrentItemLocation().getId();

        // The playback is replaced only when the player has none, has no current item id, is not
        // playing (2), or is playing an item other than the new playback's current one. A playing
        // item that stays current therefore keeps its playback. When player is null, the new
        // playback is dropped.
        if (player != null) {
            // 2 is the playing status
            if (player.getPlayback() == null
                    || player.getCurrentItem().getId() == null
                    || player.getStatus() != 2
                    || (player.getStatus() == 2 && !player.getCurrentItem().
                    getId().equals(idPlaybackCurrentItem))) {
                // The playback is set before the change event is sent, so bus handlers already see
                // the new playback on the player.
                player.setPlayback(playback);
                ItemPlayer.ItemPlayerPlaybackChanged event
                        = player.new ItemPlayerPlaybackChanged(playback);
                Bus.getInstance().sendMessage(event);
            }
        }
    }

    public void setMetadata(Table metadata) {
        this.metadata = metadata;
    }

    public Table getMetadata() {
        return metadata;
    }

    public void onFacesDetected(final Long itemId, final int faceCount) {
        final NetworkStatus networkStatus = getNetworkStatus();
        final Controller controller = Controller.getInstance();
        final Customization customization = controller.getCustomization();
        if (faceCount >= customization.getFaceDetectionMinimalFaceNumber()
                && customization.isFaceDetectionEnabled()) {
            // The hint is shown only when the detected item is still the current one, since
            // detection can finish after the user has moved on. The id is added to the shared set
            // before showing, so each item is hinted at most once. itemId must be non-null.
            if (networkStatus.isConnected()) {
                if (itemId.equals(getId())) {
                    if (!controller.getFaceHintDisplayedSet().contains(itemId)) {
                        controller.getFaceHintDisplayedSet().add(itemId);
                        screen.showFaceDetectedTooltip();
                    }
                }
            }
        }
    }

    public NetworkStatus getNetworkStatus() {
        return PlatformFactory.createNetworkStatus();
    }

    /**
     * Get the playback
     *
     * @return the playback or null, if there is no playback in the player
     */
    private Playback getPlayback() {
        return player != null ? player.getPlayback() : null;
    }

    /**
     * Initialize the screen by pasting the next and the previous items
     *
     * @param firstStartOfScreen true if initScreen is invoked for the first time
     *                           after the screen has been shown, false if initScreen is
     *                           invoked in response to a viewpager page change
     */
    public void initScreen(boolean firstStartOfScreen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initScreen firstStartOfScreen=" + firstStartOfScreen);
        }

        Playback playback = getPlayback();
        if (playback != null) {
            // it is enough to just request pasting of the next/prev item
            Log.debug(TAG_LOG, "Pasting next item into pager");
            // Only the neighbours are pasted here. The current item is pasted by loadUI().
            pasteItemOnto(playback.getPosition().getNext());
            Log.debug(TAG_LOG, "Pasting previous item into pager");
            pasteItemOnto(playback.getPosition().getPrevious());
        } else {
            Log.info(TAG_LOG, "No playback set");
        }
    }

    public void setRefreshablePlugin(RefreshablePlugin refreshablePlugin) {
        this.refreshablePlugin = refreshablePlugin;
        // A null plugin leaves the previous player and metadata table in place.
        if (this.refreshablePlugin != null) {
            this.player = this.refreshablePlugin.getItemPlayer();
            this.setMetadata(this.refreshablePlugin.getMetadataTable());
        }
    }

    public void setController(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        // The handlers capture refreshablePlugin as it is now, so setRefreshablePlugin must come
        // first. A later plugin change does not reach them.
        this.setInfoBarController(new InfoBarController(refreshablePlugin, controller));

        addToLabelHandler = new AddToLabelHandler(refreshablePlugin, controller);
        removeFromLabelHandler = new RemoveFromLabelHandler(refreshablePlugin);
        saveItemsHandler = new SaveItemsHandler(refreshablePlugin, controller);
        familyHubActionHandler = new FamilyHubActionHandler(controller);

        this.setLocalization(controller.getLocalization());
        this.setDisplayManager(controller.getDisplayManager());
    }

    public void setDisplayManager(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    public void setLocalization(Localization localization) {
        this.localization = localization;
    }

    public void setScreen(OpenItemScreen screen) {
        this.screen = screen;
    }

    public void setOpenItemScreen(OpenItemScreen screen) {
        this.screen = screen;
        if (screen == null) {
            // Detaching drops the info bar controller, and any runnables still waiting in
            // onScreenReady are discarded without running.
            setInfoBarController(null);
            onScreenReady = null;
        } else {
            // The info bar gets the screen before loadUI() attaches the item to it.
            // onCreateScreen() attaches the player before the UI is loaded.
            getInfoBarController().setInfoScreen(screen);
            onCreateScreen();
            screen.setImageZoomable(isPreviewImageZoomable());
            loadUI();
        }
    }

    /**
     * Postpones executing the given runnable until the screen
     * is ready/shown to the user.
     */
    public void postponeUntilScreenReady(Runnable runnable) {
        // The list is created lazily. It is null again after the screen is detached.
        if (onScreenReady == null) {
            onScreenReady = new Vector<Runnable>();
        }
        onScreenReady.add(runnable);
    }

    /**
     * This method should be called by the screen when it's ready to be shown
     * to the user. It will execute all the postponed tasks.
     * {@see #postponeUntilScreenReady(Runnable)}
     */
    public void screenReady() {
        // Runnables run in the order they were added, and each is removed only after it returns.
        // If one throws, it and the later ones stay queued. Tasks posted after this call wait for
        // the next screenReady() call, even when the screen is already shown.
        if (onScreenReady != null) {
            Iterator<Runnable> iterator = onScreenReady.iterator();
            while (iterator.hasNext()) {
                Runnable runnable = iterator.next();
                runnable.run();
                iterator.remove();
            }
        }
    }

    public OpenItemScreen getOpenItemScreen() {
        return screen;
    }

    /**
     * Returns the Id of the item currently being displayed.
     */
    public Long getId() {
        // Null when there is no current item location.
        return getCurrentItemLocation() == null ? null : getCurrentItemLocation().getId();
    }

    /**
     * Loads the metadata of the current item and populates the appropriate
     * member variables.
     *
     * Note that this method must be called every time the current item changes
     */
    protected void loadItem() {
        Long idItem = player.getCurrentItem().getId();

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "loadItem with ID " + idItem);
        }

        // Get the metadata of the item being opened
        QueryResult metadataRs = null;
        try {
            Table metadataTable = player.getCurrentItem().getPlugin().getMetadataTable();
            metadataTable.open();

            // Only media files have metadata
            metadataRs = metadataTable.query(metadataTable.createQueryFilter(idItem));

            if (metadataRs.hasMoreElements()) {
                Tuple item = metadataRs.nextElement();

                ContentResolver contentResolver = refreshablePlugin.getContentResolver();
                if (contentResolver != null) {
                    contentResolver.updateRemoteStatus(item, refreshablePlugin.getMetadataTable());
                }

                // The UI is reloaded only when the stored row differs from the cached tuple, so
                // repeated calls on an unchanged item do not redraw. The remote status is updated
                // before the comparison so it is included in it.
                if (hasTupleChanged(item, currentItemTuple)) {
                    Log.trace(TAG_LOG, "Current item has changed, refresh UI");
                    currentItemTuple = item;
                    loadUI();
                }
            } else {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "This id (" + idItem + ") does not correspond to any item");
                }
                // With no row or on error, name, timestamp and size are cleared, but
                // currentItemTuple keeps its previous value.
                currentTimestamp = null;
                name = null;
                size = null;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot get item meta information", e);
            currentTimestamp = null;
            name = null;
            size = null;
        } finally {
            if (metadataRs != null) {
                metadataRs.close();
            }
            // Errors while closing the table are ignored so that they cannot escape the finally
            // block.
            try {
                metadata.close();
            } catch (IOException ioe) {}
        }
    }

    /**
     * Update the menu according to the item status
     */
    public void updateMenu() {

        Boolean cloudOnly = isCloudOnlyItem();
        // A null result, meaning no player, leaves the icon as it is.
        if ((cloudOnly != null) && (screen != null)) {
            screen.setDownloadIconVisibile(cloudOnly.booleanValue());
        }
    }

    /**
     * Loads the tuple of the item currently being displayed.
     */
    protected void loadCurrentItemTuple() {
        currentItemTuple = MediaMetadataUtils.retrieveItemTuple(getCurrentItemLocation().getId(),
                getCurrentItemLocation().getPlugin().getMetadataTable());
    }

    /**
     * Ask the player to move to next item.
     */
    public synchronized void next() {
        // 1 is the preparing status
        if (player.getStatus() == 1) {
            // The user then had to wait until this current preparing was finished.
            // Don't let to move until to display the playing track
            stickyPrepareUntilNext = true;
        }
        if (shouldTryPlayNext()) {
            player.next();
        }
    }

    /**
     * When the playback is set to repeat, we should pass to next music until
     * we find a working item.
     *
     * @return false if no track has been played successfully yet and the next
     * position is the first one (the playlist has been gone around), true otherwise.
     */
    private boolean shouldTryPlayNext() {
        boolean res = true;
        // Once any track has reached status 2, this always returns true for the rest of the
        // controller's life. Before that, skipping stops after one full loop: with three items
        // that cannot play, at the third item getNext() is first, so the result is false.
        if (!wasSuccessfulInPlayingSomeTrack) {
            // let's see if the position has done a complete loop
            if (getCurrentPosition().getNext().isFirst()) {
                // the user has passed all items
                res = false;
            }
        }

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Should we keep passing to next music? " + res);
        }
        return res;
    }

    /**
     * Ask the player to move to previous item.
     */
    public synchronized void previous() {
        player.previous();
    }

    /**
     * This method is called when the download button is selected. It saves the
     * item in the most appropriate location.
     */
    public void downloadButtonSelected() {
        reportToMonitor(localization.getLanguage(
                "monitor_tag_generic_actions_save_to_device"),
                getHashMapWithItemSourceAndCloud());

        // Save the item, let the user pick the location if the source forces it
        saveCurrentItem(!refreshablePlugin.getForceSelectionOfDownloadLocation(), false);
    }

    /**
     * Save the current item.
     *
     * @param useDefaultLocation false when the user has to pick the location
     * @param openAfterSave <code>true</code> to re-open the saved item
     */
    protected void saveCurrentItem(boolean useDefaultLocation, boolean openAfterSave) {
        // Nothing is saved offline; the check shows its own message.
        if (!isConnectionAvailableOrDisplayMessage()) {
            return;
        }

        Vector<Long> itemsToSave = new Vector<Long>();
        itemsToSave.addElement(getCurrentItemLocation().getId());
        // The first callback hides the download icon. The second re-plays the item when
        // openAfterSave is set, after refreshing its locations from the database.
        saveItemsHandler.saveItems(itemsToSave, useDefaultLocation, screen,
            new Runnable() {
                public void run() {
                    if (screen != null) {
                        screen.setDownloadIconVisibile(false);
                    }
                }
            },

            new Runnable() {
                public void run() {
                    if (openAfterSave) {
                        getCurrentItemLocation().refreshLocationsFromDB();
                        onPlay();
                    }
                }
            }
        );
    }

    /**
     * This method is called when the delete button is selected.
     */
    public boolean deleteButtonSelected() {
        reportToMonitor(localization.getLanguage(
            "monitor_tag_generic_actions_delete"), getHashMapWithItemSourceAndCloud());
        return deleteCurrentItem();
    }

    /**
     * Delete current item, quitting the player if there aren't other items
     * to be played.
     */
    protected boolean deleteCurrentItem() {
        // If the item belongs only to the device skip the connection check
        if (!getCurrentItemLocation().getFullItem().isLocalOnly()) {
            if (!isConnectionAvailableOrDisplayMessage()) {
                return false;
            }
        }
        // This is the function that really displays the item deletion dialogs
        Vector<Long> toDelete = new Vector<Long>();
        toDelete.addElement(getCurrentItemLocation().getId());

        // The size is read before the dialog, because the playback may shrink once the deletion
        // goes through. The screen closes only when the deleted item was the only one.
        final boolean isLastItem = getPlayback().size() == 1;
        DeleteDialogController deleteController = new DeleteDialogController(toDelete,
                refreshablePlugin, screen, controller);
        deleteController.promptItemDeletion(new Runnable() {
            public void run() {
                if (isLastItem) {
                    // Pause the player and close the screen
                    if (player != null) {
                        player.pause();
                    }
                    if (screen != null) {
                        screen.close();
                    }
                }
            }
        });

        // True means the deletion prompt was shown, not that the item was deleted. False comes
        // only from a failed connection check.
        return true;
    }

    public void addToLabelButtonSelected() {
        if (isConnectionAvailableOrDisplayMessage()) {
            Vector<Long> toAdd = new Vector<Long>(1);
            toAdd.add(getId());
            Label label = getLabelFilter();
            // -1 is passed when no label filter is active.
            addToLabelHandler.handlePromptLabelPickerForItems(toAdd,
                    (Screen) screen, label != null ? label.getId() : -1);
        }
    }


    /** Remove the item from the labelFilter. */
    public void removeFromLabelButtonSelected() {
        if (isConnectionAvailableOrDisplayMessage() && mediaQueryResultProvider.getLabelFilter() != null) {
            Vector<Long> toRemove = new Vector<Long>(1);
            toRemove.add(getId());
            Label label = mediaQueryResultProvider.getLabelFilter();
            removeFromLabelHandler.handleRemoveItemsFromLabel(toRemove, label, screen);
            // The screen closes as soon as the removal has been handed off, without waiting for
            // its result.
            screen.close();
        }
    }

    public SaveToResultReceiver getSaveToResultReceiver() {
        return saveItemsHandler;
    }

    /**
     * Returns true if a connection is available otherwise display a message
     * and returns false.
     */
    public boolean isConnectionAvailableOrDisplayMessage() {
        return displayManager.isConnectionAvailableOrDisplayMessage(screen,
                localization.getLanguage("no_connection_toast"));
    }

    /**
     * Receives and processes bus messages.
     */
    public synchronized void receiveMessage(BusMessage message) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "receiveMessage " + message.toString());
        }
        // Both connected and disconnected states refresh the info bar. Other states are ignored.
        if (message instanceof ConnectivityChangeMessage) {
            NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
            // Update all the UI related to network connection
            if (networkStatus.isConnected() || networkStatus.isDisconnected()) {
                attachItemToInfoBar();
            }
        } else if (message instanceof MetadataMultipleOperationsBusMessage) {
            MetadataMultipleOperationsBusMessage multiOpMessage
                    = (MetadataMultipleOperationsBusMessage)message;
            // Each contained message goes through this same method. The monitor is reentrant, so
            // the nested calls do not block.
            for (MetadataBusMessage singleMessage: multiOpMessage.getMetadataBusMessages()) {
                receiveMessage(singleMessage);
            }
        } else if (message instanceof MetadataBusMessage) {
            if (screen == null) {
                return;
            }
            MetadataBusMessage metadataMessage = (MetadataBusMessage) message;
            if (Log.isLoggable(Log.DEBUG)) {
                // This local `size` holds a source label for the log line and shadows the field.
                String size = null;
                if (refreshablePlugin != null &&
                        metadataMessage.getRefreshablePlugin() == refreshablePlugin) {
                    size = refreshablePlugin.getLabel();
                } else if (metadataMessage.getRefreshablePlugin() instanceof FamilyPlugin) {
                    size = ((FamilyPlugin)metadataMessage.getRefreshablePlugin()).getLabel();
                }
                Log.debug(TAG_LOG, "Detected metadata message about source " + size);
            }
            if (metadataMessage.getRefreshablePlugin() instanceof FamilyPlugin) {
                if (metadataMessage.getAction() == Table.BulkOperation.DELETE) {
                    Object key = metadataMessage.getKey();
                    itemRemoved(key);
                }
            } else if (metadataMessage.getRefreshablePlugin() == refreshablePlugin) {
                // Actions 0 and 2 on this plugin are only logged. Action 1 is either a deletion
                // flag or a possible change to the current item's exports.
                if (metadataMessage.getAction() == Table.BulkOperation.INSERT
                        || metadataMessage.getAction() == Table.BulkOperation.DELETE) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Metadata table modification detected, updating UI counters");
                    }
                } else if (metadataMessage.getAction() == Table.BulkOperation.UPDATE) {
                    // Check if it is the current item
                    Tuple item = metadataMessage.getTuple();
                    if (TupleUtils.isDeleted(item)) {
                        itemRemoved(item.getKey());
                        return;
                    }
                    if (getCurrentItemLocation().getId() != null &&
                            getCurrentItemLocation().getId().equals(item.getKey())) {
                        // It is the item being displayed, check the exported value
                        String encodedServices = item.getStringFieldOrNullIfUndefined(
                                getMetadata().getColIndexOrThrow("exported"));
                        // Details are redrawn only when the current item's "exported" value is
                        // non-empty.
                        if (StringUtil.isNotNullNorEmpty(encodedServices)) {
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "The exports info for current item was updated to " +
                                        encodedServices.replace('\u001f', '#'));
                            }
                            loadCurrentItemTuple();
                            setDetails(currentItemTuple);
                        }
                    }
                }
            }
        } else if (message instanceof DownloadTaskMessage) {
            DownloadTaskMessage downloadMessage = (DownloadTaskMessage)message;

            if (isAboutCurrentItem(downloadMessage)) {
                // The device-full notice is raised for any message about the current item,
                // whatever its message code.
                if (downloadMessage.isDeviceFull()) {
                    controller.notifyClientFull();
                }
                if (downloadMessage.getMessageCode() == ItemTaskMessage.STARTED
                        || downloadMessage.getMessageCode() == ItemTaskMessage.RESUMED) {
                    // The current item is being downloaded
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Item download begins for " + downloadMessage.getFullName());
                    }
                    attachItemToInfoBar();
                } else if (downloadMessage.getMessageCode() == ItemTaskMessage.ENDED) {
                    // The item downloading is completed
                    if (downloadMessage.isFailed() || downloadMessage.isCancelled()) {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item download failed for " + downloadMessage.getFullName());
                        }
                        getInfoBarController().onDownloadError();
                        loadCurrentItemTuple();
                        // After a failed or cancelled download, the play control is redrawn with
                        // status -2.
                        showPlayControl(-2);
                    } else {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item download succeeded for " + downloadMessage.getFullName());
                        }
                        loadCurrentItemTuple();
                        // Only the in-memory tuple gets the downloaded file name as item_path;
                        // nothing is written to the table here. The position is reset to 0 ms
                        // before loadItem() so the downloaded copy starts from the beginning.
                        if (currentItemTuple != null) {
                            currentItemTuple.setField(
                                    currentItemTuple.getColIndexOrThrow("item_path"),
                                    downloadMessage.getFullName());
                        }
                        Playback playback = getPlayback();
                        if (playback != null && playback.getPosition() != null) {
                            playback.getPosition().resetMilliseconds();
                        }
                        loadItem();
                        getInfoBarController().onDownloadSuccess(true, currentItemTuple);
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Playing item after download");
                        }
                    }
                }
            }
        } else if (message instanceof UploadTaskMessage) {
            UploadTaskMessage uploadMessage = (UploadTaskMessage)message;

            if (uploadMessage.getSyncSource() == refreshablePlugin.getSyncSource() &&
                    uploadMessage.getItemId().equals(getCurrentItemLocation().getId())) {
                if (uploadMessage.getMessageCode() == ItemTaskMessage.STARTED) {
                    // The current item is being uploaded
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Item upload begins");
                    }
                    attachItemToInfoBar();
                } else if (uploadMessage.getMessageCode() == ItemTaskMessage.ENDED) {
                    // The item upload is completed
                    if (uploadMessage.isFailed()) {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item upload failed");
                        }
                        getInfoBarController().onUploadError();
                    } else {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item upload succeeded");
                        }
                        getInfoBarController().onUploadSuccess();
                    }
                    loadCurrentItemTuple();
                }
            }
        } else if (message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {
            // Check if it is a message to the appropriate player
            ItemPlayer.ItemPlayerStatusChangeMessage itemMessage =
                    (ItemPlayer.ItemPlayerStatusChangeMessage)message;
            // Status messages from another plugin's player are ignored, as is everything arriving
            // while no screen is attached.
            if (refreshablePlugin != itemMessage.getRefreshablePlugin()) {
                // Not a message notifying the current plugin
                return;
            }

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Status of player changed " + itemMessage);
            }

            // The message has been sent by the current item
            int status = itemMessage.getStatus();
            if (screen == null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Screen is null, not changing button layout");
                }
                return;
            }

            // While stickyPrepareUntilNext is set, stopped (-2) statuses are swallowed; the first
            // status of any other value clears the flag and is handled normally. It is set by
            // next() and moveTo() when they interrupt an item still preparing (status 1).
            if (stickyPrepareUntilNext && status == -2) {
                // This is a sticky message prepare
                // Ignore the status stopped
                Log.debug(TAG_LOG, "Sticky prepare, ignore stop");
                return;
            } else {
                stickyPrepareUntilNext = false;
            }
            switch (status) {
                case -2:
                    loadUI();
                    if (this.getCurrentItemLocation().getId() != null) {
                        previewsItemId = this.getCurrentItemLocation().getId();
                    }
                    // Auto-cast happens only on the stopped (-2) status, and only when both the
                    // plugin and the item's media type allow it.
                    if (screen != null && refreshablePlugin.supportsItemCast()) {
                        if (MediaTypePluginManager.getMediaTypePluginForItem(
                                    getCurrentItemTuple()).autoCastOnOpen()) {
                            screen.castItem(refreshablePlugin, getCurrentItemTuple());
                        }
                    }
                    break;
                case 1:
                    loadUI();
                    if (this.getCurrentItemLocation().getId() != null) {
                        previewsItemId = this.getCurrentItemLocation().getId();
                    }
                    break;
                case 2:
                    loadUI();
                    if (this.getCurrentItemLocation().getId() != null) {
                        previewsItemId = this.getCurrentItemLocation().getId();
                    }
                    wasSuccessfulInPlayingSomeTrack = true;
                    break;
                case 0:
                    // Status 0 does not record previewsItemId, unlike -2, 1 and 2.
                    Log.error(TAG_LOG, "There must have been an error while preparing, show alert message");
                    loadUI();
                    showCorrectDialog();
                    break;
                case -1:
                    // Status -1 only pastes the neighbour in the message's direction. No UI reload
                    // or id bookkeeping is done.
                    pasteItemOnto(getPlayback().new
                            Position(itemMessage.getDirection()));
                    break;
            }
        }
    }

    protected boolean isAboutCurrentItem(DownloadTaskMessage fetchMessage) {
        return fetchMessage.getSyncSource() == refreshablePlugin.getSyncSource() &&
                fetchMessage.getItemId().equals(getCurrentItemLocation().getId());
    }

    protected void itemRemoved(Object key) {
        screen.onFileDeleted();
    }

    /**
     *
     * Check if the current item is not supported:
     *  - Check if the item has been downloaded in the device or is a remote one
     */
    private void showCorrectDialog() {
        player.pause();

        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        int colIndexOrThrow = currentItemTuple.getColIndexOrThrow("trackCodec");
        String trackCodec = currentItemTuple.getStringFieldOrNullIfUndefined(colIndexOrThrow);
        boolean trackIsNotAlac = !"alac".equals(trackCodec);

        if (MediaMetadataUtils.isLocalItem(currentItemTuple)) {
            // previewsItemId stays -1 until a -2, 1 or 2 status arrives with a non-null current
            // id. A local ALAC track with no such status yet gets the compatible-player dialog.
            // Every other local failure shows a toast, sets status 0 and skips to the next item.
            if (previewsItemId != -1 || trackIsNotAlac) {
                if (player != null) {
                    displayManager.showMessage(screen, localization.getLanguage("open_item_music_cannot_play"));
                    player.setStatus(0);
                    next();
                } else {
                    // Severe player failure, closing the screen
                    Log.error(TAG_LOG, "Severe player failure, closing the screen");
                    screen.close();
                }
            } else {
                DialogController dialogController = new DialogController(displayManager, controller);
                dialogController.showOkDialog(screen, localization.getLanguage("open_item_music_compatible_player"));
            }
        } else if (networkStatus.isConnected()) {
            ItemLocation itemLocation = new ItemLocation((Long) currentItemTuple.getKey(), refreshablePlugin);
            boolean supported = PlatformFactory.getItemChecker().isSupported(itemLocation);
            // While connected, a remote item is offered for download when it is an ALAC track with
            // previewsItemId still -1, or when the item checker rejects it. The offer is skipped
            // if a download for it is already queued. Otherwise the item is skipped like a local
            // failure.
            if ((previewsItemId == -1 && !trackIsNotAlac) || !supported) {
                player.pause();
                if (!isDownloadingCurrentItem()) {
                    showDownloadDialog();
                }
            } else {
                if (player != null) {
                    displayManager.showMessage(screen, localization.getLanguage("open_item_music_cannot_play"));
                    player.setStatus(0);
                    next();
                } else {
                    // Severe player failure, closing the screen
                    Log.error(TAG_LOG, "Severe player failure, closing the screen");
                    screen.close();
                }
            }
        } else {
            // Offline and not local: only the toast is shown, and the item is reloaded without
            // skipping.
            displayManager.showMessage(screen, localization.getLanguage("open_item_music_cannot_play"));
            loadItem();
        }
    }

    /**
     * Shows the dialog to download the item and if the user confirms it, saves the item.
     * Note: We assume that user is already connected to the network at the moment
     */
    private void showDownloadDialog() {
        displayManager.askGeneralTwoAnswersQuestion(screen,
                localization.getLanguage("open_item_music_download_player"),

                new Runnable() {
                    public void run() {
                        // On confirmation, the item is saved to the default location and not
                        // re-opened.
                        saveCurrentItem(true, false);
                    }
                },

                localization.getLanguage("dialog_download"),
                null,
                localization.getLanguage("dialog_cancel"),
                -1L
        );
    }

    /**
     * Check if the current item is being downloading to the gallery
     */
    public boolean isCurrentItemDownloadingToGallery() {
        ItemLocation currentItemLocation = getCurrentItemLocation();
        Long downloadedItemId;

        // NO_ITEM_LOCATION is a shared marker and is compared by reference.
        if (currentItemLocation != ItemLocation.NO_ITEM_LOCATION) {
            downloadedItemId = currentItemLocation.getId();
            return isDownloadingToGallery(downloadedItemId);
        }
        return false;
    }

    /**
     * Check if the current item is being downloading
     */
    public boolean isDownloadingCurrentItem() {
        ItemLocation currentItemLocation = getCurrentItemLocation();
        Long downloadedItemId;

        if (currentItemLocation != ItemLocation.NO_ITEM_LOCATION) {
            downloadedItemId = currentItemLocation.getId();
            return isDownloading(downloadedItemId);
        }
        return false;
    }

    public boolean doesCurrentItemBelongToSharedAlbum() {
        Label currentLabel = mediaQueryResultProvider.getLabelFilter();
        return currentLabel != null && currentLabel.haveBeenShared();
    }

    /**
     * Check if a download to gallery task for the media is pending or in execution
     *
     * @param mediaItemId the id of the media item to check
     */
    private boolean isDownloadingToGallery(Long mediaItemId) {
        if (mediaItemId == null) {
            return false;
        }

        Vector<Task> tasks = controller.getNetworkTaskExecutor().getTasks();
        ItemDownloadToGalleryTask task;
        Task t;
        for (int i = 0; i < tasks.size(); ++i) {
            t = tasks.elementAt(i);
            if (t instanceof ItemDownloadToGalleryTask) {
                task = (ItemDownloadToGalleryTask) t;
                // Task ids are compared with longValue(), because `==` on two Long objects
                // compares references. Two separately boxed 1000L values are different objects.
                // The task's item id must be non-null.
                if (mediaItemId.longValue() == task.getItemId().longValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if a download task for the media is pending or in execution
     *
     * @param mediaItemId the id of the media item to check
     */
    private boolean isDownloading(Long mediaItemId) {
        if (mediaItemId == null) {
            return false;
        }
        Vector<Task> tasks = controller.getNetworkTaskExecutor().getTasks();
        ItemDownloadTask task;
        Task t;
        for (int i = 0; i < tasks.size(); ++i) {
            t = tasks.elementAt(i);
            if (t instanceof ItemDownloadTask) {
                task = (ItemDownloadTask) t;
                if (mediaItemId.longValue() == task.getItemId().longValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Show the item details, depending on the underlying implementation
     */
    protected abstract void setDetails(Tuple item);

    /**
     * Decides if the preview image should be zoomable
     * or not. Override this method if you want to enable
     * zooming.
     * @return true if the current preview image should be
     * zoomable and false otherwise.
     */
    protected abstract boolean isPreviewImageZoomable();

    /**
     * Ask the page adapter to paste the item at given position.
     */
    protected abstract void pasteItemOnto(Playback.Position index);

    private void refreshFieldsFromCurrentItemTuple() {
        ItemLocation currentItem = player.getCurrentItem();
        currentItem.refreshLocationsFromDB();
        Tuple updatedTuple = currentItem.getTuple();
        // Falls back to the cached tuple when the database returns none. currentItemTuple must be
        // non-null here.
        if (updatedTuple != null) {
            currentItemTuple = updatedTuple;
        }
        int colIndexModificationDate = currentItemTuple.getColIndexOrThrow("modification_date");
        int colIndexName = currentItemTuple.getColIndexOrThrow("name");
        int colIndexSize = currentItemTuple.getColIndexOrThrow("size");
        currentTimestamp = currentItemTuple.getLongField(colIndexModificationDate);
        name = currentItemTuple.getStringField(colIndexName);
        size = currentItemTuple.getLongField(colIndexSize);
    }

    public synchronized void loadUI() {
        Log.trace(TAG_LOG, "loadUI begin");
        // Screen updates need both a screen and a tuple, but the hide countdown is restarted in
        // every case.
        if (screen != null) {
            // Load the metadata or the image
            if (currentItemTuple != null) {
                // The fields must be refreshed first. showPlayControl derives the icon through
                // isAudio(), which reads `name`, and that field is only set here.
                refreshFieldsFromCurrentItemTuple();

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Showing representation of item named " + name);
                    Log.debug(TAG_LOG, getCurrentItemLocation().toString());
                }

                if (getCurrentItemLocation().isPlayable()) {
                    showPlayControl(player.getStatus());
                } else {
                    hidePlayControl();
                }

                pasteItemOnto(getCurrentPosition());

                attachItemToInfoBar();
                setDetails(currentItemTuple);
            }
        }
        restartHideActionBarCountdown();
        Log.trace(TAG_LOG, "loadUI end");
    }

    /**
     * Updates the UI controls related to the item currently being displayed.
     */
    protected void attachItemToInfoBar() {
        getInfoBarController().attachToItem(currentItemTuple);
    }

    /**
     * Show the play control according to the player status.
     *
     * @param playerStatus the status of the item player
     */
    protected void showPlayControl(int playerStatus) {
        if (screen != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Showing play control for playback status " + playerStatus);
            }
            screen.showPlayControl(this, getOpenItemScreenIconFromPlaybackStatus(playerStatus));
        }
    }

    public int getOpenItemScreenIconFromPlaybackStatus(int playerStatus) {
        int icon;
        switch (playerStatus) {
            case 1:
                icon = 5;
                break;
            case 2:
                icon = 4;
                break;
            default:
                // Status 1 maps to icon 5 and status 2 to icon 4. Any other status gives 2 for
                // non-audio, 1 for audio that is remote or at 0 ms, and 6 for local audio part-way
                // through. Example: paused local audio at 30000 ms gives 6; the same item at 0 ms
                // gives 1.
                if (!isAudio()) {
                    icon = 2;
                } else if (!isLocalItem() || !isNotAtBeginning()) {
                    icon = 1;
                } else {
                    icon = 6;
                }
                break;
        }
        return icon;
    }

    protected boolean isNotAtBeginning() {
        // Strictly greater than 0 ms, so a position of exactly 0 counts as the beginning.
        return getPlayback().getPosition().getMilliseconds() > 0;
    }

    protected boolean isLocalItem() {
        return getPlayback().getCurrentItemLocation().getFullItem().isLocal();
    }

    protected void hidePlayControl() {
        if (screen != null) {
            screen.hidePlayControl(null);
        }
    }

    protected void hidePlayControlWithMessage() {
        String hideMessage = localization.getLanguageWithSource("open_item_unplayable",
                refreshablePlugin.getTag());
        if (screen != null) {
            screen.hidePlayControl(hideMessage);
        }
    }

    protected boolean isAudio() {
        // Decided from the extension of `name`, so `name` must already be loaded.
        String extension = PlatformFactory.createMimeTypeMap().getFileExtensionFromFileName(name);
        return controller.getCustomization().isAudio(extension);
    }

    /**
     * Return a string array with the exports information, if it is set in the tuple
     * @param item the tuple for the current item
     * @return an array where the services are described or null if there is no info
     */
    protected String[] getExportsInfoForDetails(Tuple item) {
        // Null for an undefined or empty "exported" value. Otherwise the decoded services.
        if (!item.isUndefined(item.getColIndexOrThrow("exported"))) {
            String encodedServiceInfo = item.getStringField(
                    item.getColIndexOrThrow("exported"));
            if (encodedServiceInfo != null && encodedServiceInfo.length() != 0) {
                return ExportsInfoHandler.decodeServices(encodedServiceInfo);
            }
        }
        return null;
    }

    private boolean hasTupleChanged(Tuple t1, Tuple t2) {
        return !MediaMetadataUtils.areTheSameTuple(t1, t2);
    }

    public void onDestroyScreen() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onDestroyScreen");
        }
        if (player != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Player status is " + player.getStatus() +
                        ", quitting the player");
            }
            // The player is quit while `screen` still holds the screen. setOpenItemScreen(null)
            // below then clears it.
            player.quit(screen);
        }

        if (hideActionBarTimer != null) {
            hideActionBarTimer.cancel();
            hideActionBarTimer = null;
        }
        if (infoBarController != null) {
            infoBarController.onDestroy();
        }

        setOpenItemScreen(null);
    }

    public void onCreateScreen() {
        Log.debug(TAG_LOG, "onCreateScreen");
        if (player != null) {
            player.attach(screen);
        }

        // Update the UI to match the actionbar visibility
        controller.getDisplayManager().onActionBarVisibilityChanged(true);
    }

    public void open() {
        // The menu is updated before the item is loaded.
        updateMenu();
        loadItem();
    }

    public ItemLocation getCurrentItemLocation() {
        return player.getCurrentItem();
    }

    public void attach() {
        // Update the screen with the current play control status
        player.attach(getOpenItemScreen());
        loadUI();
    }

    /*
     * Force to show the action bar
     */
    public void showActionBar() {
        Log.trace(TAG_LOG, "showActionBar");
        if (screen != null) {
            screen.showActionBar();
            new Thread() {
                public void run() {
                    try {
                        // wait one second to catch force persistent change before restart the countdown
                        Log.trace(TAG_LOG, "waiting one second to catch force persistent change " +
                                "before restart the countdown");
                        // The one-second wait comes before restarting the countdown. With the 6000
                        // ms timeout, the bar hides about 7 s after this call. Exceptions,
                        // including interruption, are swallowed.
                        Thread.sleep(1000);
                        restartHideActionBarCountdown();
                    } catch (Exception e) {}
                }
            }.start();
        } else {
            Log.info(TAG_LOG, "No open-item screen, cannot show action bar");
        }
    }

    /*
    * Hide the action bar
    */
    public void hideActionBar() {
        hideActionBar(0);
    }

    /*
    * Hide the action bar in the screen
    */
    public void hideActionBar(final int delay) {

        new Thread() {
            public void run() {
                try {
                    Thread.sleep(delay);
                    // The screen is read after the delay, so a screen detached meanwhile is left
                    // alone. The face tooltip is hidden together with the bar.
                    if (screen != null) {
                        screen.hideFaceDetectedTooltip();
                        screen.hideActionBar();
                    }
                } catch (Exception e) {}
            }
        }.start();
    }

    private TimerTask getHideActionBarTask() {
        // Returns null when the current item's media type does not allow hiding, so no hide is
        // scheduled.
        if (isActionBarHidable()) {
            return new TimerTask() {
                public void run() {
                    hideActionBar();
                }
            };
        }
        return null;
    }

    public boolean isActionBarHidable() {
        return MediaTypePluginManager.getMediaTypePluginForItem(
                getCurrentItemTuple()).isActionBarHideable();
    }

    /*
    * Restart the countdown for hide the action bar
    */
    synchronized public void restartHideActionBarCountdown() {
        if (hideActionBarTimer != null) {
            hideActionBarTimer.cancel();
            hideActionBarTimer = null;
        }

        Log.debug(TAG_LOG, "Creating timer for displaying neater open item and hiding action bar");
        // A new Timer is created on every call, even when no task is scheduled, and the previous
        // one is cancelled first. So at most one hide is pending per controller.
        hideActionBarTimer = new Timer();

        final TimerTask hideActionBarTask = getHideActionBarTask();

        if (hideActionBarTask != null) {
            try {
                hideActionBarTimer.schedule(hideActionBarTask, HIDE_ACTIONBAR_TIMEOUT);
            } catch (IllegalStateException ise) {
                Log.error(TAG_LOG, "Error scheduling task", ise);
            }
        }
    }

    protected InfoBarController getInfoBarController() {
        // Recreated lazily after setOpenItemScreen(null) has cleared it.
        if (infoBarController == null) {
            infoBarController = new InfoBarController(refreshablePlugin, controller);
        }
        return infoBarController;
    }

    protected void setInfoBarController(InfoBarController infoBarController) {
        this.infoBarController = infoBarController;
    }

    public Playback.Position getCurrentPosition() {
        return getPlayback().getPosition();
    }

    /**
     * Ask the player to move to given item and start playing it.
     */
    public synchronized void moveTo(int index) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "moveTo " + index);
        }
        // A positive index while the current item is still preparing (1) sets the sticky flag, so
        // the stop caused by leaving that item is ignored.
        if (index > 0) {
            // User touched next, and moved to item N
            // Don't let to move until to display the
            // just loaded track
            if (player.getStatus() == 1) {
                stickyPrepareUntilNext = true;
            }
        }

        Log.debug(TAG_LOG, "Looking ahead for pasting");
        player.moveTo(index);
        // Face detection starts after the move, so getId() already returns the new item.
        startFaceDetectionTask();
    }

    protected void startFaceDetectionTask() {
        Customization c = controller.getCustomization();
        // Any tooltip from the previous item is hidden before detection starts for the new current
        // item. Detection is skipped when the item has no tuple or an empty preview_path. The
        // result comes back to onFacesDetected with this id.
        if (c.isFaceDetectionEnabled() && refreshablePlugin != null && screen != null) {
            screen.hideFaceDetectedTooltip();
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(
                    getId(), refreshablePlugin.getMetadataTable());
            if (itemTuple == null) {
                return;
            }

            String path = MediaMetadataUtils.getItemStringValue(
                    "preview_path", itemTuple);
            if (StringUtil.isNotNullNorEmpty(path)) {
                PlatformFactory.launchFaceDetectionTask(path, getId(), this);
            }
        }
    }

    public boolean isPlaying() {
        return player != null && player.getStatus() == 2;
    }

    /**
     * Check if the player is preparing the item to play. Useful to know if the player
     * should continue after the preparation or must stay on pause
     */
    public boolean isPreparing() {
        return player != null && player.getStatus() == 1;
    }

    /**
     * Ask the player to replay the current item.
     */
    public void replay() {
        player.replay();
    }

    /**
     * Check if the current item is missing from the device
     */
    public Boolean isCloudOnlyItem() {
        // Null means unknown because there is no player. With no tuple the answer is false.
        // Otherwise it is true when no file exists at item_path.
        if (player == null) {
            Log.error(TAG_LOG, "No player to query for current item");
            return null;
        }

        ItemLocation currentItemLocation = player.getCurrentItem();
        Tuple itemTuple = currentItemLocation.getTuple();
        if (itemTuple != null) {
            int colIndex = itemTuple.getColIndexOrThrow("item_path");
            String itemPath = itemTuple.getStringField(colIndex);
            // Track if the item exists
            return !controller.getMediaUtils().itemExists(itemPath);
        }
        return false;
    }

    /**
     * Check if the item is not upload to Cloud yet.
     */
    public boolean isDeviceOnlyItem() {
        ItemLocation currentItemLocation = player.getCurrentItem();
        Tuple tuple = currentItemLocation.getTuple();
        boolean result = false;
        if (tuple != null) {
            int colIndex = tuple.getColIndexOrThrow("upload_content_status");
            // True only when upload_content_status is defined and is neither 2 nor 6. An undefined
            // value gives false.
            if (!tuple.isUndefined(colIndex)) {
                long value = tuple.getLongField(colIndex);
                if (value != 2L &&
                        value != 6L) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns the size of the item, or -1 if such information was not available.
     */
    protected Long getSize(Tuple tuple) {
        // -1 stands for an undefined size.
        Long size = -1L;
        if (!tuple.isUndefined(tuple.getColIndexOrThrow("size"))) {
            size = tuple.getLongField(tuple.getColIndexOrThrow("size"));
        }
        return size;
    }

    public void setMediaQueryResult(QueryResultProvider mediaQueryResultProvider) {
        this.mediaQueryResultProvider = mediaQueryResultProvider;
    }

    public QueryResultProvider getMediaQueryResultProvider() {
        return mediaQueryResultProvider;
    }

    @Override
    public boolean runOnSeparateThread() {
        // The same answer for every message type. receiveMessage is synchronized, so deliveries
        // into this controller never overlap.
        return true;
    }

    /**
     *
     * @return the label filter of the media query result provider
     */
    @Nullable
    public Label getLabelFilter() {
        return mediaQueryResultProvider.getLabelFilter();
    }

    /**
     * @return true if the current item is from external service
     */
    public boolean isItemFromExternalService() {
        if (currentItemTuple != null) {
            return !MediaMetadataUtils.isOneMediaHubItem(currentItemTuple);
        }
        return false;
    }

    /**
     * Open the share dialog for current item.
     */
    public void sendToNativeApps() {
        reportToMonitor(MonitorReporterUtils.Event.SHARE.toString(),
                getHashMapWithItemSourceAndCloud());

        ShareViaOptionsDialog.from(screen, controller)
                .with(Arrays.asList(getId()), refreshablePlugin)
                .showIfNeeded();
    }

    /**
     * Copy to clipboard a link for the current item.
     */
    public void getLink() {
        CopyLink.from(controller)
                .withItem(getId(), refreshablePlugin)
                .toClipboard();
    }

    public Tuple getCurrentItemTuple() {
        return currentItemTuple;
    }

    public void reportToMonitor(String tag, HashMap<String, String> extras) {
        // Events are sent only when a controller is set and monitoring is enabled and allowed.
        // extras is read only for trace logging.
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG,
                        "Monitor enabled: " + tag + ", parameters: " + extras.toString());
            }
            controller.getMonitor().sendEvent(tag, extras);
        }
    }

    private HashMap<String, String> getHashMapWithItemSourceAndCloud() {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put(MonitorReporterUtils.Extra.ITEM.toString(),
                MonitorReporterUtils.getMediaTypeTag(getCurrentItemTuple()));
        result.put(MonitorReporterUtils.Extra.CLOUD.toString(),
                MonitorReporterUtils.getItemCloud(getCurrentItemTuple()));
        return result;
    }
}
