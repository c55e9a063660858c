/*
 * Controller attached to a collection view by init and released by destroy.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.view.CollectionView;

public interface ICollectionViewController {

    void init(CollectionView view);

    void destroy();
}
