/*
 * Callback invoked with a Playback when the playback mode changes.
 */
package com.gallavio.client.controller;

public interface PlaybackModeChangeListener {

    void onPlaybackModeChange(Playback playback);
}
