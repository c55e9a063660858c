package com.gallavio.client.ui;

import com.gallavio.client.controller.MontagePlayer;
import com.gallavio.client.ui.view.CollectionView;

/**
 * A screen that can also play montages and redraw as a collection view.
 */
public interface AlbumCollectionScreen extends Screen, MontagePlayer, CollectionView {
}
