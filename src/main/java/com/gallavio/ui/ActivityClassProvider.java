package com.gallavio.ui;

import com.gallavio.client.controller.Controller;

/**
 * Maps the platform independent screen ids to the classes that implement them on the platform.
 */
public interface ActivityClassProvider {

    /**
     * @return the class showing the given screen, or null if the platform has none for it
     */
    Class<?> getScreenClass(Controller.ScreenID screenId);

    /**
     * @return the class that shows the user's blog
     */
    Class<?> getBlogActivity();
}
