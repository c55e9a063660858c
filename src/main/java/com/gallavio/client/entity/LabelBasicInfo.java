package com.gallavio.client.entity;

import com.gallavio.client.source.Labels;

import java.util.List;

/**
 * A label as loaded from the server for its collection view: its guid, the basic info of its
 * items and the media types it holds.
 */
public class LabelBasicInfo {

    private String labelGuid;
    private List<MetadataBasicInfo> items;
    private List<String> mediaTypes;

    public LabelBasicInfo(String labelGuid, List<MetadataBasicInfo> items, List<String> mediaTypes) {
        this.labelGuid = labelGuid;
        this.items = items;
        this.mediaTypes = mediaTypes;
    }

    public List<MetadataBasicInfo> getItems() {
        return items;
    }

    /**
     * The label type ("gallery", "docs", ...) given by the media types of its items.
     */
    public String getLabelType() {
        return Labels.getLabelTypeFromMediaTypes(mediaTypes);
    }
}
