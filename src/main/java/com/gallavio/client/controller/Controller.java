/*
 * Central holder for the client's shared collaborators. The constructor stores the injected
 * configuration, customization, localization, repositories and UI managers, then builds the
 * dialog, notification and bandwidth-saver controllers that depend on them. Other code reaches the
 * active instance through getInstance, which asks PlatformFactory, and then uses its getters.
 * Several collaborators (media utilities, refresh trigger, labels, cache) are created lazily on
 * first request, while others stay null until a setter is called. Process-wide state lives in two
 * static fields: the global property map and the timestamp that throttles storage-full
 * notifications.
 */
package com.gallavio.client.controller;

import android.util.LruCache;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.WatchFolderController;
import com.gallavio.client.transfer.download.PendingDownloadRepository;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.ui.ActivityClassProvider;
import com.gallavio.util.ItemUploadRescheduler;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class Controller extends BasicController {

    private static final String TAG_LOG = "Controller";

    /**
     * Identifiers for the client's screens; this class declares them but does not switch on them.
     */
    public enum ScreenID {
        UNDEFINED_SCREEN_ID,
        SPLASH_SCREEN_ID,
        LOGIN_SCREEN_ID,
        SIGNUP_SCREEN_ID,
        EMAIL_REQUEST_SCREEN_ID,
        HOME_SCREEN_ID,
        SETTINGS_SCREEN_ID,
        ABOUT_SCREEN_ID,
        OPEN_ITEM_SCREEN_ID,
        SEND_ITEM_SCREEN_ID,
        ALL_SOURCES_RESUME_SCREEN_ID,
        NOTIFICATION_SCREEN_ID,
        SELECTIVE_UPLOAD_SCREEN_ID,
        SERVICE_AUTHENTICATOR_SCREEN_ID,
        DEV_SETTINGS_SCREEN_ID,
        WELCOME_SCREEN_ID,
        ACCOUNT_SETTINGS_SCREEN_ID,
        CHOOSE_SUBSCRIPTION_SCREEN_ID,
        LABEL_PICKER_SCREEN_ID,
        SAVE_TO_SCREEN_ID,
        RECEIVE_SHARE_SCREEN_ID,
        OAUTH2_WEBVIEW_SCREEN_ID,
        TRACK_PLAYBACK_QUESTION_SCREEN_ID,
        TERMS_OF_SERVICE_SCREEN_ID,
        DEBUG_TOOL_ID,
        ACCOUNT_SETTINGS_SCREEN_EDIT_PICTURE_ID,
        WEB_VIEW_SCREEN_ID,
        SERVICE_SETTINGS_SCREEN_ID,
        SERVICE_VIEW_CONNECTION_SCREEN_ID,
        SECURE_STUFF_SCREEN_ID,
        WEBVIEW_ERROR_SCREEN_ID,
        MY_CONNECTIONS_SCREEN_ID,
        INVITE_FAMILY_MEMBERS_SCREEN_ID,
        INTRODUCE_YOURSELF_SCREEN_ID,
        BASIC_EDIT_PROFILE_SCREEN_ID,
        PICK_ITEMS_FROM_SOURCE_SCREEN_ID,
        GET_CONTENT_FROM_SCREEN_ID,
        EXPAND_PHONE_SCREEN_ID,
        THIS_DEVICE_SELECTION_SCREEN_ID,
        WATCHFOLDER_SELECTION_SCREEN_ID,
        SOURCE_FILTERED_VIEW_SCREEN_ID,
        CONTACTS_SCREEN_ID,
        SEARCH_SCREEN_ID,
        RESET_SCREEN_ID,
        LABELS_SCREEN,
        OPEN_COLLECTION_SCREEN_ID,
        CONFIGURATION_SCREEN_ID,
        COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID,
        COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID,
        ALBUM_COLLECTION_SCREEN_ID,
        SET_COLLECTION_SCREEN_ID,
        JOIN_ALBUM_COLLECTION_SCREEN_ID,
        JOIN_SET_COLLECTION_SCREEN_ID,
        MONTAGE_SCREEN_ID,
        LABEL_MEMBERS_SCREEN_ID,
        SSO_LOGIN_SCREEN_ID,
        SHARED_SCREEN_ID,
        PIC_OF_THE_DAY_PREVIEW_SCREEN_ID,
        SMS_BACKUP_SCREEN,
        CALL_LOG_BACKUP_SCREEN,
        APP_LIST_BACKUP_SCREEN,
        FAMILY_INVITATION_INTERMEDIATE_SCREEN,
        PROMOTED_PLAN_SCREEN_ID,
        MOBILECONNECT_LOGIN_SCREEN,
        PRIVACY_WEBVIEW,
        APP_LIST_RESTORE_SCREEN
    }

    /**
     * Keys of the static map returned by getGlobalProperties, each mapped to a string value.
     */
    public enum GlobalProperty {
        PENDING_FAMILY_INVITE_TOKEN,
        GOTO_SCREEN,
        JOIN_LABEL,
        JOIN_LABEL_SHOW_SHARED,
        JOIN_LABEL_TOKEN,
        JOIN_LABEL_NAME,
        JOIN_LABEL_SOURCE_TYPES,
        CLOSE_MAIN_SCREEN_ON_RESUME,
        UNSUPPORTED_COMMAND
    }

    /**
     * Prevent the event to be sent with a delay less than the specified value
     */
    public static final long MIN_TIME_BETWEEN_CLIENT_FULL_NOTIFICATIONS = 2 * 1000;

    /**
     * Shared by every Controller instance in the process; null until the first getGlobalProperties
     * call creates it.
     */
    private static Map<GlobalProperty, String> globalProperties;
    /**
     * Both repositories are injected once and never reassigned, so their getters return the
     * constructor arguments.
     */
    private final PendingUploadRepository pendingUploadRepository;
    private final PendingDownloadRepository pendingDownloadRepository;

    /**
     * Static, so throttling applies across all instances; starting at 0 makes the first
     * notifyClientFull call send, since the current time is far more than two seconds after the
     * epoch.
     */
    private static long timeOfLastClientFullNotification = 0;

    /**
     * monitor, servicesImportMonitor, externalServices, devices and mainScreenController are not
     * set by the constructor; their getters return null until the matching setter runs or a
     * subclass assigns them.
     */
    private Monitor monitor;
    private WatchFolderController watchFolderController;
    private Store store;
    /**
     * Created on the first getCache call, not in the constructor.
     */
    private LruCache<String, Object> cache;
    private ActivityClassProvider activityClassProvider;

    /**
     * The application configuration object
     */
    protected final Configuration configuration;

    /**
     * The application customization object
     */
    protected final Customization customization;

    /**
     * The application localization object
     */
    protected final Localization localization;

    /**
     * The plugin loader
     */
    protected final RefreshablePluginManager refreshablePluginManager;

    protected final DialogController dialogController;

    protected BandwidthSaverController bandwidthSaverController;

    protected NetworkTaskExecutor networkTaskExecutor;

    /**
     * the manager that is responsible of the dialogs and notification
     */
    protected DisplayManager displayManager;

    protected MediaContentResolver contentResolver;

    protected RefreshTrigger refreshTrigger;
    private ItemUploadRescheduler uploadRescheduler;

    protected LogoutHandler logoutHandler;

    private ServicesImportMonitor servicesImportMonitor;

    protected ExternalServices externalServices;
    protected Devices devices;
    protected Labels labels;
    /**
     * Filled lazily by getMediaUtils from the subclass's createMediaUtils.
     */
    protected MediaUtils mediaUtils;
    protected MainScreenController mainScreenController;

    /**
     * Subclasses must create the extension of Controller.
     *
     * @param configuration        the application configuration object
     * @param customization        the application customization object
     * @param localization         the application localization object
     * @param refreshablePluginManager the plugin loader instance to use
     * @param displayManager       the manager that is responsible of the dialogs and notification
     * @param networkTaskExecutor     the manager for network tasks
     */
    public Controller (Configuration configuration, Customization customization, Localization localization,
                       RefreshablePluginManager refreshablePluginManager,
                       DisplayManager displayManager, NetworkTaskExecutor networkTaskExecutor,
                       MediaContentResolver contentResolver, WatchFolderController watchFolderController,
                       PendingUploadRepository pendingUploadRepository, PendingDownloadRepository pendingDownloadRepository,
                       Store store, ActivityClassProvider activityClassProvider) {
        // The plain assignments come first so every collaborator is in place before this object is
        // handed to the controllers built below.
        this.configuration = configuration;
        this.customization = customization;
        this.localization  = localization;
        this.refreshablePluginManager = refreshablePluginManager;

        this.networkTaskExecutor = networkTaskExecutor;

        this.displayManager = displayManager;
        this.contentResolver = contentResolver;
        this.watchFolderController = watchFolderController;
        this.pendingUploadRepository = pendingUploadRepository;
        this.pendingDownloadRepository = pendingDownloadRepository;
        this.store = store;
        this.activityClassProvider = activityClassProvider;

        // The DialogController needs an instance of the Controller already set
        dialogController = new DialogController(displayManager, this);

        // Built after dialogController, so when DialogController's constructor receives this,
        // bandwidthSaverController is still null.
        notificationController = new NotificationController(this);
        // Takes dialogController as an argument, which is why it must be created after it.
        bandwidthSaverController = new BandwidthSaverController(configuration, customization, dialogController, localization);
    }

    public PendingUploadRepository getPendingUploadRepository() {
        return pendingUploadRepository;
    }

    public PendingDownloadRepository getPendingDownloadRepository() {
        return pendingDownloadRepository;
    }

    public Monitor getMonitor() {
        return monitor;
    }

    public void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }


    /**
     * Creates the instance through createMediaUtils on first use and reuses it afterwards; if the
     * factory returns null, the next call tries again.
     */
    public MediaUtils getMediaUtils() {

        if (mediaUtils == null) {
            mediaUtils = createMediaUtils();
        }

        return mediaUtils;
    }

    /**
     * Each concrete controller supplies its platform's MediaUtils here.
     */
    abstract protected MediaUtils createMediaUtils();

    /**
     * Lazy like getMediaUtils; a trigger passed to setRefreshTrigger replaces the lazily built
     * one, or stops it from being built if it is set first.
     */
    public RefreshTrigger getRefreshTrigger() {
        if(refreshTrigger == null) {
            refreshTrigger = createRefreshTrigger();
        }
        return refreshTrigger;
    }

    /**
     * Overridable factory; the default trigger receives this controller.
     */
    protected RefreshTrigger createRefreshTrigger() {
        return new RefreshTrigger(this);
    }

    public void setRefreshTrigger(RefreshTrigger refreshTrigger) {
        this.refreshTrigger = refreshTrigger;
    }

    public void setLogoutHandler(LogoutHandler logoutHandler) {
        this.logoutHandler = logoutHandler;
    }

    /**
     * Both conditions must hold: the feature flag from customization and the user's stored consent
     * from configuration.
     */
    public boolean isMonitorFrameworkEnabledAndAllowedByUserToSentInformation() {
        // A monitor status of 1 means the user allowed sending information
        return (customization.isMonitorFrameworkEnabled() && configuration.getMonitorStatus() == 1);
    }

    public ServicesImportMonitor getServicesImportMonitor() {
        return servicesImportMonitor;
    }

    public void setServicesImportMonitor(ServicesImportMonitor servicesImportMonitor) {
        this.servicesImportMonitor = servicesImportMonitor;
    }

    public LogoutHandler getLogoutHandler() {
        return logoutHandler;
    }

    /**
     * Get a reference of the DialogController.
     */
    public DialogController getDialogController() {
        return dialogController;
    }

    /**
     * Get a reference of the DisplayManager.
     */
    public DisplayManager getDisplayManager() {
        return displayManager;
    }

    /**
     * Get a reference of the NetworkTaskExecutor.
     */
    public NetworkTaskExecutor getNetworkTaskExecutor() {
        return networkTaskExecutor;
    }

    public void setExternalServices(ExternalServices externalServices) {
        this.externalServices = externalServices;
    }


    public ExternalServices getExternalServices() {
        return externalServices;
    }

    public Devices getDevices() {
        return devices;
    }

    public void setDevices(Devices devices) {
        this.devices = devices;
    }

    public void setMainScreenController(MainScreenController mainScreenController) {
        this.mainScreenController = mainScreenController;
    }

    public MainScreenController getMainScreenController() {
        return this.mainScreenController;
    }

    public BandwidthSaverController getBandwidthSaverController() {
        return bandwidthSaverController;
    }

    /**
     * Retrieves the configuration.
     *
     * @return a reference of the current configuration.
     * @see com.gallavio.client.configuration.Configuration
     */
    public Configuration getConfiguration() {
        return this.configuration;
    }

    /**
     * Retrieves the customization.
     *
     * @return a reference of the current customization.
     * @see com.gallavio.client.customization.Customization
     */
    public Customization getCustomization() {
        return this.customization;
    }

    /**
     * Retrieves the localization.
     *
     * @return a reference to the current localization.
     */
    public Localization getLocalization() {
        return this.localization;
    }

    /**
     * Retrieves the refreshable plugin manager.
     *
     * @return a reference to the refreshable plugin manager.
     */
    public RefreshablePluginManager getRefreshablePluginManager() {
        return refreshablePluginManager;
    }

    /**
     * Shows a temporary error notification saying storage is full, but drops any call that comes
     * less than MIN_TIME_BETWEEN_CLIENT_FULL_NOTIFICATIONS after the last notification that was
     * sent.
     */
    public void notifyClientFull() {

        // Check if the notification is already sent
        long currentTime = System.currentTimeMillis();
        // Example: with the last send at 10,000 ms, a call at 11,500 ms gives 1,500 < 2,000 and is
        // skipped; a call at 12,000 ms gives 2,000, which is not less, so it is sent and becomes
        // the new reference time.
        if((currentTime - timeOfLastClientFullNotification) < MIN_TIME_BETWEEN_CLIENT_FULL_NOTIFICATIONS) {
            // The notification is already sent
            Log.debug(TAG_LOG, "Skipping repeated client full notification");
        } else {
            // Update the last timestamp and send notification
            timeOfLastClientFullNotification = currentTime;
            // Create client full notification
            String message = localization.getLanguage("message_storage_limit");
            // Title and message are looked up by key in the current localization, so their text
            // follows the selected language.
            String title = localization.getLanguage("notification_action_update");
            ErrorNotification notification = ErrorNotification.newInstance(title, message, ErrorNotification.PersistenceType.TEMPORARY);
            // Send notification
            notification.send();
        }
    }

    /**
     * Built once through the overridable createLabels and reused on later calls.
     */
    public Labels getLabels() {
        if (labels == null)
            labels = createLabels();
        return labels;
    }

    protected Labels createLabels(){
        return new Labels();
    }

    /**
     * Returns the controller provided by the platform factory.
     */
    public static Controller getInstance() {
        // Delegates to PlatformFactory, so the result is whatever controller the platform
        // registered, not necessarily one built here.
        return PlatformFactory.getController();
    }

    public MediaContentResolver getContentResolver() {
        return contentResolver;
    }

    public WatchFolderController getWatchFolderController() {
        return watchFolderController;
    }

    public Store getStore(){
        return store;
    }

    /**
     * Lazily creates a plain HashMap held in the static field, so every caller reads and writes
     * the same map.
     */
    public static Map<GlobalProperty, String> getGlobalProperties() {
        if (globalProperties == null) {
            globalProperties = new HashMap<GlobalProperty, String>();
        }
        return globalProperties;
    }

    public LruCache<String, Object> getCache() {
        if (cache == null) {
            // LruCache limits by the total of sizeOf, which defaults to 1 per entry; because
            // sizeOf is not overridden here, this cap of 4,194,304 counts entries rather than
            // bytes.
            int cache_size = 4 * 1024 * 1024;
            cache = new LruCache<String, Object>(cache_size);
        }
        return cache;
    }

    public ActivityClassProvider getActivityClassProvider() {
        return activityClassProvider;
    }

}
