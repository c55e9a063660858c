/*
 * Supplies Android-backed implementations of the services the shared client code asks the platform
 * for: HTTP adapters, SQLite tables and key-value stores, device, network and file-system info,
 * job schedulers, clipboard access, casting and face detection. Most methods build a new object on
 * every call from the application context and database name, both read from the
 * PlatformEnvironment singleton, while the controller is read from AppInitializer on each use. The
 * only shared state is a static executor created once when the class loads and a cast controller
 * cached per factory instance. Face detection counts faces off the main thread and reports back
 * through a listener.
 */
package com.gallavio.platform;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.cast.CastControllerFactory;
import com.gallavio.android.controller.AndroidAuthenticationController;
import com.gallavio.android.controller.AndroidGoogleCloudMessagingTokenProvider;
import com.gallavio.android.controller.AndroidSpaceSaverControllerDeleteStrategy;
import com.gallavio.android.controller.AndroidUserDataDeleter;
import com.gallavio.android.controller.ContactsSyncScheduler;
import com.gallavio.android.controller.CursorPlayback;
import com.gallavio.android.jobs.media.ContentValidationJob;
import com.gallavio.android.jobs.media.autoimport.AutoImportJobScheduler;
import com.gallavio.android.jobs.media.refresh.RefreshJobScheduler;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.AutoImportSchedulerI;
import com.gallavio.client.controller.BatteryLevelController;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.ContactsSyncSchedulerI;
import com.gallavio.client.controller.ContentValidationSchedulerI;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.IUserDisabledHandler;
import com.gallavio.client.controller.LoginSuccessfulListener;
import com.gallavio.client.controller.OnFaceDetectionListener;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.RefreshSchedulerI;
import com.gallavio.client.controller.SpaceSaverController;
import com.gallavio.client.controller.UserDataDeleter;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.net.AndroidNetworkStatus;
import com.gallavio.platform.net.OkHttp3ConnectionAdapter;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.storage.DatabaseHelper;
import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.platform.storage.StringKeyValueSQLiteStore;
import com.gallavio.platform.timer.AndroidTimerHandler;
import com.gallavio.platform.util.AndroidDeviceInfo;
import com.gallavio.platform.util.AndroidFileSystemInfo;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.platform.util.AndroidMimeTypeMap;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.storage.Table;
import com.gallavio.util.ClearableSerializedExecutor;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

/**
 * Android platform implementation.
 */
public class PlatformFactoryImpl implements IPlatformFactory {

    private static final String TAG_LOG = PlatformFactoryImpl.class.getSimpleName();

    /**
     * Shared by every factory instance; it stays null below Honeycomb, and launchFaceDetectionTask
     * then returns without doing anything.
     */
    private static ClearableSerializedExecutor serializedExecutor = null;

    static {
        // Create a modified executor properly configured to clear task queue between enqueue/execution operations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Wraps the AsyncTask thread pool; executeOnExecutor, used below, only exists from API
            // 11, which is why creation is gated on that level.
            serializedExecutor = new ClearableSerializedExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Filled lazily by getCastController and reused for the life of this factory instance.
     */
    private Cast castController;

    public PlatformFactoryImpl() {
    }

    @Override
    public HttpConnectionAdapter createHttpConnectionAdapterForSapi() {
        // The SAPI adapter is the only one that also receives the customization; all three adapter
        // methods need the controller to be initialized, since its configuration is read on each
        // call.
        return OkHttp3ConnectionAdapter.getInstanceForSapi(getAppContext(), getController().getConfiguration(), getController().getCustomization());
    }

    @Override
    public HttpConnectionAdapter createHttpConnectionAdapterForSyncML() {
        return OkHttp3ConnectionAdapter.getInstanceForSyncML(getAppContext(), getController().getConfiguration());
    }

    @Override
    public HttpConnectionAdapter createNormalHttpConnectionAdapter() {
        return OkHttp3ConnectionAdapter.getInstanceForNormalConnection(getAppContext(), getController().getConfiguration());
    }

    /**
     * Every createTable overload opens its table in the same database, named by the platform
     * environment, and differs only in which SQLiteTable constructor it forwards to.
     */
    @Override
    public Table createTable(String name, int[] columnTypes, int numKeyColumns) {
        final String dbName = getDbName();
        return new SQLiteTable(getAppContext(), dbName, name, columnTypes, numKeyColumns);
    }

    @Override
    public Table createTable(String name, String[] columnNames, int[] columnTypes, int numKeyColumns) {
        final String dbName = getDbName();
        return new SQLiteTable(getAppContext(), dbName, name, columnNames, columnTypes, numKeyColumns);
    }

    @Override
    public Table createTable(String name, String[] columnNames, int[] columnTypes, int numKeyColumns, boolean autoincrement) {
        final String dbName = getDbName();
        return new SQLiteTable(getAppContext(), dbName, name, columnNames, columnTypes, numKeyColumns, autoincrement);
    }

    @Override
    public Table createTable(String name, String[] columnNames, int[] columnTypes, int[] dbColumnTypes, int numKeyColumns, boolean autoincrement) {
        final String dbName = getDbName();
        return new SQLiteTable(getAppContext(), dbName, name, columnNames, columnTypes, dbColumnTypes, numKeyColumns, autoincrement);
    }

    @Override
    public StringKeyValueStore createStringKeyValueStore(String name) {
        final String dbName = getDbName();
        // Key-value stores live in the same database file as the tables, separated only by the
        // store name.
        return new StringKeyValueSQLiteStore(getAppContext(), dbName, name);
    }

    @Override
    public NetworkStatus createNetworkStatus() {
        return new AndroidNetworkStatus();
    }

    @Override
    public DeviceInfo createDeviceInfo() {
        return new AndroidDeviceInfo(getAppContext());
    }

    @Override
    public FileSystemInfo createFileSystemInfo() {
        return new AndroidFileSystemInfo();
    }

    @Override
    public MediaUtils createMediaUtils() {
        return new AndroidMediaUtils(getAppContext());
    }

    @Override
    public MimeTypeMap createMimeTypeMap() {
        return new AndroidMimeTypeMap();
    }

    @Override
    public TimerHandler getTimerHandler() {
        // Returns a shared singleton, unlike the create methods around it, which build new
        // objects.
        return AndroidTimerHandler.getInstance();
    }

    @Override
    public Playback createPlayback(QueryResult result, RefreshablePlugin plugin) {
        // Only cursor-backed results can be played; any other QueryResult yields null, so callers
        // must handle a null playback.
        if (result instanceof CursorQueryResult) {
            CursorQueryResult crr = (CursorQueryResult) result;
            return new CursorPlayback(crr.getCursor(), plugin);
        } else {
            return null;
        }
    }

    @Override
    public ItemChecker getItemChecker() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            return new NoHTTPSItemChecker();
        } else {
            return new BasicItemChecker();
        }
    }

    @Override
    public AuthenticationController createAuthenticationController(
                Screen screen,
                Controller controller,
                LoginSuccessfulListener loginSuccessfulListener,
                IUserDisabledHandler disabledHandler) {

        return new AndroidAuthenticationController(screen, controller, loginSuccessfulListener, getAppContext(), disabledHandler);
    }

    @Override
    public Controller getController() {
        // Looked up on every call rather than cached, so it reflects whatever controller
        // AppInitializer currently holds.
        return AppInitializer.i().getController();
    }

    @Override
    public UserDataDeleter createUserDataDeleter(Controller controller) {
        return new AndroidUserDataDeleter(controller, getAppContext());
    }

    @Override
    public String getPrivateDataDirectory() {
        return AndroidUtils.getPrivateDataDirectory();
    }


    private String getDbName() {
        // Tables, stores and execSQL all use this name, so they share one database.
        return getPlatformEnvironment().getDbName();
    }

    private Context getAppContext() {
        return getPlatformEnvironment().getAppContext();
    }

    private PlatformEnvironmentImpl getPlatformEnvironment() {
        // Throws ClassCastException if the environment singleton is not the Android
        // implementation.
        return (PlatformEnvironmentImpl) PlatformEnvironment.getInstance();
    }

    @Override
    public SpaceSaverController getSpaceSaver() {
        // A new SpaceSaverController is built on each call, so no state carries over between
        // callers.
        return new SpaceSaverController(new AndroidSpaceSaverControllerDeleteStrategy(getAppContext()));
    }

    @Override
    public GoogleCloudMessagingTokenProvider getGoogleCloudMessagingTokenProvider() {
        return new AndroidGoogleCloudMessagingTokenProvider();
    }

    @Override
    public DialogManager getDialogManager() {
        return new AndroidDialogManager();
    }

    @Override
    public void tintCroutonContent(CroutonContent crouton) {

        // Starts from the default notification-bar colors; only the HINT and CHROMECAST_CASTING
        // categories replace both with the action-bar colors, and every other category keeps the
        // defaults.
        int backgroundColor = ContextCompat.getColor(getAppContext(),
                R.color.notificationbar_background_default);
        int foregroundColor = ContextCompat.getColor(getAppContext(),
                R.color.notificationbar_foreground_default);

        switch (crouton.getCategory()) {
            case HINT:
                backgroundColor = ContextCompat.getColor(getAppContext(), R.color.custom_actionbar_color);
                foregroundColor = ContextCompat.getColor(getAppContext(), R.color.custom_bar_text_color);
                break;
            case CHROMECAST_CASTING:
                backgroundColor = ContextCompat.getColor(getAppContext(),
                        R.color.custom_actionbar_color);
                foregroundColor = ContextCompat.getColor(getAppContext(), R.color.custom_bar_text_color);
                break;
            default:
                break;
        }
        crouton.setBackgroundColor(backgroundColor);
        crouton.setForegroundColor(foregroundColor);
        crouton.setAlphaOnBackground(200);


    }

    @Override
    public boolean isLowSpace() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        // ACTION_DEVICE_STORAGE_LOW is a sticky broadcast, so registering a null receiver just
        // returns the last sticky intent, or null when the low-storage condition is not currently
        // flagged.
        Intent batteryStatus = getAppContext().registerReceiver(null, ifilter);
        return batteryStatus != null;
    }

    @Override
    public void sendToClipboard(Object textToCopy) {

        // textToCopy must be non-null because toString is called on it; any object is stored as
        // its string form.
        ClipData clip = ClipData.newPlainText("simple text", textToCopy.toString());
        ClipboardManager cManager = (ClipboardManager) getAppContext().
                getSystemService(Context.CLIPBOARD_SERVICE);

        // Replaces whatever primary clip the system clipboard held before.
        cManager.setPrimaryClip(clip);
    }

    @Override
    public Object getFromClipboard() {

        ClipboardManager cManager = (ClipboardManager) getAppContext().
                getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = cManager.getPrimaryClip();
        // An absent or empty clip yields null.
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // Only the first item is read; getText returns null when that item carries no text, for
        // example a URI-only clip.
        ClipData.Item item = clip.getItemAt(0);
        return item.getText();
    }

    @Override
    public void launchFaceDetectionTask(final String imagePath, final Long mediaItemId, final OnFaceDetectionListener listener) {

        // no task could be started without a valid path
        if (StringUtil.isNullOrEmpty(imagePath)) {
            return;
        }

        AsyncTask<Object, Void, Integer> task = new AsyncTask<Object, Void, Integer>() {

            // Starts at -1 and is overwritten in the background from the second execute argument;
            // onPostExecute reads it afterwards on the main thread, and AsyncTask orders the two
            // calls.
            public Long itemId = (long) -1;

            @Override
            protected Integer doInBackground(Object... objects) {

                try {
                    String path = (String) objects[0];
                    itemId = (Long) objects[1];
                    // Any failure is logged and reported as zero faces, so the listener is still
                    // called for this item.
                    return AndroidMediaUtils.countFaces(path);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Exception while counting faces.", e);
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                int facesCount = result;
                // Runs on the main thread with the id passed to execute and the counted faces.
                listener.onFacesDetected(itemId, facesCount);
            }

        };

        // The task only runs on the customized executor
        if (serializedExecutor == null) {
            // On devices without the executor the task is never run, so the listener receives no
            // callback.
            return;
        }

        // Before running the Async task ALWAYS clear current task queue to avoid some of them
        // to be confined within execute phase in some side cases with respect to scheduling phase.
        serializedExecutor.clearTasks();
        // Argument order must match the casts in doInBackground: objects[0] is the path and
        // objects[1] is the media item id.
        task.executeOnExecutor(serializedExecutor, imagePath, mediaItemId);
    }

    @Override
    public Cast getCastController() {
        if (castController == null) {
            // Created on the first call through CastControllerFactory and returned unchanged
            // afterwards.
            castController = CastControllerFactory.getFactory().getCastByFactory(getAppContext());
        }
        return castController;
    }

    @Override
    public void execSQL(String qry) {
        // Runs the raw statement on the writable database of the shared helper for this app's
        // database; SQL errors from execSQL propagate to the caller.
        SQLiteDatabase db = DatabaseHelper.getInstance(getAppContext(), getDbName()).getWritableDatabase();
        db.execSQL(qry);
    }

    @Override
    public AutoImportSchedulerI createAutoImportScheduler() {
        return AutoImportJobScheduler.from(getAppContext());
    }

    @Override
    public ContactsSyncSchedulerI createContactsSyncScheduler() {
        return ContactsSyncScheduler.with(getAppContext());
    }

    @Override
    public RefreshSchedulerI createRefreshScheduler() {
        return RefreshJobScheduler.from(getAppContext());
    }

    @Override
    public ContentValidationSchedulerI createContentValidationScheduler() {
        // The lambda implements the single scheduling method; the context is resolved each time a
        // delay is scheduled, not when the scheduler is created.
        return delayInMillis -> ContentValidationJob.scheduleDelayed(getAppContext(), delayInMillis);
    }

    @Override
    public BatteryLevelController createBatteryLevelController() {
        return BatteryLevelController.from(getAppContext());
    }
}
