package com.gallavio.client.source.local;

import java.io.File;

/**
 * Decides whether a local file may be kept among the excluded (not backed up) items of a source.
 */
public interface ExcludedItemsConstraint {

    /**
     * @param modification true when the file updates an existing row, false for a new one
     */
    boolean allowsItem(File file, boolean modification);
}
