package com.gallavio.client.collection;

/**
 * A list of items shown by position (the items of a label, of a shared album). load must run
 * before the position-based getters.
 */
public interface Collection {

    LoadCollectionResult load() throws Exception;

    int getItemsCount();

    MetadataId getMetadataId(int position);

    ViewTypes.ViewType getItemViewType(int position);

    double getItemAspectRatio(int position);

    /**
     * May ask the server, so it must not run on the UI thread. Null when the item has no metadata.
     */
    MetadataItem getMetadataItem(int position);

    String getSmallThumbnailUrl(int position);

    String getBigThumbnailUrl(int position);

    String getMetadataOwnerId(int position);
}
