/*
 * Holds one folder, built either locally from an id and name or parsed from the server's JSON
 * description. The JSON constructor stores the server's "id" as guid, leaving the numeric local id
 * and parentId at 0 until they are set. A single long type code covers regular, magic and offline
 * folders, and isMagicFolder and isOfflineFolder read it. Equality rests on the local id and the
 * name only.
 */
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;

public class Folder {

    private long id;
    private String name;
    private String guid;
    private String parentGuid;
    private String deviceName;
    private String status;
    // 0 = regular, 1 = magic, 2 = offline
    private long type;
    /**
     * Stays null when the JSON had no "mediatypes" array.
     */
    private String mediaTypes[];
    private long parentId;
    private long lastUpdate;

    /**
     * Creates a new folder
     *
     * @param id     Folder's id
     * @param name   Folder's name
     */
    public Folder(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Creates a new folder
     *
     * @param jo The folder's json object
     */
    public Folder(JSONObject jo) {
        // A null object leaves every field at its default: null strings, zero id and type 0, which
        // counts as regular.
        if (jo == null) {
            return;
        }
        name = jo.optString("name");
        guid = jo.optString("id");
        deviceName = jo.optString("devicename");
        status = jo.optString("status");
        boolean magic = jo.optBoolean("magic", false);
        boolean disconnected = jo.optBoolean("offline", false);
        // Magic takes precedence: a folder flagged both magic and offline gets type 1, not 2.
        if (magic) {
            type = 1L;
        } else if (disconnected) {
            type = 2L;
        } else {
            type = 0L;
        }

        // The explicit null default means a folder without "parentid" gets a null parent guid.
        parentGuid = jo.optString("parentid", null);

        // A missing "date" gives a last update of 0.
        lastUpdate = jo.optLong("date", 0);

        JSONArray jsonArray = jo.optJSONArray("mediatypes");

        if (jsonArray != null) {
            mediaTypes = new String[jsonArray.length()];
            // Each element is read with optString, so the array keeps the server's order and
            // length.
            for (int i = 0; i < jsonArray.length(); i++) {
                mediaTypes[i] = jsonArray.optString(i);
            }
        }
    }


    /**
     * Gets Folder's id
     *
     * @return id - folder's id
     */
    public long getId() {
        return id;
    }

    /**
     * Sets Folder's id.
     *
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Gets Folder's name
     *
     * @return name - folder's name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets Folder's name.
     *
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets Folder's guid
     *
     * @return guid - folder's guid
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Sets Folder's guid.
     *
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Gets Folder's parent guid
     *
     * @return guid - folder's parent guid
     */
    public String getParentGuid() {
        return parentGuid;
    }

    /**
     * Sets Folder's parent guid.
     *
     */
    public void setParentGuid(String parentGuid) {
        this.parentGuid = parentGuid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter this folder.
     */
    public String[] getMediaTypes() {
        return mediaTypes;
    }

    public void setMediaTypes(String[] mediaTypes) {
        this.mediaTypes = mediaTypes;
    }

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    /**
     * Both checks compare against the codes set by the JSON constructor or by setType, where 1
     * marks magic and 2 marks offline.
     */
    public boolean isMagicFolder() {
        return type == 1L;
    }

    public boolean isOfflineFolder() {
        return type == 2L;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * @return the lastUpdate
     */
    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    @Override
    public String toString() {
        return "Folder [id=" + id + ", name=" + name + " device= " + deviceName + " ]";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof Folder)) {
            return false;
        }
        Folder candidate = (Folder) o;

        // Two folders are equal when their local id and name match; guid, parent, device, status
        // and type are ignored.
        return (candidate.getId() == this.getId()) && getName().equals(candidate.getName());
    }
}
