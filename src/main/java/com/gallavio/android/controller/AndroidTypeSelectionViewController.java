/*
 * Maps a search type name to its drawable ID for the type selection view.
 */
package com.gallavio.android.controller;

import com.gallavio.client.controller.TypeSelectionViewController;
import com.jazz.androidsync.R;

public class AndroidTypeSelectionViewController extends TypeSelectionViewController {

    @Override
    protected int getIconId(String type) {
        int icon = 0;
        // Any type other than shared, favorite or video gets the computer icon; a null type throws
        // NullPointerException from the string switch.
        switch(type) {

            case "shared":
                icon = R.drawable.search_shared;
                break;
            case "favorite":
                icon = R.drawable.search_favourites;
                break;
            case "video":
                icon = R.drawable.search_videos;
                break;
            default:
                icon = R.drawable.search_computer;
                break;
        }
        return icon;
    }
    
}
