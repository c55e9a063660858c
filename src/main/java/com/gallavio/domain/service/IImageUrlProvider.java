package com.gallavio.domain.service;

/**
 * Gives the server URLs of item images.
 */
public interface IImageUrlProvider {

    /**
     * The URL of the big thumbnail (preview) of the item with the given guid.
     */
    String getUrlForBigThumbnail(String guid);
}
