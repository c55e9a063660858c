package com.gallavio.client.mediatype;

import com.gallavio.storage.Tuple;

/**
 * Asks the platform's media provider about the items of one media type.
 */
public abstract class MediaTypeContentResolver {

    /**
     * The current path of an item that was moved on the device, or null when the media provider
     * does not know it.
     */
    public abstract String getItemPathFromMediaProvider(Tuple item);
}
