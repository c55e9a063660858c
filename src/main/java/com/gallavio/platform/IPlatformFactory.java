/*
 * Declares every service the platform-neutral client code takes from the device: three kinds of
 * HTTP connection, storage tables and string key-value stores, device, network and file system
 * information, media and MIME helpers, controllers, schedulers, clipboard, dialogs and UI tinting.
 * PlatformFactory keeps one implementation of it and exposes each method as a static call.
 */
package com.gallavio.platform;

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
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.storage.Table;
import com.gallavio.util.MediaUtils;

/**
 * The services of the platform the client runs on.
 */
public interface IPlatformFactory {

    HttpConnectionAdapter createHttpConnectionAdapterForSapi();

    HttpConnectionAdapter createHttpConnectionAdapterForSyncML();

    HttpConnectionAdapter createNormalHttpConnectionAdapter();

    /**
     * The four createTable overloads differ in how much of the table the caller spells out: column
     * names, a second int array per column, and whether the key autoincrements. What the shorter
     * forms use for the missing parts is left to the implementation.
     */
    Table createTable(String name, int[] columnTypes, int numKeyColumns);

    Table createTable(String name, String[] columnNames, int[] columnTypes, int numKeyColumns);

    Table createTable(String name, String[] columnNames, int[] columnTypes, int numKeyColumns, boolean autoincrement);

    Table createTable(String name, String[] columnNames, int[] columnTypes, int[] dbColumnTypes, int numKeyColumns, boolean autoincrement);

    StringKeyValueStore createStringKeyValueStore(String name);

    NetworkStatus createNetworkStatus();

    DeviceInfo createDeviceInfo();

    FileSystemInfo createFileSystemInfo();

    MediaUtils createMediaUtils();

    MimeTypeMap createMimeTypeMap();

    TimerHandler getTimerHandler();

    Playback createPlayback(QueryResult result, RefreshablePlugin plugin);

    ItemChecker getItemChecker();

    /**
     * disabledHandler may be null; PlatformFactory's three-argument overload passes null for it.
     */
    AuthenticationController createAuthenticationController( Screen screen, Controller controller, LoginSuccessfulListener loginSuccessfulListener, IUserDisabledHandler disabledHandler);

    Controller getController();

    UserDataDeleter createUserDataDeleter(Controller controller);

    String getPrivateDataDirectory();

    SpaceSaverController getSpaceSaver();

    GoogleCloudMessagingTokenProvider getGoogleCloudMessagingTokenProvider();

    DialogManager getDialogManager();

    void tintCroutonContent(CroutonContent crouton);

    boolean isLowSpace();

    void sendToClipboard(Object textToCopy);

    Object getFromClipboard();

    void launchFaceDetectionTask(String imagePath, Long mediaItemId, OnFaceDetectionListener listener);

    Cast getCastController();

    /**
     * Takes a whole SQL statement as text; the signature offers no way to bind arguments.
     */
    void execSQL(String qry);

    AutoImportSchedulerI createAutoImportScheduler();

    ContactsSyncSchedulerI createContactsSyncScheduler();

    RefreshSchedulerI createRefreshScheduler();

    ContentValidationSchedulerI createContentValidationScheduler();

    /**
     * PlatformFactory.getBatteryLevelController caches the first result of this method; calls
     * through PlatformFactory.createBatteryLevelController do not share that cache.
     */
    BatteryLevelController createBatteryLevelController();
}
