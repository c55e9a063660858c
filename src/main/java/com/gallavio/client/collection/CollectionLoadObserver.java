/*
 * Notified when a collection load starts and when it finishes.
 */
package com.gallavio.client.collection;

public interface CollectionLoadObserver {

    void onLoadStarted();

    void onLoadCompleted(LoadCollectionResult result);
}
