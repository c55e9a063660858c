/*
 * Creates a montage player controller for the screen in init and calls its onDestroy in destroy,
 * so it lives between the two calls; getDefaultInstance returns a fresh, uninitialized controller
 * each time.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.AlbumCollectionScreen;

/**
 * Controller of the album collection screen: it drives the montage button of the screen.
 */
public class AlbumCollectionScreenController implements IAlbumCollectionScreenController {

    private MontagePlayerController montagePlayerController;

    public static IAlbumCollectionScreenController getDefaultInstance() {
        return new AlbumCollectionScreenController();
    }

    @Override
    public void init(AlbumCollectionScreen screen) {
        montagePlayerController = new MontagePlayerController(screen);
    }

    @Override
    public void destroy() {
        // The null check lets destroy run before init, or twice, without failing.
        if (montagePlayerController != null) {
            montagePlayerController.onDestroy();
            montagePlayerController = null;
        }
    }
}
