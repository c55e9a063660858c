/*
 * Base of each media item Gson reads from SAPI: id, name, media type, owner, url, creation and
 * modification dates, size, and thumbnails, each with a size label and a url. Gson cannot build an
 * abstract class by reflection, so the type adapter that JSONConverter registers picks the
 * concrete subclass. Item and Thumbnail both implement Serializable, so items can be passed on
 * through Java serialization together with their thumbnail lists.
 */
package com.gallavio.sapi.models.media;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A media item as SAPI describes it. Gson builds a Picture or a Video from its mediatype.
 */
public abstract class Item implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("mediatype")
    private String mediatype;

    @SerializedName("userid")
    private String userid;

    @SerializedName("url")
    private String url;

    @SerializedName("creationdate")
    private Long creationdate;

    @SerializedName("modificationdate")
    private Long modificationdate;

    @SerializedName("size")
    private Long size;

    @SerializedName("thumbnails")
    private List<Thumbnail> thumbnails;

    /**
     * The item's id on the server (its guid).
     */
    public String getGuid() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMediatype() {
        return mediatype;
    }

    public String getUserid() {
        return userid;
    }

    public String getUrl() {
        return url;
    }

    public Long getCreationdate() {
        return creationdate;
    }

    public Long getModificationdate() {
        return modificationdate;
    }

    public Long getSize() {
        return size;
    }

    public List<Thumbnail> getThumbnails() {
        return thumbnails;
    }

    /**
     * Static, so both Gson and Java serialization can create it without an enclosing Item
     * instance.
     */
    public static class Thumbnail implements Serializable {

        @SerializedName("size")
        private String size;

        @SerializedName("url")
        private String url;

        public String getSize() {
            return size;
        }

        public String getUrl() {
            return url;
        }
    }
}
