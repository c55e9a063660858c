/*
 * Adapts a server folder to the sync item model. The Folder is parsed from the given JSON at
 * construction, and the name and modification time are read from it. Content size is fixed at 0
 * and the media type at "folder".
 */
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.source.SapiSyncItem;

/**
 * Item representing a folder.
 *
 */
public class FolderSyncItem extends SapiSyncItem {

    private Folder folder =null;

    public FolderSyncItem(String guid, String parentGuid, char status, String mediaType,
            JSONObject folderJson, String syncId) throws JSONException {

        super(guid, parentGuid, status,mediaType);
        this.folder = new Folder(folderJson);

    }


    public Folder getFolder() {
        return folder;
    }

    /**
     * The timestamp when this folder was modified.
     */
    @Override
    public long getLastModified() {
        // Gives the folder's parsed "date" value, which is 0 when the JSON had none; -1 is
        // returned only when no folder is held.
        if(folder != null) {
            return folder.getLastUpdate();
        }
        return -1;
    }

    @Override
    public String getName() {
        return folder != null ? folder.getName() : "";
    }

    @Override
    public long getContentSize() {
        return 0;
    }

    @Override
    public String getItemMediaType() {
        return "folder";
    }
}
