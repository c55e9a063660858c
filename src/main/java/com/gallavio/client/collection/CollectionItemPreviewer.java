/*
 * Opens the collection item at a list position for viewing.
 */
package com.gallavio.client.collection;

public interface CollectionItemPreviewer {

    void openCollectionItem(int position);
}
