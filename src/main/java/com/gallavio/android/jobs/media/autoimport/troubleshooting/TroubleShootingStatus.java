package com.gallavio.android.jobs.media.autoimport.troubleshooting;

/**
 * The trouble that keeps AutoImport from working, as computed by
 * {@link AutoImportTroubleshootingModel}. Its name keys the closed and dismissed flags in the
 * Configuration.
 */
public enum TroubleShootingStatus {
    ALL_RIGHT,
    AUTO_IMPORT_TROUBLE,
    BATTERY_SAVER_TROUBLE
}
