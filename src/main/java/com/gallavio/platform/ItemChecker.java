package com.gallavio.platform;

import com.gallavio.client.controller.ItemLocation;

/**
 * Tells whether the platform can play an item from where it is.
 */
public interface ItemChecker {

    boolean isSupported(ItemLocation itemLocation);
}
