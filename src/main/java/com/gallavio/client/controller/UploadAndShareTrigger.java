/*
 * Defers sending items to an external service until their upload has finished, then reacts to the
 * outcome. The public start method builds a DelayedDispatchToExternalService through an
 * overridable factory, passing this trigger as the listener. It hands the action to the inherited
 * start(action, forceRefresh) and stores the chosen album as the service's last used album. Once
 * the upload completes, the action's commit calls serviceHandler.sendToService with GUIDs read
 * from the metadata table; if the upload failed or is still pending, commitAborted shows a
 * permanent error notification instead. The listener callback then stamps a fresh last_modified on
 * media items that were shared successfully, or clears the last used album when the service
 * reports that the album no longer exists.
 */
package com.gallavio.client.controller;

import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.Album;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

/**
 * A trigger that, upon event triggers, waits for synchronization, then sends
 * items to external service(s).
 */
public class UploadAndShareTrigger extends UploadAndNotifyTrigger
                                   implements ExternalServiceHandler.SendToServiceListener {

    private static final String TAG_LOG = "UploadAndShareTrigger";

    /**
     * Shared by every DelayedDispatchToExternalService created by this trigger: their commit sends
     * through this handler.
     */
    private final ExternalServiceHandler serviceHandler;

    /**
     * Set to true in the constructor and read at commit time, so every send issued by this trigger
     * passes the current value to sendToService.
     */
    private boolean retryShareOnNetworkErrors;
    
    public UploadAndShareTrigger(Controller controller, ExternalServiceHandler serviceHandler) {
        super(controller);
        this.serviceHandler = serviceHandler;
        retryShareOnNetworkErrors = true;
    }

    /**
     * Schedule an upload to the external service
     */
    public final DelayedDispatchToExternalService start(Vector<Long> itemsIds, Service service, Album album,
                                                        Vector itemattributes, String privacy, Vector recipients,
                                                        int controllerEventType, RefreshablePlugin refreshablePlugin,
                                                        Label label, String description, boolean forceRefresh) {
        
        DelayedDispatchToExternalService delayedDispatchToExternalService = createDelayedDispatchToExternalService(itemsIds,
                    service, album, itemattributes, privacy, recipients, controllerEventType, refreshablePlugin,
                    this, label, description);

        // A subclass factory may return null; scheduling is then skipped, but the album is still
        // recorded as last used and null is returned to the caller.
        if (delayedDispatchToExternalService != null) {
            start(delayedDispatchToExternalService, forceRefresh);
        }

        // Update the last used album
        service.setLastUsedAlbum(album);
        // The last used album is persisted through a fresh ExternalServices instance. A failed
        // write is only logged and does not affect the returned action.
        ExternalServices externalServices = new ExternalServices(controller);
        try {
            externalServices.updateService(service);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Error updating service", e);
        }

        return delayedDispatchToExternalService;
    }
    
    /**
     * Create a DelayedDispatchToExternalService
     */
    protected DelayedDispatchToExternalService createDelayedDispatchToExternalService(Vector<Long> itemsIds,
                Service service, Album album, Vector itemattributes, String privacy, Vector recipients,
                int controllerEventType, RefreshablePlugin refreshablePlugin,
                ExternalServiceHandler.SendToServiceListener listener, Label label, String description) {
        // Overriding point used by start; the listener argument becomes the action's listener and
        // receives the sendToService callbacks.
        return new DelayedDispatchToExternalService(itemsIds, service, album, itemattributes, 
                                                privacy, recipients, refreshablePlugin, listener, label, description);
    }

    /**
     * A delayed request to send one or more items to an external service. The
     * request is stored because it cannot immediately be performed, since the
     * item has to be uploaded first. Extends
     * {@link ActionToPerformAfterUpload} to be fitted into an
     * {@link UploadAndNotifyTrigger}. Upon completion of upload,
     * {@link #commit()} is executed: that method issues the actual send to
     * external service request, using input passed to the constructor.
     * {@link #commitAborted(boolean, boolean)} is also implemented, to react to
     * upload problems: in such case, an error notification is shown instead of
     * the actual send to external service (that is not performed).
     */
    public class DelayedDispatchToExternalService extends ActionToPerformAfterUpload {
        private final String TAG_LOG = DelayedDispatchToExternalService.class
                                       .getSimpleName();

        private Service service;
        private Album album;
        private Vector itemattributes;
        private String privacy;
        private Vector recipients;
        protected ExternalServiceHandler.SendToServiceListener listener;
        private Label label;
        private String description;

        public DelayedDispatchToExternalService(Vector<Long> itemsIds,
                                                Service service, 
                                                Album album, 
                                                Vector itemattributes,
                                                String privacy,
                                                Vector recipients,
                                                RefreshablePlugin refreshablePlugin,
                                                ExternalServiceHandler.SendToServiceListener listener,
                                                Label label,
                                                String description) {

            super(refreshablePlugin, itemsIds);

            this.service = service;
            this.album = album;
            this.itemattributes = itemattributes;
            this.privacy = privacy;
            this.recipients = recipients;
            this.listener = listener;
            this.label = label;
            this.description = description;
        }

        /**
         * Called once the upload of itemsIds has finished. The GUIDs are resolved here, at commit
         * time, from the plugin's metadata table, and retryShareOnNetworkErrors is read from the
         * enclosing trigger at this moment.
         */
        protected void commit() {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "commitToService");
            }

            serviceHandler.sendToService(itemsIds, getGuidsFromItems(), service, album,
                                         itemattributes, privacy, recipients,
                                         retryShareOnNetworkErrors, refreshablePlugin,
                                         listener, label, description);
            
        }

        @Override
        protected void commitAborted(boolean uploadFailed, boolean uploadPending) {
            // Base handling runs first; the error notification is generated afterwards.
            super.commitAborted(uploadFailed, uploadPending);
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Commit aborted");
            }
            generateShareAbortedMessage(uploadFailed, uploadPending);
        }

        private void generateShareAbortedMessage(boolean uploadFailed,
                                                 boolean uploadPending) {

            // The body key prefix depends on the service name: "mail" reads
            // share_via_failed_notification_detailed_message, while any other service reads
            // send_item_failed_notification_detailed_message. The detail text below always uses
            // the send_item_ prefix.
            String serviceKeyBase = "send_item_";
            if (service.getServiceName().equals("mail")) {
                serviceKeyBase = "share_via_";
            }

            String notificationInfo = localization.getLanguage(serviceKeyBase + "failed_notification_detailed_message");
            String resultTitle = localization.getLanguage("notification_action_external_service");
            // uploadFailed takes precedence: when it is true the key is
            // send_item_failed_notification_detail_upload_failed, otherwise
            // send_item_failed_notification_detail_upload_pending, whatever the value of
            // uploadPending.
            String uploadFailedSuffix = (uploadFailed) ? "detail_upload_failed" : "detail_upload_pending";
            String uploadFailedText = localization.getLanguage("send_item_failed_notification_" + uploadFailedSuffix);
            // ${SERVICE_NAME} is replaced in both the title and the body, while ${ERROR_DETAIL} is
            // replaced in the body only, with the text chosen above.
            notificationInfo = StringUtil.replaceAll(notificationInfo,
                                            "${SERVICE_NAME}",
                                            service.getDisplayName());
            resultTitle = StringUtil.replaceAll(resultTitle, "${SERVICE_NAME}", service.getDisplayName());
            notificationInfo = StringUtil.replaceAll(notificationInfo, "${ERROR_DETAIL}", uploadFailedText);

            ErrorNotification.newInstance(resultTitle, notificationInfo,
                                          ErrorNotification.PersistenceType.PERMANENT).send();

        }

        /**
         * The GUIDs keep the same order as itemsIds, one per id (null for an id with no metadata
         * row). The lookup throws if the metadata table has no "guid" column.
         */
        private Vector<String> getGuidsFromItems() {

            int size = itemsIds.size();
            Vector<String> guids = new Vector<String>(size);
            // The column index is resolved once and reused for every row looked up in the loop.
            int guidCol = refreshablePlugin.getMetadataTable().getColIndexOrThrow("guid");
            for (Long luid : itemsIds) {
                Tuple itemMetadata = MediaMetadataUtils.retrieveItemTuple(luid, refreshablePlugin.getMetadataTable());
                String guid = itemMetadata != null ? itemMetadata.getStringField(guidCol) : null;
                guids.add(guid);
            }

            return guids;
        }
    }

    // ----------------------------------------------------------------------------
    // Implementation of SendToServiceListener interface.
    // ----------------------------------------------------------------------------
    public void sendToServiceStarted(RefreshablePlugin plugin, Vector<Long> ids) {
        Log.trace(TAG_LOG, "sendToServiceStarted");
    }

    /**
     * There are three outcomes. A successful, non-aborted share on a media plugin refreshes
     * last_modified for each id. A failure with ERROR_CODE_ALBUM_DOES_NOT_EXIST clears the stored
     * album. Anything else is only traced.
     */
    public void sendToServiceCompleted(RefreshablePlugin plugin, Vector<Long> ids,
                                       boolean error, int errorCode,
                                       boolean aborted, boolean isQuotaError,
                                       Service service) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "sendToServiceCompleted (ids = " + ids.toString() + ")");
        }

        // If we are dealing with media sources, we want to make sure
        // that the last modified date of the shared items is updated.
        if (!error && !aborted && plugin.isMedia()) {
            // Updates are queued and applied in a single bulkOperations call, so the table is
            // opened and closed once for the whole batch.
            Vector<Table.BulkOperation> bulkTable = new Vector<Table.BulkOperation>();
            Table metadataTable = plugin.getMetadataTable();
            try {
                metadataTable.open();
                // Each item gets a distinct timestamp in the order of ids. For example, with base
                // t and ids [5, 9], item 5 gets t and item 9 gets t+1.
                long lastModifiedTime = System.currentTimeMillis();
                int colClass = metadataTable.getColIndexOrThrow("last_modified");

                for(Long shareId : ids) {
                    // Updating modified time, then incrementing it for the next item
                    Tuple itemRow = metadataTable.createNewRow(shareId);
                    itemRow.setField(colClass, lastModifiedTime++);
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Updating shared item #" + shareId + " with last modified time = " + lastModifiedTime);
                    }
                    // Each row is keyed by the item id and carries only the last_modified field,
                    // and it is queued as an UPDATE.
                    bulkTable.addElement(metadataTable.new BulkOperation(Table.BulkOperation.UPDATE, itemRow));
                }

                metadataTable.bulkOperations(bulkTable);
            } catch (IOException ex) {
                // Failures are only logged; the finally block still closes the table, and an
                // exception from close is ignored.
                Log.error(TAG_LOG, "Error accessing the metadata to update the records of shared items");
            } catch (Table.BulkOperationException ex) {
                Log.error(TAG_LOG, "Error during bulk update of metadata of shared items");
            } finally {
                try {metadataTable.close();} catch (IOException ex) {}
            }
        } else  if(error && errorCode == ExternalServiceHandler.ERROR_CODE_ALBUM_DOES_NOT_EXIST) {
            // Clears the album that start stored as last used and persists the change. A failed
            // write is only logged.
            service.setLastUsedAlbum(null);
            ExternalServices externalServices = new ExternalServices(controller);
            try {
                externalServices.updateService(service);
            } catch (IOException e) {
                Log.error(TAG_LOG, "Error while updating last used album", e);
            }
        }
    }
}
