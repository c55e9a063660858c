/*
 * Builds and wires the app's process-wide objects once, behind a lazily created singleton. preInit
 * stores the application context, and i() or the deprecated i(Context) create the instance under a
 * static lock and run init. init first calls initObjects, which builds customization, platform
 * environment, log, configuration, controller and plugins in dependency order. It then sets up
 * timers, log level and HTTP connections, runs the upgraders while an optional WiFi lock is held,
 * and starts observers, transfer triggers, notifications and recurring jobs. The getters return
 * null for anything init has not reached yet.
 */
package com.gallavio.android;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.FamilyMembersFragment;
import com.gallavio.android.activities.view.AndroidDocsFamilyView;
import com.gallavio.android.activities.view.AndroidGalleryFamilyView;
import com.gallavio.android.controller.AndroidController;
import com.gallavio.android.controller.AndroidServiceDisconnectionHandler;
import com.gallavio.android.controller.ContactsSyncScheduler;
import com.gallavio.android.jobs.SnapshotsBackupJob;
import com.gallavio.android.jobs.media.autoimport.troubleshooting.AutoImportTroubleshootingNotification;
import com.gallavio.android.jobs.media.transfer.TransferNetworkWakeUp;
import com.gallavio.android.jobs.media.transfer.download.DownloadService;
import com.gallavio.android.jobs.media.transfer.upload.UploadService;
import com.gallavio.android.mediatype.audio.AndroidAudioMediaTypePlugin;
import com.gallavio.android.mediatype.file.AndroidFileMediaTypePlugin;
import com.gallavio.android.mediatype.picture.AndroidPictureMediaTypePlugin;
import com.gallavio.android.mediatype.video.AndroidVideoMediaTypePlugin;
import com.gallavio.android.services.ContactsSyncAdapterService;
import com.gallavio.android.source.AndroidSourcePluginFactory;
import com.gallavio.android.source.media.AndroidMediaContentResolver;
import com.gallavio.android.widget.transfer.notification.DownloadTransferNotification;
import com.gallavio.android.widget.transfer.notification.UploadTransferNotification;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.account.AccountQuotaObserver;
import com.gallavio.client.configuration.ConfigurationBasedHttpConnectionFactory;
import com.gallavio.client.controller.LogoutHandler;
import com.gallavio.client.controller.ServicesImportMonitor;
import com.gallavio.client.engine.FamilyModelMessageHandler;
import com.gallavio.client.engine.IllicitItemMessage;
import com.gallavio.client.engine.IllicitItemMessageHandler;
import com.gallavio.client.engine.InfectedItemMessage;
import com.gallavio.client.engine.InfectedItemMessageHandler;
import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.RefreshMessageHandler;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.network.NetworkConstraintObserver;
import com.gallavio.client.network.NetworkStatusObserver;
import com.gallavio.client.network.RoamingConstraintObserver;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.LabelMembershipBusProxy;
import com.gallavio.client.source.WatchFolderController;
import com.gallavio.client.source.family.FamilyItemAdded;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.transfer.TransferCompositionRoot;
import com.gallavio.client.transfer.TransferTrigger;
import com.gallavio.client.upgrade.AmaroneUpgrader;
import com.gallavio.client.upgrade.BarberaUpgrader;
import com.gallavio.client.upgrade.BrunelloUpgrader;
import com.gallavio.client.upgrade.CannonauUpgrader;
import com.gallavio.client.upgrade.DolcettoUpgrader;
import com.gallavio.client.upgrade.ProseccoUpgrader;
import com.gallavio.client.upgrade.SoaveUpgrader;
import com.gallavio.client.upgrade.TranscodingUpgrader;
import com.gallavio.client.upgrade.easy.EasyUpgradersController;
import com.gallavio.client.watchfolders.AndroidWatchFolderController;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.platform.timer.AndroidTimerHandler;
import com.gallavio.storage.Table;
import com.gallavio.ui.AndroidActivityClassProvider;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.FileAppender;
import com.gallavio.util.Log;
import com.gallavio.util.MultipleAppender;
import com.gallavio.util.bus.BusService;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Handles the initialization of the necessary objects used by the application.
 * The static method AppInitializer.preInit(context) *must* be called as soon as possible,
 * ideally from ApplicationContext.onCreate(). After preInit, you can call AppInitializer.i() or AppInitializer.i(context)
 * to create/retrieve the singleton instance for this class.
 */
public class AppInitializer {

    /**
     * Tag used for every log call in this class; taken from the simple class name.
     */
    private static final String TAG_LOG = AppInitializer.class.getSimpleName();

    private AndroidController controller;
    private AndroidDisplayManager displayManager;
    private AndroidCustomization customization;
    private AndroidConfiguration configuration;

    private AndroidLocalization localization;
    private RefreshablePluginManager refreshablePluginManager;
    private SyncLock syncLock;
    /**
     * Created lazily by acquireWiFiLock and kept afterwards, so later acquire calls reuse the same
     * lock object.
     */
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Set by init before the upgraders run, so a repeated init call on the same instance,
     * including a re-entrant one from the same thread, returns at the early check.
     */
    private boolean initialized = false;
    private ExternalAccountManager externalAccountManager;
    private NetworkTaskExecutor networkTaskExecutor;

    private RefreshMessageHandler refreshMessageHandler;
    private IllicitItemMessageHandler illicitItemMessageHandler;
    private InfectedItemMessageHandler infectedItemMessageHandler;
    private FamilyModelMessageHandler familyModelMessageHandler;

    private WatchFolderController watchFolderController;

    /**
     * Static monitor guarding creation of the singleton in getAppInitializer, so two threads
     * asking at once cannot both build an instance.
     */
    private static final Object mSyncObject = new Object();
    private static AppInitializer instance;
    /**
     * Application context stored by preInit; i() refuses to run while it is null, and
     * getAppInitializer fills it from the caller's context if it is still unset.
     */
    private static Context appContext;

    private AndroidMediaContentResolver contentResolver;
    private AndroidStore store;
    private LabelMembershipBusProxy labelMembershipBusProxy;

    /**
     * Held in a field so the observer stays referenced after initLog returns; an Android
     * FileObserver stops delivering events once it is garbage collected.
     */
    private LogFileObserver logFileObserver;

    /**
     * Upload and download triggers are kept as fields after being bound in init, so they stay
     * referenced for the life of the singleton.
     */
    private TransferTrigger uploadTrigger;
    private TransferTrigger downloadTrigger;

    /**
     * Configuration stays null until initObjects replaces it, so getConfiguration returns null
     * before init has run.
     */
    private AppInitializer() {
        configuration = null;
    }

    /**
     * This method must be called as soon as possible during application startup,
     * ideally from ApplicationContext.onCreate().
     * After calling the preInit method, you can then call AppInitializer.i() to retrieve the initialized instance.
     *
     * @param c a Context instance, or the ApplicationContext
     */
    public static void preInit(Context c) {
        // Keeps only the application context, never the passed Activity or Service, so a
        // short-lived component is not held by this static field.
        appContext = c.getApplicationContext();
    }

    /**
     * Returns the AppInitializer instance.
     *
     * @param c a Context instance, or the ApplicationContext
     * @return the AppInitializer instance
     * @deprecated use {@link AppInitializer#i()} to get the singleton instance
     */
    @Deprecated
    public static AppInitializer i(Context c) {
        // Delegates to the same locked creation path as i(), but takes its context from the
        // caller, so it also works when preInit was skipped.
        return getAppInitializer(c);
    }

    /**
     * Returns the singleton, creating and initializing it on first use while holding mSyncObject.
     * If an instance exists but has no controller yet, init is still building it, typically
     * because code reached here again during that build. In that case an error is logged and a
     * fresh instance is built and replaces the old one.
     */
    private static AppInitializer getAppInitializer(Context c) {
        synchronized (mSyncObject) {
            // Lets callers that skipped preInit still work: the application context of c becomes
            // the stored context.
            if (appContext == null) {
                // If this method has been called but preInit wasn't, assume c is the application context
                preInit(c);
            }
            // The instance is assigned before init runs, so a call that re-enters here during init
            // sees a non-null instance and falls into the controller check below.
            if (instance == null) {
                instance = new AppInitializer();
                instance.init(c);
            } else if (instance.getController() == null) {
                Log.error("Controller loop", () ->
                        "You cannot get the controller via Controller.getInstance() while you are creating it.");
                instance = new AppInitializer();
                instance.init(c);
            }
        }
        return instance;
    }

    /**
     * Returns the AppInitializer instance.
     *
     * @throws IllegalStateException when preInit was not called
     * @return the AppInitializer instance
     */
    public static AppInitializer i() {
        // Unlike i(Context), this variant has no context to fall back on, so it fails fast when
        // preInit was never called.
        if (appContext == null) {
            throw new IllegalStateException("null context, call preInit with valid application context first");
        }
        return getAppInitializer(appContext);
    }

    public AndroidController getController() {
        return controller;
    }

    /**
     * Reads the display manager through the controller, not the displayManager field, and returns
     * null until initObjects has created the controller.
     */
    public AndroidDisplayManager getDisplayManager() {
        if (controller != null) {
            return controller.getAndroidDisplayManager();
        } else {
            return null;
        }
    }

    public Localization getLocalization() {
        return localization;
    }

    public AndroidConfiguration getConfiguration() {
        return configuration;
    }

    public AndroidCustomization getCustomization() {
        return customization;
    }

    public SyncLock getSyncLock() {
        return syncLock;
    }

    public RefreshablePluginManager getRefreshablePluginManager() {
        return refreshablePluginManager;
    }

    public TaskExecutor getNetworkTaskExecutor() {
        return networkTaskExecutor;
    }

    public ExternalAccountManager getExternalAccountManager() {
        return externalAccountManager;
    }

    /**
     * Runs once per instance: initObjects builds the object graph, then the rest of this method
     * configures global services that need that graph. The order matters: customization and
     * configuration must exist before the timer handler, log level, connection factory and WiFi
     * lock use them. The controller must exist before the upgraders, label observer, monitor and
     * message-driven parts start.
     */
    private synchronized void init(Context context) {

        if (initialized) {
            return;
        }

        // A null context makes startup impossible, so the process is terminated outright instead
        // of leaving a half-built singleton.
        if (context == null) {
            // this is a fatal condition
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        // Prevent memory leaking from using Activity context when it's stored
        // in a static variable.
        Context applicationContext = context.getApplicationContext();

        initObjects(applicationContext);
        // Wake lock use for timers comes from customization, which initObjects has just created.
        AndroidTimerHandler.initialize(applicationContext, customization.isWakeLockEnabled());
        syncLock = new SyncLock();
        // This is a good point to set the verbosity level for the LOG
        Log.setLogLevel(configuration.getLogLevel());

        // Initialize the factory used to open http connections, based on the app configuration
        ConnectionManager.getInstance().setHttpConnectionFactory(
                new ConfigurationBasedHttpConnectionFactory(configuration, customization));

        // Acquires the WiFi lock only when bandwidth saver is enabled; it covers the upgrade steps
        // below and is released right after them.
        initWifiLock(applicationContext);

        initialized = true;

        // Upgraders run in this fixed order on every start; each one decides for itself whether
        // anything needs doing. The result of the Brunello step is passed to the Prosecco step, so
        // those two must stay in this order.
        new MorellinoUpgrader(controller, configuration, applicationContext).upgradeIfNeeded();
        final boolean brunelloUpdated = new BrunelloUpgrader(controller).upgradeIfNeeded();
        new ProseccoUpgrader(controller).upgradeIfNeeded(brunelloUpdated);
        new SoaveUpgrader().upgradeIfNeeded();
        new AmaroneUpgrader(controller).upgradeIfNeeded();
        new BarberaUpgrader().upgradeIfNeeded();
        new CannonauUpgrader(controller).upgradeIfNeeded();
        new DolcettoUpgrader(controller).upgradeIfNeeded();
        new TranscodingUpgrader().upgradeIfNeeded();
        EasyUpgradersController.upgradeAll();

        // Observer registration happens after the upgraders, so changes made by the upgraders to
        // the label membership table are not forwarded through the bus proxy.
        Table labelTable = controller.getLabels().getLabelsMemberShipTable();
        labelMembershipBusProxy = new LabelMembershipBusProxy();
        labelTable.registerObserver(labelMembershipBusProxy);

        // Releases the lock taken by initWifiLock; if none was acquired the call does nothing.
        releaseWiFiLock();

        // Initialize the Monitor library
        controller.getMonitor().init();

        // Register the broadcast receiver to be warned about insufficient space on storage
        registerLowStorageReceiver(applicationContext);

        // Network, network-constraint and roaming observers are initialized before the transfer
        // triggers below are created and bound.
        NetworkStatusObserver.getInstance().init(applicationContext);
        NetworkConstraintObserver.getInstance().init();
        RoamingConstraintObserver.getInstance().init();

        // Publishes the quota known without contacting the server, so quota observers get a value
        // at startup without waiting for the network.
        AccountQuotaHandler accountQuotaHandler = new AccountQuotaHandler(configuration);
        AccountQuotaObserver.getInstance().notify(accountQuotaHandler.getAccountQuotaWithoutConnection());

        // Each trigger is built from its service's scheduler plus the shared network wake-up
        // helper, then bound. These calls use the context passed to init rather than the
        // application context taken from it.
        uploadTrigger = TransferCompositionRoot.createUploadTrigger(context, UploadService.getScheduler(context),
                TransferNetworkWakeUp.get(context));
        uploadTrigger.bind();

        downloadTrigger = TransferCompositionRoot.createDownloadTrigger(context, DownloadService.getScheduler(context),
                TransferNetworkWakeUp.get(context));
        downloadTrigger.bind();

        // Transfer notifications are bound after both triggers exist.
        UploadTransferNotification.getInstance(context).bind();
        DownloadTransferNotification.getInstance(context).bind();

        // subscribeOn the main-thread scheduler posts initializeRecurringJobs to the main looper.
        // When init itself runs on the main thread, the job scheduling therefore happens later,
        // after the current message, not inside init.
        Completable.fromAction(() -> initializeRecurringJobs(applicationContext))
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe();

        AutoImportTroubleshootingNotification.getInstance().init(applicationContext);
    }

    /**
     * Schedules the recurring background work: snapshot backup, contacts sync, periodic media
     * refresh and, when storage permission is granted, auto import.
     */
    private void initializeRecurringJobs(Context context) {
        initializeSnapshotsBackupJob(context);
        ContactsSyncScheduler.with(context).trySchedule(false);
        schedulePeriodicRefresh();
        initAutoImport(context);
    }

    private void schedulePeriodicRefresh() {
        // Only the media plugins reported by the refreshable plugin manager are handed to the
        // periodic refresh scheduler.
        ArrayList<Integer> autoRefreshablePluginIds = refreshablePluginManager.getMediaRefreshablePluginIds();
        PlatformFactory.createRefreshScheduler().schedulePeriodic(autoRefreshablePluginIds);
    }

    /**
     * Schedules the recurring snapshot backup with FirebaseJobDispatcher. The customization period
     * is in hours and is converted to seconds. The execution window runs from one full period to
     * that period plus a ten percent flex. For example, 24 hours gives 86400 seconds, a flex of
     * 8640 and a window of 86400 to 95040 seconds.
     */
    private void initializeSnapshotsBackupJob(Context context) {
        int snapshotAutoBackupPeriod = (int) TimeUnit.HOURS.toSeconds(customization.getSnapshotAutoBackupPeriod());
        int snapshotFlexTime = (int) Math.round(snapshotAutoBackupPeriod * 0.1); // 10% of the rate

        Trigger trigger = Trigger.executionWindow(snapshotAutoBackupPeriod, snapshotAutoBackupPeriod + snapshotFlexTime);
        RetryStrategy exponentialRetry = RetryStrategy.DEFAULT_EXPONENTIAL;

        // setReplaceCurrent(false) keeps an already scheduled job with the same tag instead of
        // overwriting it, so rescheduling on every app start does not reset the timer.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job snapshotBackupJob = dispatcher.newJobBuilder()
                .setService(SnapshotsBackupJob.class)
                .setTag(SnapshotsBackupJob.class.getSimpleName())
                .setRecurring(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(trigger)
                .setReplaceCurrent(false)
                .setRetryStrategy(exponentialRetry)
                .build();

        dispatcher.schedule(snapshotBackupJob);
    }

    /**
     * Public so it can run again once the storage permission is granted. The check uses
     * WRITE_EXTERNAL_STORAGE only, and both steps are skipped together when it is missing.
     */
    public void initAutoImport(Context context) {
        // Both steps depend on storage permission. If it is missing, the watch folder controller
        // is not initialized and auto import is not scheduled here, but by the home screen once granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            watchFolderController.initialize();
            PlatformFactory.createAutoImportScheduler().schedule(false);
        } else {
            Log.info(TAG_LOG, "Write external storage permission not granted, " +
                    "skipping watchfolder controller initialization");
        }
    }

    /**
     * One receiver instance is registered twice, once per filter, so it gets both the storage-low
     * and the storage-ok broadcasts. It is registered on the application context passed in from
     * init.
     */
    private void registerLowStorageReceiver(Context context) {
        IntentFilter filterLowAction = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        IntentFilter filterOkAction = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_OK);

        StorageBroadcastReceiver receiver = new StorageBroadcastReceiver();
        Log.debug(TAG_LOG, "Registering StorageBroadcastReceiver");
        context.registerReceiver(receiver, filterLowAction);
        context.registerReceiver(receiver, filterOkAction);
    }

    /**
     * Pre-initializes some stuffs related to tasks execution. This method is needed
     * since some objects are going to be initialized before the initTasksExecutor()
     * is supposed to run. Having an early initialization allows other objects to
     * use the tasks executors.
     */
    private void initTasksExecutor() {
        // Created early so the executor already exists when it is passed to the AndroidController
        // constructor in initObjects.
        this.networkTaskExecutor = new NetworkTaskExecutor(1);
    }

    /**
     * Builds the object graph in dependency order. Customization comes first because it supplies
     * the database name for the platform environment, which must be initialized before
     * database-backed objects. The log is set up next so later steps can log. Configuration and
     * the plugin manager are created before the controller, then receive the controller back
     * through setters, because the controller needs both in its constructor.
     */
    private synchronized void initObjects(Context context) {

        // Create the customization object
        customization = new AndroidCustomization(context);

        // Pre-initialize environment such as db, tasks execution etc.
        // Some objects below require the environment to be initialized first.
        String dbName = customization.getGallavioSQLiteDbName();
        // The platform environment singleton is cast to its implementation to call init with the
        // context and database name.
        PlatformEnvironment pe = PlatformEnvironment.getInstance();
        ((PlatformEnvironmentImpl)pe).init(context, dbName);
        initTasksExecutor();

        // Initialize the log
        initLog(context);

        // The uncaught exception handler is installed early so crashes during the rest of setup
        // are caught; it gets the configuration only later, once the configuration exists.
        AppDefaultUncaughtExceptionHandler handler = AppDefaultUncaughtExceptionHandler.installHandler();
        // A failure to create the private data directory is only logged; startup continues without
        // it.
        try {
            initPrivateDataDirectory(context);
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot initialize private directory", ioe);
        }

        // The SQLite table path is overridden only when customization names a database directory;
        // otherwise the default path is used.
        if(customization.getDBDirectory() != null) {
            SQLiteTable.setDBPath( customization.getDBDirectory() );
        }

        // Create the localization object
        localization = new AndroidLocalization(context);

        // Create the plugin factory
        AndroidSourcePluginFactory pluginFactory = new AndroidSourcePluginFactory(context);

        // Create the plugin manager
        refreshablePluginManager = new RefreshablePluginManager(pluginFactory);

        // Create the configuration object
        configuration = new AndroidConfiguration(context, customization, refreshablePluginManager);

        // Load the persisted configuration if possible
        boolean existingConfiguration = configuration.load();

        // Create the display manager
        displayManager = new AndroidDisplayManager(context, localization);

        // The content resolver, watch folder controller and store are created here because the
        // controller constructor takes them as arguments.
        contentResolver = new AndroidMediaContentResolver();

        watchFolderController = new AndroidWatchFolderController(context);

        store = new AndroidStore(context);

        // Create the controller object
        controller = new AndroidController(configuration, customization, localization, refreshablePluginManager,
                displayManager, networkTaskExecutor, contentResolver, watchFolderController, store, context,
                new AndroidActivityClassProvider());
        // Add references back to the controller.
        configuration.setController(controller);
        // Closes the reference cycle: the plugin manager was created before the controller and
        // gets it only now.
        refreshablePluginManager.setController(controller);

        // Add reference to the configuration for error handling
        handler.setConfiguration(configuration);

        // The result of configuration.load() was saved earlier because the monitor report needs
        // the controller, which did not exist at load time. The report is sent only when a
        // persisted configuration was found.
        if(existingConfiguration) {
            configuration.sendConfigurationInfoToMonitor(true);
        }

        // Create the account manager
        externalAccountManager = new ExternalAccountManager(context,
                configuration, customization);

        // Init the MediaTypePlugins
        MediaTypePluginManager.registerPlugin(new AndroidPictureMediaTypePlugin());
        // Picture, video, audio and file media type plugins are all registered in the static
        // MediaTypePluginManager during each initObjects run.
        MediaTypePluginManager.registerPlugin(new AndroidVideoMediaTypePlugin());
        MediaTypePluginManager.registerPlugin(new AndroidAudioMediaTypePlugin());
        MediaTypePluginManager.registerPlugin(new AndroidFileMediaTypePlugin(context));

        // Create the services import monitor and set it to the controller
        ServicesImportMonitor servicesImportMonitor = new ServicesImportMonitor(controller);
        // The services import monitor is built from the controller and then set back on it, so it
        // must come after the controller exists.
        controller.setServicesImportMonitor(servicesImportMonitor);

        // Init internal folders plugin
        try {
            // Folder and family plugin setup are each wrapped separately, so a failure in one is
            // logged without stopping the other or the rest of startup.
            refreshablePluginManager.setupFoldersPlugin();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to setup folders plugin", e);
        }

        // Init family plugin
        try {
            // The family plugin is told which view classes to use for its docs, gallery and
            // members tabs.
            FamilyPlugin familyPlugin = refreshablePluginManager.setupFamilyPlugin();
            familyPlugin.setDocsTabViewClass(AndroidDocsFamilyView.class);
            familyPlugin.setGalleryTabViewClass(AndroidGalleryFamilyView.class);
            familyPlugin.setMembersTabViewClass(FamilyMembersFragment.class);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to setup family plugin", e);
        }

        // Runs after the folders and family plugins; each available source plugin is set up
        // independently.
        initSourcePlugins();

        // Source 1 is the contacts source
        if(!refreshablePluginManager.isSourceAvailable(1)) {
            // When source 1, the contacts source, is not available, the contacts sync adapter
            // component is disabled in the package manager.
            disableCustomContactsEditor(context);
        }

        // The logout handler, external services, devices and bus message handlers all need the
        // finished controller, so they are created last.
        LogoutHandler logoutHandler = LogoutHandler.from(controller);
        controller.setLogoutHandler(logoutHandler);

        initExternalServices(context);
        initDevices();

        // Create the handlers for the messages posted on the bus
        initNotificationHandlers();

        // Starts the tinting on its own thread so it does not hold up initObjects.
        tintNativeResources(context);

    }

    /**
     * Sets up one plugin per source id from customization. An exception for one id is logged with
     * that id and the loop moves on to the next.
     */
    private void initSourcePlugins() {
        for (Integer pluginId: customization.getAvailableSources()) {
            try {
                refreshablePluginManager.setupSourcePlugin(pluginId);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to setup plugin for source: " + pluginId, e);
            }
        }
    }

    /**
     * Looks up the framework's overscroll glow and edge drawables by name and applies the accent
     * color filter to them. If a name is not found, getIdentifier returns 0 and getDrawable
     * throws. That exception, like any other here, is swallowed so the tinting cannot crash the
     * app.
     */
    private void tintNativeResources(final Context appContext) {
        new Thread() {
            @Override
            public void run() {
                try {
                    int glowDrawableId = appContext.getResources().getIdentifier("overscroll_glow", "drawable", "android");
                    int edgeDrawableId = appContext.getResources().getIdentifier("overscroll_edge", "drawable", "android");
                    Drawable androidGlow = appContext.getResources().getDrawable(glowDrawableId);
                    Drawable androidEdge = appContext.getResources().getDrawable(edgeDrawableId);

                    androidGlow.setColorFilter(ColorFilters.getInstance(appContext)
                            .getAccentColorFilter());
                    androidEdge.setColorFilter(ColorFilters.getInstance(appContext)
                            .getAccentColorFilter());
                } catch (Exception e) {
                    // If this tinting task fails it should not crash the application
                }
            }
        }.start();

    }

    /**
     * Creates the data directory chosen by getApplicationDataDirectory when it does not exist yet;
     * an existing directory is left as is.
     */
    private void initPrivateDataDirectory(Context context) throws IOException {
        String applicationDataDirectoryPath = getApplicationDataDirectory(context);
        FileAdapter privateDir = new FileAdapter(applicationDataDirectoryPath);
        if (!privateDir.exists()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Creating directory " + applicationDataDirectoryPath);
            }
            privateDir.mkdirs();
        }
    }

    /* Disables the custom contacts editor provided by the client
     * and the contact syncadapter
     */
    public void disableCustomContactsEditor(Context context) {
        // Disables the contacts sync adapter service component. DONT_KILL_APP keeps the running
        // process alive while the component state changes. Any Throwable is caught and logged at
        // trace level only.
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName cn = new ComponentName(context, ContactsSyncAdapterService.class);
            
            pm.setComponentEnabledSetting(cn,
                    android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
                    android.content.pm.PackageManager.DONT_KILL_APP);

        } catch (Throwable t) {
            Log.trace(TAG_LOG, "Failed to disable custom contacts editor and contacts syncadapter ");
        }
    }

    /*
     * This method returns the application data directory
     */
    private String getApplicationDataDirectory(Context context) {

        // Picks the SD card private directory when the file system reports an SD card, and
        // otherwise the app's internal files directory. The log directory in initLog is built from
        // the same choice, so both places agree.
        String applicationDataDirectory = null;
        if (PlatformFactory.createFileSystemInfo().isSDCardAvailable()) {
            // Use the SD card
            applicationDataDirectory = AndroidUtils.getPrivateDataDirectory();
        } else {
            // Use the internal memory
            applicationDataDirectory = context.getFilesDir().getAbsolutePath();
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Required data directory is " + applicationDataDirectory);
        }
        return applicationDataDirectory;
    }

    /**
     * The external services object listens for service disconnections through a handler built from
     * the controller's plugin manager, then is stored on the controller.
     */
    private void initExternalServices(Context context) {

        // Create the external services object
        ExternalServices externalServices = new ExternalServices(controller);

        // Listen for disconnection from service
        externalServices.setSaveServiceListener(new AndroidServiceDisconnectionHandler(controller.getRefreshablePluginManager(), context));

        controller.setExternalServices(externalServices);
    }

    /**
     * Devices is built from the controller and stored on it, so it must run after the controller
     * exists.
     */
    private void initDevices() {

        // Create the devices object and set it in the controller
        Devices devices = new Devices(controller);
        controller.setDevices(devices);
    }

    /**
     * Registers one handler per bus message type. The family model handler is registered for two
     * message types, model changes and added items, so both reach the same instance.
     */
    private void initNotificationHandlers() {
        refreshMessageHandler = new RefreshMessageHandler(controller);
        BusService.registerMessageHandler(RefreshMessage.class, refreshMessageHandler);

        illicitItemMessageHandler = new IllicitItemMessageHandler(controller);
        BusService.registerMessageHandler(IllicitItemMessage.class, illicitItemMessageHandler);

        infectedItemMessageHandler = new InfectedItemMessageHandler(controller);
        BusService.registerMessageHandler(InfectedItemMessage.class, infectedItemMessageHandler);

        familyModelMessageHandler = new FamilyModelMessageHandler(controller);
        BusService.registerMessageHandler(FamilyModelChangeBusMessage.class, familyModelMessageHandler);
        BusService.registerMessageHandler(FamilyItemAdded.class, familyModelMessageHandler);
    }

    /**
     * Builds the file log at the data directory plus "logs" plus a separator. For example, an
     * internal files directory /data/app/files gives /data/app/files/logs/ with the file
     * synclog.txt. The file appender is limited to 256 * 1024 = 262144 bytes. INFO is the starting
     * level here; when customization forces trace logging, TRACE is locked in before init applies
     * the configured level.
     */
    private void initLog(Context context) {

        MultipleAppender multi = new MultipleAppender();

        StringBuffer logFilePath = new StringBuffer();
        logFilePath.append(getApplicationDataDirectory(context));
        logFilePath.append(FileAdapter.getFileSeparator());
        logFilePath.append("logs");
        logFilePath.append(FileAdapter.getFileSeparator());

        // Create the log path if it doesn't exist
        try {
            FileAdapter logDir = new FileAdapter(logFilePath.toString());
            if (!logDir.exists()) {
                // The app Log is not initialized until later in this method, so the platform
                // android.util.Log is used here.
                android.util.Log.v(TAG_LOG, "Creating logs directory " + logFilePath.toString());
                logDir.mkdirs();
            }
        } catch (IOException ioe) {
            // The Log is not yet initialized, so we have to use the
            // Android Log directly
            android.util.Log.e(TAG_LOG, "Cannot create logs directory: " + ioe);
        }

        boolean sdCardAvailable = PlatformFactory.createFileSystemInfo().isSDCardAvailable();

        final FileAppender fa = new FileAppender(logFilePath.toString(),
                "synclog.txt");
        // The content type flag is true only when no SD card is available.
        fa.setLogContentType(sdCardAvailable ? false : true);
        fa.setMaxFileSize(256 * 1024);
        multi.addAppender(fa);

        // Watches the log file and closes the appender when the file is removed.
        logFileObserver = new LogFileObserver(logFilePath.toString(), "synclog.txt");
        logFileObserver.setListener(new LogFileObserver.LogFileRemovalListener() {
            @Override
            public void onLogFileRemoved() {
                if (fa != null) {
                    fa.closeLogFile();
                }
            }
        });
        logFileObserver.startWatching();
        // From this point the app Log writes through the multiple appender, which here holds only
        // the file appender.
        Log.initLog(multi, Log.INFO);
        if (customization.forceTraceLog()) {
            Log.lockLogLevel(Log.TRACE);
        }
        // The two INFO messages record the SD card state and the full log file path.
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Memory card present: " + sdCardAvailable);
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Log file created into: " + logFilePath + "synclog.txt");
        }
    }

    /**
     * Acquires a WiFi Lock.
     */
    public void acquireWiFiLock(Context context) {
        // Creates a full WiFi lock on first use. setReferenceCounted(false) means one release
        // frees it no matter how many times it was acquired, and acquire is called only when the
        // lock is not already held.
        if (wifiLock == null) {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Gallavio sync");
        }
        if (!wifiLock.isHeld()) {
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "wifi lock=" + wifiLock.toString());
            }
        }
    }

    /**
     * Releases a WiFi Lock.
     */
    public void releaseWiFiLock() {
        // Releases only a lock that exists and is held, so calling this before any acquire, or
        // twice in a row, does nothing.
        if (wifiLock != null && wifiLock.isHeld()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Releasing wifi lock");
            }
            wifiLock.release();
        }
    }

    /**
     * The lock is taken only when the configuration has bandwidth saver enabled; otherwise nothing
     * is acquired.
     */
    private void initWifiLock(Context context) {
        if (configuration.isBandwidthSaverEnabled()) {
            acquireWiFiLock(context);
        }
    }
}
