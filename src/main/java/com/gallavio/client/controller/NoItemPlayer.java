package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

/**
 * The player of the sources whose items are not played: it keeps the playback and plays nothing.
 */
public class NoItemPlayer extends ItemPlayer {

    private static final String TAG_LOG = NoItemPlayer.class.getSimpleName();

    public NoItemPlayer(RefreshablePlugin refreshablePlugin, Configuration configuration) {
        super(refreshablePlugin, -2);
    }

    @Override
    public boolean play(Screen screen) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Items of this source cannot be played");
        }
        return false;
    }
}
