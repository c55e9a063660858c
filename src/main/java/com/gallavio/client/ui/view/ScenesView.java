/*
 * Only holds the display states of the scenes view: hidden, waiting, shown.
 */
package com.gallavio.client.ui.view;

public interface ScenesView {

    enum State {
        HIDDEN,
        WAITING_FOR_SCENES,
        SHOW_SCENES
    }
}
