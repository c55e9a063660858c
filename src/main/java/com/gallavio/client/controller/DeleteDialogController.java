package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Prompts for deletion, then hands the deletion of 1+ items over to {@link DeleteItemsHandler}.<br/>
 * <br/>
 * The optional callback given by the caller runs only when deletion is confirmed, so
 * a caller that disables its UI while the prompt is shown is responsible for
 * re-enabling it if deletion is canceled.
 */
public class DeleteDialogController {

    private static final String TAG_LOG = "DeleteDialogController";

    private final Vector<Long> itemsIds;
    private final RefreshablePlugin refreshablePlugin;
    private final Screen screen;

    private final Controller controller;
    private final DisplayManager displayManager;
    private final Localization localization;

    /**
     * Item count above which a cancellable progress dialog is shown while items are counted. With
     * 100 items or fewer, no dialog is shown.
     */
    private final int PROGRESS_DIALOG_MIN_SIZE = 100;

    public DeleteDialogController(Vector<Long> itemsIds,
                                  RefreshablePlugin refreshablePlugin,
                                  Screen screen,
                                  Controller controller
    ) {
        this.itemsIds = itemsIds;
        this.refreshablePlugin = refreshablePlugin;
        this.screen = screen;
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
    }

    /**
     * Shows a popup, asking for confirmation for deletion.<br/>
     * If confirmed, it deletes the items associated to the given {@link DeleteDialogController#itemsIds}.
     */
    public void promptItemDeletion() {
        promptItemDeletion(null);
    }

    /**
     * As {@link DeleteDialogController#promptItemDeletion()}, with an optional extra callback
     * that fires only in case delete is clicked, right after the deletion has been started.<br/>
     * <br/>
     * Notice: correct thread where callback is invoked is not ensured nor checked.
     * @param deleteConfirmedAction Action to perform when the prompt is confirmed
     */
    public void promptItemDeletion(Runnable deleteConfirmedAction) {
        // Runs on its own thread because counting reads the metadata table once per item.
        new HandlePromptDeletionThread(deleteConfirmedAction).start();
    }

    /**
     * Ids with no metadata tuple are skipped, so the result can be lower than itemsKeys.size().
     */
    private int getRemoteFilesCounter(Vector<Long> itemsKeys) {
        int remoteFilesToDelete = 0;
        for(Long item : itemsKeys) {
            //For each item, checks whether we have to delete them both locally and
            //on the server or locally only

            //empty item, so I give up and go to next one
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(item, refreshablePlugin.getMetadataTable());
            if (itemTuple == null)
                continue;

            if (MediaMetadataUtils.isRemoteItem(itemTuple))
                remoteFilesToDelete++;
        }
        return remoteFilesToDelete;
    }

    /**
     * Same skipping rule as getRemoteFilesCounter, counting local-only items instead.
     */
    private int getLocalOnlyFilesCounter(Vector<Long> itemsKeys) {
        int localOnlyFilesToDelete = 0;
        for(Long item : itemsKeys) {
            //For each item, checks whether we have to delete them both locally and
            //on the server or locally only

            //empty item, so I give up and go to next one
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(item, refreshablePlugin.getMetadataTable());
            if (itemTuple == null)
                continue;

            if (MediaMetadataUtils.isLocalOnlyItem(itemTuple))
                localOnlyFilesToDelete++;
        }
        return localOnlyFilesToDelete;
    }

    /**
     * Counts remote and local-only items, picks the prompt wording, and asks the user. On confirm,
     * deletion is handed to DeleteItemsHandler.
     */
    private class HandlePromptDeletionThread extends Thread {

        private Runnable deleteConfirmedAction;
        /**
         * volatile because the progress dialog's cancel callback sets it from another thread while
         * this thread reads it.
         */
        private volatile boolean actionCancelled = false;

        /**
         * @param deleteConfirmedAction action to run when deleted is confirmed
         */
        public HandlePromptDeletionThread(Runnable deleteConfirmedAction) {
            this.deleteConfirmedAction = deleteConfirmedAction;
        }

        @Override
        public void run() {

            // With no screen, no prompt is shown and deleteConfirmedAction never runs.
            if (screen == null) {
                Log.error(TAG_LOG,"HandlePromptDeletionThread called with null screen!" +
                        " Nothing to do here.");
                return;
            }

            // -1 means no progress dialog was shown, so there is nothing to dismiss later.
            int progressDialogId = -1;

            if (itemsIds.size() > PROGRESS_DIALOG_MIN_SIZE) {
                //displays a progress dialog while the items are being counted
                progressDialogId = displayManager.showProgressDialog(screen,
                        localization.getLanguage("message_please_wait"),
                        new Runnable() {
                            @Override
                            public void run() {
                                //user required cancellation
                                actionCancelled = true;
                            }
                        });
            }

            // Cancelling does not stop counting; the flag is checked only after both counts
            // finish.
            int remoteFilesToDelete = getRemoteFilesCounter(itemsIds);
            int localOnlyFilesToDelete = getLocalOnlyFilesCounter(itemsIds);

            //if user cancelled action there's no need to go on
            if(actionCancelled) {
                return;
            }

            if (progressDialogId >= 0) {
                displayManager.dismissProgressDialog(screen, progressDialogId);
            }

            String deleteQuestion = "";
            String deleteConfirm = "";
            String deleteCancel = "";

            boolean localDeletion = false;

            // Local wording is used when any item is not remote, including items with no tuple.
            // For example, with 5 items and 3 remote, the local wording is used.
            if (remoteFilesToDelete < itemsIds.size()) {
                localDeletion = true;
            }

            try {
                // Set the proper label depending if the server support DELETE or TRASH REST resource
                ServerCaps serverCaps = ServerCaps.from(controller.getConfiguration());
                if (serverCaps.isSupported(ServerCaps.Feature.TRASH)) {
                    // Prepare the trash message
                    deleteQuestion = localization.getLanguageWithNumber("open_item_trash_question", refreshablePlugin.getTag(), itemsIds.size());
                    deleteConfirm = localization.getLanguage("open_item_trash_confirm");
                    deleteCancel = localization.getLanguage("open_item_trash_cancel");

                } else {
                    // Prepare the delete message
                    deleteQuestion = localization.getLanguageWithNumber("open_item_delete_question", refreshablePlugin.getTag(), itemsIds.size());
                    deleteConfirm = localization.getLanguage("open_item_delete_confirm");
                    deleteCancel = localization.getLanguage("open_item_delete_cancel");
                }
            } catch (UnknownSapiVersionException e) {
                Log.error(TAG_LOG, "Error getting Sapi Version", e);
                deleteQuestion = localization.getLanguageWithNumber("open_item_delete_question", refreshablePlugin.getTag(), itemsIds.size());
                deleteConfirm = localization.getLanguage("open_item_delete_confirm");
                deleteCancel = localization.getLanguage("open_item_delete_cancel");
            }

            // Overrides the trash or delete labels chosen above.
            if (localDeletion) {
                // Prepare the delete from device message
                deleteQuestion = localization.getLanguageWithNumber("open_item_local_delete_question", refreshablePlugin.getTag(), itemsIds.size());
                deleteConfirm = localization.getLanguage("open_item_local_delete_confirm");
                deleteCancel = localization.getLanguage("cancel_button");
            }

            Runnable deleteItemsAction = new Runnable() {
                public void run() {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "DELETE/TRASH confirmed");
                    }

                    // A connection is required only when at least one remote item is being
                    // deleted.
                    if (remoteFilesToDelete > 0) {
                        //at least a remote element must be deleted.
                        //Check if the user is connected
                        if (!displayManager.isConnectionAvailableOrDisplayMessage(screen, localization
                                .getLanguage("no_connection_toast"))) {
                            // User disconnected, don't delete the items
                            return;
                        }
                    }

                    // deleteItems starts its own thread, so deleteConfirmedAction runs right after
                    // deletion starts, not after it finishes.
                    DeleteItemsHandler deleteItemsHandler = new DeleteItemsHandler(refreshablePlugin, controller);
                    // This same vector is later changed by the handler, which removes local-only
                    // ids from it.
                    deleteItemsHandler.deleteItems(itemsIds);

                    if (deleteConfirmedAction != null) {
                        deleteConfirmedAction.run();
                    }

                    // The messages reuse the counts taken before the prompt was shown.
                    try {
                        // Showing a message that the elements have been removed
                        if (ServerCaps.from(controller.getConfiguration()).isSupported(ServerCaps.Feature.TRASH)) {

                            // The trashed message is shown only when the server supports TRASH.
                            if (remoteFilesToDelete > 0) {
                                String trashedMessage = localization.getLanguageWithNumber("open_item_delete_message", refreshablePlugin.getTag(), remoteFilesToDelete);
                                displayManager.showMessage(screen, trashedMessage);
                            }
                        }

                        if (localOnlyFilesToDelete > 0) {
                            String deletedMessage = localization.getLanguageWithNumber("open_item_local_delete_message", refreshablePlugin.getTag(), localOnlyFilesToDelete);
                            displayManager.showMessage(screen, deletedMessage);
                        }

                    } catch (UnknownSapiVersionException e) {
                        Log.error(TAG_LOG, "Error getting Sapi Version", e);
                    }

                }
            };

            Runnable cancelDeleteAction = new Runnable() {
                public void run() {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "DELETE/TRASH cancelled");
                    }
                }
            };

            displayManager.askGeneralTwoAnswersQuestion(screen,
                    deleteQuestion, deleteItemsAction,
                    deleteConfirm, cancelDeleteAction,
                    deleteCancel, 0L);
        }
    }
}
