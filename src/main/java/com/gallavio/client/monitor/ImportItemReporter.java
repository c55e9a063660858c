/*
 * Sends one monitor event each time items are imported. The event carries whether the import was
 * manual or automatic and which plugin's tag the items belong to. Nothing is sent unless the
 * controller says the monitor is enabled and the user allows data to be sent.
 */
package com.gallavio.client.monitor;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;

import java.util.HashMap;

public class ImportItemReporter {
    private final Monitor monitor;
    private final Localization localization;
    private final Controller controller;

    public ImportItemReporter(Monitor monitor, Localization localization, Controller controller) {
        this.monitor = monitor;
        this.localization = localization;
        this.controller = controller;
    }

    /**
     * The extra map is built only after the consent check passes, so no localization lookups
     * happen when monitoring is off.
     */
    public void reportImport(boolean isManual, RefreshablePlugin refreshablePlugin) {
        if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            monitor.sendEvent(localization.getLanguage("monitor_tag_import"),
                    getExtraMap(isManual, refreshablePlugin));
        }
    }

    private HashMap<String, String> getExtraMap(boolean isManual, RefreshablePlugin refreshablePlugin) {
        HashMap<String, String> extra = new HashMap<>();
        // The mode value is a localized string rather than a boolean, so the receiving side sees
        // text in the current language.
        extra.put("mode", isManual ? localization.getLanguage("monitor_tag_import_manual") : localization.getLanguage("monitor_tag_import_auto"));
        extra.put("item", localization.getLanguageWithSource("monitor_tag_item",
                refreshablePlugin.getTag()));
        return extra;
    }
}
