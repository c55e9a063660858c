/*
 * Turns family-hub actions chosen on a screen (post, remove, import) into background tasks on the
 * task executor, each time showing a toast first and scheduling refreshes once a task succeeds.
 * Posting first checks for items that exist only on the device; if there are any, it runs under
 * bandwidth saver control, whose continuation re-enters the internal post path. That path posts
 * directly when every item is on the cloud, or otherwise starts an upload-and-notify flow and
 * tells the user local items cannot be shared yet. After a successful removal, the item is deleted
 * from the family plugin's metadata table, the family plugin is refreshed and a delete bus message
 * is sent. Importing leaves out items owned by the configured user, then refreshes the plugins
 * whose media types match what was imported.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.family.ImportToMyAccountTask;
import com.gallavio.client.source.family.PostToFamilyTask;
import com.gallavio.client.source.family.RemoveFromFamilyTask;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class FamilyHubActionHandler {

    private static final String TAG_LOG = FamilyHubActionHandler.class.getSimpleName();

    private Controller controller;
    private Configuration configuration;
    private Localization localization;
    private Customization customization;
    private DisplayManager displayManager;
    /**
     * Used for the table that removals delete from, for ownership lookups during import, and as
     * the default table in the overloads without a table.
     */
    private FamilyPlugin familyPlugin;
    private RefreshablePluginManager refreshablePluginManager;
    private TaskExecutor taskExecutor;


    /**
     * Takes every collaborator from the controller, including the network task executor, so all
     * tasks scheduled by this handler run there.
     */
    public FamilyHubActionHandler(Controller controller) {
        this(controller.getRefreshablePluginManager().getFamilyPlugin(),
             controller,
             controller.getNetworkTaskExecutor(),
             controller.getDisplayManager(),
             controller.getRefreshablePluginManager(),
             controller.getConfiguration());
    }

    public FamilyHubActionHandler(FamilyPlugin fPlugin,
                                  Controller controller,
                                  TaskExecutor taskExecutor,
                                  DisplayManager displayManager,
                                  RefreshablePluginManager refreshablePluginManager,
                                  Configuration configuration) {

        this.familyPlugin = fPlugin;
        this.controller = controller;
        this.configuration = configuration;

        // Localization and customization always come from the controller, even when the other
        // collaborators are passed in explicitly.
        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();
        this.displayManager = displayManager;
        this.refreshablePluginManager = refreshablePluginManager;
        this.taskExecutor = taskExecutor;
    }

    /**
     * Goes straight to the internal path with the forced flag false when no item is local-only;
     * otherwise the bandwidth saver decides whether and how the continuation runs.
     */
    public void postItemsToFamilyHub(final Vector<Long> itemsIds,
                                     final RefreshablePlugin itemsRefreshablePlugin,
                                     final Screen screen) {
        Table metadataTable = itemsRefreshablePlugin.getMetadataTable();

        boolean uploadNeeded = isUploadNeeded(itemsIds, metadataTable);
        if (uploadNeeded) {
            //Upload needed
            int colSizeIndex = metadataTable.getColIndexOrThrow("size");
            long maxSize = 0;

            for (Long itemId : itemsIds) {
                Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadataTable);

                if(MediaMetadataUtils.isLocalOnlyItem(itemTuple)) {
                    long size = itemTuple.getLongField(colSizeIndex);
                    if(size > maxSize) {
                        maxSize = size;
                    }
                }
            }

            // Copied into a final local so the anonymous continuation can capture it.
            final long previousMaxSize = maxSize;

            BandwidthSaverController.ContinueTask itemsContinue = new BandwidthSaverController.ContinueTask() {

                @Override
                public void run(boolean hasBeenForced) {

                    postItemsToFamilyHubInternal(itemsIds, itemsRefreshablePlugin, hasBeenForced, screen);
                }

                // Reports whether the largest local-only item exceeds the threshold; with
                // 5,000,000 bytes against a threshold of 1,000,000, it returns true.
                public boolean transfersItemsBiggerThan(long threshold) {
                    return previousMaxSize > threshold;
                }
            };

            BandwidthSaverController bwSaverController = createBandwidthSaverController();
            bwSaverController.performTaskUnderBandwidthSaverControl(screen, itemsContinue, false, true, false);
            // Returning here matters: the continuation already calls the internal path, so falling
            // through would post a second time.
            return;
        }

        postItemsToFamilyHubInternal(itemsIds, itemsRefreshablePlugin, false, screen);
    }

    /**
     * Stops at the first local-only item; an empty selection returns false and skips the bandwidth
     * saver.
     */
    private boolean isUploadNeeded(Vector<Long> itemIds, Table metadataTable) {

        for (Long itemId : itemIds) {
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadataTable);
            if(MediaMetadataUtils.isLocalOnlyItem(itemTuple)) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "At least item id " + itemId + " needs to be uploaded on server");
                }
                return true;
            }
        }

        return false;
    }

    private void postItemsToFamilyHubInternal(final Vector<Long> itemsIds,
                                     final RefreshablePlugin itemsRefreshablePlugin,
                                     boolean bwSaverHasBeenForced,
                                     Screen screen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "postItemsToFamilyHub");
        }
        // Even one item not on the cloud sends the whole selection to the upload flow instead of
        // the post task.
        if (allItemsAreRemote(itemsIds, itemsRefreshablePlugin)) {
            performPostToFamilyCall(itemsIds, itemsRefreshablePlugin, screen);
        } else {
            // This branch only starts uploads and shows the cannot-share message; no
            // PostToFamilyTask is scheduled here.
            uploadItems(itemsIds, itemsRefreshablePlugin, bwSaverHasBeenForced, screen);
            String details = localization.getLanguage("cannot_share_local_items");
            displayManager.showMessage(screen, details);
        }
    }

    private void uploadItems(final Vector<Long> itemsIds,
                             final RefreshablePlugin itemsRefreshablePlugin,
                             boolean bandwidthSaverHasBeenForced,
                             Screen screen) {

        UploadAndNotifyTrigger.ActionCommitment uploadCommitment = new UploadAndNotifyTrigger.ActionCommitment() {
            @Override
            public void commit() {
                // On commit, shows the introduce-yourself prompt for action code 132 with an empty
                // dismiss callback.
                IntroduceYourselfUtil.getNewInstance().showIntroduceYourselfForAction(screen, 132, () -> {
                    //Do nothing on dismiss
                });
            }

            @Override
            public void commitAborted(boolean notAuthorized, boolean withdrawn) {
                // Fills the failure template with the plugin tag and the selection size, then sets
                // ${ERROR_DETAIL} to the upload-failed text when notAuthorized is true, or to the
                // upload-pending text otherwise.
                String messageBody;
                messageBody = localization.getLanguageWithNumber("family_wall_posting_failed_notification_details",
                        itemsRefreshablePlugin.getTag(),
                        itemsIds.size());
                messageBody = StringUtil.replaceAll(messageBody, "${ERROR_DETAIL}", localization.getLanguage(notAuthorized?"family_wall_posting_failed_notification_detail_upload_failed" : "family_wall_posting_failed_notification_detail_upload_pending"));

                //Send an error notification
                ErrorNotification notification = ErrorNotification.newInstance(localization.getLanguage("notification_action_family_wall_posting"),
                        messageBody, ErrorNotification.PersistenceType.PERMANENT);
                // Persistence is PERMANENT, so the failure notice stays until the user deals with
                // it.
                notification.send();
            }
        };

        UploadAndNotifyTrigger uploadAndNotifyTrigger = createUploadAndNotifyTrigger();

        // The empty action carries the plugin, the ids and the commitment, and the bandwidth saver
        // forced flag is passed on unchanged.
        uploadAndNotifyTrigger.start(uploadAndNotifyTrigger.createEmptyAction(itemsRefreshablePlugin, itemsIds, uploadCommitment), bandwidthSaverHasBeenForced);
    }

    /**
     * Called only after every item has been confirmed on the cloud; the toast reports the
     * selection size before the task runs.
     */
    private void performPostToFamilyCall(final Vector<Long> itemsIds,
                                         final RefreshablePlugin itemsRefreshablePlugin,
                                         Screen screen) {
        String details = localization.getLanguageWithNumber(
                "family_wall_posting_toast",
                itemsRefreshablePlugin.getTag(),
                itemsIds.size());

        displayManager.showMessage(screen, details);

        PostToFamilyTask task = new PostToFamilyTask(
                itemsIds,
                itemsRefreshablePlugin.getMetadataTable(),
                controller.getConfiguration(),
                localization,
                itemsRefreshablePlugin.getTag()
        );
        // Only success triggers the family refresh; the callback does nothing on failure.
        task.setTaskSucceededCallback(() -> {
            triggerRefreshForFamilyPlugin();
        });
        // Uses the same priority arguments as the remove and import tasks.
        taskExecutor.scheduleTaskWithPriority(task, 90, 9);
    }

    private boolean allItemsAreRemote(List<Long> itemsIds, RefreshablePlugin itemsRefreshablePlugin) {
        Table metadataTable = itemsRefreshablePlugin.getMetadataTable();
        return MediaMetadataUtils.areOnCloud(itemsIds, metadataTable);
    }

    /**
     * Protected factory, so subclasses can supply another trigger.
     */
    protected UploadAndNotifyTrigger createUploadAndNotifyTrigger() {
        return new UploadAndNotifyTrigger(controller);
    }

    /**
     * Protected factory returning the controller's shared instance.
     */
    protected BandwidthSaverController createBandwidthSaverController() {
        return controller.getBandwidthSaverController();
    }

    /**
     * The table passed in goes to the task, but after success the row is always deleted from the
     * family plugin's own table.
     */
    public void removeFromFamilyHub(final Long itemId, Table metadataTable, Screen screen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "removeFromFamilyHub");
        }
        String details = localization.getLanguageWithNumber(
                "family_wall_removing_toast",
                1);

        displayManager.showMessage(screen, details);

        RemoveFromFamilyTask task = new RemoveFromFamilyTask(
                itemId,
                metadataTable,
                controller.getConfiguration(),
                localization,
                refreshablePluginManager);
        task.setTaskSucceededCallback(new Runnable() {
            @Override
            public void run() {
                // A failed local delete is only logged, so the refresh and the bus message below
                // still happen.
                try {
                    deleteItem();
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Error while deleting family item from table.");
                    ThrowableExtension.printStackTrace(e);
                }

                triggerRefreshForFamilyPlugin();

                // Send the remove from family bus message
                sendDeleteBusMessage();
            }

            private void deleteItem() throws Exception {
                Table metadataTable = familyPlugin.getMetadataTable();
                // Opened and closed around this single delete.
                metadataTable.open();
                metadataTable.delete(itemId);
                metadataTable.close();
            }

            private void sendDeleteBusMessage() {
                // Sends a DELETE operation for this item id, which the MetadataTableEventHandler
                // instances registered for MetadataBusMessage receive to update their views.
                MetadataBusMessage busMessage = new MetadataBusMessage(
                        familyPlugin.getMetadataTable(),
                        familyPlugin,
                        Table.BulkOperation.DELETE, null, itemId);

                Bus bus = Bus.getInstance();
                bus.sendMessage(busMessage);
            }
        });

        taskExecutor.scheduleTaskWithPriority(task, 90, 9);
    }

    public void removeFromFamilyHub(final Long itemId, Screen screen) {
        removeFromFamilyHub(itemId, familyPlugin.getMetadataTable(), screen);
    }

    /**
     * With 3 items selected and 1 owned by the user, the toast says 2 and the task imports those
     * 2; when all are the user's, the toast uses the full count and no task is scheduled.
     */
    public void importItemsToMyAccount(final Vector<Long> itemIds, Table metadataTable, Screen screen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "importItemsToMyAccount");
        }

        // if the selected items are all mine, disable import.
        final Vector<Long> othersItemIds = filterMyItems(itemIds);

        String details;
        if (othersItemIds.isEmpty()) {
            details = localization.getLanguageWithNumber("family_wall_importing_mine_toast", itemIds.size());
        } else {
            details = localization.getLanguageWithNumber("family_wall_importing_toast", othersItemIds.size());
        }
        displayManager.showMessage(screen, details);

        if (!othersItemIds.isEmpty()) {
            FoldersPlugin foldersSource = refreshablePluginManager.getFoldersSource();
            // Stays null when there is no folders source, and is passed to the task as null.
            Folders folders = null;
            if (foldersSource != null) {
                folders = foldersSource.getFolders();
            }

            ImportToMyAccountTask task = new ImportToMyAccountTask(
                    othersItemIds,
                    metadataTable,
                    configuration,
                    localization,
                    customization,
                    refreshablePluginManager,
                    folders,
                    displayManager);
            task.setTaskSucceededCallback(() -> {
                // Refreshes only the plugins serving the imported items' media types, as computed
                // by getRefreshables.
                PlatformFactory.createRefreshScheduler().schedule(true, getRefreshables(othersItemIds, metadataTable));
            });

            taskExecutor.scheduleTaskWithPriority(task, 90, 9);
        }
    }

    /**
     * Keeps the input order and any duplicates; the ownership check compares against the
     * configured user id.
     */
    private Vector<Long> filterMyItems(Vector<Long> itemIds) {
        Vector<Long> othersItemIds = new Vector<Long>();
        String myUserId = configuration.getUserId();
        for (Long itemId : itemIds) {
            if (!familyPlugin.getFamilyItemsMetadata().isOwnedBy(itemId, myUserId)) {
                othersItemIds.add(itemId);
            }
        }
        return othersItemIds;
    }

    public void importItemsToMyAccount(final Vector<Long> itemIds, Screen screen) {
        importItemsToMyAccount(itemIds, familyPlugin.getMetadataTable(), screen);
    }

    public void updateFamilyMembersAndEnabledStatus() {
        FamilyHelper familyHelper = FamilyHelper.getInstance();
        familyHelper.updateFamilyMembersAndEnabledStatus();
    }

    /**
     * Collects the distinct media types first: for ids of types picture, picture and video, it
     * keeps picture and video.
     */
    private ArrayList<Integer> getRefreshables(Vector<Long> itemIds, Table metadataTable) {
        Vector<String> mediaTypesToRefresh = new Vector<String>();
        for (Long itemId : itemIds) {
            String nodeMediaType = FamilyItemsMetadata.getItemMediaType(itemId, metadataTable);
            if (!mediaTypesToRefresh.contains(nodeMediaType)) {
                mediaTypesToRefresh.add(nodeMediaType);
            }
        }

        Enumeration<RefreshablePlugin> selectedPlugins = controller.getRefreshablePluginManager().getRefreshablePlugins();
        ArrayList<Integer> refreshablesIdsToUpdate = new ArrayList<Integer>();
        while (selectedPlugins.hasMoreElements()) {
            RefreshablePlugin plugin = selectedPlugins.nextElement();
            for (String mediaType : mediaTypesToRefresh) {
                // The break stops after the first matching type, and each plugin is visited once,
                // so each plugin's id is added at most once.
                if (plugin.getSapiMediaTypes().contains(mediaType) && !refreshablesIdsToUpdate.contains(plugin)) {
                    refreshablesIdsToUpdate.add(plugin.getId());
                    break;
                }
            }
        }

        return refreshablesIdsToUpdate;
    }

    /**
     * Refreshes only the family plugin, not the plugins of the original items.
     */
    protected void triggerRefreshForFamilyPlugin() {
        PlatformFactory.createRefreshScheduler().schedule(true, Integer.valueOf(RefreshablePluginManager.FAMILY_ID));
    }
}
