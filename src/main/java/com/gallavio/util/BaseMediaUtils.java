package com.gallavio.util;

import com.gallavio.client.controller.Controller;

import java.util.Set;
import java.util.Vector;

/**
 * The platform-independent part of {@link MediaUtils}.
 */
public abstract class BaseMediaUtils implements MediaUtils {

    /**
     * True if the face hint was shown for any of the items in this session.
     */
    @Override
    public boolean isFaceHintHasBeenDisplayedForAnyOf(Vector<Long> itemIds) {
        Set<Long> displayed = Controller.getInstance().getFaceHintDisplayedSet();
        for (Long id : itemIds) {
            if (displayed.contains(id)) {
                return true;
            }
        }
        return false;
    }
}
