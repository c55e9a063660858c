/*
 * Decides whether a local file may enter the digital life by running a fixed chain of checks,
 * where the first failing check returns false. The chain starts with the base local-items
 * constraint. Then comes the alwaysDicardNewItems flag for calls where no new tuple was created,
 * then whether the source is enabled. After that comes the global automatic-import setting, which
 * intentional operations bypass. The last check is the source's maximum item size.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

import java.io.File;

public class SourceDigitalLifeConstraint extends SourceBaseLocalItemsConstraint implements
        DigitalLifeConstraint {

    private static final String TAG_LOG = SourceDigitalLifeConstraint.class.getSimpleName();

    private final boolean alwaysDicardNewItems;

    /**
     * Mutable and defaults to false. It stays set until changed again, so every later allowsItem
     * call on this instance is affected.
     */
    private boolean isIntentionalOperation = false;

    public SourceDigitalLifeConstraint(SourcePlugin sourcePlugin) {
        this(sourcePlugin, false);
    }

    public SourceDigitalLifeConstraint(SourcePlugin sourcePlugin, boolean alwaysDicardNewItems) {
        super(sourcePlugin);
        this.alwaysDicardNewItems = alwaysDicardNewItems;
    }

    public SourceDigitalLifeConstraint setIntentionalOperation(boolean isIntentionalOperation) {
        this.isIntentionalOperation = isIntentionalOperation;
        // Returns this so the setter can be chained when building the constraint.
        return this;
    }

    @Override
    public boolean allowsItem(File file, boolean createdNewTuple) {
        if(!super.allowsItem(file, createdNewTuple)) {
            return false;
        }

        // With the flag set, every call passing createdNewTuple false is refused.
        // ImportOperationHandler always passes false, so that import path is then always refused.
        if(!createdNewTuple && alwaysDicardNewItems) {
            return false;
        }

        if(!getSourcePlugin().getConfig().getEnabled()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "File not allowed as the source is disabled: " + file.getPath());
            }
            return false;
        }

        // When the operation is not intentional and automatic import is turned off globally, the
        // item is refused.
        if(!isIntentionalOperation && !Controller.getInstance().getConfiguration().isAutomaticImportItemsIntoDigitalLife()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "File not allowed due to bandwidth saver: " + file.getPath());
            }
            return false;
        }

        long maxItemSize = getSourcePlugin().getConfig().getMaxItemSize();
        // A maximum of zero or less means no limit. For example, with maxItemSize 10000000, a file
        // of 12000000 bytes is refused, while a file of exactly 10000000 bytes passes.
        if (maxItemSize > 0 && file.length() > maxItemSize) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "File not allowed as exceeds max item " +
                        " size: " + file.getPath() + " fileSize=" + file.length() + " " +
                        "maxItemSize=" + maxItemSize);
            }
            return false;
        }

        return true;
    }
}
