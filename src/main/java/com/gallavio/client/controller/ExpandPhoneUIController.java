/*
 * Drives a screen that frees device storage by moving a widget through a fixed set of display
 * states: it checks connectivity, waits for or schedules a sync of the space-saver plugins,
 * estimates freeable space, asks for confirmation, then runs the clean operation as a task on the
 * network task executor. Refresh start and completion events arrive from a RefreshMessageHandler
 * created in the constructor. A started refresh shows sync progress, a clean finish launches the
 * widget's space-update task, and a fatal refresh or any failed space-saver report opens a
 * retry/cancel dialog. The estimate and the deletion result are kept in two fields that the
 * message builders read, so an estimate must be received before the compute step finishes or the
 * confirmation is shown.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.GallavioSourceReport;
import com.gallavio.client.engine.RefreshMessageHandler;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.ExpandPhoneWidget;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Acts as the refresh listener for its own handler, so refresh callbacks can change the screen at
 * any point while the handler is live.
 */
public class ExpandPhoneUIController implements RefreshMessageHandler.RefreshListener {

    private static final String TAG_LOG = ExpandPhoneUIController.class.getSimpleName();

    /**
     * The states the screen can show; UNDEFINED exists only until the first onUiReady, and
     * setState ignores a request for the state already current.
     */
    enum State {
        UNDEFINED,
        WELCOME,
        PROGRESS_COMPUTING,
        SPACE_COMPUTED,
        PROGRESS_DELETING,
        PROGRESS_SYNCING,
        ITEMS_DELETED,
        ITEMS_UNDELETABLE
    }

    /**
     * The handler is built around the Controller singleton, so Controller must already be
     * initialised when a controller is constructed.
     */
    public ExpandPhoneUIController(ExpandPhoneWidget widget) {
        expandPhoneWidget = widget;
        messageHandler = new RefreshMessageHandler(Controller.getInstance());
        messageHandler.setRefreshListener(this);
    }

    private final ExpandPhoneWidget expandPhoneWidget;
    private final RefreshMessageHandler messageHandler;
    /**
     * Null until onReceiveSpaceSaverInfo runs; onPostComputeFreeableSpace, the SPACE_COMPUTED
     * branch, onPostClearSpace and displayClearSpacePopup read it without a null check.
     */
    protected SpaceSaverInfo lastEstimatedInfo;
    /**
     * Set by the cleanup task; may be null, so readers check it first.
     */
    protected SpaceSaverInfo lastDeletionInfo;
    protected State state = State.UNDEFINED;

    protected State getState() {
        return state;
    }

    /**
     * Without a connection it returns with the state unchanged. If a refresh is already running it
     * only shows sync progress and lets refreshCompleted carry the flow on; otherwise it hands off
     * to the widget's check task.
     */
    public void startFlow() {
        if (!checkAndHandleNoConnection()) return;
        if (isSyncInProgress()) {
            setState(State.PROGRESS_SYNCING);
        } else {
            setState(State.PROGRESS_COMPUTING);
            expandPhoneWidget.launchCheckIfSyncIsNeededTask();
        }
    }

    @Override
    public void refreshStarted() {
        onStartSync();
    }

    /**
     * A fatal refresh fails at once. Otherwise only reports from plugins in the space-saver list
     * count: a failed report for a plugin outside that list is ignored, while a single failed
     * report for a listed plugin opens the error dialog.
     */
    @Override
    public void refreshCompleted(Hashtable<RefreshablePlugin,
            Vector<GallavioSourceReport>> reports, boolean fatal, boolean cancelled) {
        if (fatal) {
            onFailedSync();
            return;
        }

        List<RefreshablePlugin> pluginsToSync = getPluginsToSync();
        for (RefreshablePlugin refreshablePlugin : reports.keySet()) {
            if (pluginsToSync.contains(refreshablePlugin)) {
                Vector<GallavioSourceReport> pluginReports = reports.get(refreshablePlugin);
                for (GallavioSourceReport rep : pluginReports) {
                    if (!rep.getSuccess()) {
                        onFailedSync();
                        return;
                    }
                }
            }
        }
        onEndSync();
    }

    /**
     * Persists the alert preference straight into the configuration; nothing is held locally.
     */
    public void onCheckboxClicked(boolean checked) {
        Controller.getInstance().getConfiguration().setExpandPhoneAlertEnabled(checked);
    }

    /**
     * The checkbox is refreshed from configuration each time. The first call shows the welcome
     * screen, a call while on WELCOME changes nothing, and any other state restarts the flow so
     * progress is shown again after the UI is rebuilt.
     */
    public void onUiReady() {
        expandPhoneWidget.setExpandPhoneAlertCheckbox(
                Controller.getInstance().getConfiguration().isExpandPhoneAlertEnabled());
        if (state == State.UNDEFINED) {
            setState(State.WELCOME);
        } else if (state != State.WELCOME) {
            startFlow();
        }
    }

    /**
     * Returns false when no connection is available, passing the localised no-connection text to
     * the display manager along with the widget's screen.
     */
    protected boolean checkAndHandleNoConnection() {
        String message = Controller.getInstance().getLocalization().getLanguage("no_connection_toast");
        if (! Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage(
                expandPhoneWidget.getScreen(), message)) {
            return false;
        }
        return true;
    }

    protected boolean isSyncInProgress() {
        return Controller.getInstance().getRefreshTrigger().isRefreshInProgress();
    }

    /**
     * Asks the refresh trigger whether any space-saver plugin needs a sync. If so, it schedules a
     * refresh for the ids of every plugin in the list, not just those reported, and returns true
     * so the refresh callbacks drive the next step. Otherwise it launches the space update
     * directly and returns false.
     */
    public boolean checkAndPerformSync() {
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        plugins.addAll(getPluginsToSync());
        if (!Controller.getInstance().getRefreshTrigger().checkIfSyncsAreRequired(false, plugins, false).isEmpty()) {
            ArrayList<Integer> changedPluginIds = new ArrayList<Integer>();
            for (RefreshablePlugin plugin : plugins) {
                changedPluginIds.add(plugin.getId());
            }
            PlatformFactory.createRefreshScheduler().schedule(true, changedPluginIds);
            return true;
        } else {
            expandPhoneWidget.launchUpdateSpaceTask();
            return false;
        }
    }

    private List<RefreshablePlugin> getPluginsToSync() {
        return PlatformFactory.getSpaceSaver().getPlugins();
    }

    ////////////// UI logic ////////////////////////

    /**
     * The cleanup operation has finished. We have to decide whether to
     * show the final result or an error.
     */
    public void onPostClearSpace() {
        // Success needs both a positive estimate and a positive deletion result; for example an
        // estimate of 5 MB with a deletion result of 0 leads to ITEMS_UNDELETABLE.
        boolean success =
                lastDeletionInfo != null && lastEstimatedInfo.getSpace() > 0
                        && lastDeletionInfo.getSpace() > 0;
        State nextState;
        if (success) {
            nextState = State.ITEMS_DELETED;
        } else {
            nextState = State.ITEMS_UNDELETABLE;
        }
        setState(nextState);
    }

    /**
     * We are about to start the cleanup operation - we have to show the progress bar
     */
    protected void onPreClearSpace () {
        // Called when the user confirms, before the cleanup task is scheduled, so progress is
        // visible while the task waits to run.
        setState(State.PROGRESS_DELETING);
    }


    public SpaceSaverInfo computeSpaceSaverInfo() {
        Log.trace(TAG_LOG, "computeSpaceSaverInfo()");
        // Delegates to the platform space saver.
        return PlatformFactory.getSpaceSaver().computeSpaceSaverInfo();
    }

    public void onReceiveSpaceSaverInfo(SpaceSaverInfo info) {
        Log.trace(TAG_LOG, "onReceiveSpaceSaverInfo(" + info + ")");
        lastEstimatedInfo = info;
    }

    /**
     * The size is the total across all sources, but the item count includes gallery sources only;
     * for example a gallery source with 12 items and another source with 4 gives ${N_ITEMS} = 12.
     */
    private String fillMessageWithSpaceSaverInfo (SpaceSaverInfo info, String text) {
        long size = info.getSpace();
        int nItems = 0;
        for (SpaceSaverSourceStatistics pluginStats : info.getSourcesStatistics()) {
            nItems += countGalleryItemsInSourceStatistics(pluginStats);
        }
        String sizeStr = StringUtil.getFileSizeAsHuman(Long.valueOf(size), Controller.getInstance().getLocalization());

        // String.replace substitutes every occurrence; placeholders missing from the text are
        // simply left out.
        text = text.replace("${SIZE}", sizeStr);
        text = text.replace("${N_ITEMS}", String.valueOf(nItems));
        text = fillMessageWithAppInfo(text);

        return text;
    }

    /**
     * Non-gallery sources contribute zero so the item count in messages covers gallery items only.
     */
    private int countGalleryItemsInSourceStatistics(SpaceSaverSourceStatistics pluginStats) {
        // 2048 is the gallery plugin type
        if (pluginStats.getSourcePluginType() != RefreshablePluginManager.GALLERY_ID) {
            return 0;
        } else {
            return pluginStats.getCount();
        }
    }

    public void onPreComputeFreeableSpace() {
        Log.trace(TAG_LOG, "onPreComputeFreeableSpace()");
        setState(State.PROGRESS_COMPUTING);
    }

    public void onPostComputeFreeableSpace() {
        Log.trace(TAG_LOG, "onPostComputeFreeableSpace()");
        // A zero estimate skips the confirmation step; ITEMS_DELETED then picks its text from
        // lastDeletionInfo, which is null before any cleanup and so yields the zero-space message.
        if (lastEstimatedInfo.getSpace() == 0) {
            setState(State.ITEMS_DELETED);
        } else {
            setState(State.SPACE_COMPUTED);
        }
    }

    public void displayClearSpacePopup() {
        // Cancelling runs an empty action, leaving the SPACE_COMPUTED view and its cleanup button
        // in place.
        Runnable cleanupOperation = getCleanupOperation();
        Runnable cancelOperation = new Runnable() {
            @Override
            public void run() {
                // do nothing
            }
        };

        // Ask for confirmation
        Localization localization = Controller.getInstance().getLocalization();
        // The confirmation text is built from the current estimate, so its size and item count
        // match the SPACE_COMPUTED screen.
        String message = fillMessageWithSpaceSaverInfo(lastEstimatedInfo,
                localization.getLanguage("expandphone_confirmation_message"));
        String cleanupLabel = localization.getLanguage("dialog_continue");
        String cancelLabel = localization.getLanguage("dialog_cancel");
        Controller.getInstance().getDisplayManager().askGeneralTwoAnswersQuestion(
                expandPhoneWidget.getScreen(), message, cleanupOperation, cleanupLabel,
                cancelOperation, cancelLabel, 0L);
    }

    private Runnable getCleanupOperation() {
        return new Runnable() {
            @Override
            public void run() {
                onPreClearSpace();
                Controller.getInstance().getNetworkTaskExecutor().scheduleTask(new BasicTask() {
                    @Override
                    public void run() {
                        // The deletion result is stored before onPostClearSpace, which reads it to
                        // choose between ITEMS_DELETED and ITEMS_UNDELETABLE.
                        lastDeletionInfo = PlatformFactory.getSpaceSaver().performCleanOperation();
                        onPostClearSpace();
                    }

                    @Override
                    public String getId() {
                        return ExpandPhoneUIController.class.getSimpleName()+getClass().getSimpleName();
                    }
                });
            }
        };
    }

    ////////////// UI Widget manipulation ////////////////////////

    private void hideAllViews() {
        expandPhoneWidget.setSpaceComputedVisible(false);
        expandPhoneWidget.setWelcomeScreenVisible(false);
        expandPhoneWidget.setCleanupButtonVisible(false);
        expandPhoneWidget.setCleanupPerformedVisible(false);
        expandPhoneWidget.setCleanupPerformedVisible(false);
        expandPhoneWidget.setProgressVisible(false);
    }

    /**
     * The early return means re-entering the current state neither redraws nor re-reads the
     * estimate; UNDEFINED and any unlisted state fall through with every view hidden.
     */
    protected void setState(State state) {
        if (this.state == state) return;
        this.state = state;
        hideAllViews();
        String text;
        switch (state) {
            case WELCOME:
                expandPhoneWidget.setWelcomeScreenVisible(true);
                text = Controller.getInstance().getLocalization().getLanguage("expandphone_welcome_text");
                text = fillMessageWithAppInfo(text);
                expandPhoneWidget.setWelcomeScreenMessage(text);
                break;
            case PROGRESS_COMPUTING:
                expandPhoneWidget.setProgressVisible(true);
                text = Controller.getInstance().getLocalization().getLanguage("expandphone_progress_message_computing");
                expandPhoneWidget.setProgressMessage(text);
                break;
            case PROGRESS_DELETING:
                expandPhoneWidget.setProgressVisible(true);
                text = Controller.getInstance().getLocalization().getLanguage("expandphone_progress_message_deleting");
                expandPhoneWidget.setProgressMessage(text);
                break;
            case ITEMS_DELETED:
                // Zero when no deletion result exists, so ITEMS_DELETED reached from a zero
                // estimate shows the zero-space text.
                long determineDeletedSpace = determineDeletedSpace();
                if (determineDeletedSpace == 0) {
                    text = Controller.getInstance().getLocalization().getLanguage(
                            "expand_phone_screen_freeable_space_is_zero");
                } else {
                    text = fillMessageWithSpaceSaverInfo(lastDeletionInfo,
                            Controller.getInstance().getLocalization().getLanguage(
                                    "expand_phone_free_space_completed_message"));
                }
                expandPhoneWidget.setCleanupPerformedVisible(true);
                expandPhoneWidget.setCleanupPerformedMessage(text);
                break;
            case ITEMS_UNDELETABLE:
                expandPhoneWidget.setCleanupPerformedVisible(true);
                text = Controller.getInstance().getLocalization().getLanguage("expandphone_completed_error_message");
                expandPhoneWidget.setCleanupPerformedMessage(text);
                break;
            case SPACE_COMPUTED:
                text = fillMessageWithSpaceSaverInfo(lastEstimatedInfo,
                        Controller.getInstance().getLocalization().getLanguage("expand_phone_screen_freeable_space"));
                expandPhoneWidget.setSpaceComputedVisible(true);
                expandPhoneWidget.setFreeableSpaceMessage(text);
                // The cleanup button appears only in this state, so the confirmation popup can
                // only follow a computed, non-zero estimate.
                expandPhoneWidget.setCleanupButtonVisible(true);
                break;
            case PROGRESS_SYNCING:
                expandPhoneWidget.setProgressVisible(true);
                text = Controller.getInstance().getLocalization().getLanguage("expandphone_progress_message_syncing");
                expandPhoneWidget.setProgressMessage(text);
                break;
            default:
                break;
        }
    }

    private String fillMessageWithAppInfo(String text) {
        // Substitutes the localised app name for every ${APP_NAME} placeholder; used by both the
        // welcome text and the space messages.
        return StringUtil.replaceAll(text, "${APP_NAME}",
                Controller.getInstance().getLocalization().getLanguage("app_name"));
    }

    private long determineDeletedSpace() {
        return lastDeletionInfo != null ? lastDeletionInfo.getSpace() : 0L;
    }

    private void onFailedSync() {
        DialogManager dialogManager = PlatformFactory.getDialogManager();
        Localization localization = Controller.getInstance().getLocalization();
        // Alert with no title: retry reruns startFlow, which repeats the connection check, and
        // cancel closes the screen.
        dialogManager.showAlertDialog(expandPhoneWidget.getScreen(), null,
                localization.getLanguage("expand_phone_sync_error_message"),
                localization.getLanguage("expand_phone_sync_error_retry_action"),
                new Runnable() {
                    @Override
                    public void run() {
                        startFlow();
                    }
                },
                localization.getLanguage("expand_phone_sync_error_cancel_action"),
                new Runnable() {
                    @Override
                    public void run() {
                        expandPhoneWidget.closeScreen();
                    }
                });
    }

    private void onEndSync() {
        // While the welcome screen is up, a sync finishing in the background must not jump the
        // screen forward into the space update.
        if (state == State.WELCOME) {
            return;
        }
        expandPhoneWidget.launchUpdateSpaceTask();
    }

    private void onStartSync() {
        // Same guard as onEndSync, so a refresh started elsewhere does not replace the welcome
        // screen with sync progress.
        if (state == State.WELCOME) {
            return;
        }
        setState(State.PROGRESS_SYNCING);
    }

    public void onLearnMoreClicked() {
        Screen screen = expandPhoneWidget.getScreen();
        DialogManager dialogManager = PlatformFactory.getDialogManager();
        String title = Controller.getInstance().getLocalization().getLanguage("expandphone_learn_more_title");
        String content = Controller.getInstance().getLocalization().getLanguage("expandphone_learn_more_main_content");
        String close = Controller.getInstance().getLocalization().getLanguage("expandphone_learn_more_close");
        // The app name is substituted into both title and content before the single-button dialog
        // is shown.
        dialogManager.showAlertDialog(screen,
                fillMessageWithAppInfo(title), fillMessageWithAppInfo(content), close);
    }


}
