/*
 * Combines the thumbnail grid and source view contracts, adding monitor reporting, access to the
 * plugin and controller, section factory invalidation, and paired active toggles and updates for
 * folders and metadata.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.ThumbnailsGridView;

import java.util.HashMap;
import java.util.Map;

public interface FullSourceView extends ThumbnailsGridView, SourceView {

    void reportToMonitor(String message, HashMap<String, String> params);
    void reportToMonitor(String message);
    /**
     * Copies any Map into a new HashMap and delegates, so implementers only handle the HashMap
     * overload.
     */
    default void reportToMonitor(String message, Map<String, String> params) {
        reportToMonitor(message, new HashMap<String, String>(params));
    }

    RefreshablePlugin getRefreshablePlugin();

    void invalidateSectionFactory();

    FullSourceViewController getController();

    void setFoldersActive(boolean active);
    void updateFolders(Object object);

    void setMetadataActive(boolean active);
    void updateMetadata(Object object);
}
