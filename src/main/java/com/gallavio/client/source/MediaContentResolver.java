package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;

/**
 * Refreshes the local deletions of all the media sources.
 */
public interface MediaContentResolver {

    void getUpdateDeletedItems(RefreshablePluginManager rpManager, Controller controller);
}
