package com.gallavio.domain.service;

import com.gallavio.client.configuration.Configuration;

/**
 * Item image URLs on the configured server: GET /sapi/media/thumbnail?action=get&id=<guid>&size=big
 * answers with the image bytes. The URL is loaded through the authenticated connection.
 */
public class ImageUrlProvider implements IImageUrlProvider {

    private final Configuration configuration;

    public ImageUrlProvider(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String getUrlForBigThumbnail(String guid) {
        return configuration.getBaseServerAddress() + "/sapi/media/thumbnail?action=get&id=" + guid + "&size=big";
    }
}
