/*
 * Application subclass that runs the app's startup in a fixed order inside onCreate. It sets the
 * default locale, runs pre-init, updates the security provider on old devices, sets up the
 * platform environment with its database name and initialises Firebase auth when configured. It
 * then starts AppsFlyer, builds the Dagger component and sets up the photo editor. Custom fonts,
 * StrictMode and Crashlytics follow only when their boolean resources are set. The component is
 * exposed through getAppComponent and stays null until setupAppComponent has run.
 */
package com.gallavio.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.gallavio.android.DI.AppComponent;
import com.gallavio.android.DI.DaggerAppComponent;
import com.gallavio.android.activities.JoinLabelModule;
import com.gallavio.android.monitor.appsflyer.AppsFlyerInitializer;
import com.gallavio.android.photoeditor.PhotoEditorManager;
import com.gallavio.client.auth.firebase.FirebaseSDKWrapperFactory;
import com.gallavio.client.collection.CollectionModule;
import com.gallavio.client.customization.Customization;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.sapisync.SapiModule;
import com.gallavio.util.Log;
import com.google.android.gms.security.ProviderInstaller;
import com.jazz.androidsync.R;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class CustomApplication extends MultiDexApplication {
    private static final String TAG_LOG = "CustomApplication";

    @Override
    public void onCreate() {
        // Runs first, so every later step in this method that relies on the default Locale sees
        // the configured one.
        setDefaultLocale();

        Context context = getApplicationContext();

        AppInitializer.preInit(context);
        // Runs ahead of the SDK initialisers below, so on API levels below 21 the updated security
        // provider is in place before they start.
        installMissingCertificatesOnKitkatDevices();
        initPlatformEnvironment(context);
        setupFirebaseAuth();
        AppsFlyerInitializer.getNewInstance(CustomApplication.this, getResources()).init();
        setupAppComponent();

        PhotoEditorManager.getInstance().initEditorIfAvailable(this);

        if(isUsingCustomFont()) {
            setupCustomFont();
        }

        if(isUsingStrictMode()) {
            enableStrictMode();
        }

        if(isCrashlyticsEnabled()) {
            Fabric.with(this, new Crashlytics());
        }

        // The superclass onCreate is called only after all the setup above has finished.
        super.onCreate();
    }

    private void setDefaultLocale() {
        try {
            // Both parts come from string resources; any failure is logged and startup continues
            // with the system's default locale.
            final String localeLanguage = getApplicationContext().getString(R.string.locale_language);
            final String localeCountry = getApplicationContext().getString(R.string.locale_country);
            Locale.setDefault(new Locale(localeLanguage, localeCountry));
        } catch (Throwable e) {
            Log.error(TAG_LOG, () -> "Failed to set default locale", e);
        }
    }

    private void installMissingCertificatesOnKitkatDevices() {
        // Only below Lollipop (API 21). A failure is logged rather than thrown, so the app starts
        // without the updated provider.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                ProviderInstaller.installIfNeeded(this);
            } catch(Exception e) {
                Log.error(TAG_LOG, "Certificates were not installed ", e);
            }
        }
    }


    private void initPlatformEnvironment(Context context) {
      // The SQLite database name comes from the customization. The cast requires that
      // PlatformEnvironment's singleton is a PlatformEnvironmentImpl.
      String databaseName = new AndroidCustomization(context).getGallavioSQLiteDbName();
      ((PlatformEnvironmentImpl)PlatformEnvironment.getInstance()).init(context, databaseName);
    }

    private static void enableStrictMode() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The policies are set from a message posted at the front of the current thread's
            // looper queue, so they apply when that message runs rather than at this point.
            new Handler().postAtFrontOfQueue(() -> {
                // detectAll with penaltyLog only logs violations; the app does not crash on them.
                StrictMode.ThreadPolicy threadPolicy =
                        new StrictMode.ThreadPolicy.Builder()
                                .detectAll()
                                .penaltyLog()
                                .build();

                // The VM policy checks for leaked activities, SQLite objects and closeable
                // objects, and also logs only.
                StrictMode.VmPolicy vmPolicy =
                        new StrictMode.VmPolicy.Builder()
                                .detectActivityLeaks()
                                .detectLeakedSqlLiteObjects()
                                .detectLeakedClosableObjects()
                                .penaltyLog()
                                .build();

                StrictMode.setThreadPolicy(threadPolicy);
                StrictMode.setVmPolicy(vmPolicy);
            });
        }
    }

    private AppComponent appComponent;

    /**
     * Returns null if called before onCreate has reached setupAppComponent.
     */
    public AppComponent getAppComponent() {
        return appComponent;
    }

    private void setupFirebaseAuth() {
        Customization customization = new AndroidCustomization(getApplicationContext());
        // 2 selects Firebase authentication
        if (customization.getAuthTypeDefault() == 2){
            FirebaseSDKWrapperFactory.create(customization).init(this);
        }
    }

    private boolean isUsingCustomFont() {
        return getResources().getBoolean(R.bool.use_custom_font);
    }

    private void setupCustomFont() {
        // The font path is resolved against the app's assets, and the fontPath attribute lets
        // single views choose a different font.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("customFont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    private boolean isUsingStrictMode() {
        return getResources().getBoolean(R.bool.use_strict_mode);
    }

    private void setupAppComponent() {
        // Only these three modules are passed in explicitly; a new component replaces the field
        // each time this runs.
        appComponent = DaggerAppComponent.builder()
                .collectionModule(new CollectionModule())
                .sapiModule(new SapiModule())
                .joinLabelModule(new JoinLabelModule())
                .build();
    }

    /**
     * Reads the boolean resource on each call, so the value always follows the resource
     * configuration.
     */
    public boolean isCrashlyticsEnabled() {
        return getResources().getBoolean(R.bool.enable_crashlytics);
    }

}
