/*
 * Controller attached to an album collection screen by init and released by destroy.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.AlbumCollectionScreen;

public interface IAlbumCollectionScreenController {

    void init(AlbumCollectionScreen screen);

    void destroy();
}
