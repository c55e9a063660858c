package com.gallavio.platform;

import android.content.ContentResolver;
import android.os.Build;

/**
 * The environment the client runs in. The instance is the Android one,
 * {@link PlatformEnvironmentImpl}, set up by its init.
 */
public abstract class PlatformEnvironment {

    private static PlatformEnvironment instance = null;

    public static synchronized PlatformEnvironment getInstance() {
        if (instance == null) {
            instance = new PlatformEnvironmentImpl();
        }
        return instance;
    }

    /**
     * The authority of the app's FileProvider: the package name followed by ".fileprovider".
     */
    public static String getFileProviderAuthorityString() {
        return ((PlatformEnvironmentImpl) getInstance()).getAppContext().getPackageName() + ".fileprovider";
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Whether the device-wide auto sync setting is on.
     */
    public static boolean isGlobalAutoSyncEnabled() {
        return ContentResolver.getMasterSyncAutomatically();
    }
}
