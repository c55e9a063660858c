package com.gallavio.client.source.local;

import java.io.File;

/**
 * Decides whether a local file may be added to (or updated in) the items of a source.
 */
public interface DigitalLifeConstraint {

    /**
     * @param modification true when the file updates an existing row, false for a new one
     */
    boolean allowsItem(File file, boolean modification);
}
