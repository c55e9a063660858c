package com.gallavio.client.ui.view;

import com.gallavio.storage.Tuple;

import io.reactivex.disposables.Disposable;

public interface ThumbnailViewBinder {

    /**
     * Fills the view with the item of the tuple. The result may be null.
     */
    Disposable bindMetadataAndLocalThumbnail(ThumbnailView view, Tuple tuple, ThumbnailView.BindToken token);
}
