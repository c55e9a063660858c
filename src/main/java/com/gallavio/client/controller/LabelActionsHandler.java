package com.gallavio.client.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gallavio.client.engine.LabelDeleteTask;
import com.gallavio.client.engine.LabelRenameTask;
import com.gallavio.client.engine.LabelSetCoverTask;
import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.client.source.ICollaborativeLabelsManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.LabelsAnalyticsReporterView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.sapi.IMediaSetSapiManager;
import com.gallavio.sapisync.sapi.MediaSetSapiManagerFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Contains all the handler for labels
 */
public class LabelActionsHandler {

    private static final String TAG_LOG = LabelActionsHandler.class.getSimpleName();

    /**
     * The localization is read once here for the instance methods; the static methods fetch it
     * from Controller.getInstance() on each call.
     */
    public LabelActionsHandler(Controller controller, RefreshablePlugin refreshablePlugin, Screen screen) {
        this.controller = controller;
        this.refreshablePlugin = refreshablePlugin;
        this.screen = screen;
        localization = this.controller.getLocalization();
    }
    
    /**
     * Placeholder in the collaboration dialog title, replaced by the localized label type name
     * from getLabelNameByType.
     */
    private static final String LABEL_TYPE_MARKER = "$LABEL_TYPE$";

    private RefreshablePlugin refreshablePlugin;
    private Controller controller;
    private Screen screen;
    private Localization localization;

    private static void showRemoveLabelMessage(Label label) {
        // The toast text is chosen by label origin, then ${LABEL_NAME} is replaced with the label
        // name.
        String message = Controller.getInstance().getLocalization().getLanguageWithSuffixes("delete_label_toast", "gallery", label.getOrigin());
        message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());
        Controller.getInstance().getDisplayManager().showMessage(message);
    }

    private static void showLeaveLabelMessage(Label label) {
        // Unlike the remove toast, the leave toast is keyed by label type rather than origin.
        String message = Controller.getInstance().getLocalization().getLanguageWithTag("leave_label_toast", label.getLabelType());
        message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());
        Controller.getInstance().getDisplayManager().showMessage(message);
    }

    /**
     * Leave the label.
     *
     * @param label the label
     * @param taskToBeExecutedAfterSetDeleteField the optional task run once the label is locally marked as deleted
     */
    public static void leaveLabel(final Label label, Runnable taskToBeExecutedAfterSetDeleteField) {

        // The label must be non-null, since no check is made here. The local flags are set first
        // so that the callback and the bus listeners below already see the label as deleted before
        // the server task runs.
        locallyMarkLabelAsDeleted(label);

        //Does any of the specific view-related tasks
        if(taskToBeExecutedAfterSetDeleteField != null) {
            // Runs on the caller's thread, before the bus message is sent.
            taskToBeExecutedAfterSetDeleteField.run();
        }
        //Send the bus message
        BusService.sendMessage(new LabelsBusMessage(label.getId(), BusMessage.Action.DELETED));

        //Leave the label
        LabelDeleteTask labelDeleteTask = new LabelDeleteTask(label, Controller.getInstance());
        // Leaving and removing schedule the same LabelDeleteTask with the same arguments; here the
        // two differ only in the local marking and the toast text.
        Controller.getInstance().getNetworkTaskExecutor().scheduleTaskWithPriority(labelDeleteTask,
                90, 5);

        //Shows a toast notification to the user
        showLeaveLabelMessage(label);
    }

    /**
     * Removes the label.
     * 
     * @param label the label
     * @param taskToBeExecutedAfterSetDeleteField the optional task run once the label is locally marked as deleted
     */
    public static void removeLabel(final Label label, Runnable taskToBeExecutedAfterSetDeleteField) {
        // The toast is shown by default.
        removeLabel(label, taskToBeExecutedAfterSetDeleteField, true);
    }

    /**
     * Removes the label.
     *
     * @param label the label
     * @param taskToBeExecutedAfterSetDeleteField the optional task run once the label is locally marked as deleted
     * @param showToast true to notify the user with a toast
     */
    public static void removeLabel(final Label label, Runnable taskToBeExecutedAfterSetDeleteField, boolean showToast) {
        //Locally set the label as deleted just to provide a quick feedback to the user
        Labels labels = Controller.getInstance().getLabels();
        Long labelId = label.getId();
        // Same effect as locallyMarkLabelAsDeleted(label). Both fields are set before the bus
        // message so that listeners read the updated state.
        labels.changeLabelDeleteField(labelId, true);
        labels.changeLabelDirtyField(labelId, true);

        //Does any of the specific view-related tasks
        if(taskToBeExecutedAfterSetDeleteField != null) {
            taskToBeExecutedAfterSetDeleteField.run();
        }
        //Send the bus message
        BusService.sendMessage(new LabelsBusMessage(labelId, BusMessage.Action.DELETED));

        //Remove the label from the backend
        LabelDeleteTask labelDeleteTask = new LabelDeleteTask(label, Controller.getInstance());
        Controller.getInstance().getNetworkTaskExecutor().scheduleTaskWithPriority(labelDeleteTask,
                90, 5);
        // The local change and the server task happen whatever showToast is; only the user
        // notification is optional.
        if (showToast){
            //Shows a toast notification to the user
            showRemoveLabelMessage(label);
        }
    }

    /**
     * Mark the labels as deleted locally (without removes or leaves)
     * @param label the label
     */
    public static Long locallyMarkLabelAsDeleted(final Label label) { return locallyMarkLabelAsDeleted(label,true); }
    /**
     * Mark or unmark the labels as deleted locally (without removes or leaves)
     * @param label the label
     * @param delete if is true the label is set to deleted, if false the delete mark is cleared.
     */
    public static Long locallyMarkLabelAsDeleted(Label label, boolean delete) {
        Labels labels = Controller.getInstance().getLabels();
        Long labelId = label.getId();
        labels.changeLabelDeleteField(labelId, delete);
        // Dirty is set to true in both directions, so clearing the delete mark is still recorded
        // as a local change.
        labels.changeLabelDirtyField(labelId, true);
        return labelId;
    }

    /**
     * Ask to confirm the removing on a label
     *
     * @param label label to be removed
     * @param taskToBeExecutedAfterSetDeleteField the optional task run once the label is locally marked as deleted
     */
    public void askConfirmationAndRemoveLabel(final Label label, Runnable taskToBeExecutedAfterSetDeleteField) {
        // Returns without any dialog when offline (hasNetwork has already shown a toast) or when
        // label is null.
        if(!isNetworkAndLabelOk(label)) {
            return;
        }
        //Asks the confirmation to the user
        Labels labels = Controller.getInstance().getLabels();
        Long labelGuid = label.getId();
        // The label must exist in the local table, because the tuple is used without a check.
        Tuple tuple = labels.getLabelWithLabelId(labelGuid);
        int setIdIndex = tuple.getColIndexOrThrow("set_id");
        long setId = tuple.getLongField(setIdIndex);

        // A set id of -1 means the label has no media set, so it was never shared
        String msgKey = (setId == -1L) ? "sourcefilteredview_delete" : "sourcefilteredview_delete_shared";
        // The highlight text takes precedence over both the shared and the unshared texts.
        msgKey = label.isHighlight()?"sourcefilteredview_delete_highlight":msgKey;
        String message = localization.getLanguageWithSource(msgKey, refreshablePlugin.getTag());
        message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());
        // The removal and its toast happen only if the user confirms; cancel passes null and does
        // nothing.
        Runnable apply = new Runnable() {
            @Override
            public void run() {
                removeLabel(label, taskToBeExecutedAfterSetDeleteField);
            }
        };
        controller.getDisplayManager().askOkCancelQuestion(screen, message, apply, null, 0);
    }

    /**
     * Ask to confirm the leaving on a label
     *
     * @param label label to be left
     * @param taskToBeExecutedAfterSetDeleteField the optional task run once the label is locally marked as deleted
     */
    public void askConfirmationAndLeaveLabel(final Label label, Runnable taskToBeExecutedAfterSetDeleteField) {
        // Same early return as for removal: offline or a null label shows no dialog.
        if(!isNetworkAndLabelOk(label)) {
            return;
        }
        //Asks the confirmation to the user
        String message = localization.getLanguageWithTag("message_leave_label", label.getLabelType());
        message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());
        Runnable apply = new Runnable() {
            @Override
            public void run() {
                leaveLabel(label, taskToBeExecutedAfterSetDeleteField);
            }
        };
        controller.getDisplayManager().askOkCancelQuestion(screen, message, apply, null, 0);
    }

    /**
     * Rename a label.
     *
     * @param label the label to be renamed
     */
    public void renameLabel(Label label) {
        // Delegates with this handler's plugin.
        renameLabel(label, refreshablePlugin);
    }

    /**
     * Rename a label.
     *
     * @param label the label to be renamed
     */
    public static void renameLabel(Label label, RefreshablePlugin refreshablePlugin) {
        if(!isNetworkAndLabelOk(label)) {
            return;
        }

        // The label is expected to carry the new name already; the task receives the label object
        // itself.
        LabelRenameTask labelRenameTask = new LabelRenameTask(label, refreshablePlugin, Controller.getInstance());
        Controller.getInstance().getNetworkTaskExecutor().scheduleTaskWithPriority(labelRenameTask,
                90, 11);
    }

    /**
     * Rename a label prompting the user to insert the new label name.
     *
     * @param label the label to be renamed
     * @param refreshablePlugin the plugin associated to the label
     */
    public static void promptLabelNewNameAndRename(Activity activity, final Label label, final RefreshablePlugin refreshablePlugin) {
        final Localization localization = Controller.getInstance().getLocalization();
        PlatformFactory.getDialogManager().showEditTextDialog(activity,
                localization.getLanguageWithSuffixes("label_view_menu_name_face",
                                                      refreshablePlugin.getTag(),
                                                      label.getOrigin()),
                label.getName(),
                false,
                localization.getLanguage("label_view_name_face_dialog_ok"),
                newLabelName -> {
                    // An unchanged name schedules nothing. setName runs before renameLabel's
                    // network check, so when offline the object keeps the new name and no task is
                    // scheduled.
                    if(!newLabelName.equals(label.getName())) {
                        label.setName(newLabelName);
                        renameLabel(label, refreshablePlugin);
                    } },
                localization.getLanguage("dialog_cancel"),
                null);
    }

    /**
     * Adds the item with the given guids to a label.
     *
     * @param guids the item guids
     * @param label the label where add the items
     * @param listRefresh when true init a refresh of the images list after the operation
     */
    public void addToLabel(final Vector<Long> guids, final Label label, final boolean listRefresh) {
        if(!isNetworkAndLabelOk(label)) {
            return;
        }

        // A label with id -1 is new and is used as passed. Otherwise the stored copy replaces it,
        // so sharing state and origin come from the database.
        Label realLabel = label;
        //To check if the label was shared by the user if a Label had an id (not a new label)
        if(label.getId() != -1L) {
            //Gets the real label from the db
            final Label storedLabel = new Labels().getLabel(label.getId());
            // Shared labels, or labels whose origin is not DEFAULT, go through the
            // introduce-yourself step first; the add then runs only from its callback, with the
            // stored label.
            if(isLabelHasBeenSharedOrNotMine(storedLabel)) {
                Runnable runnable = () -> internalAddToLabel(guids, storedLabel, listRefresh);
                IntroduceYourselfUtil.getNewInstance()
                        .showIntroduceYourselfForAction(screen,
                                128,
                                runnable,
                                IntroduceYourselfUtil.getExtrasForLabelActions(label.getLabelType()));
                // Without this return the items would be added immediately as well as from the
                // callback.
                return;
            }
            realLabel = storedLabel;
        }
        internalAddToLabel(guids, realLabel, listRefresh);
    }

    // A label not mine is a Label whose origin is not the default (ie smart album, friend, ...)
    private boolean isLabelHasBeenSharedOrNotMine(Label label) {
        // True for any origin other than DEFAULT, including a null origin.
        return label.haveBeenShared() ||
                    !Labels.Origin.DEFAULT.toString().equals(label.getOrigin());
    }

    /**
     * Add members to a label.
     *
     * @param guids the item guids
     * @param label the label where add the items
     * @param listRefresh when true init a refresh of the images list after the operation
     */
    private void internalAddToLabel(Vector<Long> guids, Label label, boolean listRefresh) {
        // Checked again because this can run later from the introduce-yourself callback, when the
        // connection may have changed.
        if(!isNetworkAndLabelOk(label)) {
            return;
        }

        AddToLabelHandler addToLabelHandler = new AddToLabelHandler(refreshablePlugin, controller);
        addToLabelHandler.AddToLabelWithoutPicker(guids, label, listRefresh, screen);
    }

    /**
     * Sets the label cover
     *
     * @param guid the guid of the picture to be set
     * @param label the label that will have a new cover
     */
    public void setCover(Long guid, Label label) {
        if(!isNetworkAndLabelOk(label)) {
            return;
        }

        LabelSetCoverTask labelSetCoverTask = new LabelSetCoverTask(guid, label, refreshablePlugin, controller);
        controller.getNetworkTaskExecutor().scheduleTaskWithPriority(labelSetCoverTask,
                90,
                12);
    }

    /**
     * Remove the sharing on a label with a confirmation question to the user
     * @param label the label to be unshared
     * @param view the view for re-porting the analytics
     */
    public void removeShareLabel(Label label, LabelsAnalyticsReporterView view) {
        removeShareLabel(label, view, null);
    }

    /**
     * Remove the sharing on a label
     * with a confirmation question to the user
     * @param label the label to be unshared
     * @param view the view for re-porting the analytics
     * @param taskToBeExecutedAfterAction the optional task to be executed after the action
     */
    public void removeShareLabel(Label label, LabelsAnalyticsReporterView view, Runnable taskToBeExecutedAfterAction) {
        if(!isNetworkAndLabelOk(label)) {
            return;
        }

        //Define the action executed once the user confirms
        Runnable unshareAction = () -> {
            //Send the remove share request
            ExternalServiceHandler externalServiceHandler = new ExternalServiceHandler(controller, controller.getNetworkTaskExecutor(),
                    10, 3);
            // refreshablePlugin must be a SourcePlugin; otherwise the cast throws when the user
            // confirms.
            externalServiceHandler.removeLabelFromShare(label, (SourcePlugin)refreshablePlugin);

            //Report the analytics
            HashMap<String, String> params = new HashMap<String, String>();
            // The params are built even when view is null; only the report is skipped.
            params.put("item", localization.getLanguageWithSource("monitor_tag_remove_share",
                    refreshablePlugin.getTag()));
            if (view != null) {
                view.reportAnalytics(localization.getLanguage("monitor_tag_remove_share"), params);
            }
            if (taskToBeExecutedAfterAction != null) {
                taskToBeExecutedAfterAction.run();
            }
        };

        //Asks the confirm to remove the sharing
        String msgKey = "share_label_remove_message";
        String message = localization.getLanguage(msgKey);
        // This message uses the ${ALBUM_NAME} placeholder, not the ${LABEL_NAME} used elsewhere in
        // this class.
        message = StringUtil.replaceAll(message, "${ALBUM_NAME}", label.getName());

        // Cancel passes null, so declining runs neither the request nor
        // taskToBeExecutedAfterAction.
        controller.getDisplayManager().askGeneralTwoAnswersQuestion(screen,
                message, unshareAction,
                localization.getLanguage("share_label_remove_action"), null,
                localization.getLanguage("dialog_cancel"), 0);
    }

    /**
     * Checks if there is a connection available and displays an error message if not.
     *
     * @return true if a connection is available, false otherwise.
     */
    public static boolean hasNetwork() {
        // When offline this shows the no-connection toast itself, so callers show no message of
        // their own.
        boolean ok = Controller.getInstance().getDisplayManager().
                isConnectionAvailableOrDisplayMessage(
                    Controller.getInstance().getLocalization().getLanguage("no_connection_toast")
                );
        return ok;
    }

    private static boolean isNetworkAndLabelOk(Label label){
        // hasNetwork runs before the null test, so the offline toast appears even for a null
        // label.
        boolean hasNetwork = hasNetwork();

        boolean labelNotNull = label != null;

        return hasNetwork && labelNotNull;
    }

    /**
     * Copy to clipboard the link of the collection
     * @param label the label whose link is copied
     */
    public void getLink(Label label) {
        if (!isNetworkAndLabelOk(label)) {
            return;
        }
        // The collaboration dialog comes before the introduce-yourself step; either dialog answer
        // continues to it.
        showCollaborativeEditDialog(label, () -> {
            Runnable runnable = () -> internalGetLink(label);
            IntroduceYourselfUtil.getNewInstance()
                    .showIntroduceYourselfForAction(screen,
                            126,
                            runnable,
                            IntroduceYourselfUtil.getExtrasForLabelActions(label.getLabelType()));
        });
    }

    private void internalGetLink(Label label) {
        if (!isNetworkAndLabelOk(label)) {
            return;
        }
        // The link request runs on a new thread; the clipboard write is posted back to the main
        // looper.
        new Thread(() -> {
            ToastUtils.showToastMessageForLocalizationKey("share_get_link_preparing_link");
            String url = retrievePublicLinkForLabel(label);
            // A null url means the landing-page request gave no response or no URL.
            if (url != null) {
                controller.getDisplayManager().postOnMainLooper(() -> PlatformFactory.sendToClipboard(url));
                ToastUtils.showToastMessageForLocalizationKey(localization.getLanguage("share_get_link_done"));
            } else {
                ToastUtils.showToastMessageForLocalizationKey(localization.getLanguage("share_get_link_failed"));
            }
        }).start();
    }

    /**
     * Play the montage of the element of the collection
     * @param label the label whose montage is played
     */
    public void playMontage(Label label) {
        if (!isNetworkAndLabelOk(label)) {
            return;
        }
        new Thread(() -> {
            Bundle arguments = new Bundle();
            // The montage screen receives the label guid, not the numeric id.
            arguments.putString("LABEL_ID", label.getGuid());
            Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.MONTAGE_SCREEN_ID, arguments);
        }).start();
    }

    /**
     * Makes the given label collaborative or non collaborative
     * @param label the label to be marked as collaborative
     * @param collaborative true to make the label collaborative, false to make it non collaborative
     * @param showToast as true to notify the user the request is in progress
     */
    public void setLabelCollaborative(Label label, boolean collaborative, boolean showToast) {
        if (!isNetworkAndLabelOk(label)) {
            return;
        }
        // The change happens only through the introduce-yourself callback.
        Runnable runnable = () -> internalsetLabelCollaborative(label, collaborative, showToast);
        IntroduceYourselfUtil.getNewInstance()
                    .showIntroduceYourselfForAction(screen,
                            125,
                            runnable,
                            IntroduceYourselfUtil.getExtrasForLabelActions(label.getLabelType()));
    }

    private void internalsetLabelCollaborative(Label label, boolean collaborative, boolean showToast) {
        if (!isNetworkAndLabelOk(label)) {
            return;
        }
        if (showToast) {
            if (collaborative) {
                ToastUtils.showToastMessageForLocalizationKey(localization.getLanguage("enabling_collaboration_label_toast"));
            } else {
                ToastUtils.showToastMessageForLocalizationKey(localization.getLanguage("disabling_collaboration_label_toast"));
            }
        }

        // The server call runs on its own thread; any exception becomes a permanent error
        // notification and is not propagated.
        new Thread(() -> {
            try {
                getCollaborativeLabelsManager().setLabelCollaboration(label, collaborative);
            } catch (Exception exception) {
                ErrorNotification.newInstance(
                        collaborative ? localization.getLanguage("enabling_collaboration_label_toast_error")
                                : localization.getLanguage("disabling_collaboration_label_toast_error"),
                        localization.getLanguage("enable_disable_collaboration_detail_error"),
                        ErrorNotification.PersistenceType.PERMANENT).send();
            }
        }).start();
    }

    private String retrievePublicLinkForLabel(Label label) {
        //Retrieves the url of the public set landing page using SAPI
        MediaSetLandingPageResponse mediaSetLandingPageResponse =
                createMediaSapiManager().saveMediaSetForLabel(label);
        // A URL is required for success. The set id is optional and, when present, is also stored
        // on the label and in the local table.
        if (mediaSetLandingPageResponse != null && mediaSetLandingPageResponse.getUrl() != null) {
            if(mediaSetLandingPageResponse.getSetId() != null) {
                label.setSetId(Long.valueOf(mediaSetLandingPageResponse.getSetId()));
                updateLabelSetId(label);
            }
            return mediaSetLandingPageResponse.getUrl();
        } else {
            // In case of error of creating the public link
            return null;
        }
    }

    /**
     * Protected so that a subclass can supply another manager.
     */
    protected IMediaSetSapiManager createMediaSapiManager() {
        MediaSetSapiManagerFactory factory = MediaSetSapiManagerFactory.getNewInstance(refreshablePlugin);
        return factory.getMediaSetSapiManager();
    }

    protected ICollaborativeLabelsManager getCollaborativeLabelsManager() {
        return CollaborativeLabelsManager.getNewInstance();
    }

    /**
     * Writes only set_id for the label's row. Failures are ignored, so the link is still returned
     * to the caller.
     */
    private void updateLabelSetId(Label label) {
        Table labelTable = controller.getLabels().getTable();
        try {
            labelTable.open();

            Tuple tuple = labelTable.createNewRow(label.getId());
            tuple.setField(tuple.getColIndexOrThrow("set_id"), label.getSetId());
            labelTable.update(tuple);
        } catch (Exception e) {
            // exception here doesn't cause any blocking error
        } finally {
            try {
                labelTable.close();
            } catch (IOException e) {
                // exception here doesn't cause any blocking error
            }
        }
    }

    /**
     * Shares the given label (via the standard Android share)
     * @param label the label to be shared
     */
    public void shareLink(Label label) {
        if (!isNetworkAndLabelOk(label)) {
            return;
        }
        showCollaborativeEditDialog(label, () -> {
            Runnable runnable = () -> internalShareLink(label);
            IntroduceYourselfUtil.getNewInstance()
                    .showIntroduceYourselfForAction(screen,
                            129,
                            runnable,
                            IntroduceYourselfUtil.getExtrasForLabelActions(label.getLabelType()));
        });
    }

    private void internalShareLink(Label label) {
        if (!isNetworkAndLabelOk(label)) {
            return;
        }
        // screen must be an Activity, because the cast is done inside this thread when the chooser
        // starts.
        Thread thread = new Thread(() -> {
            ToastUtils.showToastMessageForLocalizationKey("share_get_link_preparing_link");
            String url = retrievePublicLinkForLabel(label);
            if (url == null) {
                ToastUtils.showToastMessageForLocalizationKey("share_get_link_failed");
                return;
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, label.getName());
            String title = localization.getLanguage("label_menu_share_via");
            ((Activity) screen).startActivity(Intent.createChooser(shareIntent, title));
        });
        thread.start();
    }

    /**
     * Triggers the merge of a set of "sub-Labels" into master "Label"
     * @param subLabelsId the id of the sub labels
     * @param masterLabelId the id of the master label
     */
    public void mergeLabels(List<Long> subLabelsId, Long masterLabelId) {
        // No network or null check here; the ids are passed to the task as given.
        LabelMergeTask labelMergeTask = new LabelMergeTask(subLabelsId, masterLabelId);
        Controller.getInstance().getNetworkTaskExecutor()
                .scheduleTaskWithPriority(labelMergeTask,
                        90,
                        10);
    }

    protected void showCollaborativeEditDialog(Label label, Runnable runnableIfOkOrCancel) {
        // Labels that are already shared skip the dialog and continue at once.
        if(label.haveBeenShared()) {
            Log.debug(TAG_LOG, () -> "label already has been shared, collaborative edit dialog not required");
            runnableIfOkOrCancel.run();
        } else {
            // Both buttons continue with runnableIfOkOrCancel; only the positive one also enables
            // collaboration.
            PlatformFactory.getDialogManager().showAlertDialog(screen,
                    localization.getLanguage("share_collaboration_dialog_title").replace(LABEL_TYPE_MARKER, getLabelNameByType(label)),
                    localization.getLanguage("share_collaboration_dialog_msg"),
                    localization.getLanguage("share_collaboration_dialog_positive"),
                    () -> {
                        ((Runnable) () -> internalsetLabelCollaborative(label, true, false)).run();
                        // Enabling collaboration starts its own thread, so this continuation does
                        // not wait for it to finish.
                        runnableIfOkOrCancel.run();
                    },
                    localization.getLanguage("share_collaboration_dialog_negative"),
                    runnableIfOkOrCancel);
        }
    }

    private String getLabelNameByType(Label label) {
        // Types other than gallery and docs put an empty string into the title.
        switch (label.getLabelType()) {
            case "gallery":
                return localization.getLanguage("share_collaboration_dialog_label_type_album");
            case "docs":
                return localization.getLanguage("share_collaboration_dialog_label_type_set");
            default:
                return "";
        }
    }

}
