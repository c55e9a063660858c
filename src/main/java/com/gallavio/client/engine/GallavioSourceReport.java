/*
 * Records the outcome of refreshing one plugin: a success flag and, once metadata was synced, a
 * MultipleSyncReport that merges every SyncReport added. toString prints the merged report. When
 * no report was added, it prints a short summary saying metadata sync was skipped.
 */
package com.gallavio.client.engine;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.sync.MultipleSyncReport;
import com.gallavio.sync.SyncReport;

public class GallavioSourceReport {
    private MultipleSyncReport multipleMetadataReport;
    private boolean success;
    private RefreshablePlugin refreshablePlugin;

    public GallavioSourceReport(RefreshablePlugin refreshablePlugin) {
        this.refreshablePlugin = refreshablePlugin;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public void addMetadataReport(SyncReport report) {
        // The first report seeds the aggregate and later ones are appended to it, so
        // getMetadataReport returns null until a report has been added.
        if(multipleMetadataReport == null) {
            multipleMetadataReport = new MultipleSyncReport(report);
        } else {
            multipleMetadataReport.addSyncReport(report);
        }
    }

    public SyncReport getMetadataReport() {
        return multipleMetadataReport;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }

    public String toString() {
        StringBuffer s = new StringBuffer();

        if(multipleMetadataReport != null) {
            s.append(multipleMetadataReport.toString());
        } else {
            String line = "\n==================================================================\n";
            s.append(line);
            // The plugin's sync source config supplies the name. With a null plugin the two source
            // lines are left out.
            if(refreshablePlugin != null) {
                s.append("| Synchronization report for\n");
                s.append("| Local URI: ").append(refreshablePlugin.getSyncSource().getConfig().getName()).append("\n");
            }
            s.append("| Success: ").append(success).append("\n");
            s.append("| Metadata sync was skipped because not necessary\n");
        }

        return s.toString();
    }
}
