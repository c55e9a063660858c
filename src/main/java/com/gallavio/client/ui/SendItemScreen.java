package com.gallavio.client.ui;

import com.gallavio.client.services.Album;

/**
 * Screen to which an album can be added and marked as the default one.
 */
public interface SendItemScreen extends Screen {

    void addAlbumAndMarkAsDefault(Album album);
}
