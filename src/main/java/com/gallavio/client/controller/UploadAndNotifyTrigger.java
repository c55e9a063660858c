package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.client.transfer.upload.PendingUploadFactory;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This class allows to upload a collection of items to the server and
 * listen to the completion of the upload for performing an action after all
 * the items have been uploaded or an error occured during upload.
 */
public class UploadAndNotifyTrigger
{
    //--------------------------------------------------------------- Constants

    private final String TAG_LOG = getClass().getSimpleName();

    //--------------------------------------------------------------- Members

    private static final Vector<UploadMessageHandler> messageHandlers = new Vector<UploadMessageHandler>();
    /**
     * Shared by every handler this instance registers; always accessed while holding its own lock.
     */
    private final Vector<ActionToPerformAfterUpload> actions = new Vector<ActionToPerformAfterUpload>();

    protected Controller controller;
    protected TaskExecutor networkTaskExecutor;

    //--------------------------------------------------------------- Constructor

    public UploadAndNotifyTrigger(Controller controller) {
        this.controller = controller;
        this.networkTaskExecutor = controller.getNetworkTaskExecutor();
    }

    //--------------------------------------------------------------- Public methods

    /**
     * Starts a new upload and will perform the given action when done.
     * @param action action to commit.
     */

    public void start(ActionToPerformAfterUpload action, boolean notifyOnCompletion) {
        UploadMessageHandler msgHandler = new UploadMessageHandler();

        // Each call registers its own handler. It is unregistered only once an action it
        // updates has committed or aborted.
        BusService.registerMessageHandler(UploadTaskMessage.class, msgHandler);
        messageHandlers.add(msgHandler); // Keeps the handler referenced
                                         // while it is registered.

        synchronized(actions) {
            actions.addElement(action);

            RefreshablePlugin refreshablePlugin = action.refreshablePlugin;

            //
            // Initialize the upload task parameters
            //

            ArrayList<Tuple> itemsToUpload = new ArrayList<Tuple>();

            Long itemId;
            for(Iterator<Long> idsIt = action.itemsIds.iterator();
                idsIt.hasNext();) {
                itemId = idsIt.next();

                // We work only on metadata available
                Tuple row = MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
                // Ids with no metadata row are skipped: they are not uploaded, but are marked
                // completed.
                if (row != null) {
                    // we need to check if the item is remote
                    if (MediaMetadataUtils.isRemoteItem(row)) {
                        // If the item has already been uploaded, we bypass the upload and we consider
                        // it as if it was just uploaded.
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Item has been already uploaded");
                        }
                        // A remote item completes at once without entering any result list, so it
                        // cannot cause an abort. If every item is remote, the commit runs here,
                        // inside start and under the actions lock.
                        action.itemUploadCompleted(itemId);
                    } else {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Starting selective upload for item: " + itemId);
                        }
                        itemsToUpload.add(row);
                    }
                } else {
                    action.itemUploadCompleted(itemId);
                }
            }

            if (!action.pendingCommit()) {
                actions.removeElement(action);
                BusService.unregisterMessageHandler(UploadTaskMessage.class, msgHandler);
                messageHandlers.remove(msgHandler);
            }

            // When every item was remote or missing, nothing is queued.
            if (!itemsToUpload.isEmpty()) {
                Set<PendingUpload> pendingUploads = new HashSet<>();
                for (Tuple tuple : itemsToUpload) {        
                    PendingUpload pendingUpload = PendingUploadFactory.createManualUpload(
                        tuple,
                        refreshablePlugin.getId(),
                        notifyOnCompletion
                    );
                    pendingUploads.add(pendingUpload);
                }
                // Uploads are queued in one batch. Their outcomes come back later as
                // UploadTaskMessage messages on the bus.
                controller.getPendingUploadRepository().insertAll(pendingUploads);
            }

        }
    }
    /**
     * With a null commitment, both commit and abort do nothing.
     */
    public ActionToPerformAfterUpload createEmptyAction(RefreshablePlugin refreshablePlugin, Vector<Long> itemIds, ActionCommitment actionCommitment) {
        return new ActionToPerformAfterUpload(refreshablePlugin, itemIds) {
            protected void commit() {
                if (actionCommitment != null) {
                    actionCommitment.commit();
                }
            }

            @Override
            protected void commitAborted(boolean hasErrors, boolean hasPending) {
                if (actionCommitment != null) {
                    actionCommitment.commitAborted(hasErrors, hasPending);
                }
            }
        };
    }

    //--------------------------------------------------------------- Private classes

    private class UploadMessageHandler implements BusMessageHandler {

        public void receiveMessage(BusMessage message) {
            if (message instanceof UploadTaskMessage) {

                UploadTaskMessage umsg = (UploadTaskMessage)message;
                switch (umsg.getMessageCode()) {

                // Only message code 3 is handled; every other code is ignored.
                case ItemTaskMessage.ENDED: {
                    Long completedItemId = umsg.getItemId();

                    synchronized(actions) {
                        ActionToPerformAfterUpload currentAction;
                        Iterator<ActionToPerformAfterUpload> actionsIt = actions.iterator();
                        while (actionsIt.hasNext()) {
                            currentAction = actionsIt.next();
                            // An action matches only its own sync source and an item still
                            // awaiting completion, so repeat messages for a finished item are
                            // ignored.
                            if (currentAction.matchesSource(umsg.getSyncSource()) &&
                                currentAction.matchesItem(completedItemId)) {
                                // A committed action records no further results.
                                if (currentAction.pendingCommit()) {
                                    // -1 means no error. Any other code goes to the failure path,
                                    // including the cancel code 1004.
                                    if(umsg.getErrorCode() != ItemTaskMessage.NO_ERROR) {
                                        currentAction.itemUploadFailed(completedItemId, umsg.getErrorCode());
                                    }
                                    else {
                                        currentAction.itemUploadSucceeded(completedItemId, umsg.getUploadStatus());
                                    }
                                }

                                //
                                // Cleanup are performed here.
                                //
                                if (! currentAction.pendingCommit()) {
                                    actionsIt.remove();
                                    BusService.unregisterMessageHandler(UploadTaskMessage.class, this);
                                    messageHandlers.remove(this);
                                }
                            }
                        }
                    }
                }
                break;
                default:
                    break;
                }

            }
        }
        /**
         * Messages are handled without a separate thread.
         */
        public boolean runOnSeparateThread() {
            return false;
        }
    }

    public abstract class ActionToPerformAfterUpload {

        private final String TAG_LOG = ActionToPerformAfterUpload.class.getSimpleName();

        private final Object commitLock = new Object();
        private boolean commitDone = false; // Safe to access only if commitLock was taken first.

        protected RefreshablePlugin refreshablePlugin;
        protected Vector<Long> itemsIds;
        /**
         * a list of the pending items to be uploaded in order to check if all of them
         * have already been processed by the upload process.
         */
        protected Vector<Long> remainingItemsIds; 
        private  int lastErrorCode;
        protected Localization localization;
        protected Configuration configuration;

        private Vector<Long> succeededItemsIds;
        private Vector<Long> failedItemsIds;
        private Vector<Long> cancelledItemsIds;
        private Vector<Long> pendingItemsIds;
        private Vector<Long> infectedItemsIds;
        private Vector<Long> illicitItemsIds;

        /**
         * Class constructor.
         * @param refreshablePlugin The plugin of the items to upload.
         * @param itemsIds are used to identify the items in the refreshable
         * plugin source metadata table.
         */

        public ActionToPerformAfterUpload(RefreshablePlugin refreshablePlugin, Vector<Long> itemsIds) {
            this.refreshablePlugin = refreshablePlugin;
            this.itemsIds = itemsIds;
            // A copy, so removing completed ids never alters itemsIds.
            this.remainingItemsIds = new Vector<Long>(itemsIds);
            this.localization = controller.getLocalization();
            this.configuration = controller.getConfiguration();

            succeededItemsIds = new Vector<Long>();
            failedItemsIds = new Vector<Long>();
            cancelledItemsIds = new Vector<Long>();
            pendingItemsIds = new Vector<Long>();
            infectedItemsIds = new Vector<Long>();
            illicitItemsIds = new Vector<Long>();
        }

        public boolean pendingCommit() {
            synchronized(commitLock) {
                return !commitDone;
            }
        }

        /**
         * Used to inform that the upload of the item with the given id finished
         * without errors, so the pending uploads related to this action can be updated.
         */
        public void itemUploadSucceeded(Long itemId, long syncStatus) {

            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "itemUploadSucceeded itemId="+itemId+" uploadStatus="+syncStatus);
            }
            // Upload status 2 is a success, 7 infected, 5 illicit; any other value is recorded as
            // pending.
            if (syncStatus == MediaMetadata.ITEM_COMPLETELY_UPLOADED) {
                succeededItemsIds.add(itemId);
            } else if (syncStatus == MediaMetadata.ITEM_INFECTED) {
                infectedItemsIds.add(itemId);
            } else if (syncStatus == MediaMetadata.ITEM_ILLICIT) {
                illicitItemsIds.add(itemId);
            } else {
                pendingItemsIds.add(itemId);
            }

            itemUploadCompleted(itemId);
        }

        /**
         * Used to inform that the upload of one of the items failed.
         */
        public void itemUploadFailed(Long itemId, int errorCode) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "itemUploadFailed: " + itemId);
            }
            // Error 1004 counts as cancelled. Cancelled items are not counted in hasErrors, so a
            // batch with only cancellations still commits.
            if(errorCode == ItemUploadTask.ERROR_CODE_CANCELLED)
            {
                cancelledItemsIds.add(itemId);
            }
            else
            {
                failedItemsIds.add(itemId);
            }

            // Only the code of the most recent failure is kept.
            lastErrorCode = errorCode;
            itemUploadCompleted(itemId);
        }

        /**
         * Called when the upload of an item is completed. Once all the
         * specified items are done, it performs the action associated with
         * this instance, even in case something went wrong during the upload.
         */
        private void itemUploadCompleted(Long itemId) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "itemUploadCompleted: " + itemId);
            }

            // Completions can arrive from start() and from the bus handler, so the
            // check-and-commit is serialised here.
            synchronized(commitLock) {
                //
                // This was already committed...
                //
                if (commitDone) {
                    return;
                }
                // Removes one occurrence only, so an id listed twice needs two completions.
                remainingItemsIds.remove(itemId);

                // Example: 3 items, statuses 2, 2 and 7 give commitAborted(true, false). Statuses
                // 2, 2 and 3 give commitAborted(false, true).
                if (remainingItemsIds.isEmpty()) {
                    boolean hasErrors = !failedItemsIds.isEmpty() ||
                            !infectedItemsIds.isEmpty() ||
                            !illicitItemsIds.isEmpty();
                    boolean hasPending = !pendingItemsIds.isEmpty();
                    if(hasErrors || hasPending) {
                        commitAborted(hasErrors, hasPending);
                    }
                    else {
                        commit();
                    }

                    // Set after the callback under the same lock, so any later completion returns
                    // early.
                    commitDone = true;
                }
            }
        }

        private boolean matchesItem(Long itemId) {
            return remainingItemsIds.contains(itemId);
        }

        private boolean matchesSource(SyncSource syncSource) {
            // Compared by reference, not equals().
            return refreshablePlugin.getSyncSource() == syncSource;
        }

        protected abstract void commit();

        /**
         * The default only logs; subclasses override it to react to errors or pending items.
         */
        protected void commitAborted(boolean hasErrors, boolean hasPending) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG,"Commit aborted");
            }
        }

    }

    public interface ActionCommitment {
        void commit();
        void commitAborted(boolean hasErrors, boolean hasPending);
    }
    
    /**
     * A commitment that ignores both outcomes.
     */
    public static class EmptyActionCommitment implements ActionCommitment {
        public void commit(){
        }
        public void commitAborted(boolean hasErrors, boolean hasPending) {
        }
    }
}
