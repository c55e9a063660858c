package com.gallavio.platform;

import android.content.Context;

/**
 * The Android environment: the application context and the name of the app's database. Its
 * init also registers the Android platform factory.
 */
public class PlatformEnvironmentImpl extends PlatformEnvironment {

    private Context appContext;
    private String dbName;

    public synchronized void init(Context context, String dbName) {
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.dbName = dbName;
        if (!(PlatformFactory.getInstance() instanceof PlatformFactoryImpl)) {
            PlatformFactory.setInstance(new PlatformFactoryImpl());
        }
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getDbName() {
        return dbName;
    }
}
