package com.gallavio.client.mediatype.audio;

import com.gallavio.client.mediatype.BaseTupleFiller;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.storage.Tuple;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.util.Hashtable;

/**
 * Fills the common item columns, then the track columns from the item's server metadata.
 */
public class AudioTupleFiller extends BaseTupleFiller {

    public AudioTupleFiller(Folders folders, MediaUtils mediaUtils) {
        super(folders, mediaUtils);
    }

    @Override
    public void populateTupleWithMetadata(Tuple data, Tuple localTuple, MediaSyncItem mediaSyncItem) {
        super.populateTupleWithMetadata(data, localTuple, mediaSyncItem);

        Hashtable metadata = mediaSyncItem.getMediaJSONObject().getMetadata();
        if (metadata == null) {
            return;
        }
        setTextField(data, "trackTitle", metadata.get("title"));
        setTextField(data, "trackArtist", metadata.get("artist"));
        setTextField(data, "trackAlbum", metadata.get("album"));
        setTextField(data, "trackGenre", metadata.get("genre"));
        setTextField(data, "trackNumber", metadata.get("tracknumber"));
        setTextField(data, "trackCodec", metadata.get("codec"));

        String duration = (String) metadata.get("duration");
        if (StringUtil.isNotNullNorEmpty(duration)) {
            try {
                data.setField(data.getColIndexOrThrow("trackDuration"), Long.parseLong(duration));
            } catch (IllegalArgumentException e) {
                // No duration column or not a number: the duration is not stored
            }
        }
    }

    /**
     * Only non-empty values are written, and only where the table has the column.
     */
    private void setTextField(Tuple data, String column, Object value) {
        if (value == null || StringUtil.isNullOrEmpty((String) value)) {
            return;
        }
        try {
            data.setField(data.getColIndexOrThrow(column), (String) value);
        } catch (IllegalArgumentException e) {
            // Just ignore the attribute
        }
    }
}
