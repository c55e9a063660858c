/*
 * Adds one persisted flag to the refreshable plugin config that records whether the contacts
 * source has switched to the dirty-flag changes tracker. The flag is read in load and written in
 * save alongside the base settings.
 */
package com.gallavio.android.source.pim.contact;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.SourceConfig;

/**
 * Contact specific plugin configuration.
 *
 * This class keeps track of the plugin specific configuration.
 */
public class ContactSourcePluginConfig extends RefreshablePluginConfig {

    private static final String CONF_KEY_USE_DIRTY_CHANGES_TRACKER =
            "CONF_KEY_USE_DIRTY_CHANGES_TRACKER";

    private boolean useDirtyChangesTracker;

    public ContactSourcePluginConfig(SourcePlugin sourcePlugin,
                                     Customization customization,
                                     Configuration configuration) {

        super(sourcePlugin, customization, configuration);
    }

    @Override
    public void save() {
        // The flag is written under its own key before the base class saves the rest.
        configuration.saveBooleanKey(CONF_KEY_USE_DIRTY_CHANGES_TRACKER, useDirtyChangesTracker);

        super.save();
    }

    @Override
    public void load(SourceConfig sourceConfig) {
        // A missing key reads as false, which leads the plugin to attempt migration on first
        // setup.
        useDirtyChangesTracker =
                configuration.loadBooleanKey(CONF_KEY_USE_DIRTY_CHANGES_TRACKER, false);

        super.load(sourceConfig);
    }

    public void setUseDirtyChangesTracker(boolean useDirtyChangesTracker){
        this.useDirtyChangesTracker = useDirtyChangesTracker;
        // Marking the config dirty records that it changed and needs saving.
        this.dirty = true;
    }

    public boolean getUseDirtyChangesTracker() {
        return useDirtyChangesTracker;
    }
}
