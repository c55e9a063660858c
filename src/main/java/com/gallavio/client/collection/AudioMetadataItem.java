/*
 * Track title, artist and album of an audio collection item.
 */
package com.gallavio.client.collection;

public interface AudioMetadataItem extends MetadataItem {

    String getTrackTitle();

    String getTrackArtist();

    String getTrackAlbum();
}
