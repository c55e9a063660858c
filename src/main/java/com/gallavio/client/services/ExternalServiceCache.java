/*
 * Keeps an in-memory list of Service objects loaded from a local storage table, and rebuilds it on
 * construction and on each reload. The constructor creates the table from the parallel column-name
 * and column-type arrays and then calls load. load opens the table, turns each row into a Service
 * through createServiceFromTuple, and closes the table again. Every read or replacement of the
 * list goes through servicesCacheLock, and reset empties both the list and the table under the
 * same lock. Multi-valued columns hold values joined with the SEP character, which splitValues
 * breaks apart.
 */
package com.gallavio.client.services;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

/**
 *  This class is a cache used to store the list of the external
 *  services, backed by a local table.
 *
 */

@Deprecated
public class ExternalServiceCache {
    private static final String TAG_LOG = "ExternalServiceCache";

    /**
     * Column names of the backing table; createServiceFromTuple looks each one up by name in the
     * table, so renaming a constant changes which column is read.
     */
    public static final String SERVICE_ID           = "_id";
    public static final String SERVICE_NAME         = "name";
    public static final String SERVICE_DISPLAY_NAME = "display_name";
    public static final String SERVICE_ACCOUNT_NAME = "account_name";
    public static final String SERVICE_ICON_PATH    = "icon";
    public static final String SERVICE_AUTH_URL     = "authUrl";
    public static final String SERVICE_AUTH_TYPE    = "authType";
    public static final String SERVICE_HAS_PRIVACY      = "has_privacy";
    public static final String SERVICE_HAS_ALBUMS   = "has_albums";
    public static final String SERVICE_SUPPORTS_RECIPIENTS = "supports_recipients";
    public static final String SERVICE_LAST_USED_ALBUM_ID = "last_used_album_id";
    public static final String SERVICE_LAST_USED_ALBUM_NAME = "last_used_album_name";
    public static final String SERVICE_LAST_USED_ALBUM_PRIVACY = "last_used_album_privacy";
    public static final String SERVICE_LAST_USED_ITEM_PRIVACY_TYPE = "last_used_item_privacy_type";
    public static final String SERVICE_AUTHORIZED    = "authorized";
    public static final String SERVICE_ITEM_ATTRIBUTES    = "item_attributes";
    public static final String SERVICE_SOURCES    = "item_sources";
    public static final String SERVICE_ITEM_PRIVACY_TYPES    = "item_privacy_types";
    public static final String SERVICE_API_KEY    = "api_key";

    /**
     * Separator between values packed into one text column; splitValues splits on it, and
     * ExternalServiceUtils uses the same value, so data joined there splits the same way here.
     */
    private static final char SEP = 31;
    
    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    /**
     * Works out to 1001, one above the generic code.
     */
    public static final int ERROR_CODE_NETWORK = ERROR_CODE_GENERIC + 1;

    private static final long REFRESH_DELAY_DEFAULT = 10000;

    /**
     * load swaps in a new Vector, reset clears the current one, and the getters read the field,
     * all while holding this lock.
     */
    private final Object servicesCacheLock = new Object(); // To sync access to servicesCache
    /**
     * Stays null if the very first load fails at open, because the new Vector is assigned only
     * after open succeeds; getters then return null.
     */
    private Vector<Service>  servicesCache;
    private Table           servicesTable = null;

    /**
     * The order here must match SERVICE_COL_TYPES entry for entry, since the table is created from
     * both arrays by position.
     */
    private static final String[] SERVICE_COL_NAMES = {  SERVICE_ID,               // INT
                                                         SERVICE_NAME,             // TEXT
                                                         SERVICE_DISPLAY_NAME,     // TEXT
                                                         SERVICE_ACCOUNT_NAME,     // TEXT
                                                         SERVICE_ICON_PATH,        // TEXT
                                                         SERVICE_AUTH_URL,         // TEXT
                                                         SERVICE_AUTH_TYPE,         // TEXT
                                                         SERVICE_LAST_USED_ALBUM_ID,   // TEXT
                                                         SERVICE_LAST_USED_ALBUM_NAME, // TEXT
                                                         SERVICE_LAST_USED_ALBUM_PRIVACY, // TEXT
                                                         SERVICE_HAS_ALBUMS,       // INT
                                                         SERVICE_HAS_PRIVACY,      // INT
                                                         SERVICE_SUPPORTS_RECIPIENTS, // INT
                                                         SERVICE_AUTHORIZED,
                                                         SERVICE_ITEM_ATTRIBUTES,
                                                         SERVICE_ITEM_PRIVACY_TYPES,
                                                         SERVICE_LAST_USED_ITEM_PRIVACY_TYPE,
                                                         SERVICE_SOURCES,
                                                         SERVICE_API_KEY  // TEXT
    };   

    /**
     * Type codes paired by index with SERVICE_COL_NAMES; a 1 sits at each position the name list
     * marks INT, such as _id at index 0 and has_albums at index 10.
     */
    private static final int[] SERVICE_COL_TYPES = {1,    // ID
                                                    0, // NAME
                                                    0, // DISPLAY_NAME
                                                    0, // ACCOUNT_NAME
                                                    0, // ICON_PATH
                                                    0, // AUTH_URL
                                                    0, // AUTH_TYPE
                                                    0, // LAST_USED_ALBUM_ID
                                                    0, // LAST_USED_ALBUM_NAME
                                                    0, // LAST_USED_ALBUM_PRIVACY
                                                    1,    // HAS_ALBUMS
                                                    1,    // HAS_PRIVACY
                                                    1,    // SUPPORTS_RECIPIENTS   
                                                    1,    // AUTHORIZED   
                                                    0, // supportedItemAttributes
                                                    0, // supportedItemPrivacyTypes
                                                    0, // lastUsedItemPrivacyType
                                                    0, // SERVICE_SOURCES,
                                                    0  // SERVICE_API_KEY
    };

    public ExternalServiceCache() {
        // The table must exist before load runs, because load opens and queries servicesTable.
        servicesTable = PlatformFactory.createTable("external_services3",
                                                    SERVICE_COL_NAMES, SERVICE_COL_TYPES, 
                                                    0, true);
        load();
    }

    /**
     * Load the cache from tables
     */
    private void load() {
        // The whole load, including the table I/O, runs under the lock, so readers wait until the
        // new list is complete instead of seeing it half filled.
        synchronized (servicesCacheLock) {
            QueryResult r = null;
            try {
                // If open throws, the previous list stays in place (null on the first load),
                // because the new Vector has not been assigned yet.
                servicesTable.open();
                
                // From here on an IOException leaves the new list, empty or partly filled, in
                // place of the old one.
                servicesCache = new Vector<Service> ();
                r = servicesTable.query();                
                // A null result is treated like an empty table and gives an empty cache.
                if (r != null) {
                    while (r.hasMoreElements()) {
                        Tuple t = r.nextElement();
                        servicesCache.add(createServiceFromTuple(t));
                    }
                }
            } catch (IOException ioe) {
                String errorMessage = "Failed to load services cache";
                Log.error(TAG_LOG, errorMessage, ioe);
            } finally {
                // Close errors are swallowed so that one failing close does not stop the other
                // from running.
                try {
                    servicesTable.close();
                } catch (Exception e) {}

                try {
                    if (r != null) {
                        r.close();
                    }
                } catch (Exception e) {}
            }
        }
    }


    /**
     * Reset all cached data information
     */
    public void reset() {
        // Clears the existing Vector in place, so a caller still holding the list from
        // getCachedServices sees it emptied; the table is reset afterwards.
        synchronized (servicesCacheLock) {
            if (servicesCache != null) {
                servicesCache.clear();
            }

            try {
                servicesTable.open();
                // Runs only if open succeeded; on an IOException the in-memory list is already
                // cleared while the table may still keep its rows.
                servicesTable.reset();

            } catch (IOException ioe) {
                String errorMessage = "Failed to load services cache";
                Log.error(TAG_LOG, errorMessage, ioe);
            } finally {
                try {
                    servicesTable.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Returns the same Table instance that load and reset open and close.
     */
    public Table getTable() {
        return servicesTable;
    }

    /**
     * Returns the live Vector, not a copy: reset's clear shows through it, while a later load
     * replaces the field and leaves the caller on the old list. The lock covers only the read of
     * the field, not later use of the list.
     */
    public Vector<Service> getCachedServices() {
        synchronized (servicesCacheLock) {
            return servicesCache;    
        }
    }

    /*
     * Reload the cache from the table
     */
    public void reload() {
        load();
    }

    
    /**
     * Returns the first cached Service whose name equals serviceName, or null if there is none or
     * the list is null. The inner getCachedServices calls take the same lock again, which Java
     * allows because monitors are reentrant.
     */
    public Service getCachedService(String serviceName) {
        Service s = null;

        synchronized (servicesCacheLock) {
            Vector ss = getCachedServices();
            if (ss != null) {
                for (Service c: getCachedServices()) {
                    // equals is called on each cached name, so every cached Service needs a
                    // non-null name here; a null serviceName simply matches nothing.
                    if (c.getServiceName().equals(serviceName))  {
                        s = c;
                        break;
                    }
                }
            }
        }
        return s;
    }


    /**
     * Builds a Service from one row. Undefined text columns become null, and each flag is true
     * only when its stored number is exactly 1, so an absent value (read as 0) or a value such as
     * 2 gives false.
     */
    private Service createServiceFromTuple(Tuple t) {

        Service s = new Service();
        s.setServiceName(readStringField(t, SERVICE_NAME));        
        s.setDisplayName(readStringField(t, SERVICE_DISPLAY_NAME));
        s.setAccountName(readStringField(t, SERVICE_ACCOUNT_NAME));
        s.setAuthUrl(readStringField(t, SERVICE_AUTH_URL));
        s.setAuthType(readStringField(t, SERVICE_AUTH_TYPE));
        s.setApikey(readStringField(t, SERVICE_API_KEY));
        // An Album is attached in every case, built from three values that are null when their
        // columns are undefined.
        Album album = new Album(readStringField(t, SERVICE_LAST_USED_ALBUM_ID), 
                                readStringField(t, SERVICE_LAST_USED_ALBUM_NAME),
                                readStringField(t, SERVICE_LAST_USED_ALBUM_PRIVACY));
        s.setLastUsedAlbum(album);
        String lastUsedPrivacyType = readStringField(t, SERVICE_LAST_USED_ITEM_PRIVACY_TYPE);
        s.setLastUsedItemPrivacyType(lastUsedPrivacyType);

        long hasAlbums = readLongField(t, SERVICE_HAS_ALBUMS, 0);
        s.setHasAlbums(hasAlbums == 1 ? true : false);
        long hasPrivacy = readLongField(t, SERVICE_HAS_PRIVACY, 0);
        s.setHasPrivacy(hasPrivacy == 1 ? true : false);        
        long supportsRecipients = readLongField(t, SERVICE_SUPPORTS_RECIPIENTS, 0);
        s.setSupportsRecipients(supportsRecipients == 1 ? true : false);  
        long isAuthorized = readLongField(t, SERVICE_AUTHORIZED, 0);
        s.setIsAuthorized((isAuthorized == 1) ? true : false);

        // Multi-valued columns are stored as one string and split here; an undefined column gives
        // a null list rather than an empty one.
        String itemAttributes = readStringField(t, SERVICE_ITEM_ATTRIBUTES);
        s.setSupportedItemAttributes(splitValues(itemAttributes));

        String sources = readStringField(t, SERVICE_SOURCES);
        s.setSupportedSources(splitValues(sources));
        
        String privacyTypes = readStringField(t, SERVICE_ITEM_PRIVACY_TYPES);
        s.setItemPrivacyTypes(splitValues(privacyTypes));
        
        return s;
    }

    /**
     * Looks the column up by name in servicesTable's schema, which throws if the name is unknown,
     * and returns null for an undefined field.
     */
    private String readStringField(Tuple t, String column) {
        String columnValue = null;
        int index = servicesTable.getColIndexOrThrow(column);
        if (!t.isUndefined(index)) {
            columnValue = t.getStringField(index);
        }
        return columnValue;
    }

    /**
     * Same lookup as readStringField, but an undefined field yields defaultValue;
     * createServiceFromTuple passes 0, which maps to false.
     */
    private long readLongField(Tuple t, String column, long defaultValue) {
        long columnValue = defaultValue;
        int index = servicesTable.getColIndexOrThrow(column);        
        if (!t.isUndefined(index)) {
            columnValue = t.getLongField(index);
        }        
        return columnValue;
    }

    /**
     * Returns null for null input; otherwise each token that StringUtil.split yields on SEP
     * becomes one element, in order, so x, SEP, y gives the two elements x and y. Unlike the
     * private version in ExternalServiceUtils, an empty string is passed on to StringUtil.split
     * instead of returning null.
     */
    public static Vector splitValues(String values) {
        if (values == null) {
            return null;
        }
        String[] tokens = StringUtil.split(values, String.valueOf(SEP));
        Vector result = new Vector();
        for (int i=0;i<tokens.length;++i) {
            result.addElement(tokens[i]);
        }
        return result;
    }
}
