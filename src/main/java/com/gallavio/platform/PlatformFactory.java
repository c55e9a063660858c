/*
 * Holds the process-wide IPlatformFactory and turns each of its methods into a static call that
 * fetches the instance and forwards the arguments unchanged, so callers never pass a factory
 * around. getInstance builds a PlatformFactoryImpl lazily on first use unless setInstance has
 * already put another one in place; setInstance may also swap it later, and every forwarding call
 * after that reaches the new one. The class lock guards only the instance and the cached battery
 * controller; the forwarded call itself runs outside it.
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
 * Static access to the platform services. The Android implementation, {@link PlatformFactoryImpl},
 * is created on first use.
 */
public class PlatformFactory {

    /**
     * Null until the first getInstance or setInstance; setInstance(null) makes the next
     * getInstance build a fresh PlatformFactoryImpl.
     */
    private static IPlatformFactory instance = null;
    /**
     * setInstance does not clear this, so a controller made by an earlier factory keeps being
     * returned after the factory is replaced.
     */
    private static BatteryLevelController batteryLevelController = null;

    /**
     * Synchronized so two threads arriving together cannot each build their own
     * PlatformFactoryImpl.
     */
    public static synchronized IPlatformFactory getInstance() {
        if (instance == null) {
            instance = new PlatformFactoryImpl();
        }
        return instance;
    }

    public static synchronized void setInstance(IPlatformFactory factory) {
        instance = factory;
    }

    /**
     * The one battery level controller of the application, created on first use.
     */
    public static synchronized BatteryLevelController getBatteryLevelController() {
        // The nested getInstance takes the class lock this method already holds, which Java allows
        // because the lock is reentrant. The factory that is current on the first call creates the
        // controller, and later calls reuse it.
        if (batteryLevelController == null) {
            batteryLevelController = getInstance().createBatteryLevelController();
        }
        return batteryLevelController;
    }

    /**
     * The three HTTP adapter calls differ only in which factory method they reach: one for Sapi,
     * one for SyncML and one for ordinary requests. Nothing is kept here, so each call asks the
     * factory again.
     */
    public static HttpConnectionAdapter createHttpConnectionAdapterForSapi() {
        return getInstance().createHttpConnectionAdapterForSapi();
    }

    public static HttpConnectionAdapter createHttpConnectionAdapterForSyncML() {
        return getInstance().createHttpConnectionAdapterForSyncML();
    }

    public static HttpConnectionAdapter createNormalHttpConnectionAdapter() {
        return getInstance().createNormalHttpConnectionAdapter();
    }

    /**
     * Each createTable overload maps onto the factory overload with the same parameters; no
     * defaults are filled in here.
     */
    public static Table createTable(String name, int[] columnTypes, int numKeyColumns) {
        return getInstance().createTable(name, columnTypes, numKeyColumns);
    }

    public static Table createTable(String name, String[] columnNames, int[] columnTypes, int numKeyColumns) {
        return getInstance().createTable(name, columnNames, columnTypes, numKeyColumns);
    }

    public static Table createTable(String name, String[] columnNames, int[] columnTypes, int numKeyColumns, boolean autoincrement) {
        return getInstance().createTable(name, columnNames, columnTypes, numKeyColumns, autoincrement);
    }

    public static Table createTable(String name, String[] columnNames, int[] columnTypes, int[] dbColumnTypes, int numKeyColumns, boolean autoincrement) {
        return getInstance().createTable(name, columnNames, columnTypes, dbColumnTypes, numKeyColumns, autoincrement);
    }

    public static StringKeyValueStore createStringKeyValueStore(String name) {
        return getInstance().createStringKeyValueStore(name);
    }

    public static NetworkStatus createNetworkStatus() {
        return getInstance().createNetworkStatus();
    }

    public static DeviceInfo createDeviceInfo() {
        return getInstance().createDeviceInfo();
    }

    public static FileSystemInfo createFileSystemInfo() {
        return getInstance().createFileSystemInfo();
    }

    public static MediaUtils createMediaUtils() {
        return getInstance().createMediaUtils();
    }

    public static MimeTypeMap createMimeTypeMap() {
        return getInstance().createMimeTypeMap();
    }

    /**
     * The get methods are forwarded just like the create ones; whether they hand out a shared
     * object is the factory's choice.
     */
    public static TimerHandler getTimerHandler() {
        return getInstance().getTimerHandler();
    }

    public static Playback createPlayback(QueryResult result, RefreshablePlugin plugin) {
        return getInstance().createPlayback(result, plugin);
    }

    public static ItemChecker getItemChecker() {
        return getInstance().getItemChecker();
    }

    public static AuthenticationController createAuthenticationController( Screen screen, Controller controller, LoginSuccessfulListener loginSuccessfulListener, IUserDisabledHandler disabledHandler) {
        return getInstance().createAuthenticationController(screen, controller, loginSuccessfulListener, disabledHandler);
    }

    /**
     * Shorter form for callers without a disabled-user handler; the factory receives null in that
     * position.
     */
    public static AuthenticationController createAuthenticationController(Screen screen, Controller controller,
            LoginSuccessfulListener loginSuccessfulListener) {
        return getInstance().createAuthenticationController(screen, controller, loginSuccessfulListener, null);
    }

    public static Controller getController() {
        return getInstance().getController();
    }

    public static UserDataDeleter createUserDataDeleter(Controller controller) {
        return getInstance().createUserDataDeleter(controller);
    }

    public static String getPrivateDataDirectory() {
        return getInstance().getPrivateDataDirectory();
    }

    public static SpaceSaverController getSpaceSaver() {
        return getInstance().getSpaceSaver();
    }

    public static GoogleCloudMessagingTokenProvider getGoogleCloudMessagingTokenProvider() {
        return getInstance().getGoogleCloudMessagingTokenProvider();
    }

    public static DialogManager getDialogManager() {
        return getInstance().getDialogManager();
    }

    public static void tintCroutonContent(CroutonContent crouton) {
        getInstance().tintCroutonContent(crouton);
    }

    public static boolean isLowSpace() {
        return getInstance().isLowSpace();
    }

    public static void sendToClipboard(Object textToCopy) {
        getInstance().sendToClipboard(textToCopy);
    }

    public static Object getFromClipboard() {
        return getInstance().getFromClipboard();
    }

    /**
     * The method returns nothing, so any outcome of the detection can only reach the caller
     * through the listener.
     */
    public static void launchFaceDetectionTask(String imagePath, Long mediaItemId, OnFaceDetectionListener listener) {
        getInstance().launchFaceDetectionTask(imagePath, mediaItemId, listener);
    }

    public static Cast getCastController() {
        return getInstance().getCastController();
    }

    /**
     * The SQL text is passed on as is; the factory decides which database runs it.
     */
    public static void execSQL(String qry) {
        getInstance().execSQL(qry);
    }

    public static AutoImportSchedulerI createAutoImportScheduler() {
        return getInstance().createAutoImportScheduler();
    }

    public static ContactsSyncSchedulerI createContactsSyncScheduler() {
        return getInstance().createContactsSyncScheduler();
    }

    public static RefreshSchedulerI createRefreshScheduler() {
        return getInstance().createRefreshScheduler();
    }

    public static ContentValidationSchedulerI createContentValidationScheduler() {
        return getInstance().createContentValidationScheduler();
    }

    /**
     * Unlike getBatteryLevelController, each call here asks the factory again, so the result is
     * not the cached controller unless the factory itself returns a shared object.
     */
    public static BatteryLevelController createBatteryLevelController() {
        return getInstance().createBatteryLevelController();
    }
}
