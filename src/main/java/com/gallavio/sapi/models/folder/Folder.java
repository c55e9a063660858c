/*
 * Plain Gson model of a folder record, where each field maps by its own name except deviceName,
 * which is read from "devicename". Only name and magic have setters, so the other fields can only
 * be filled by reflection-based mapping such as Gson's.
 */
package com.gallavio.sapi.models.folder;

import com.google.gson.annotations.SerializedName;

public class Folder {

    private String name;

    private long id;

    private boolean magic;

    @SerializedName("devicename")
    private String deviceName;

    private String status;

    private long date;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isMagic() {
        return magic;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getStatus() {
        return status;
    }

    public long getDate() {
        return date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMagic(boolean magic) {
        this.magic = magic;
    }
}
