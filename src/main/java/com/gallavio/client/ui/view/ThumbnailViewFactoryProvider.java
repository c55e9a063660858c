package com.gallavio.client.ui.view;

public interface ThumbnailViewFactoryProvider {

    /**
     * Null when no media type plugin handles the type.
     */
    ThumbnailViewFactory getThumbnailViewFactoryForType(String mediaType);
}
