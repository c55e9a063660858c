package com.gallavio.client.controller;

import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Follows the imports of the external services (Facebook, Dropbox, ...) into the account: an
 * import is in progress from its activation until the server reports the service is no longer
 * importing, and while it is the refresh of the media types it brings in goes on.
 */
public class ServicesImportMonitor {

    private static final String TAG_LOG = ServicesImportMonitor.class.getSimpleName();

    private final Controller controller;

    /**
     * Service name to the media types being imported from it.
     */
    private final Map<String, Set<String>> importsInProgress = new HashMap<String, Set<String>>();

    public ServicesImportMonitor(Controller controller) {
        this.controller = controller;
    }

    /**
     * The user activated the import of the service.
     */
    public synchronized void importStarted(Service service) {
        Set<String> mediaTypes = new HashSet<String>();
        if (service.getImportedSources() != null) {
            mediaTypes.addAll(service.getImportedSources());
        }
        importsInProgress.put(service.getServiceName(), mediaTypes);
        Log.info(TAG_LOG, "Import started for " + service.getServiceName() + " " + mediaTypes);
    }

    public synchronized boolean isImportInProgress(Service service) {
        return importsInProgress.containsKey(service.getServiceName()) || isImporting(service);
    }

    /**
     * The server reported a new status of the service, found refreshing the given media types.
     */
    public synchronized void remoteServiceStatusChanged(Service remoteService, Vector<String> mediaTypes) {
        String name = remoteService.getServiceName();
        if (isImporting(remoteService)) {
            Set<String> types = importsInProgress.get(name);
            if (types == null) {
                types = new HashSet<String>();
                importsInProgress.put(name, types);
            }
            if (mediaTypes != null) {
                types.addAll(mediaTypes);
            }
        } else if (importsInProgress.remove(name) != null) {
            Log.info(TAG_LOG, "Import completed for " + name);
        }
    }

    /**
     * True while a service imports items of any of the given media types.
     */
    public synchronized boolean isRemoteImportInProgress(Vector<String> mediaTypes) {
        for (Set<String> types : importsInProgress.values()) {
            if (mediaTypes != null) {
                for (String mediaType : mediaTypes) {
                    if (types.contains(mediaType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isImporting(Service service) {
        String status = service.getImportStatus();
        return ExternalServices.SERVICE_IMPORT_STATUS_IMPORTING.equals(status)
                || ExternalServices.SERVICE_IMPORT_STATUS_UPDATING.equals(status);
    }
}
