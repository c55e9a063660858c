/*
 * Adds a rule from the source plugin to the base file checks: when the source has no excluded
 * items support, no file is accepted, whether it is new or modified.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

import java.io.File;

/**
 * Files are kept among the excluded items only if the source supports excluded items.
 */
public class SourceExcludedItemsConstraint extends SourceBaseLocalItemsConstraint implements
        ExcludedItemsConstraint {

    private static final String TAG_LOG = SourceExcludedItemsConstraint.class.getSimpleName();

    public SourceExcludedItemsConstraint(SourcePlugin sourcePlugin) {
        super(sourcePlugin);
    }

    @Override
    public boolean allowsItem(File file, boolean modification) {
        // The base checks run first, so a null or missing file is refused before the plugin is
        // consulted, and file.getPath below never sees null.
        if (!super.allowsItem(file, modification)) {
            return false;
        }
        if (!getSourcePlugin().supportsExcludedItems()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "File not allowed as the source has no excluded items: " + file.getPath());
            }
            return false;
        }
        return true;
    }
}
