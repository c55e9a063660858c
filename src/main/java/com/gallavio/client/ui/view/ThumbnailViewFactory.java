/*
 * Makes a thumbnail view for each layout: grid, list, mosaic, operations, label and cover.
 */
package com.gallavio.client.ui.view;

public interface ThumbnailViewFactory {

    ThumbnailView createGridThumbnailView();

    ThumbnailView createListThumbnailView();

    ThumbnailView createMosaicThumbnailView();

    ThumbnailView createOperationsThumbnailView();

    ThumbnailView createLabelThumbnailView();

    ThumbnailView createCoverThumbnailView();
}
