package com.gallavio.client.controller;

import com.gallavio.client.ui.Screen;

/**
 * Controller bound to the life cycle of one screen.
 */
public interface ScreenController {

    /**
     * The screen this controller manages has been paused
     */
    void onPause();

    /**
     * The screen this controller manages has been resumed
     */
    void onResume(Screen screen);

    /**
     * The screen this controller manages has been destroyed
     */
    void onDestroy();
}
