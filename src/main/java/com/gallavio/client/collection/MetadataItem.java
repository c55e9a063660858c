/*
 * Read-only view of one collection item's metadata, consumed by the downloader. JSONMetadataItem
 * implements it over a JSON object.
 */
package com.gallavio.client.collection;

public interface MetadataItem {

    String getName();

    int getSize();

    long getLastModificationDate();

    long getCreationDate();

    String getOrigin();

    String getOwner();

    String getRemoteUrl();

    String getMediaType();

    String getNativeFolderName();

}
