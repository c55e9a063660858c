/*
 * Builds the detail list of an item in two parts. First come the entries from its media type
 * factory, when one exists. Then comes one entry for each configured origin column that has a
 * non-empty value in the item's origin row. Subclasses choose the columns, and they can override
 * formatValue to change how a value is shown.
 */
package com.gallavio.client.source.origin;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The details of an item that came from an external origin: those of its media type, then the
 * given columns of its row in the origin table, each labelled by the localized
 * "item_info_<column>".
 */
public abstract class OriginMetadataItemInfoFactory implements MetadataItemInfoFactory {

    private final OriginMetadata originMetadata;
    private final String[] originColumns;

    protected OriginMetadataItemInfoFactory(OriginMetadata originMetadata, String... originColumns) {
        this.originMetadata = originMetadata;
        this.originColumns = originColumns;
    }

    @Override
    public List<MetadataInfo> getMetadataInfo(Tuple item, String emptyField, Localization localization) {
        List<MetadataInfo> info = new ArrayList<MetadataInfo>();
        MetadataItemInfoFactory mediaTypeFactory = MediaTypePluginManager.getMetadataItemInfoFactory(item);
        if (mediaTypeFactory != null) {
            info.addAll(mediaTypeFactory.getMetadataInfo(item, emptyField, localization));
        }
        // With no origin table or no columns, only the media type entries are returned; the
        // Instagram subclass passes no columns at all.
        if (originMetadata == null || originColumns.length == 0) {
            return info;
        }
        // The item's key is cast to Long and must be the metadata item id that keys the origin
        // table.
        Tuple originItem = originMetadata.getItemWithMetadataId((Long) item.getKey());
        if (originItem == null) {
            return info;
        }
        for (String column : originColumns) {
            // A column missing from the origin row throws here instead of being skipped.
            int idx = originItem.getColIndexOrThrow(column);
            if (originItem.isUndefined(idx)) {
                continue;
            }
            String value = formatValue(column, originItem.getFieldOrNullIfUndefined(idx));
            // Undefined fields, null values and empty formatted strings add nothing, so only
            // columns with something to show appear.
            if (StringUtil.isNotNullNorEmpty(value)) {
                // The label key is "item_info_" plus the column name; for example, a column x is
                // labelled by the localized item_info_x.
                info.add(new MetadataInfo(column, localization.getLanguage("item_info_" + column), value));
            }
        }
        return info;
    }

    protected String formatValue(String column, Object value) {
        return value != null ? value.toString() : null;
    }
}
