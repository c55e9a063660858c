package com.gallavio.client.entity;

import com.gallavio.client.collection.JSONMetadataId;
import com.gallavio.client.collection.MetadataId;
import com.gallavio.client.collection.ViewTypes;

import org.joda.time.DateTime;

/**
 * The few fields of a server item needed to show it in a collection: id, thumbnails, aspect
 * ratio, view type, owner, dates and origin. It is also kept in the Store as JSON, so the id is
 * the concrete JSONMetadataId and the dates are held as epoch milliseconds.
 */
public class MetadataBasicInfo {

    private double aspectRatio;
    private JSONMetadataId metadataId;
    private String smallThumbUrl;
    private String bigThumbUrl;
    private ViewTypes.ViewType viewType;
    private String ownerId;
    private long guid;
    private Long creationDate;
    private Long modificationDate;
    private String origin;

    public MetadataBasicInfo(double aspectRatio, JSONMetadataId metadataId, String smallThumbUrl,
                             String bigThumbUrl, ViewTypes.ViewType viewType, String ownerId) {
        this.aspectRatio = aspectRatio;
        this.metadataId = metadataId;
        this.smallThumbUrl = smallThumbUrl;
        this.bigThumbUrl = bigThumbUrl;
        this.viewType = viewType;
        this.ownerId = ownerId;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    public MetadataId getMetadataId() {
        return metadataId;
    }

    public String getSmallThumbUrl() {
        return smallThumbUrl;
    }

    public String getBigThumbUrl() {
        return bigThumbUrl;
    }

    public ViewTypes.ViewType getViewType() {
        return viewType;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public long getGuid() {
        return guid;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    public DateTime getCreationDate() {
        return creationDate != null ? new DateTime(creationDate.longValue()) : null;
    }

    public void setCreationDate(DateTime creationDate) {
        this.creationDate = creationDate != null ? creationDate.getMillis() : null;
    }

    public DateTime getModificationDate() {
        return modificationDate != null ? new DateTime(modificationDate.longValue()) : null;
    }

    public void setModificationDate(DateTime modificationDate) {
        this.modificationDate = modificationDate != null ? modificationDate.getMillis() : null;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
