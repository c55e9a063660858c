package com.gallavio.android.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * Plays an item with the app of the device that views its type: the local file when there is one,
 * else the item's stream on the server. Subclasses play inside the app (music).
 */
public class AndroidItemPlayer extends ItemPlayer {

    private static final String TAG_LOG = AndroidItemPlayer.class.getSimpleName();

    protected final Controller controller;

    public AndroidItemPlayer(Controller controller, RefreshablePlugin refreshablePlugin, int status) {
        super(refreshablePlugin, status);
        this.controller = controller;
    }

    @Override
    public boolean play(Screen screen) {
        return play(screen != null && screen.getUiScreen() instanceof Context
                ? screen.getUiScreen() : controller.getConfiguration().getAppContext(), null);
    }

    /**
     * Plays the current item of the playback.
     *
     * @param completionHandler run when the item cannot be read
     */
    public boolean play(Context context, Runnable completionHandler) {
        ItemLocation location = getCurrentItem();
        if (location == null || location == ItemLocation.NO_ITEM_LOCATION) {
            Log.error(TAG_LOG, "Nothing to play");
            return false;
        }
        FileLocation fileLocation = location.getFullItem();
        // A remote address is a url whose last segment (the file name) may need encoding
        return play(fileLocation.getPlayablePath(), fileLocation.getOrInferMimeType(), context, completionHandler,
                !fileLocation.isLocal(), location.getTuple());
    }

    public DisplayManager getDisplayManager() {
        return controller.getDisplayManager();
    }

    /**
     * Opens the item in the viewer app of its type.
     *
     * @return true if an app was started
     */
    protected boolean play(String urlOrPath, String mediaType, Context context, Runnable completionHandler,
                           boolean encodeLastSegment, Tuple item) {
        if (context == null || urlOrPath == null) {
            Log.error(TAG_LOG, "No context, or null urlOrPath, unable to play");
            return false;
        }
        Uri uri = preparePlay(urlOrPath, mediaType, context);
        if ("file".equals(uri.getScheme())) {
            // Other apps read the local file through the app's file provider
            uri = ((AndroidMediaUtils) PlatformFactory.createMediaUtils()).getUriFromFileProvider(new File(uri.getPath()));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mediaType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            setStatus(2);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.error(TAG_LOG, "No app can play " + mediaType, e);
            setStatus(0);
            return false;
        }
    }

    /**
     * The address of the item to give to a player: file:// for a local file, else the url.
     */
    protected Uri preparePlay(String urlOrPath, String mediaType, Context context) {
        return Uri.parse(urlOrPath);
    }
}
