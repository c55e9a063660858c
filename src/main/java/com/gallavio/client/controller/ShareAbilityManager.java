package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;

import java.util.List;
import java.util.Vector;

/**
 * Tells whether the items of a source can be shared: some external service known to the
 * application must accept one of the source's media types.
 */
public class ShareAbilityManager {

    private ShareAbilityManager() {
    }

    /**
     * Reads the services stored by the last refresh, so it answers the same with or without a
     * network (isNetworkAvailable).
     */
    public static boolean isShareAvailable(int refreshablePluginId, ExternalServices externalServices,
            boolean isNetworkAvailable) {
        if (externalServices == null) {
            return false;
        }
        RefreshablePlugin refreshablePlugin = Controller.getInstance().getRefreshablePluginManager()
                .getRefreshablePlugin(refreshablePluginId);
        if (refreshablePlugin == null || refreshablePlugin.getSapiMediaTypes() == null) {
            return false;
        }
        Vector<Service> services = externalServices.getAllServices();
        List<String> mediaTypes = refreshablePlugin.getSapiMediaTypes();
        for (Service service : services) {
            List<String> sources = service.getSupportedSources();
            if (sources == null) {
                continue;
            }
            for (String mediaType : mediaTypes) {
                if (sources.contains(mediaType)) {
                    return true;
                }
            }
        }
        return false;
    }
}
