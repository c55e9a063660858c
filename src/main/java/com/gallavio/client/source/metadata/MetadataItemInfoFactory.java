package com.gallavio.client.source.metadata;

import com.gallavio.client.localization.Localization;
import com.gallavio.storage.Tuple;

import java.util.List;

/**
 * Builds the details shown for an item (size, dates, resolution, origin data...).
 */
public interface MetadataItemInfoFactory {

    /**
     * One detail row. column names the metadata column the value comes from, null for rows that
     * do not come from a column; key is the localized label.
     */
    class MetadataInfo {
        public final String column;
        public final String key;
        public final String value;

        public MetadataInfo(String column, String key, String value) {
            this.column = column;
            this.key = key;
            this.value = value;
        }
    }

    /**
     * @param emptyField the text for a detail with no value, or extra info the caller already has
     *                   (the place an item was taken, from its labels)
     */
    List<MetadataInfo> getMetadataInfo(Tuple item, String emptyField, Localization localization);
}
