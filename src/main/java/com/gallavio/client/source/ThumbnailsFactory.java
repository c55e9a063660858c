package com.gallavio.client.source;

import com.gallavio.storage.Tuple;

/**
 * Creates the local thumbnail and preview of an item. Each method fills and returns the given
 * creation info (a new one when null is given where allowed).
 */
public interface ThumbnailsFactory {

    ThumbnailCreationInfo createThumbnail(Tuple item, boolean included, ThumbnailCreationInfo creationInfo);

    /**
     * Uses the thumbnail the media provider already has, if any.
     */
    ThumbnailCreationInfo createThumbnailFromMediaProvider(Tuple item, ThumbnailCreationInfo creationInfo);

    ThumbnailCreationInfo createPreview(Tuple item, boolean included, ThumbnailCreationInfo creationInfo);
}
