package com.gallavio.client.ui;

/**
 * A part of a screen with its own life cycle (on Android a Fragment).
 */
public interface Widget {

    /**
     * The platform screen this widget is shown in.
     */
    Object getContainerUiScreen();

    void resume();

    void pause();

    void destroy();
}
