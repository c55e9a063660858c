/*
 * File browser controller for picking a save-to folder. isFileSelectable returns false for every
 * file, so only folders can be chosen. setSourcePluginId must be given the id of a media source
 * plugin. It starts the browser at that source's last save-to location, or at its default store
 * directory when none was recorded. This call sets no default folder when the path is not an
 * existing directory. On KitKat and newer, the last root whose canonical path contains
 * "/extSdCard" is dropped from the storage roots offered.
 */
package com.gallavio.android.controller;

import android.os.Build;

import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AndroidSaveToFileBrowserViewController extends AndroidFileBrowserViewController {

    private static final String TAG_LOG = AndroidSaveToFileBrowserViewController.class.getSimpleName();

    public AndroidSaveToFileBrowserViewController(AndroidFileBrowserView view, Controller controller) {
        super(view, controller);
    }

    public void setSourcePluginId(int sourcePluginId) {
        // The id must belong to a MediaSourcePlugin with a MediaSourcePluginConfig, or these casts
        // throw ClassCastException.
        MediaSourcePlugin sourcePlugin = (MediaSourcePlugin) controller.getRefreshablePluginManager().getSourcePlugin(sourcePluginId);
        MediaSourcePluginConfig config = (MediaSourcePluginConfig) sourcePlugin.getConfig();
        String lastSaveToLocation = config.getLastSaveToLocation();
        if (lastSaveToLocation != null) {
            // If we previously used the SaveToScreen for this source we have a saved location we must use
            setDefaultSavetoLocation(lastSaveToLocation);
        } else {
            // If it's the first time, we use the source default location
            setDefaultSavetoLocation(sourcePlugin.getDefaultStoreToDirectory());
        }
    }

    private void setDefaultSavetoLocation(String defaultLocation) {
        File defaultFolder = new File(defaultLocation);
        // A missing path, or a path to a plain file, is ignored.
        if (defaultFolder.exists() && defaultFolder.isDirectory()) {
            setDefaultFolder(defaultFolder);
        }

    }

    @Override
    protected void fillSDCardRoots(List<File> roots) {
        super.fillSDCardRoots(roots);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            removeSecondaryExternalSdCard(roots);
        }
    }

    private void removeSecondaryExternalSdCard(List<File> roots) {
        //Starting in KITKAT the secondary external sdcard is filtered out here.
        File secondaryExternalSdCard = null;
        for (File dir : roots) {
            try {
                // The canonical path resolves links, so a root reached through a link is matched
                // by its real location. A root whose path cannot be resolved is logged and stays
                // in the list.
                String canonicalPath = dir.getCanonicalPath();
                //find secondary external sdcard
                if (canonicalPath.contains("/extSdCard")) {
                    secondaryExternalSdCard = dir;
                }
            } catch (IOException e) {
                Log.error(TAG_LOG, "Failed to check for secondary external storage on Android KITKAT");
            }
        }
        //remove the secondary external sdcard from the list of options
        if (secondaryExternalSdCard != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Found secondary external sd card on Android KITKAT. Excluding it from save options");
            }
            // Removes a single entry: the last matching root found in the loop.
            roots.remove(secondaryExternalSdCard);
        }
    }

    @Override
    protected boolean isFileSelectable(File file) {
        return false;
    }
}
