package com.gallavio.client.source.scanner;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.client.transfer.upload.PendingUploadFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The base class for media scanner behavior.
 */
public abstract class AbstractMediaScanner {
    
    private static final String TAG_LOG = "AbstractMediaScanner";

    protected SourcePlugin sourcePlugin;
    protected LocalOperationsHandler localOperationsHandler;
    protected Controller controller;
    protected GallavioMediaSyncSource mediaSyncSource;
    /**
     * Keys are directories monitored by other plugins. Values are the extensions this scanner
     * skips there. Filled only for the duration of scan(), so outside a scan isFileToBeDiscarded
     * checks only the extension.
     */
    private final Hashtable<String, Vector<String>> excludedDirectories = new Hashtable<String, Vector<String>>();

    public AbstractMediaScanner(SourcePlugin sourcePlugin, LocalOperationsHandler localOperationsHandler, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.localOperationsHandler = localOperationsHandler;
        this.mediaSyncSource = (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
        this.controller = controller;
    }
    
    /**
     * Performs the local scan.
     */
    public final boolean scan() {
        Log.trace(TAG_LOG, () -> "scan");
        // Exclusions are rebuilt from the current working plugins on every scan.
        fillExcludedDirectories();
        try {
            return scanFilesInternal();
        } finally {
            // Cleared even if scanFilesInternal throws, so exclusions never outlive the scan.
            clearExcludedDirectories();
        }
    }

    protected abstract boolean scanFilesInternal();
    
    public void handleLocalFile(File file) {
        Log.trace(TAG_LOG, () -> "Handling local file: " + file.getPath());
        if (isFileToBeDiscarded(file)) {
            Log.trace(TAG_LOG, () -> "File discarded: " + file.getPath());
            return;
        }
        // Only a result of 1 queues an upload; every other result is ignored here.
        switch (localOperationsHandler.handleAddOrUpdateOperation(file)) {
        case 1:
            // The item needs to be uploaded
            enqueuePendingUpload(file);
            break;
        default:
            break;
        }
    }
    
    private void enqueuePendingUpload(File file) {
        // The file may be gone by now; nothing is queued then.
        if (file == null || !file.exists()) {
            return;
        }
        // The metadata row for the file must already exist; without it no upload is queued.
        Tuple metadataItem = MediaMetadataUtils.findItemForLocalFile(file, sourcePlugin.getMetadataTable());
        if(metadataItem == null) {
            Log.error(TAG_LOG, () -> "Failed to enqueue pending upload. Cannot find metadata for: " + file);
            return;
        }
        
        PendingUpload PendingUpload = PendingUploadFactory.createLowPriorityUpload(
                metadataItem, sourcePlugin.getId());
        
        controller.getPendingUploadRepository().insert(PendingUpload);
    }

    /**
     * @param file A file
     * @return True if the file is to be discarded i.e. the file is not
     * to be processed by the scanner.
     */
    protected boolean isFileToBeDiscarded(File file) {
        // Unsupported extensions are rejected before any directory lookup.
        if (!isFileSupported(file)) {
            return true;
        }
        Enumeration<String> pluginNameList = excludedDirectories.keys();
        while (pluginNameList.hasMoreElements()) {
            String dirName = pluginNameList.nextElement();
            // Compares the full parent path, ignoring case. The file must have a parent, or
            // getParent() returns null and this throws.
            if (file.getParent().equalsIgnoreCase(dirName)) {
                // The file directory matches with a sync plugin that monitors the same directory.
                // We need to check if we have to exclude this file according to extensions.
                Vector<String> extensions = excludedDirectories.get(dirName);
                if (extensions != null) {
                    for (String extension : extensions) {
                        // This is a case-insensitive suffix test. For example, "IMG_01.JPG"
                        // matches extension "jpg".
                        if (file.getName().toLowerCase().endsWith(extension.toLowerCase())) {
                            return true;
                        }
                    }
                } else {
                    // We have to exclude all files in the directory
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * @param file The file to be checked
     * @return a boolean indicating whether a specified file is supported by the syncSource or not.
     */
    protected boolean isFileSupported(File file) {
        return mediaSyncSource.isSupportedExtension(file.getName());
    }
        
    /**
     * this method stores a Hashtable for each (enabled) syncSource which monitors a not-null directory.
     * A Vector containing 'not-monitored' extensions is stored as Hashtable value.
    */
     private void fillExcludedDirectories() {
        Log.trace(TAG_LOG, () -> "fillExcludedDirectories");
        clearExcludedDirectories();
        // Both lists come from this scanner's own source. They are compared against every other
        // media source.
        Vector currentSyncSourceDirectories = ((GallavioMediaSyncSource)sourcePlugin.getSyncSource()).getMonitoredDirectories();
        String[] currentSupportedExtension = ((GallavioMediaSyncSource)sourcePlugin.getSyncSource()).getSupportedExtensions();
        for (Enumeration<SourcePlugin> iter = controller.getRefreshablePluginManager()
                .getWorkingSources(); iter.hasMoreElements();) {
            SourcePlugin sp = iter.nextElement();

            // Non-media plugins and this scanner's own plugin never contribute exclusions.
            if (sp.isMedia() && sp.getId() != sourcePlugin.getId()) {
                fillExcludedDirectoriesForOtherSource(sp, currentSyncSourceDirectories, currentSupportedExtension);
            }
        }
    }     

    private void clearExcludedDirectories() {
        excludedDirectories.clear();
    }
    
    /**
     * currentSyncSourceDirectories must be non-null. Directories are matched by exact string
     * equality.
     */
    public void fillExcludedDirectoriesForOtherSource(SourcePlugin sp, Vector currentSyncSourceDirectories, String[] currentSupportedExtension) {
        GallavioMediaSyncSource mediaSources = (GallavioMediaSyncSource)sp.getSyncSource();
        if (mediaSources != null && mediaSources.getMonitoredDirectories() != null) {
            boolean isSameMonitoredDirectory = false;
            for (int i=0; i<mediaSources.getMonitoredDirectories().size(); i++) {
                String monitoredDir = (String)mediaSources.getMonitoredDirectories().get(i);
                if (monitoredDir != null) {
                    isSameMonitoredDirectory = false;
                    for (int j=0; j<currentSyncSourceDirectories.size(); j++) {
                        if (monitoredDir.equals(currentSyncSourceDirectories.get(j))) {
                            isSameMonitoredDirectory = true;
                            break;
                        }
                    }
                    if (!isSameMonitoredDirectory) {
                        // The monitored directory of the current plugin is not
                        // monitored by 'media' plugin. All files are excluded for
                        // this directory
                        excludedDirectories.put(monitoredDir, new Vector<String>());
                    } else if (currentSupportedExtension == null || currentSupportedExtension.length == 0) {
                      //The monitored directory is also monitored by 'media' plugin and 'media'
                      // plugin doesn't support any file extension so we exclude all files existing
                      // in these directories with these extensions.
                        Vector<String> excludedExtensions;
                        // Extensions accumulate when several plugins share a directory, so the
                        // same extension may appear more than once.
                        if (excludedDirectories.containsKey(monitoredDir)) {
                            excludedExtensions = excludedDirectories.get(monitoredDir);
                        } else {
                            excludedExtensions = new Vector<String>();
                        }
                        String[] supportedExtensions = mediaSources.getSupportedExtensions();
                        if(supportedExtensions != null && supportedExtensions.length > 0) {
                            for(String suppExt : supportedExtensions) {
                                excludedExtensions.add(suppExt);
                            }
                        }
                        excludedDirectories.put(monitoredDir, excludedExtensions);
                     }
                }
            }
        }
    }
    
    /**
     * Returns the live table, not a copy. It is empty outside scan().
     */
    public Hashtable<String, Vector<String>> getExcludedDirectories() {
        return excludedDirectories;
    }
}
