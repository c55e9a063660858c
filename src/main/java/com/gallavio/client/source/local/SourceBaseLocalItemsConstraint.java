/*
 * Holds the file checks shared by the local item constraints of a source, along with the source
 * plugin that subclasses consult for their own rules.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

import java.io.File;

/**
 * The rules every local item of a source follows: the file exists and is not a directory.
 */
public class SourceBaseLocalItemsConstraint {

    private static final String TAG_LOG = SourceBaseLocalItemsConstraint.class.getSimpleName();

    private final SourcePlugin sourcePlugin;

    public SourceBaseLocalItemsConstraint(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
    }

    protected SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    /**
     * The modification flag is not used here. A null path, a missing file or a directory is
     * refused and logged, and anything else passes.
     */
    public boolean allowsItem(File file, boolean modification) {
        if (file == null || !file.exists() || file.isDirectory()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "File not allowed as it is not an existing file: " + file);
            }
            return false;
        }
        return true;
    }
}
