package com.gallavio.client.collection;

import java.util.List;

/**
 * The title and the detail rows shown in the info panel of a collection item.
 */
public interface MetadataItemInfo {

    /**
     * One detail row: the localized label and its value.
     */
    class MetadataInfo {
        public final String key;
        public final String value;

        public MetadataInfo(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    String getTitle();

    List<MetadataInfo> getInfo();
}
