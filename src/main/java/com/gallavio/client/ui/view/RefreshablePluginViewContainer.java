/*
 * Told when all items were removed from an artist or from a label.
 */
package com.gallavio.client.ui.view;

public interface RefreshablePluginViewContainer {

    void onAllItemsRemovedFromArtist();

    void onAllItemsRemovedFromLabel();
}
