/*
 * Fills a folder view from the row tuple of its folder.
 */
package com.gallavio.client.ui.view;

import com.gallavio.storage.Tuple;

public interface FolderViewBinder {

    void bindFolderView(FolderView view, Tuple tuple);
}
