/*
 * An ItemChecker that accepts every item location, whatever it holds.
 */
package com.gallavio.platform;

import com.gallavio.client.controller.ItemLocation;

/**
 * Every item can be played.
 */
public class BasicItemChecker implements ItemChecker {

    @Override
    public boolean isSupported(ItemLocation itemLocation) {
        return true;
    }
}
