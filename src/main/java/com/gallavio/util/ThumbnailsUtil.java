package com.gallavio.util;

import com.gallavio.sapisync.source.MediaJSONObject;

import java.util.Vector;

/**
 * Picks the thumbnail and the preview among the transcoded images the server lists for an item
 * (the "thumbnails" array: size, url, etag, w, h). Results are arrays holding [0] the thumbnail
 * and [1] the preview; an entry is null when the item has no such image.
 */
public class ThumbnailsUtil {

    /**
     * The smallest image as thumbnail and the biggest as preview.
     */
    public static String[] extractThumbnailsUrls(MediaJSONObject jsonObject) {
        MediaJSONObject.JSONFileThumbnail[] chosen = chooseSmallestAndBiggest(jsonObject.getThumbnails());
        return new String[] { getUrl(jsonObject, chosen[0]), getUrl(jsonObject, chosen[1]) };
    }

    /**
     * The images that best fit the preferred thumbnail and preview dimensions.
     */
    public static String[] extractThumbnailsUrls(MediaJSONObject jsonObject, Dimension thumbDimension,
                                                 Dimension previewDimension) {
        Vector thumbnails = jsonObject.getThumbnails();
        return new String[] {
                getUrl(jsonObject, chooseBestFit(thumbnails, thumbDimension)),
                getUrl(jsonObject, chooseBestFit(thumbnails, previewDimension)) };
    }

    public static String[] extractThumbnailsEtag(MediaJSONObject jsonObject, Dimension thumbDimension,
                                                 Dimension previewDimension) {
        Vector thumbnails = jsonObject.getThumbnails();
        return new String[] {
                getEtag(chooseBestFit(thumbnails, thumbDimension)),
                getEtag(chooseBestFit(thumbnails, previewDimension)) };
    }

    private static String getUrl(MediaJSONObject jsonObject, MediaJSONObject.JSONFileThumbnail thumbnail) {
        return thumbnail == null ? null : StringUtil.composeUrl(jsonObject.getServerUrl(), thumbnail.getUrl());
    }

    private static String getEtag(MediaJSONObject.JSONFileThumbnail thumbnail) {
        return thumbnail == null || StringUtil.isNullOrEmpty(thumbnail.getEtag()) ? null : thumbnail.getEtag();
    }

    /**
     * The smallest image at least as big as the dimension asks; the biggest one when none is.
     */
    private static MediaJSONObject.JSONFileThumbnail chooseBestFit(Vector thumbnails, Dimension dimension) {
        if (thumbnails == null || thumbnails.isEmpty()) {
            return null;
        }
        int wanted = Math.max(dimension.getW(), dimension.getH());
        MediaJSONObject.JSONFileThumbnail bestFit = null;
        for (Object o : thumbnails) {
            MediaJSONObject.JSONFileThumbnail thumbnail = (MediaJSONObject.JSONFileThumbnail) o;
            int size = getSize(thumbnail);
            if (size >= wanted && (bestFit == null || size < getSize(bestFit))) {
                bestFit = thumbnail;
            }
        }
        return bestFit != null ? bestFit : chooseSmallestAndBiggest(thumbnails)[1];
    }

    private static MediaJSONObject.JSONFileThumbnail[] chooseSmallestAndBiggest(Vector thumbnails) {
        MediaJSONObject.JSONFileThumbnail smallest = null;
        MediaJSONObject.JSONFileThumbnail biggest = null;
        if (thumbnails != null) {
            for (Object o : thumbnails) {
                MediaJSONObject.JSONFileThumbnail thumbnail = (MediaJSONObject.JSONFileThumbnail) o;
                int size = getSize(thumbnail);
                if (smallest == null || size < getSize(smallest)) {
                    smallest = thumbnail;
                }
                if (biggest == null || size > getSize(biggest)) {
                    biggest = thumbnail;
                }
            }
        }
        return new MediaJSONObject.JSONFileThumbnail[] { smallest, biggest };
    }

    /**
     * The size the server gives; the longer side when it gives none.
     */
    private static int getSize(MediaJSONObject.JSONFileThumbnail thumbnail) {
        try {
            return Integer.parseInt(thumbnail.getSize());
        } catch (NumberFormatException e) {
            return Math.max(thumbnail.getWidth(), thumbnail.getHeight());
        }
    }
}
