package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

/**
 * A collection opened on its own (OPEN_COLLECTION_SCREEN_ID): the album collection screen of the
 * label in the intent, reported to the monitor under its own name.
 */
public class AndroidOpenCollectionScreen extends AndroidAlbumCollectionScreen {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.OPEN_COLLECTION_SCREEN_ID;
    }
}
