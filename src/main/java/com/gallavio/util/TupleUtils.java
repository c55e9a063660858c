package com.gallavio.util;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory.MetadataInfo;
import com.gallavio.storage.Tuple;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the sync flags of a metadata row: a flag is set when its column holds 1.
 */
public class TupleUtils {

    /** The row's metadata changed locally and is not yet on the server. */
    public static boolean isDirty(Tuple tuple) {
        return isSet(tuple, "dirty");
    }

    /** The row's content (the file itself) changed locally and is not yet on the server. */
    public static boolean isDirtyContent(Tuple tuple) {
        return isSet(tuple, "dirty_content");
    }

    public static boolean isDeleted(Tuple tuple) {
        return isSet(tuple, "deleted");
    }

    /**
     * The details every media item has: file size, date taken and date modified. A size or date
     * that is undefined or not positive gets no row.
     */
    public static List<MetadataInfo> getBasicMetadataInfo(Tuple item, Localization localization) {
        List<MetadataInfo> info = new ArrayList<>();
        Long size = getPositiveLong(item, "size");
        if (size != null) {
            info.add(new MetadataInfo("size", localization.getLanguage("open_item_file_size"),
                    StringUtil.getFileSizeAsHuman(size, localization)));
        }
        Long creationDate = getPositiveLong(item, "creation_date");
        if (creationDate != null) {
            info.add(new MetadataInfo("creation_date", localization.getLanguage("open_picture_date_taken"),
                    localization.getDateFormattedLikeOSSettings(creationDate)));
        }
        Long modificationDate = getPositiveLong(item, "modification_date");
        if (modificationDate != null) {
            info.add(new MetadataInfo("modification_date", localization.getLanguage("open_item_date_modified"),
                    localization.getDateFormattedLikeOSSettings(modificationDate)));
        }
        return info;
    }

    private static Long getPositiveLong(Tuple tuple, String column) {
        Long value = tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow(column));
        return value != null && value > 0 ? value : null;
    }

    private static boolean isSet(Tuple tuple, String column) {
        Long value = tuple.getLongFieldOrDefault(tuple.getColIndexOrThrow(column), 0L);
        return value != null && value == 1L;
    }
}
