package com.gallavio.client.source;

import com.gallavio.storage.Tuple;

/**
 * Gives the local paths where the thumbnail and the preview of an item are stored.
 */
public interface ThumbnailsNameProvider {

    String getThumbnailPathForItem(Tuple item);

    String getPreviewPathForItem(Tuple item);
}
