/*
 * A view that shows one of three play states: playing, preparing or not playing.
 */
package com.gallavio.client.ui.view;

public interface MarkableAsPlaying {

    void markAsPlaying();

    void markAsPreparing();

    void markAsNonPlaying();
}
