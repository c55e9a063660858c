/*
 * Converts Service objects between three forms: a JSON object, a storage Tuple and the Service
 * itself. createServiceFromJSON and createServiceFromTuple build a Service, while
 * populateTupleFromService writes one into a Tuple using the same column names that
 * createServiceFromTuple reads, so a Tuple filled by one can be read by the other. List-valued
 * properties travel through a single text column: joinValues joins them with the SEP character and
 * splitValues splits them. The remaining static helpers decide by service name whether albums can
 * be created and which item attributes feed an automatic album name.
 */
package com.gallavio.client.services;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Utilities used to create external services starting from different sources and transform
 * external services in the other formats.
 */
public class ExternalServiceUtils {

    /**
     * Same separator value as in ExternalServiceCache, so packed columns written here split the
     * same way there.
     */
    private static final char SEP = 31;

    /**
     * Names of the fields used to generate an album name.
     */
    private static String[] importantFieldNames =  {
        "title"
    };
    
    /**
     * The constant is the receiver of equals, so a null serviceName returns false instead of
     * throwing.
     */
    public static boolean isFacebook(String serviceName) {
        String facebook = "facebook";
        return facebook.equals(serviceName);
    }

    /**
     * Text fields use optString, so a missing key does not throw; the flags, the album and the
     * lists are set only when their key exists, and the Service's own defaults stay otherwise. A
     * key that exists with the wrong type, such as a string under hasalbums, makes the get call
     * throw JSONException.
     */
    public static Service createServiceFromJSON(JSONObject jsonObj) throws JSONException {
        Service service = new Service();

        service.setServiceName(jsonObj.optString("servicename"));
        service.setDisplayName(jsonObj.optString("displayname"));
        service.setAccountName(jsonObj.optString("accountname"));
        service.setAuthUrl(jsonObj.optString("authurl"));
        service.setAuthType(jsonObj.optString("authtype"));
        service.setLastUsedItemPrivacyType(jsonObj.optString("lastuseditemprivacy"));
        service.setApikey(jsonObj.optString("apikey"));

        if (jsonObj.has("lastusedalbum")) {
            // The JSON carries only the album id, so name and privacy are passed as null.
            Album album = new Album(jsonObj.getString("lastusedalbum"), null, null);
            service.setLastUsedAlbum(album);
        }
        if (jsonObj.has("hasalbums")) {
            service.setHasAlbums(jsonObj.getBoolean("hasalbums"));
        }
        // hasprivacy is applied only when itemprivacy is also present; a reply with hasprivacy
        // true but no itemprivacy array leaves the flag at the Service default.
        if (jsonObj.has("hasprivacy") && jsonObj.has("itemprivacy")) {
            service.setHasPrivacy(jsonObj.getBoolean("hasprivacy"));
        }
        if (jsonObj.has("supportrecipients")) {
            service.setSupportsRecipients(jsonObj.getBoolean("supportrecipients"));
        }
        if (jsonObj.has("authorized")) {
            service.setIsAuthorized(jsonObj.getBoolean("authorized"));
        }
        // Entries are appended one at a time through the add methods, in JSON array order.
        if (jsonObj.has("itemattributes")) {
            JSONArray jsonAttribs = jsonObj.getJSONArray("itemattributes");
            for (int i=0;i<jsonAttribs.length();++i) {
                String attrib = jsonAttribs.getString(i);
                service.addSupportedItemAttribute(attrib);
            }
        }
        if (jsonObj.has("sources")) {
            JSONArray jsonSources = jsonObj.getJSONArray("sources");
            for (int i=0;i<jsonSources.length();++i) {
                String source = jsonSources.getString(i);
                service.addSupportedSource(source);
            }
        }
        if (jsonObj.has("enabledimportsources")) {
            JSONArray jsonSources = jsonObj.getJSONArray("enabledimportsources");
            for (int i=0;i<jsonSources.length();++i) {
                String source = jsonSources.getString(i);
                service.addImportedSource(source);
            }
        }
        if (jsonObj.has("itemprivacy")) {
            JSONArray jsonPrivacyTypes = jsonObj.getJSONArray("itemprivacy");
            for (int i=0;i<jsonPrivacyTypes.length();++i) {
                String privacyType = jsonPrivacyTypes.getString(i);
                service.addItemPrivacyType(privacyType);
            }
        }
        if (jsonObj.has("exportmultiple")) {
            service.setSupportExportMultiple(jsonObj.getBoolean("exportmultiple"));
        }
        if (jsonObj.has("connectionerror")) {
            service.setHasConnectionError(jsonObj.getBoolean("connectionerror"));
        }

        service.setImportStatus(jsonObj.optString("importstatus"));
        // A missing importdate gives 0.
        service.setLastImportDate(jsonObj.optLong("importdate", 0));

        if (jsonObj.has("albumattributes")) {
            JSONArray jsonAttribs = jsonObj.getJSONArray("albumattributes");
            for (int i=0;i<jsonAttribs.length();++i) {
                String attribute = jsonAttribs.getString(i);
                service.addAlbumAttributes(attribute);
            }
        }

        if (jsonObj.has("albumprivacy")) {
            JSONArray jsonAttribs = jsonObj.getJSONArray("albumprivacy");
            for (int i=0;i<jsonAttribs.length();++i) {
                String privacy = jsonAttribs.getString(i);
                service.addAlbumPrivacy(privacy);
            }
        }

        return service;
    }

    /**
     * Creates a {@link Service} object from a database {@link Tuple}
     * @param t the tuple coming from the database
     * @return the {@link Service} object
     */
    public static Service createServiceFromTuple(Tuple t) {

        // Unlike ExternalServiceCache, column indexes come from the tuple itself, so every column
        // named here must exist in the tuple's table or getColIndexOrThrow throws. This reads more
        // columns than the cache's table has, such as connection_error, import_status and
        // album_attributes.
        Service s = new Service();
        s.setServiceName(readStringField(t, "name"));
        s.setDisplayName(readStringField(t, "display_name"));
        s.setAccountName(readStringField(t, "account_name"));
        s.setAuthUrl(readStringField(t, "authUrl"));
        s.setAuthType(readStringField(t, "authType"));
        s.setApikey(readStringField(t, "api_key"));
        Album album = new Album(readStringField(t, "last_used_album_id"),
                readStringField(t, "last_used_album_name"),
                readStringField(t, "last_used_album_privacy"));
        s.setLastUsedAlbum(album);
        String lastUsedPrivacyType = readStringField(t, "last_used_item_privacy_type");
        s.setLastUsedItemPrivacyType(lastUsedPrivacyType);

        // Each flag reads true only for a stored 1, matching the 1L or 0L that
        // populateTupleFromService writes.
        boolean hasAlbums = readBooleanField(t, "has_albums");
        s.setHasAlbums(hasAlbums);
        boolean hasPrivacy = readBooleanField(t, "has_privacy");
        s.setHasPrivacy(hasPrivacy);
        boolean supportsRecipients = readBooleanField(t, "supports_recipients");
        s.setSupportsRecipients(supportsRecipients);
        boolean exportMultiple = readBooleanField(t, "supports_export_multiple");
        s.setSupportExportMultiple(exportMultiple);
        boolean isAuthorized = readBooleanField(t, "authorized");
        s.setIsAuthorized(isAuthorized);
        boolean hasConnectionError = readBooleanField(t, "connection_error");
        s.setHasConnectionError(hasConnectionError);

        String importStatus = readStringField(t, "import_status");
        s.setImportStatus(importStatus);
        // An undefined date reads as 0, the same default createServiceFromJSON uses.
        long lastImportDate = readLongField(t, "last_import_date");
        s.setLastImportDate(lastImportDate);

        String itemAttributes = readStringField(t, "item_attributes");
        // A list stored as an empty string comes back as null, because splitValues maps empty
        // input to null.
        s.setSupportedItemAttributes(splitValues(itemAttributes));

        String sources = readStringField(t, "item_sources");
        s.setSupportedSources(splitValues(sources));

        String importedSources = readStringField(t, "import_sources");
        s.setImportedSources(splitValues(importedSources));

        String privacyTypes = readStringField(t, "item_privacy_types");
        s.setItemPrivacyTypes(splitValues(privacyTypes));

        String albumPrivacy = readStringField(t, "album_privacy");
        s.setAlbumPrivacy(splitValues(albumPrivacy));

        String albumAttributes = readStringField(t, "album_attributes");
        s.setAlbumAttributes(splitValues(albumAttributes));

        return s;
    }

    /**
     * Populates a database {@link Tuple} using a {@link Service} object
     * @param t the tuple to populate
     * @param service the {@link Service} object
     */
    public static void populateTupleFromService(Tuple t, Service service) {
        // Writes exactly the columns that createServiceFromTuple reads, under the same names.
        t.setField(t.getColIndexOrThrow("name"), service.getServiceName());
        t.setField(t.getColIndexOrThrow("display_name"), service.getDisplayName());
        t.setField(t.getColIndexOrThrow("account_name"), service.getAccountName());
        t.setField(t.getColIndexOrThrow("authUrl"), service.getAuthUrl());
        t.setField(t.getColIndexOrThrow("authType"), service.getAuthType());
        t.setField(t.getColIndexOrThrow("api_key"), service.getApikey());

        // Without a last-used album the three album columns are set to empty strings, so any
        // earlier album values in the tuple are overwritten.
        if (service.getLastUsedAlbum() != null) {
            t.setField(t.getColIndexOrThrow("last_used_album_id"),
                    service.getLastUsedAlbum().getId());
            t.setField(t.getColIndexOrThrow("last_used_album_name"),
                    service.getLastUsedAlbum().getName());
            t.setField(t.getColIndexOrThrow("last_used_album_privacy"),
                    service.getLastUsedAlbum().getPrivacy());
        } else {
           t.setField(t.getColIndexOrThrow("last_used_album_id"), "");
           t.setField(t.getColIndexOrThrow("last_used_album_name"), "");
           t.setField(t.getColIndexOrThrow("last_used_album_privacy"), "");
        }
        t.setField(t.getColIndexOrThrow("last_used_item_privacy_type"), service.getLastUsedItemPrivacyType());
        // Booleans are stored as 1L or 0L, which readBooleanField maps back to true or false.
        t.setField(t.getColIndexOrThrow("has_albums"),
                service.getHasAlbums() ? 1L : 0L);
        t.setField(t.getColIndexOrThrow("has_privacy"),
                service.getHasPrivacy() ? 1L : 0L);
        t.setField(t.getColIndexOrThrow("supports_recipients"),
                service.getSupportsRecipients() ? 1L : 0L);
        t.setField(t.getColIndexOrThrow("supports_export_multiple"),
                service.getSupportExportMultiple() ? 1L : 0L);
        t.setField(t.getColIndexOrThrow("authorized"),
                service.getIsAuthorized() ? 1L : 0L);
        t.setField(t.getColIndexOrThrow("connection_error"),
                service.getHasConnectionError()? 1L : 0L);

        t.setField(t.getColIndexOrThrow("import_status"),
                service.getImportStatus());
        t.setField(t.getColIndexOrThrow("last_import_date"),
                service.getLastImportDate());

        // Null and empty lists both become an empty string, and reading that back gives a null
        // list, so an empty list comes back from a round trip as null.
        String itemAttributes = joinValues(service.getSupportedItemAttributes());
        t.setField(t.getColIndexOrThrow("item_attributes"), itemAttributes);

        String sources = joinValues(service.getSupportedSources());
        t.setField(t.getColIndexOrThrow("item_sources"), sources);

        String importedSources = joinValues(service.getImportedSources());
        t.setField(t.getColIndexOrThrow("import_sources"), importedSources);

        String privacyTypes = joinValues(service.getItemPrivacyTypes());
        t.setField(t.getColIndexOrThrow("item_privacy_types"), privacyTypes);

        String albumPrivacy = joinValues(service.getAlbumPrivacy());
        t.setField(t.getColIndexOrThrow("album_privacy"), albumPrivacy);

        String albumAttributes = joinValues(service.getAlbumAttributes());
        t.setField(t.getColIndexOrThrow("album_attributes"), albumAttributes);

    }


    /**
     * Reads a field of type {@link String} from a database {@link Tuple}
     * @param t the tuple
     * @param column the column name to read
     * @return the value of the column
     */
    private static String readStringField(Tuple t, String column) {
        String columnValue = null;
        // getColIndexOrThrow throws when the column is not in the tuple; an undefined field yields
        // null.
        int index = t.getColIndexOrThrow(column);
        if (!t.isUndefined(index)) {
            columnValue = t.getStringField(index);
        }
        return columnValue;
    }

    /**
     * Reads a field of type {@link long} from a database {@link Tuple}
     * @param t the tuple
     * @param column the column name to read
     * @return the value of the column
     */
    private static long readLongField(Tuple t, String column) {
        // An undefined field gives 0.
        long columnValue = 0;
        int index = t.getColIndexOrThrow(column);
        if (!t.isUndefined(index)) {
            columnValue = t.getLongField(index);
        }
        return columnValue;
    }

    /**
     * Reads a field of type {@link boolean} from a database {@link Tuple}
     * @param t the tuple
     * @param column the column name to read
     * @return the value of the column
     */
    private static boolean readBooleanField(Tuple t, String column) {
        boolean columnValue = false;
        int index = t.getColIndexOrThrow(column);
        if (!t.isUndefined(index)) {
            long longValue = t.getLongField(index);
            // Only exactly 1 counts as true; 0, 2 or -1 all give false, as does an undefined
            // field.
            columnValue = (longValue == 1) ? true : false;
        }
        return columnValue;
    }


    /**
     * Puts SEP only between values, so n values yield n-1 separators: a, b, c gives a SEP b SEP c.
     * Values must not contain SEP themselves, or they split into extra elements when read back.
     */
    private static String joinValues(Vector<String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<values.size();++i) {
            if (i > 0) {
                sb.append(SEP);
            }
            sb.append(values.get(i));
        }
        return sb.toString();
    }

    /**
     * Null or empty input gives null, not an empty Vector; otherwise each StringUtil.split token
     * becomes one element, in order.
     */
    private static Vector<String> splitValues(String values) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        String[] tokens = StringUtil.split(values, String.valueOf(SEP));
        Vector<String> result = new Vector<String>();
        for (int i=0;i<tokens.length;++i) {
            result.addElement(tokens[i]);
        }
        return result;
    }


    /**
     * Only the service name facebook allows album creation; any other name gives false. Switching
     * on a null String throws NullPointerException, so the service needs a name.
     */
    public static boolean isAlbumCreationPossible(Service service) {
        boolean creationPossible = false;
        switch (service.getServiceName()) {
            case "facebook":
                creationPossible = true;
                break;
        }
        return creationPossible;
    }


    /**
     * Gets the important fields from a service in order to automatically create the name
     * of the album for each item.
     */
    public static HashMap<String, Boolean> getImportantFieldsFromService(Service service) {
        // Only facebook gets an entry, title mapped to true; any other service gets an empty map,
        // which isFieldRequired treats as requiring nothing. A null service name throws
        // NullPointerException in the switch.
        HashMap<String, Boolean> importantFields = new HashMap<String, Boolean>();
        switch(service.getServiceName()) {
            case "facebook":
                importantFields.put("title", true);
        }

        return importantFields;
    }

    /**
     * Checks if the field is required to generate an album name or not using an HashMap
     * generated by the correspondent service.
     * See {@link #getImportantFieldsFromService} for more info.
     */
    public static boolean isFieldRequired(HashMap<String, Boolean> importantFields, String fieldName) {
        // Only the presence of a non-null value counts, so a key mapped to false is still reported
        // as required; a null map, an empty map or a missing key gives false.
        return importantFields != null &&
                !importantFields.isEmpty() &&
                importantFields.get(fieldName) != null;
    }

    /**
     * Gets the item property retrieved from the item metadata that is required to generate the album name.
     */
    public static String getSAPINamesFromAttributes(HashMap<String, String> attributes) {
        // Returns the value of the first entry whose key appears in importantFieldNames, or null
        // if none does. With title as the only name, at most one key can match, so the HashMap's
        // unordered iteration does not change the result. A null attributes map throws
        // NullPointerException.
        Set<Map.Entry<String, String>> entrySet = attributes.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            if (Arrays.asList(importantFieldNames).contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }
}
