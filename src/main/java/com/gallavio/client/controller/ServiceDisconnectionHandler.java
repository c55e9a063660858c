/*
 * Listens for saved external services. When a service has just been given import sources, or has a
 * new last import date, it deletes that service's rows from the metadata table of each media
 * plugin. Rows are matched by comparing their origin column with the service name.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.SaveExternalServiceListener;
import com.gallavio.client.services.Service;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;

public class ServiceDisconnectionHandler implements SaveExternalServiceListener {
    private static final String TAG_LOG = ServiceDisconnectionHandler.class.getSimpleName();

    private final RefreshablePluginManager refreshablePluginManager;
    public ServiceDisconnectionHandler(final RefreshablePluginManager refreshablePluginManager) {
        super();
        this.refreshablePluginManager = refreshablePluginManager;
    }

    /**
     * Returns false if opening the table or deleting fails. The close in finally runs in both
     * cases, and its IOException is swallowed.
     */
    private boolean onDisconnect(RefreshablePlugin plugin, final String originService) {
        Log.trace(TAG_LOG, "onDisconnect called");
        Table table = plugin.getMetadataTable();
        QueryFilter filter = new QueryFilter();
        filter.addValueFilter(table.getColIndexOrThrow("origin"), true, 0, originService);
        try {
            table.open();
            table.deleteMatching(filter);
        } catch (Exception e) {
           return false;
        } finally {
            // always close the table
            try {
                table.close();
            } catch (IOException e) {
            }
        }
        return true;
    }

    @Override
    public void serviceSaved(Service oldService, Service newService) {
        if (newService == null || oldService == null) {
            return;
        }

        // True when the new service has import sources and the old one had none, for example null
        // or empty before and one source after.
        boolean firstSetImportByUser = newService.getImportedSources() != null
                && !newService.getImportedSources().isEmpty()
                && (oldService.getImportedSources() == null
                    || oldService.getImportedSources().isEmpty());

        // A last import date of 0 means no import, so a zero or unchanged date does not count as
        // an update.
        boolean updateImport = newService.getLastImportDate() > 0L
                && newService.getLastImportDate() != oldService.getLastImportDate();

        if (!firstSetImportByUser && !updateImport) return;

        Enumeration<RefreshablePlugin> refreshablePluginsEnum = Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugins();

        while (refreshablePluginsEnum.hasMoreElements()) {
            RefreshablePlugin plugin = refreshablePluginsEnum.nextElement();
            // Plugins that are not media, or that have no metadata table, are skipped.
            if (plugin.isMedia() && plugin.getMetadataTable() != null) {
                onDisconnect(plugin, newService.getServiceName());
            }
        }
    }


}
