/*
 * Turns one item's metadata JSON into a MetadataBasicInfo wrapped in a Maybe, which is empty for
 * null input. When two thumbnails are present, the smaller is treated as the small one and
 * supplies the aspect ratio. mediatype, userid, creationdate and modificationdate are required;
 * thumbnails and origin are optional. The class holds no state, so one instance can parse any
 * number of items.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.collection.JSONMetadataId;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

import io.reactivex.Maybe;

import org.joda.time.DateTime;

public class MetadataBasicInfoParser {

    public MetadataBasicInfoParser(){}

    /**
     * A missing required key throws JSONException, so the caller gets an exception instead of an
     * empty Maybe.
     */
    public Maybe<MetadataBasicInfo> parseMetadataBasicInfo(JSONObject jsonMetadataItem) throws JSONException {
        if (jsonMetadataItem == null) {
            return Maybe.empty();
        }

        ViewTypes.ViewType viewType = ViewTypes.getViewType(jsonMetadataItem.getString("mediatype"));
        String thumbnailSmallUrl = null;
        String thumbnailLargeUrl = null;
        // Stays -1 when the item has no thumbnails.
        double aspectRatio = -1;

        if (jsonMetadataItem.has("thumbnails")) {
            JSONArray thumbnails = jsonMetadataItem.getJSONArray("thumbnails");
            if (thumbnails != null && thumbnails.length() > 0) {
                JSONObject objA = thumbnails.getJSONObject(0);
                // Only the first two entries are considered; any further thumbnails are ignored.
                if (thumbnails.length() > 1) {
                    JSONObject objB = thumbnails.getJSONObject(1);

                    /*
                     * One of the thumbnails is the "small" one, the other one is the
                     * "large" one. We need to understand what is what.
                     */
                    int sizeA = getSize(objA);
                    int sizeB = getSize(objB);

                    // Ties go to the first entry; for example, sizes "480" and "120" make objB
                    // small and objA large, and its dimensions give the aspect ratio.
                    if (sizeA <= sizeB) {
                        thumbnailSmallUrl = objA.getString("url");
                        thumbnailLargeUrl = objB.getString("url");
                        aspectRatio = getAspectRatioWithinThreshold(objA);
                    } else {
                        thumbnailSmallUrl = objB.getString("url");
                        thumbnailLargeUrl = objA.getString("url");
                        aspectRatio = getAspectRatioWithinThreshold(objB);
                    }
                } else {
                    // With a single thumbnail only the small URL is set, and the large URL stays
                    // null.
                    thumbnailSmallUrl = objA.getString("url");
                    aspectRatio = getAspectRatioWithinThreshold(objA);
                }
            }
        }

        String userId = jsonMetadataItem.getString("userid");
        JSONObject origin = jsonMetadataItem.optJSONObject("origin");
        // The origin name is null when origin or its name is absent.
        String originName = origin != null ? origin.optString("name", null) : null;

        MetadataBasicInfo m = new MetadataBasicInfo(aspectRatio, new JSONMetadataId(jsonMetadataItem), thumbnailSmallUrl,
                thumbnailLargeUrl, viewType, userId);

        // optString gives "" for a missing id, so a missing or non-numeric id throws
        // NumberFormatException here.
        m.setGuid(Long.valueOf(jsonMetadataItem.optString("id")));

        // Joda's DateTime(long) reads the value as milliseconds since the epoch.
        DateTime creationDate = new DateTime(jsonMetadataItem.getLong("creationdate"));
        m.setCreationDate(creationDate);

        DateTime modificationDate = new DateTime(jsonMetadataItem.getLong("modificationdate"));
        m.setModificationDate(modificationDate);

        m.setOrigin(originName);

        return Maybe.just(m);
    }

    /**
     * optString returns the size whether it is stored as a string or a number; a missing size
     * counts as 0, and a non-numeric one throws NumberFormatException.
     */
    private int getSize(JSONObject obj) {
        return Integer.valueOf(obj.optString("size", "0"));
    }

    /**
     * Width and height both have to be non-zero to compute a ratio; a missing or zero value in
     * either uses the default aspect ratio.
     */
    private double getAspectRatioWithinThreshold(JSONObject obj) {
        double aspectRatio;
        int width = obj.optInt("w", 0);
        int height = obj.optInt("h", 0);
        if (width != 0 && height != 0) {
            aspectRatio = ThumbnailCreationInfo.computeAspectRatioWithinThreshold(width, height);
        } else {
            aspectRatio = ThumbnailCreationInfo.getDefaultAspectRatio();
        }
        return aspectRatio;
    }
}
