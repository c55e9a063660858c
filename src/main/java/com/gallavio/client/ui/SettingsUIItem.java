/*
 * A settings section that loads from and saves to the configuration and tells whether it holds
 * unsaved changes.
 */
package com.gallavio.client.ui;

import com.gallavio.client.configuration.Configuration;

public interface SettingsUIItem {

    boolean hasChanges();

    void loadSettings(Configuration configuration, boolean firstTime);

    void saveSettings(Configuration configuration);
}
