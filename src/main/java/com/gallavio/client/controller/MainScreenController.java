/*
 * Coordinates the app's main screen. It builds the bottom bar items from the customization's tab
 * names and switches widget tabs through the abstract showWidgetPlatform. Side menu choices open
 * child screens only after the drawer has finished closing. It listens on the bus for refresh,
 * error and success messages: it collects per-source storage errors while a refresh runs and acts
 * on them when the refresh ends. It also shows crouton and dialog warnings for a full server and
 * for cloud service connection errors. The constructor registers the bus handlers and a quota
 * subscription, which onDestroy releases. mainScreen is replaced by onResume and setMainScreen,
 * and a null mainScreen means the screen is not in the foreground.
 */
package com.gallavio.client.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.picoftheday.PicOfTheDayManager;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.monitor.Monitorable;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.Service;
import com.gallavio.client.services.ServicesUtils;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.MainScreen;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Scrollable;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.RefreshablePluginView;
import com.gallavio.client.ui.view.SourcePagerView;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.dal.NewHighlightsRepository;
import com.gallavio.dal.PromotedPlanRepository;
import com.gallavio.functional.Optional;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.ui.common.INavigationManager;
import com.gallavio.ui.common.NavigationManager;
import com.gallavio.util.BottomBarIndex;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Base class for all the main screen controllers.
 */
public abstract class MainScreenController implements ScreenController, BusMessageHandler {

    /**
     * Logging tag
     */
    private static final String TAG_LOG = "MainScreenController";

    /** Widgets that can be shown in the main screen */
    public enum WidgetId {
        /**
         * Constant names must match the customization's bottom bar tab names exactly, because
         * getBottomBarItems turns each configured name into a constant with WidgetId.valueOf.
         */
        GALLERY_WIDGET,
        MUSIC_WIDGET,
        DOCS_WIDGET,
        HIGHLIGHT_WIDGET,
        FAMILY_WIDGET
    }

    /** Trigger the retrieval of the remote email */
    private class CheckRemoteEmailTask extends BasicTask {
        /**
         * Reads the profile through getUserProfileWithoutCall. When a profile exists, it clears
         * the post-upgrade flag and marks the email request pending only if the stored email is
         * null or empty, then saves. When the profile is null, nothing is written, so the check is
         * queued again on a later first init.
         */
        @Override
        public void run() {
            ProfileHelper helper = new ProfileHelper(controller);
            try {
                ProfileModel userProfile = helper.getUserProfileWithoutCall();
                if (userProfile != null) {
                    boolean emailRequestPending = true;
                    if (StringUtil.isNullOrEmpty(userProfile.getUseremail())) {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "User email is not set, will ask at next application start");
                        }
                    } else {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "User email is set, no need to ask at next application start");
                        }
                        emailRequestPending = false;
                    }
                    // The post-upgrade flag is cleared in both branches, so once a profile is
                    // found initScreen stops scheduling this task.
                    configuration.setEmailRequestPostUpgradePending(false);
                    configuration.setEmailRequestPending(emailRequestPending);
                    configuration.save();
                }
            } catch (Exception e) {
                // Any failure leaves both flags as they were, so the post-upgrade flag stays set
                // and the check is retried on a later first init.
                Log.info(TAG_LOG, "Cannot get user profile, will retry later", e);
            }
        }

        /**
         * Every instance returns the same constant id; initScreen passes a fresh instance to
         * findTask before scheduling.
         */
        @Override
        public String getId() {
            return "CheckRemoteEmailTask";
        }
    }

    /** Bottom bar items */
    private Vector<WidgetListItem> bottomBarItems;
    /**
     * Index into getBottomBarItems of the selected item, starting at 0; isHomeRefreshableView
     * compares it with the home widget's position.
     */
    private int selectedBottomBarItem = 0;

    /**
     * Sources whose failed sync left status 154 during the current refresh. The list is emptied
     * when a refresh starts (message code 3) and checked when it ends (code 4).
     */
    private final Vector<RefreshablePlugin> localStorageFullSources = new Vector<RefreshablePlugin>();
    /**
     * Set by prepareRefresh when any media source last ended with status 154. While true,
     * displayStorageLimitWarning skips its dialog but still notifies the controller.
     */
    protected boolean dontDisplayStorageLimitWarning = false;
    /**
     * Cleared right after the storage dialog is shown, so the next ErrorNotification shows no
     * crouton; receiveMessage sets it back to true after every error message.
     */
    protected boolean showCrouton = true;

    /** MainScreen */
    protected MainScreen mainScreen;
    /** Configuration */
    protected final Configuration configuration;
    /** Display manager */
    protected final DisplayManager displayManager;
    /** Refreshable plugin manager */
    protected final RefreshablePluginManager refreshablePluginManager;
    /** Localization */
    protected final Localization localization;
    /** Customization */
    protected final Customization customization;
    /** Notification controller */
    protected final NotificationController notificationController;
    /** Navigation manager */
    protected final INavigationManager navigationManager;
    /** Controller */
    protected final Controller controller;

    protected NetworkStatus networkStatus;

    /**
     * Holds the server-full subscription made in the constructor until onDestroy disposes it.
     */
    private final CompositeDisposable compositeDisposable;

    /** Bottom bar item bound to a widget */
    public static class WidgetListItem extends ListItem {
        private WidgetId widgetId;

        public WidgetListItem(String name, int drawableId, Runnable r, WidgetId widgetId) {
            super(name, drawableId, r);
            this.widgetId = widgetId;
        }

        public WidgetId getWidgetId() {
            return widgetId;
        }
    }

    /** List of tabs */
    protected Vector<Widget> tabs = new Vector<Widget>();

    /** Current tab */
    protected Widget currentTab = null;

    /**
     * Set whenever a child screen or activity is opened from here, so that the next onResume does
     * not start an automatic refresh; onResume clears it again.
     */
    private boolean childScreenShown = false;

    /**
     * All collaborators except the navigation manager and the network status are taken from the
     * controller. Bus registration happens here and is undone only in onDestroy, so an instance
     * keeps receiving messages until it is destroyed.
     */
    public MainScreenController(Controller controller, MainScreen mainScreen, NetworkStatus networkStatus,
                                INavigationManager navigationManager) {
        this.mainScreen = mainScreen;
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
        this.refreshablePluginManager = controller.getRefreshablePluginManager();
        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();
        this.notificationController = controller.getNotificationController();
        this.navigationManager = navigationManager;
        this.controller = controller;
        this.networkStatus = networkStatus;

        registerAsMessageHandler();
        compositeDisposable = new CompositeDisposable();
        // The server-full stream ends once mainScreen is null. It keeps only true values and lets
        // at most one through every ten minutes. A value is dropped while a plan migration is in
        // progress, and otherwise the dialog is shown on the main thread. Example: full signals at
        // minute 0 and minute 5 produce one dialog; a signal at minute 12 can produce another.
        compositeDisposable.add(UploadsNotification.getInstance().getServerFull()
                .takeUntil(isFull -> this.mainScreen == null)
                .filter(isFull -> isFull)
                .throttleFirst(10L, TimeUnit.MINUTES)
                .flatMap(isFull -> isSubscriptionInProgress())
                .filter(isSubscriptionInProgress -> !isSubscriptionInProgress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isFull -> showOverQuotaDialog(), RXUtils.LOG_ERROR));
    }

    /**
     * Runs the item's action only when the position changes; tapping the already selected position
     * does nothing here. Example: with item 0 selected, position 2 runs item 2's action, which
     * calls showDetailedSourceScreen for that item's widget.
     */
    public void onBottomBarItemSelected(int position) {
        if (selectedBottomBarItem != position) {
            selectedBottomBarItem = position;
            getBottomBarItems().get(position).getAction().run();
        }
    }

    /**
     * Only a tab that implements Scrollable reacts; any other tab ignores the reselection.
     */
    public void onBottomBarItemReselected() {
        if (currentTab instanceof Scrollable) {
            ((Scrollable) currentTab).scrollToTop();
        }
    }

    /**
     * The two invite kinds are checked independently. If both a family token and a label invite
     * are pending, the family widget is shown first and then the shared screen opens.
     */
    public void handleInvites() {
        String familyToken = FamilyHelper.getInstance().getPendingFamilyInviteToken();
        if (StringUtil.isNotNullNorEmpty(familyToken)) {
            Log.info(TAG_LOG, () -> "invite found for family, going to family widget");
            showDetailedSourceScreen(WidgetId.FAMILY_WIDGET);
        }

        if (Controller.getGlobalProperties().containsKey(Controller.GlobalProperty.JOIN_LABEL)) {
            Log.info(TAG_LOG, "invite found for label, going to shared screen");
            handleJoinedAlbumInvite();
        }
    }

    /**
     * Copies the token, source name and source types from the JSON stored under JOIN_LABEL into
     * their own global properties, then removes JOIN_LABEL and opens the shared screen. Malformed
     * JSON is only logged and JOIN_LABEL stays in place, so the next call tries again.
     */
    private void handleJoinedAlbumInvite() {
        String joinLabelString = Controller.getGlobalProperties()
                .get(Controller.GlobalProperty.JOIN_LABEL);
        try {
            JSONObject json = new JSONObject(joinLabelString);

            // optString with a null fallback gives null for a missing key, so a missing field
            // leaves any property value set earlier unchanged.
            String joinToken = json.optString("joinLabelToken", null);
            if (joinToken != null) {
                Controller.getGlobalProperties().put(Controller.GlobalProperty.JOIN_LABEL_TOKEN, joinToken);
            }

            String name = json.optString("sourceName", null);
            if (name != null) {
                Controller.getGlobalProperties().put(Controller.GlobalProperty.JOIN_LABEL_NAME, name);
            }

            String sourceTypes = json.optString("sourceTypes", null);
            if (sourceTypes != null) {
                Controller.getGlobalProperties().put(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES,
                        sourceTypes);
            }

            Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL);
            displayManager.showScreen(Controller.ScreenID.SHARED_SCREEN_ID);
        } catch (JSONException e) {
            Log.error(TAG_LOG, () -> "Error while parsing JOIN_LABEL token: " + joinLabelString, e);
        }
    }

    public void showPromotedPlanPage() {
        Controller.getInstance().getDisplayManager().showScreen(
                Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID);
    }

    /**
     * Reports whether a plan migration is in progress, but only when subscriptions are enabled and
     * the subscription button is available. Otherwise it emits false, so the constructor's stream
     * does not suppress the quota dialog.
     */
    private ObservableSource<? extends Boolean> isSubscriptionInProgress()
            throws Exception {
        if (configuration.getSubscriptionsEnabled() && controller.getCustomization()
                .isSubscriptionButtonAvailable()) {
            return Observable.just(new SubscriptionHandler(configuration).getCurrentSubscriptionInfo()
                    .isMigrateToPlanInProgress());
        } else {
            return Observable.just(false);
        }
    }

    /**
     * Register to the Bus Service in order to receive important messages
     */
    private void registerAsMessageHandler() {
        // Each registration here has a matching unregister call in unregisterAsMessageHandler,
        // which onDestroy runs.
        BusService.registerMessageHandler(RefreshMessage.class, this);
        BusService.registerMessageHandler(ErrorNotification.class, this);
        BusService.registerMessageHandler(SuccessNotification.class, this);
        BusService.registerMessageHandler(DownloadTaskMessage.class, this);
        BusService.registerMessageHandler(UploadTaskMessage.class, this);
    }

    /**
     * Built lazily once, in the order of the customization's tab names. The positions used by the
     * bottom bar, getWidgetIdPosition and selectedBottomBarItem all index this vector. valueOf
     * throws IllegalArgumentException for a name that matches no WidgetId.
     */
    public Vector<WidgetListItem> getBottomBarItems() {
        if (bottomBarItems == null) {
            bottomBarItems = new Vector<WidgetListItem>();

            for (String widgetId : Controller.getInstance().getCustomization().getBottomBarTabNames()) {
                bottomBarItems.add(createFromWidgetId(WidgetId.valueOf(widgetId)));
            }
        }
        return bottomBarItems;
    }

    /**
     * Maps each WidgetId to its BottomBarIndex. The default branch is not reached by the five
     * current constants, but it throws if a constant is added without a case here.
     */
    private WidgetListItem createFromWidgetId(WidgetId widgetId) {
        switch (widgetId) {
            case HIGHLIGHT_WIDGET:
                return createListItemFromIndex(BottomBarIndex.Highlights);
            case GALLERY_WIDGET:
                return createListItemFromIndex(BottomBarIndex.Gallery);
            case DOCS_WIDGET:
                return createListItemFromIndex(BottomBarIndex.Files);
            case MUSIC_WIDGET:
                return createListItemFromIndex(BottomBarIndex.Music);
            case FAMILY_WIDGET:
                return createListItemFromIndex(BottomBarIndex.Family);
            default: {
                throw new RuntimeException("Error in createFromWidget. Invalid widgetId: " + widgetId);
            }
        }
    }

    /**
     * Linear search that returns -1 when the widget is not on the bottom bar; callers check for -1
     * before moving the bar selection. Example: with items GALLERY, HIGHLIGHT, the highlight
     * widget gives 1 and the family widget gives -1.
     */
    public int getWidgetIdPosition(final WidgetId widgetId) {
        Vector<WidgetListItem> items = getBottomBarItems();
        for (int position = 0; position < items.size(); position++) {
            if (items.get(position).getWidgetId().equals(widgetId)) {
                return position;
            }
        }
        return -1;
    }

    /** Create the MenuItem representing the item with the provided id */
    protected WidgetListItem createListItemFromIndex(BottomBarIndex pluginIndex) {
        // When no plugin is registered for this index, the label falls back to the localized title
        // key. With neither a plugin nor a key, the method returns null instead of an item.
        RefreshablePlugin p = refreshablePluginManager.getRefreshablePlugin(pluginIndex.getPluginId());
        if (p == null) {
            if (pluginIndex.getTitleKey() != null) {
                String title = localization.getLanguage(pluginIndex.getTitleKey());
                return (createListItem(title, pluginIndex.getWidgetId()));
            } else {
                return null;
            }
        }
        return (createListItem(p.getBottomBarLabel(), pluginIndex.getWidgetId()));
    }

    /**
     * The action captures widgetId, so running the item later shows that widget's screen. The icon
     * comes from getIconForWidget, which returns 0 unless a subclass overrides it.
     */
    protected WidgetListItem createListItem(String title, final WidgetId widgetId) {
        Runnable showHomepageRunnable = () -> { showDetailedSourceScreen(widgetId); };

        return new WidgetListItem(title, getIconForWidget(widgetId), showHomepageRunnable, widgetId);
    }

    protected abstract boolean isStoragePermissionGranted();

    /**
     * On the first init, the tab list and current tab are reset, the remote email check is queued
     * at most once, and the home view is shown. Every init then checks the audio player, the cloud
     * service errors and the modified or deleted items.
     */
    public void initScreen(boolean isFirst) {
        if (isFirst) {
            currentTab = null;
            tabs = new Vector<Widget>();

            if (configuration.getEmailRequestPostUpgradePending() && customization.isEmailRequestScreenEnabled()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Need to check if user set email on server");
                }
                TaskExecutor tasksExecutor = controller.getNetworkTaskExecutor();
                BasicTask checkEmailTask = new CheckRemoteEmailTask();
                // A fresh instance is scheduled only when findTask returns null, which keeps
                // repeated first inits from queueing the check twice.
                if (tasksExecutor.findTask(checkEmailTask) == null) {
                    tasksExecutor.scheduleTaskWithPriority(checkEmailTask, 0, 10);
                }
            }
        }
        if (isFirst) {
            showHomeView();
        }

        showOpenTrackScreenIfPlayerOngoing();
        showServiceCroutonWarningIfNeeded();

        updateModifiedAndDeletedItems();
    }

    /**
     * Gets the home view's widget ID
     */
    public static WidgetId getHomeViewId() {
        // Reads the customization on every call, so a change there moves both the home view and
        // the back press exit point.
        return Controller.getInstance().getCustomization().getHomeWidgetId();
    }

    private void updateModifiedAndDeletedItems() {
        if (!isStoragePermissionGranted()) {
            // Nothing to update without the storage permission
            return;
        }
        // The content resolver scan runs on a new plain thread, so initScreen returns without
        // waiting; no result comes back to this controller.
        new Thread(() -> controller.getContentResolver().getUpdateDeletedItems(controller.getRefreshablePluginManager(), controller)).start();
    }

    private void showServiceCroutonWarningIfNeeded() {
        // The services are loaded on the io scheduler and the warnings are shown on the main
        // thread; an error is only logged.
        Observable.fromCallable(() -> ServicesUtils.getCloudServices(controller))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(cloudServices -> showServiceCroutonWarningIfNeededFromServices(cloudServices),
                    e -> Log.error(TAG_LOG, () -> "error showing service crouton for services", e));
    }

    /**
     * Shows one permanent crouton for each service that has a connection error and import enabled.
     * Tapping a crouton opens a two-answer dialog, and its confirm action starts the reconnect
     * through a ServiceSettingsScreenController built without a screen.
     */
    private void showServiceCroutonWarningIfNeededFromServices(List<Service> services) {
        for (Service cloudService : services) {
            if (ServicesUtils.getServiceHasConnectionErrorAndImportEnabled(cloudService)) {
                String croutonMessage = localization.getLanguage("service_connection_error_crouton_text");
                // The same ${SERVICE_NAME} placeholder is filled in the crouton text and, later,
                // in the dialog text, so both name the same service.
                croutonMessage = StringUtil.replaceAll(croutonMessage, "${SERVICE_NAME}", cloudService.getDisplayName());
                CroutonContent croutonContent = new CroutonContent(croutonMessage,
                        CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
                croutonContent.setImage(CroutonContent.DEFAULT_IMAGE);
                croutonContent.setPermanent(true);
                croutonContent.setOnClickListener(new CroutonContent.OnClickListener() {
                    @Override
                    public boolean onClick(Screen sourceScreen) {
                        Runnable croutonConfirmRunnable = new Runnable() {
                            public void run() {
                                ServiceSettingsScreenController screenController =
                                        new ServiceSettingsScreenController(null, cloudService, controller);
                                screenController.reconnectOptionSelected();
                            }
                        };

                        String dialogMessage = localization.getLanguage("service_connection_error_dialog_text_message");
                        dialogMessage = StringUtil.replaceAll(dialogMessage, "${SERVICE_NAME}", cloudService.getDisplayName());
                        dialogMessage = StringUtil.replaceAll(dialogMessage, "${APP_NAME}", localization.getLanguage("app_name"));

                        String confirmString = localization.getLanguage("service_connection_error_dialog_button_text_reconnect");
                        String cancelString = localization.getLanguage("service_connection_error_dialog_button_text_cancel");

                        displayManager.askGeneralTwoAnswersQuestion(mainScreen, dialogMessage,
                                croutonConfirmRunnable, confirmString, null, cancelString, 0);

                        // The crouton is hidden as soon as the dialog opens, whichever answer is
                        // chosen later; returning true reports the click as handled.
                        displayManager.hideCrouton(croutonContent);
                        return true;
                    }
                });
                this.displayManager.showCrouton(croutonContent);
            }
        }
    }

    /**
     * Check if we should be landing on the audio player screen: if the audio player is active or has a track
     * currently queued to play, open it.
     */
    private void showOpenTrackScreenIfPlayerOngoing() {
        SourcePlugin audioPlugin = refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.MUSIC_ID);

        if (audioPlugin != null) {
            ItemPlayer itemPlayer = audioPlugin.getItemPlayer();

            // Opens the player screen when playback is pending or a play was requested. A missing
            // plugin, player or playback leaves the main screen as it is.
            if (itemPlayer != null && itemPlayer.getPlayback() != null && (
                    itemPlayer.getPlayback().getPlaybackMode() == Playback.PlaybackMode.PENDING ||
                            itemPlayer.isPlayRequested())) {
                displayManager.showScreen(Controller.ScreenID.OPEN_ITEM_SCREEN_ID, audioPlugin);
            }
        }
    }

    /**
     * Get the main screen
     */
    public MainScreen getMainScreen() {
        return this.mainScreen;
    }

    /**
     * Method called when the back button is pressed
     */
    public void backPressed() {
        // Nothing to do until a tab is shown
        if (currentTab == null) {
            return;
        }

        // A RefreshablePluginView handles the back press first; if it consumes the press, nothing
        // else changes. Otherwise, back from the home widget closes every tab and the main screen,
        // and back from any other widget returns to home.
        boolean hideActivity = true;
        if (currentTab instanceof RefreshablePluginView) {
            hideActivity = !((RefreshablePluginView) currentTab).onBackPressed();
        }
        if (hideActivity) {
            if (isHomeRefreshableView()) {
                closeAllTabsAndMainScreen();
            } else {
                showHomeView();
            }
        }

        // The session is reported even when the tab consumed the press, but not when no tab has
        // been shown yet.
        mainScreen.reportSessionToMonitor();
    }

    public boolean isHomeViewFocused() {
        return isHomeRefreshableView();
    }

    private boolean isHomeRefreshableView() {
        // If the home widget is not on the bottom bar, its position is -1 and never equals a
        // selected index, so back always returns to home instead of closing.
        return selectedBottomBarItem == getWidgetIdPosition(getHomeViewId());
    }

    private void closeAllTabsAndMainScreen() {
        closeAllTabs();
        closeMainScreen();
    }

    protected void closeMainScreen() {
        if (mainScreen != null) {
            mainScreen.close();
        }
    }

    abstract protected void closeTab(Widget tab);

    private void closeAllTabs() {
        // Each tab is closed through the subclass's closeTab before the main screen itself is
        // closed.
        if (getTabs() != null) {
            for (Widget tab: getTabs()) {
                closeTab(tab);
            }
        }
    }

    public SaveToResultReceiver getSaveToResultReceiver() {
        // Returns the save-to receiver of the pager's current grid controller, or null when no
        // pager tab with a grid and a controller is showing. The cast requires that controller to
        // be a FullSourceViewController.
        ThumbnailsGridView currentFullSourceTabView = getCurrentFullSourceView();
        if (currentFullSourceTabView != null) {
            FullSourceViewController c = (FullSourceViewController)(currentFullSourceTabView.getController());
            if (c != null) {
                return c.getSaveToResultReceiver();
            }
        }
        return null;
    }

    protected SourcePagerView getCurrentSourcePagerView() {
        if (currentTab instanceof SourcePagerView) {
            return (SourcePagerView) currentTab;
        } else {
            return null;
        }
    }

    /**
     * Returns the current full photo view, given two conditions are true: 1- the current Tab is a SourcePagerView,
     * and 2- the current view within said SourcePagerView is a ThumbnailsGridView
     */
    public ThumbnailsGridView getCurrentFullSourceView() {
        // Returns null unless the current tab is a SourcePagerView; after that, the result is
        // whatever the pager reports as its current tab view.
        SourcePagerView sourcePagerView = getCurrentSourcePagerView();
        if (sourcePagerView != null) {
            return sourcePagerView.getCurrentTabView();
        }
        return null;
    }

    /**
     * Returns the current thumbnail grid view, given this condition is true: the current Tab is a ThumbnailsGridView
     */
    public ThumbnailsGridView getCurrentThumbnailsGridView() {
        if (currentTab instanceof ThumbnailsGridView) {
            return (ThumbnailsGridView) currentTab;
        } else {
            return null;
        }
    }

    /**
     * Show the selective upload page
     */
    public void showSelectiveUpload(int sourceId) {
        // The plugin registered under sourceId is passed to the screen. Setting childScreenShown
        // keeps the following onResume from starting a refresh.
        SourcePlugin audioPlugin = refreshablePluginManager.getSourcePlugin(sourceId);

        displayManager.showScreen(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID, audioPlugin);
        childScreenShown = true;
        mainScreen.hideDrawer();
    }

    protected void displayStorageLimitWarning() {
        // The dialog is shown only in the foreground and only when prepareRefresh found no source
        // already at status 154; showing it also suppresses the next error crouton. The controller
        // is notified of the full client in every case.
        if (isInForeground() && !dontDisplayStorageLimitWarning) {
            String message = localization.getLanguage("message_storage_limit");
            controller.getDialogController().showOkDialog(mainScreen, message);
            showCrouton = false;
        }
        controller.notifyClientFull();
    }

    private void showOverQuotaDialog() {
        // Nothing is shown without a main screen. The title is an empty string in both branches.
        // With subscriptions enabled and the button available, the upgrade option calls
        // subscriptionUpgradePositiveAction and cancel does nothing; otherwise a plain OK alert is
        // shown.
        if (isInForeground()) {
            final String quotaDialogTitle = "";
            if (configuration.getSubscriptionsEnabled() && controller.getCustomization().isSubscriptionButtonAvailable()) {
                String message = localization.getLanguage("dialog_server_full_subscriptions_enabled");
                DialogManager dialogManager = PlatformFactory.getDialogManager();
                dialogManager.showAlertDialog(mainScreen, quotaDialogTitle, message,
                        localization.getLanguage("dialog_server_full_upgrade_option"),
                        this::subscriptionUpgradePositiveAction,
                        localization.getLanguage("dialog_cancel"),
                        () -> {
                            // Do nothing
                        });
            } else {
                String message = localization.getLanguage("dialog_server_full");
                DialogManager dialogManager = PlatformFactory.getDialogManager();
                DialogManager.AlertDialogConfig config = new DialogManager.AlertDialogConfig();
                config.message = message;
                config.positiveActionText = localization.getLanguage("dialog_ok");
                dialogManager.showAlertDialog(mainScreen, config);
            }
        }
    }

    private void subscriptionUpgradePositiveAction() {
        PromotedPlanRepository promotedPlanRepository = new PromotedPlanRepository();
        // blockingGet waits on the calling thread for the promoted plan. A non-null plan opens the
        // promoted plan screen; otherwise the subscription screen is opened for the main screen.
        if (promotedPlanRepository.getPromotedPlanImmediate().blockingGet() != null) {
            displayManager.showScreen(Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID);
        } else {
            // No promoted plan: show the subscription screen
            SubscriptionHelper.getNewInstance().showSubscriptionScreen(Optional.of(mainScreen));
        }
    }

    public void showSharedScreen() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "showSharedScreen");
        }
        showScreen(Controller.ScreenID.SHARED_SCREEN_ID);
    }

    public void showBlogScreen(Context context, Class<?> activity) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "showBlogScreen");
        }
        mainScreen.hideDrawer();
        // The activity is started from the drawer's idle runnable, so it launches only after the
        // drawer has finished closing.
        mainScreen.setDrawerIdleRunnable(() -> {
            NavigationManager navigationManager = new NavigationManager();
            navigationManager.startActivity(context, activity);
        });
        childScreenShown = true;
    }

    public abstract void showAccountSettingsScreen();

    public void showFreeUpStorageScreen() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "showFreeUpStorageScreen");
        }
        showScreen(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);
    }
    
    /**
     * Show the secure stuff page
     */
    public void showSecureStuffScreen () {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "showSecureStuffScreen");
        }
        showScreen(Controller.ScreenID.SECURE_STUFF_SCREEN_ID);
    }
    
    public void showThisDeviceScreen() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "showThisDeviceScreen");
        }
        showScreen(Controller.ScreenID.THIS_DEVICE_SELECTION_SCREEN_ID);
    }

    public void showMyConnectionsScreen() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "showMyConnectionsScreen");
        }
        Hashtable<String, String> uiParams = new Hashtable<String, String>();
        // This parameter tells the connections screen that it was opened from the side menu.
        uiParams.put("MY_CONNECTIONS", "FROM_SIDEMENU");
        showScreen(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID, uiParams);
    }

    /**
     * Hides the drawer first and defers the screen switch until the drawer is idle;
     * childScreenShown suppresses the refresh on the next onResume.
     */
    private void showScreen(final Controller.ScreenID screenId) {
        mainScreen.hideDrawer();
        mainScreen.setDrawerIdleRunnable(() -> Controller.getInstance().getDisplayManager().showScreen(screenId));
        childScreenShown = true;
    }

    private void showScreen(final Controller.ScreenID screenId, final Hashtable<String, String> uiParams) {
        mainScreen.hideDrawer();
        mainScreen.setDrawerIdleRunnable(() ->
                Controller.getInstance().getDisplayManager().showScreen(screenId, uiParams));
        childScreenShown = true;
    }

    /**
     * Runs triggerRefresh on the io scheduler and only logs errors, so callers such as onResume do
     * not wait for the scheduling to finish.
     */
    private void triggerRefreshAsync() {
        Completable.fromAction(() -> {triggerRefresh();})
                .subscribeOn(Schedulers.io())
                .subscribe(RXUtils.DO_NOTHING, RXUtils.LOG_ERROR);
    }

    private void triggerRefresh() {
        ArrayList<Integer> ids = refreshablePluginManager.getMediaRefreshablePluginIds();
        // prepareRefresh runs before anything is scheduled, so the storage flag reflects the last
        // status of the same ids that are about to refresh.
        prepareRefresh(ids);
        PlatformFactory.createRefreshScheduler().schedule(true, ids);
        PlatformFactory.createAutoImportScheduler().schedule(true);
    }

    /**
     * Clears the flag, then sets it again if any listed plugin ended its last sync with status
     * 154; ids with no plugin are skipped. Example: for ids [1, 2] where plugin 2 is at 154, the
     * flag ends up true; for an empty list it stays false.
     */
    public void prepareRefresh(ArrayList<Integer> ids) {
        dontDisplayStorageLimitWarning = false;
        for (Integer id : ids) {  
            RefreshablePlugin source = refreshablePluginManager.getRefreshablePlugin(id);

            if (source != null) {
                if (source.getConfig().getLastSyncStatus() == 154) {
                    dontDisplayStorageLimitWarning = true;
                }
            }
        }
    }

    /**
     * Show the "Configuration" page
     */
    public void showConfigurationScreen() {
        showScreen(Controller.ScreenID.CONFIGURATION_SCREEN_ID);
    }

    /**
     * Foreground here only means a main screen is attached; onResume sets one, while
     * setMainScreen(null) and onDestroy clear it.
     */
    public boolean isInForeground() {
        return mainScreen != null;
    }

/** ScreenController methods */
    /**
     * The screen this controller manages has been paused
     */
    public void onPause() {
        // Notify the tabs that the screen has been paused
        for(Widget tab: getTabs()) {
            // Tabs are paused in list order; mainScreen is kept, so dialogs can still target it
            // while paused.
            tab.pause();
        }
    }

    /**
     * The screen this controller manages has been resumed
     */    
    public void onResume(Screen screen) {
        // The resumed screen replaces mainScreen before the tabs resume. A refresh starts only if
        // no child screen was opened since the last resume; the flag is then reset so the
        // following resume refreshes again.
        setMainScreen((MainScreen)screen);
        // Notify the tabs that the screen has been resumed
        for(Widget tab: getTabs()) {
            tab.resume();
        }
        if (!childScreenShown) {
            triggerRefreshAsync();
        }
        childScreenShown = false;
        notificationController.enableNotifications();

        showLastCrouton();
    }

    protected void showLastCrouton() {
        getController().getDisplayManager().showLastCrouton();
    }
    
    /**
     * Set the screen managed by this controller. Can be set to null to give the events to nobody
     * (for example if the user is in another screen)
     */
    public void setMainScreen(MainScreen screen) {
        this.mainScreen = screen;
    }

    public void setChildShown() {
        childScreenShown = true;
    }
    
    public void onDestroy() {
        // Clearing the screen first makes isInForeground false and ends the quota stream at its
        // next value. The tabs are then destroyed and dropped, and finally the bus handlers and
        // the subscription are released.
        setMainScreen(null);
        for(Widget tab: getTabs()) {
            tab.destroy();
        }
        tabs = new Vector<Widget>();
        currentTab = null;
        unregisterAsMessageHandler();
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
    }

    /**
     * Unregister to the Bus Service.
     */
    private void unregisterAsMessageHandler() {
        BusService.unregisterMessageHandler(RefreshMessage.class, this);
        BusService.unregisterMessageHandler(ErrorNotification.class, this);
        BusService.unregisterMessageHandler(SuccessNotification.class, this);
        BusService.unregisterMessageHandler(DownloadTaskMessage.class, this);
        BusService.unregisterMessageHandler(UploadTaskMessage.class, this);
        BusService.unregisterMessageHandler(NewHighlightsChangedMessage.class, this);
    }
    
    protected void newWidgetCreated(Widget newTab) {
        // Each widget is added only once, so showing the same widget again does not repeat it in
        // the pause, resume and destroy loops.
        if (!getTabs().contains(newTab)) {
            getTabs().add(newTab);
        }
    }

    protected abstract Widget showWidgetPlatform(WidgetId widgetId);

    public void showHomeView() {
        showDetailedSourceScreen(getHomeViewId());
    }

    public void showDetailedSourceScreen(WidgetId widgetId) {
        // Passing -1 keeps whatever tab the pager already shows.
        showDetailedSourceScreen(widgetId, -1);
    }

    public void showDetailedSourceScreen(WidgetId widgetId, int tabIndex) {
        // For a source pager, any filter on its all tab is cancelled and the pager moves to
        // tabIndex when one is given. A Monitorable widget then reports its session, and the
        // widget is resumed. The bottom bar highlight moves only if the widget is on the bar.
        Widget widgetTab = showWidget(widgetId);
        if (widgetTab instanceof SourcePagerView) {
            SourcePagerView sourcePagerView = (SourcePagerView)widgetTab;
            // If the all tab view implementation supports search, then close the
            // search box
            ThumbnailsGridView allTabView = sourcePagerView.getAllTabView();
            if (allTabView != null) {
                ThumbnailsGridViewController allTabController = allTabView.getController();
                if (allTabController != null) {
                    allTabController.cancelFilter();
                }
            }
            if (tabIndex != -1) {
                sourcePagerView.setCurrentTab(tabIndex);
            }
        }
        if (widgetTab instanceof Monitorable) {
            ((Monitorable)widgetTab).reportSessionToMonitor();
        }
        // showWidgetPlatform must return a widget here, because resume is called on it without a
        // null check.
        widgetTab.resume();
        int position = getWidgetIdPosition(widgetId);
        if (position != -1) {
            mainScreen.onBottomBarPositionChanged(position);
        }
    }

    private Widget showWidget(WidgetId widgetId) {
        Log.debug(TAG_LOG, () -> "showing widget platform " + widgetId);
        // Opening the highlights widget marks the current picture of the day as old and clears the
        // new highlights on the io scheduler, without waiting for either to finish.
        if (widgetId == WidgetId.HIGHLIGHT_WIDGET) {
            Completable.fromAction(() -> {
                PicOfTheDayManager.getNewInstance().setCurrentPicOfTheDayAsOld();
                NewHighlightsRepository.getInstance().clear();
            }).subscribeOn(Schedulers.io()).subscribe();
        }

        // currentTab must be set before the action bar update, because the title is read from the
        // current tab.
        currentTab = showWidgetPlatform(widgetId);
        updateActionBarOnWidgetChanged();
        return currentTab;
    }

    public Widget getCurrentTab() {
        return currentTab;
    }

    public Vector<Widget> getTabs() {
        return tabs;
    }

    protected void updateActionBarOnWidgetChanged() {
        // The title comes first from the pager's current grid, then from a grid tab, and finally
        // falls back to the localized app name.
        ThumbnailsGridView fullView = getCurrentFullSourceView();
        if (fullView != null && fullView.getController() != null) {
            fullView.getController().updateActionBarTitle();
        } else {
            ThumbnailsGridView gridView = getCurrentThumbnailsGridView();
            if (gridView != null && gridView.getController() != null) {
                gridView.getController().updateActionBarTitle();
            } else {
                String title = localization.getLanguage("app_name");
                mainScreen.setTitle(title);
            }
        }
    }

    public void receiveMessage(BusMessage message) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "receiveMessage " + message);
        }

        if (message instanceof RefreshMessage) {
            RefreshMessage m = (RefreshMessage)message;

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG,"Received RefreshMessage " + m.getCode());
            }
            
            // Codes map to handlers: 0 for a source starting, 1 for a source ending, 2 for a
            // source failing, 3 for a full refresh starting (which also empties the storage error
            // list) and 4 for a full refresh ending. Any other code is ignored.
            switch (m.getCode()) {
                case 0:
                    sourceStarted(m.getRefreshablePlugin());
                    break;
                case 1:
                    sourceEnded(m.getRefreshablePlugin());
                    break;
                case 2:
                    sourceFailed(m.getRefreshablePlugin());
                    break;
                case 3:
                    localStorageFullSources.removeAllElements();
                    executeRefreshStartTasks();
                    break;
                case 4:
                    executeRefreshEndTasks();
                    break;
                default:
                    break;
            }

        } else if (message instanceof ErrorNotification) {
            ErrorNotification m = (ErrorNotification)message;
            // The flag is false only right after the storage dialog was shown, so the dialog and a
            // crouton for the same failure do not both appear.
            if (showCrouton) {
                CroutonContent content = m.toCroutonContent(localization);
                displayManager.showCrouton(content);
            }
            // Reset the showCrouton flag
            showCrouton = true;
            
            // We detect a synchronization error: reset the application launches count
            // so that the user will not be asked to rate the application when
            // the error notification is shown
            configuration.setInvitationToRateNumberOfLaunchesSinceLastPrompt(0);
            configuration.save();

        } else if (message instanceof SuccessNotification) {
            // We detect a synchronization completed: ask the user to rate the application
            if (mainScreen != null) {
                mainScreen.showInvitationToRate();
            }
        }
    }

    public void showGalleryAndScrollToItem(long itemId) {
        // The first post switches to the gallery's first tab on the main thread. The second post
        // runs after that switch has been processed, and only a Scrollable tab then scrolls to the
        // item.
        new Handler(Looper.getMainLooper()).post(() -> {
            showDetailedSourceScreen(WidgetId.GALLERY_WIDGET, 0);

            new Handler(Looper.getMainLooper()).post(
                    () -> {
                        if (currentTab instanceof  Scrollable) {
                            ((Scrollable) currentTab).scrollToItem(itemId);
                        }
                    });
        });
    }

    /**
     * Display the appropriate warning after the sync is finished: if some source failed
     * because the local storage is full, show the storage limit warning
     */
    protected void displayEndOfSyncWarnings() {
        // At least one source collected during this refresh is enough to warn once, however many
        // sources failed.
        if ((localStorageFullSources != null) && (localStorageFullSources.size() > 0)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG,"Notifying storage limit warning");
            }
            this.displayStorageLimitWarning();
        } 
    }
    
    /**
     * Check the status error code and if the sync failed because of client storage full,
     * store such info so that it can be later notified
     * @param source the source
     * @param errorCode the error code
     */
    protected void checkSourcesForStorageError(RefreshablePlugin source, int errorCode) {

        // Only status 154 is collected; a source that fails twice in one refresh is added twice,
        // which only changes the list size.
        if (errorCode == 154) {
            localStorageFullSources.addElement(source);
        } 
    }

    /**
     * This method is run every time the sync of all sources is started
     */
    protected void executeRefreshStartTasks() {
        clearErrors();
    }

    /**
     * This method is run every time the sync of all sources is finished
     */
    protected void executeRefreshEndTasks() {
        displayEndOfSyncWarnings();
    }

    /**
     * Called when the synchronization of a source starts
     * @param source the source
     */
    protected void sourceStarted(RefreshablePlugin source) {
    }

    /**
     * Called when the synchronization is over: save the source config
     * @param source
     */
    protected void sourceEnded(RefreshablePlugin source) {
        saveSourceConfig(source);
    }

    /**
     * A sync error has been detected: show an appropriate error
     * @param source
     */
    protected void sourceFailed(RefreshablePlugin source) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "sourceFailed");
        }
        //Check if is a storage problem
        int errorCode = source.getConfig().getLastSyncStatus();

        checkSourcesForStorageError(source, errorCode);

        // Statuses 143, 144 and 131 cause nothing beyond the storage check. Status 157 calls
        // showPaymentRequiredMessage, and 130 sends an InvalidCredentialsMessage with 403 on the
        // bus; any other status only reaches the storage check.
        if (errorCode != 143 &&
            errorCode != 144 &&
            errorCode != 131) {
            if (errorCode == 157) {
                showPaymentRequiredMessage();
            } else if (errorCode == 130) {
                InvalidCredentialsMessage bm = new InvalidCredentialsMessage(403);
                Bus.getInstance().sendMessage(bm);                
            }
        }
    }

    /**
     * Show the payment required message
     */
    protected void showPaymentRequiredMessage() {
        //Do nothing, platform specific
    }

    /**
     * @return Controller's instance
     */
    public Controller getController() {
        return this.controller;
    }

    /**
     * Save the source sync config
     */
    private void saveSourceConfig(RefreshablePlugin plugin) {
        // The sync config is saved before commit, so the commit includes what was just saved.
        plugin.getConfig().saveSourceSyncConfig();
        plugin.getConfig().commit();
    }

    public int getIconForWidget(WidgetId widgetId) {
        //Do nothing in base class
        return 0;
    }

    /**
     * Reports the side menu as a pause of the main screen followed by a resume under the side menu
     * title, and only when monitoring is enabled and the user allows it.
     */
    public void reportSideMenuOpenToMonitor() {
        if (controller != null) {
            if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
                Monitor monitor = controller.getMonitor();
                monitor.onActivityPaused(mainScreen);
                String title = controller.getLocalization().getLanguage("monitor_tag_activity_androidsidemenu");
                monitor.onActivityResumed(mainScreen, title, null);
            }
        }
    }

    public void clearErrors() {
        //Do nothing in base class
    }

    public void closeSlidingMenu() {
        if (mainScreen != null) {
            mainScreen.hideDrawer();
        }
    }

    public boolean runOnSeparateThread(){
        return false;
    }

    public void releaseWifi() {
    }

    public void showSearchPage(RefreshablePlugin plugin) {
        displayManager.showScreen(Controller.ScreenID.SEARCH_SCREEN_ID, plugin);
    }
}
