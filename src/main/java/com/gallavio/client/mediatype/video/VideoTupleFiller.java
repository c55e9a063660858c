package com.gallavio.client.mediatype.video;

import com.gallavio.client.mediatype.BaseTupleFiller;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.client.source.metadata.TranscodingRelation;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.util.Hashtable;

/**
 * Fills the common item columns, then the video duration, and keeps the transcoding status the
 * server reports for the video.
 */
public class VideoTupleFiller extends BaseTupleFiller {

    public VideoTupleFiller(Folders folders, MediaUtils mediaUtils) {
        super(folders, mediaUtils);
    }

    @Override
    public void populateTupleWithMetadata(Tuple data, Tuple localTuple, MediaSyncItem mediaSyncItem) {
        super.populateTupleWithMetadata(data, localTuple, mediaSyncItem);

        MediaJSONObject jsonObject = mediaSyncItem.getMediaJSONObject();

        // duration is an optional column, skipped where the table lacks it.
        Hashtable metadata = jsonObject.getMetadata();
        String duration = metadata != null ? (String) metadata.get("duration") : null;
        if (StringUtil.isNotNullNorEmpty(duration)) {
            try {
                int durationIdx = data.getColIndexOrThrow("duration");
                data.setField(durationIdx, Long.parseLong(duration));
            } catch (IllegalArgumentException e) {
                // No duration column or not a number: the duration is not stored
            }
        }

        String transcodingStatus = jsonObject.getTrasncodingStatus();
        if (StringUtil.isNotNullNorEmpty(transcodingStatus)) {
            new TranscodingRelation().createOrUpdateTranscodingStatus(jsonObject.getId(), transcodingStatus);
        }
    }
}
