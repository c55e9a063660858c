package com.gallavio.android.source;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.gallavio.android.controller.AndroidItemPlayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.syncml.protocol.CTCap;
import com.gallavio.syncml.protocol.CTInfo;
import com.gallavio.syncml.protocol.DataStore;
import com.gallavio.syncml.protocol.SourceRef;
import com.gallavio.syncml.protocol.SyncCap;
import com.gallavio.syncml.protocol.SyncType;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Vector;

/**
 * This class is a helper class that can be used as super class for all source
 * plugins on the android platform.
 */
public abstract class AndroidSourcePlugin extends SourcePlugin {

    private static final String TAG_LOG = "AndroidSourcePlugin";

    private Context appContext;

    public AndroidSourcePlugin(int id, String driverName) {
        super(id, driverName);
    }

    /**
     * Initializes the plugin. The application context must have been set
     * before calling this method.
     */
    @Override
    public void init(Controller controller) {
        super.init(controller);

        // Fails fast if setAppContext was not called first; the plugin factory sets the context
        // before returning the plugin.
        if (appContext == null) {
            throw new IllegalStateException("Application context must be set first");
        }
    }

    /**
     * Set the application context
     */
    public void setAppContext(Context appCtx) {
        this.appContext = appCtx;
    }

    /**
     * Get the application context
     */
    protected Context getAppContext() {
        return appContext;
    }

    @Override
    protected ItemPlayer createItemPlayer() {
        return new AndroidItemPlayer(controller, this, -2);
    }

    @Override
    public boolean isItemPlayable(FileLocation fileLocation) {
        String playablePath = fileLocation.getPlayablePath();
        String mime = fileLocation.getOrInferMimeType();
        return isItemPlayable(playablePath, mime);
    }

    /**
     * Checks in order: source not playable or null path gives false, an always-supported MIME type
     * gives true, then an activity that resolves ACTION_VIEW, and finally a local DCIM file.
     */
    private boolean isItemPlayable(String path, String mimeType) {
        if (!isSourcePlayable()) {
            return false;
        }
        if (path == null) {
            return false;
        }
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "isItemPlayable " + path + "," + mimeType + "?");
        }

        // This runs before the context check, so always-supported types are accepted even without
        // a context.
        if (PlatformFactory.createMimeTypeMap().isAlwaysSupportedMimeType(mimeType)) {
            Log.debug(TAG_LOG, "Yes (by default)");
            return true;
        }

        if (appContext == null) {
            throw new IllegalStateException("Context is null");
        }

        PackageManager pm = appContext.getPackageManager();

        Intent actionViewForMime = new Intent(Intent.ACTION_VIEW);
        actionViewForMime.setType(mimeType);

        Uri uri = null;
        if (path.startsWith("file://")) {
            uri = Uri.fromFile(new File(path.substring("file://".length())));
        } else {
            uri = Uri.parse(path);
        }
        actionViewForMime.setData(uri);
        actionViewForMime.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, which are the ones an
        // implicit startActivity could launch.
        ResolveInfo appToHandle = pm.resolveActivity(actionViewForMime, PackageManager.MATCH_DEFAULT_ONLY);
        if (appToHandle != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Yes, " + mimeType + " is best resolved by " +
                        appToHandle.activityInfo.packageName);
            }
            return true;
        }

        // This is required to make sure we can always open a local image that
        // may be required by the user
        if (path.startsWith("file://")) {

            // By default, the media file displayed in the
            // DCIM folder are visible and can be opened
            if (path.indexOf("DCIM") != -1) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Likely, the file is local and belongs " +
                            "to the DCIM folder");
                }
                return true;
            }
        }

        Log.debug(TAG_LOG, "No");
        return false;
    }

    /**
     * Creates a data store for the given source, content type and version,
     * advertising the sync capabilities and the supported properties.
     */
    protected DataStore createDataStore(String sourceId, String type, String version,
                                        AbstractDataManager syncDataManager) {
        // The same type and version are used for the rx and tx preferences and the CTCap, so the
        // store sends and receives one format.
        DataStore ds = new DataStore();

        // According to the source URI we'll decide the properties to set for the data store
        SourceRef sref = new SourceRef();
        sref.setValue(sourceId);
        ds.setSourceRef(sref);

        // Set the rx and tx preferences
        CTInfo rxPref = new CTInfo();
        rxPref.setCTType(type);
        rxPref.setVerCT(version);
        ds.setRxPref(rxPref);

        CTInfo txPref = new CTInfo();
        txPref.setCTType(type);
        txPref.setVerCT(version);
        ds.setTxPref(txPref);

        SyncCap syncCap = new SyncCap();

        Vector<SyncType> syncTypes = new Vector<>();
        // Advertised sync types are two-way, slow and server-alerted.
        syncTypes.addElement(SyncType.TWO_WAY);
        syncTypes.addElement(SyncType.SLOW);
        syncTypes.addElement(SyncType.SERVER_ALERTED);

        syncCap.setSyncType(syncTypes);

        ds.setSyncCap(syncCap);

        // Limit GUIDs to 2 chars
        ds.setMaxGUIDSize(2);
        // CTCaps are only set when the data manager reports properties; null leaves the data store
        // without any.
        Vector contactPropertiesList = syncDataManager.getSupportedProperties();
        if (contactPropertiesList != null) {
            Vector<CTCap> ctCaps = new Vector<>();
            CTCap ctCap = new CTCap();
            ctCap.setCTInfo(new CTInfo(type, version));
            ctCap.setProperties(contactPropertiesList);
            ctCaps.add(ctCap);
            ds.setCTCaps(ctCaps);
        }
        return ds;
    }

    /**
     * Override in subclasses
     */
    public void accountCreated(String username, String password) {

    }

    @Override
    public boolean haveTags() {
        return false;
    }

    @Override
    public boolean haveGeolocalization() {
        return false;
    }

    @Override
    public Vector<String> getSupportedOrigins() {
        // A new empty vector is returned on each call, so callers may modify it without affecting
        // other callers.
        return new Vector<>();
    }

    @Override
    public boolean hasFace() {
        return true;
    }


}
