/*
 * Keeps a local table that caches the state of external services fetched from the server, and
 * converts between its rows and Service objects through ExternalServiceUtils. Each read opens the
 * table, queries it and closes both table and result in finally blocks, so no method relies on the
 * caller holding the table open. Refresh methods pull services through a new
 * ExternalServiceHandler, merge the last used album with the cached copy in updateService, and
 * write through saveToTable, which updates an existing row by its key or inserts a new one. After
 * a successful write the registered save listener gets both the new and the previous service,
 * either on a new thread or on the caller's thread.
 */
package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Vector;

public class ExternalServices {

    /*
     * Define here names and type of the columns of the table used to cache the services info
     */
    public static final String SERVICE_ID = "_id";
    public static final String SERVICE_NAME = "name";
    public static final String SERVICE_DISPLAY_NAME = "display_name";
    public static final String SERVICE_ACCOUNT_NAME = "account_name";
    public static final String SERVICE_AUTH_URL = "authUrl";
    public static final String SERVICE_LAST_USED_ALBUM_ID = "last_used_album_id";
    public static final String SERVICE_LAST_USED_ALBUM_NAME = "last_used_album_name";
    public static final String SERVICE_LAST_USED_ALBUM_PRIVACY = "last_used_album_privacy";
    public static final String SERVICE_HAS_ALBUMS = "has_albums";
    public static final String SERVICE_HAS_PRIVACY = "has_privacy";
    public static final String SERVICE_SUPPORTS_EXPORT_MULTIPLE = "supports_export_multiple";
    public static final String SERVICE_SUPPORTS_RECIPIENTS = "supports_recipients";
    public static final String SERVICE_AUTHORIZED = "authorized";
    public static final String SERVICE_ITEM_ATTRIBUTES = "item_attributes";
    public static final String SERVICE_ITEM_PRIVACY_TYPES = "item_privacy_types";
    public static final String SERVICE_LAST_USED_ITEM_PRIVACY_TYPE = "last_used_item_privacy_type";
    public static final String SERVICE_SOURCES = "item_sources";
    public static final String SERVICE_API_KEY = "api_key";
    public static final String SERVICE_CONNECTION_ERROR = "connection_error";
    public static final String SERVICE_IMPORTED_SOURCES = "import_sources";
    public static final String SERVICE_LAST_IMPORT_DATE = "last_import_date";
    public static final String SERVICE_IMPORT_STATUS = "import_status";
    public static final String SERVICE_ALBUM_PRIVACY = "album_privacy";
    public static final String SERVICE_ALBUM_ATTRIBUTES = "album_attributes";
    public static final String SERVICE_AUTH_TYPE = "authType";

    public static final String SERVICE_IMPORT_STATUS_IMPORTING = "importing";
    public static final String SERVICE_IMPORT_STATUS_DELETING = "deleting";
    public static final String SERVICE_IMPORT_STATUS_UPDATING = "updating";

    private static final String TAG_LOG = "ExternalServices";
    /**
     * Order matters: the type comments in SERVICE_COL_TYPES line up with these names by index, so
     * a new column must be added at the same position in both arrays.
     */
    private static final String[] SERVICE_COL_NAMES =
            {
                    SERVICE_ID,
                    SERVICE_NAME,
                    SERVICE_DISPLAY_NAME,
                    SERVICE_ACCOUNT_NAME,
                    SERVICE_AUTH_URL,
                    SERVICE_AUTH_TYPE,
                    SERVICE_LAST_USED_ALBUM_ID,
                    SERVICE_LAST_USED_ALBUM_NAME,
                    SERVICE_LAST_USED_ALBUM_PRIVACY,
                    SERVICE_HAS_ALBUMS,
                    SERVICE_HAS_PRIVACY,
                    SERVICE_SUPPORTS_RECIPIENTS,
                    SERVICE_SUPPORTS_EXPORT_MULTIPLE,
                    SERVICE_AUTHORIZED,
                    SERVICE_ITEM_ATTRIBUTES,
                    SERVICE_ITEM_PRIVACY_TYPES,
                    SERVICE_LAST_USED_ITEM_PRIVACY_TYPE,
                    SERVICE_SOURCES,
                    SERVICE_API_KEY,
                    SERVICE_CONNECTION_ERROR,
                    SERVICE_IMPORTED_SOURCES,
                    SERVICE_IMPORT_STATUS,
                    SERVICE_ALBUM_PRIVACY,
                    SERVICE_ALBUM_ATTRIBUTES,
                    SERVICE_LAST_IMPORT_DATE
            };

    // 1 = integer column, 0 = string column
    private static final int[] SERVICE_COL_TYPES =
            {
                    1, // ID
                    0, // NAME
                    0, // DISPLAY_NAME
                    0, // ACCOUNT_NAME
                    0, // AUTH_URL
                    0, // AUTH_TYPE
                    0, // LAST_USED_ALBUM_ID
                    0, // LAST_USED_ALBUM_NAME
                    0, // LAST_USED_ALBUM_PRIVACY
                    1, // HAS_ALBUMS
                    1, // HAS_PRIVACY
                    1, // SUPPORTS_RECIPIENTS
                    1, // SUPPORTS_EXPORT_MULTIPLE
                    1, // AUTHORIZED
                    0, // ITEM_ATTRIBUTES
                    0, // ITEM_PRIVACY_TYPES
                    0, // LAST_USED_ITEM_PRIVACY_TYPE
                    0, // SERVICE_SOURCES
                    0, // SERVICE_API_KEY
                    1, // CONNECTION_ERROR
                    0, // IMPORTED_SOURCES
                    0, // SERVICE_IMPORT_STATUS
                    0, // SERVICE_ALBUM_PRIVACY
                    0, // SERVICE_ALBUM_ATTRIBUTES
                    1  // SERVICE_LAST_IMPORT_DATE
            };
    /**
     * Shared by every handler that createExternalServiceHandler builds.
     */
    private Controller controller;
    /**
     * Optional; when null, saves happen without any notification.
     */
    private SaveExternalServiceListener saveServiceListener;
    // Table used to cache the remote services info


    protected Table servicesTable;

    /**
     * Only builds the table handle; every method below opens it before use and closes it
     * afterwards.
     */
    public ExternalServices(Controller controller) {
        this.controller = controller;
        servicesTable = PlatformFactory.createTable("external_services4",
                SERVICE_COL_NAMES, SERVICE_COL_TYPES, 0,true);
    }

    /**
     * A new handler is built for each server call, and the two -1 arguments are passed as they
     * stand. Because the method is protected, a subclass can override it to supply another
     * handler.
     */
    protected  ExternalServiceHandler createExternalServiceHandler(){
        return new ExternalServiceHandler(controller, controller.getNetworkTaskExecutor(), -1, -1);
    }

    /**
     * Returns services in the order the query gives for the display-name column. On an I/O failure
     * it logs and returns whatever was collected so far, which may be an empty vector; it never
     * returns null.
     */
    public Vector<Service> getAllServices() {
        Vector<Service> services = new Vector<Service>();
        QueryResult result = null;
        try {
            servicesTable.open();
            result = servicesTable.query(null,
                                        servicesTable.getColIndexOrThrow(SERVICE_DISPLAY_NAME),
                                        true);
            // A null result means there is nothing to read, and the finally block still closes the
            // table.
            if (result == null) {
                return services;
            }

            while (result.hasMoreElements()) {
                Tuple tuple = result.nextElement();
                Service service = ExternalServiceUtils.createServiceFromTuple(tuple);
                services.addElement(service);
            }

        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Failed to load services", ioe);
        } finally {
            // Failures while closing are ignored so they cannot replace the returned list or the
            // original error.
            try {
                servicesTable.close();
            } catch (Exception e2) {}

            if (result != null) {
                try {
                    result.close();
                } catch (Exception e2) {}
            }
        }
        return services;
    }

    
    /**
     * Unlike getAllServices, this hands the result back unclosed, so the caller must close it. The
     * table itself is closed before the method returns, and the method returns null on an I/O
     * failure.
     */
    public QueryResult getAllServicesQueryResult() {
        QueryResult result = null;
        try {
            servicesTable.open();
            result = servicesTable.query();
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Failed to load services", ioe);
            return null;
        } finally {
            try {
                servicesTable.close();
            } catch (Exception e2) {}
        }
        return result;
    }

    /**
     * Reads only the local cache and returns null when no row has the given name.
     */
    public Service getService(String serviceName) {
        Tuple tuple = getServiceTuple(serviceName);
        if (tuple != null) {
            return ExternalServiceUtils.createServiceFromTuple(tuple);
        } else {
            return null;
        }
    }
    
    /**
     * Clears the cached services through the table's reset; a failure is only logged.
     */
    public void reset() {
        try {
            servicesTable.open();
            servicesTable.reset();
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Failed to load services cache", ioe);
        } finally {
            try {
                servicesTable.close();
            } catch (Exception e2) {}
        }
    }

    /**
     * Filters on SERVICE_NAME and returns the first matching row, or null if none matches or the
     * read fails. If several rows share a name, only the first one the query yields is used.
     */
    private Tuple getServiceTuple(String serviceName) {
        QueryResult result = null;
        try {
            servicesTable.open();
            QueryFilter filter = servicesTable.createQueryFilter();
            filter.addValueFilter(servicesTable.getColIndexOrThrow(SERVICE_NAME),
                                  true, 0, serviceName);
            result = servicesTable.query(filter);
            if (result != null && result.hasMoreElements()) {
                // The finally block still runs after this tuple is taken and closes both the table
                // and the result.
                return result.nextElement();
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Failed to load service", ioe);
        } finally {
            try {
                servicesTable.close();
            } catch (Exception e2) {}

            if (result != null) {
                try {
                    result.close();
                } catch (Exception e2) {}
            }
        }
        return null;
    }

    /**
     * Queries the server to refresh the external services state and stores
     * the data in the local table. This method runs asynchronously and
     * notifies the caller when done.
     */
    public void refreshAllServices(final RefreshListener refreshListener) {
        // Runs on a new thread so the caller returns at once, and the listener callbacks fire on
        // that thread. An IOException from the handler or from updateService stops the loop, so
        // services after the failing one are not refreshed and completion is reported as false.
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (refreshListener != null) {
                        refreshListener.onRefreshStarted();
                    }
                    for (Service service: createExternalServiceHandler().getAllServices()) {
                        Log.trace(TAG_LOG, "service refresh for: " + service.getDisplayName());
                        updateService(service);
                    }
                    if (refreshListener != null) {
                        refreshListener.onRefreshCompleted(true);
                    }
                } catch (IOException ioe) {
                    Log.error(TAG_LOG, "Failed to refresh external service from server", ioe);
                    if (refreshListener != null) {
                        refreshListener.onRefreshCompleted(false);
                    }
                }
            }
        }).start();
    }

    /**
     * Queries the server to refresh one service. Data are stored
     * in the local table. This method runs asynchronously and notifies the caller when
     * done.
     */
    public void refreshService(final String serviceName, final RefreshListener listener) {
        // Starts the shared refresh runnable on a new thread.
        new Thread(getRefreshServiceRunnable(serviceName, listener)).start();
    }
    
    public void refreshServiceSync(final String serviceName) {
        // Calling run rather than start executes the refresh on the caller's thread, so this
        // returns only after the service has been stored. With no listener, a failure is only
        // logged.
        new Thread(getRefreshServiceRunnable(serviceName, null)).run();
    }

    /**
     * Fetches one service from the server and stores it through updateService, reporting start and
     * outcome to the optional listener.
     */
    private Runnable getRefreshServiceRunnable(final String serviceName,
            final RefreshListener refreshListener) {
        return new Runnable() {
            public void run() {
                try {
                    if (refreshListener != null) {
                        refreshListener.onRefreshStarted();
                    }
                    Service service = createExternalServiceHandler().getService(serviceName);
                    updateService(service);
                    if (refreshListener != null) {
                        refreshListener.onRefreshCompleted(true);
                    }
                } catch (IOException ioe) {
                    Log.error(TAG_LOG, "Failed to refresh external service from server", ioe);
                    if (refreshListener != null) {
                        refreshListener.onRefreshCompleted(false);
                    }
                }
            }
        };
    }
    
    /**
     * Fetches a service from the server without storing it locally.
     * Returns null if the request fails.
     */
    public Service getRemoteService(String serviceName) {
        try {
            return createExternalServiceHandler().getService(serviceName);
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Failed to refresh external service from server", ioe);
        }
        return null;
    }
    
    /**
     * Merges the fetched service with the cached row before saving. For an authorized service with
     * albums, the cached last used album is kept when its id matches, which avoids a server call;
     * otherwise the full album list is fetched and the album with the reported id is copied in.
     * Example: the cache holds album A and the server reports A, so the cached object is reused;
     * the server reports B, so albums are fetched and the one with id B is set. If no album
     * matches, the service keeps what the server sent.
     */
    public void updateService(Service service) throws IOException {
        Tuple tuple = getServiceTuple(service.getServiceName());
        Service localService = null;
        if (tuple != null) {
            localService = ExternalServiceUtils.createServiceFromTuple(tuple);
        }
        if (service.getIsAuthorized() && service.getHasAlbums()) {
            Album lastUsedAlbum = service.getLastUsedAlbum();

            Album localLastUsedAlbum = null;
            if (localService != null) {
                localLastUsedAlbum = localService.getLastUsedAlbum();
            }

            if (localLastUsedAlbum != null && lastUsedAlbum != null
                    && lastUsedAlbum.getId().equals(localLastUsedAlbum.getId())) {
                service.setLastUsedAlbum(localLastUsedAlbum);
            } else {
                if (lastUsedAlbum != null) {
                    // lastUsedAlbum can be null (i.e. has_albums = true && last_used_album = null)
                    // Look up the last used album among the remote albums to get its full description
                    ExternalServiceHandler esHandler = createExternalServiceHandler();
                    Vector albums = esHandler.getServiceAlbums(service);
                    if (albums != null) {
                        for (Object object: albums) {
                            Album album = (Album)object;
                            // There is no break, so if several albums share the id, the last one
                            // in the list is set.
                            if (album.getId().equals(lastUsedAlbum.getId())) {
                                service.setLastUsedAlbum(album);
                            }
                        }
                    }
                }
            }
        }

        // saveToTable signals failure with a RuntimeException, which is turned into an IOException
        // so refresh callers report completion as false. Here the save listener, if one is set, is
        // notified on a new thread.
        try {
            saveToTable(service, tuple, true);
        } catch (RuntimeException re) {
            throw new IOException("Failed to update service data");
        }
    }

    public void saveService(Service service) {
        saveService(service, true); // asynchronous by default
    }
    
    /**
     * Looks up the existing row first so the save updates that row instead of adding a second row
     * with the same name. Failures are swallowed, so callers get no sign that the write did not
     * happen.
     */
    public void saveService(Service service, boolean asynch) {
        Tuple oldTuple = getServiceTuple(service.getServiceName());
        try {
            saveToTable(service, oldTuple, asynch);
        } catch (RuntimeException re) {
            // The failure has already been logged by saveToTable
        }
    }
    
    /**
     * Any failure is logged and rethrown as a RuntimeException. The listener gets the new service
     * and the previous one rebuilt from oldTuple, or null for an insert, and only after the write
     * succeeded and the table was closed.
     */
    private void saveToTable(final Service service, final Tuple oldTuple, boolean asynchListener) {
        boolean saved = false;
        try {
            servicesTable.open();
            if (oldTuple != null) {

                // The row with the old key is filled from the service, not copied from oldTuple.
                Tuple tuple = servicesTable.createNewRow(oldTuple.getKey());
                ExternalServiceUtils.populateTupleFromService(tuple, service);
                servicesTable.update(tuple);

            } else {
                Tuple tuple = servicesTable.createNewRow();
                ExternalServiceUtils.populateTupleFromService(tuple, service);
                servicesTable.insert(tuple);
            }
            saved = true;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to update service data", e);
            throw new RuntimeException("Failed to update service data");
        } finally {
            try {
                servicesTable.close();

                // saved stays false when an exception was thrown, so the listener hears only of
                // completed writes.
                if (saved && saveServiceListener != null) {
                    final Service oldService;
                    if (oldTuple != null) {
                        oldService = ExternalServiceUtils.createServiceFromTuple(oldTuple);
                    } else {
                        oldService = null;
                    }
                    Runnable runnable = new Runnable() {
                        public void run() {
                            saveServiceListener.serviceSaved(service, oldService);
                        }
                    };
                    if (asynchListener) {
                        Thread t = new Thread(runnable);
                        t.start();
                    } else {
                        runnable.run();
                    }
                }
            } catch (Exception e2) {}
        }
    }

    /**
     * Returns the same table instance that every method here opens and closes.
     */
    public Table getTable() {
        return servicesTable;
    }    

    public void setSaveServiceListener(SaveExternalServiceListener saveServiceListener) {
        this.saveServiceListener = saveServiceListener;
    }

    public SaveExternalServiceListener getSaveServiceListener() {
        return saveServiceListener;
    }

    /**
     * Callbacks run on the thread doing the refresh: a new thread for the asynchronous methods,
     * the caller's thread for refreshServiceSync.
     */
    public interface RefreshListener {
        public void onRefreshStarted();
        public void onRefreshCompleted(boolean success);
    }
}
