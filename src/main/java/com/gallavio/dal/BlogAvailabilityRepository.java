package com.gallavio.dal;

import com.gallavio.client.controller.Controller;

/**
 * Whether the user has a blog, as last seen by the highlights screen. The blog hint reads it.
 */
public class BlogAvailabilityRepository {

    private static final String STORE_KEY = BlogAvailabilityRepository.class.getSimpleName() + "STORE_KEY";

    private static BlogAvailabilityRepository instance;

    private BlogAvailabilityRepository() {
    }

    public static synchronized BlogAvailabilityRepository getInstance() {
        if (instance == null) {
            instance = new BlogAvailabilityRepository();
        }
        return instance;
    }

    public void setBlogExists(boolean blogExists) {
        Controller.getInstance().getStore().put(STORE_KEY, blogExists);
    }

    public boolean isBlogExists() {
        return Controller.getInstance().getStore().get(STORE_KEY, Boolean.class, false);
    }
}
