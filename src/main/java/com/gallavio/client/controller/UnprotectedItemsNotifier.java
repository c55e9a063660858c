package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Checks in all the sources if there are any items that have not been uploaded to
 * the server because they were disabled and protected items (i.e. that have been 
 * already uploaded from that device).
 * We go through the items currently contained in the filesystem (using a new scan)
 * and verify their metadata: if the item has metadata but it has not been uploaded
 * we consider it unprotected (it means its metadata was previously excluded).
 * If the media has been uploaded by this device we also know it' still under protection.        
 * 
 * Also trigger the UI notification if that is needed according to the user preferences.
 */
public class UnprotectedItemsNotifier extends NotificationTrigger  {

    //--------------------------------------------------------------- Constants

    private static final String TAG_LOG = 
            UnprotectedItemsNotifier.class.getSimpleName();
		   
    //--------------------------------------------------------------- Members
    private final RefreshablePluginManager refreshablePluginManager;
    
    /**
     * Class constructor. 
     * @param controller
     */
    public UnprotectedItemsNotifier(Controller controller) {
        // Default callback: shows the notification and also records in the configuration that
        // unprotected items were found.
        this(controller, new NotificationTriggerCallback(() -> {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Showing unprotected items notification");
            }

            controller.getNotificationController().showNotificationThisDeviceUnprotectedItems();
            controller.getConfiguration().setSecureStuffHasUnprotectedItem(true);
        }, true));
    }
    
    /**
     * @param controller
     * @param notifyUnprotectedItems the action to be performed when some
     * unprotected items are detected
     */
    public UnprotectedItemsNotifier(Controller controller,
            NotificationTriggerCallback notifyUnprotectedItems) {
        super(controller, notifyUnprotectedItems);
        refreshablePluginManager = controller.getRefreshablePluginManager();
    }

    /**
     * Scans the sources to check and then looks for unprotected items.
     * @param showErrorNotification show a notification if there are unprotected
     * items
     */
    public void triggerMediaScan(final boolean showErrorNotification) {       
        
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Triggering media scan for all sources to check");
        }
        final MediaScannerOptions options = new MediaScannerOptions();
        // The count read after the scan comes from the excluded metadata table, so the scan is
        // asked to exclude new items and to check that table's integrity.
        options.excludeAllNewItems = true;
        options.checkExcludedMetadataIntegrity = true;
        
        // Computed once and handed to the completion callback, so the check covers exactly the
        // sources that were scanned.
        final List<SourcePlugin> sourcesToCheck = computeSourcesToCheck();
        //
        // Go through the items in the device filesystem.
        //
        MultipleSourcesMediaScanner scanner;
        
        scanner = new MultipleSourcesMediaScanner(sourcesToCheck);
        
        // The check runs from the scan's completion callback, so it reads the tables only after
        // the scan has gone through every source.
        scanner.scan(options, () -> {
            Log.info(TAG_LOG, () -> "Scan completed");
            checkUnprotectedItems(sourcesToCheck, showErrorNotification);
        });

    }
    
    /**
     * @return the enabled and working sources that shall be checked for
     * unprotected items
     */
    private List<SourcePlugin> computeSourcesToCheck() {
        Log.info(TAG_LOG, () -> "Computing sources to check");
        List<SourcePlugin> sourcesToCheck = new ArrayList<SourcePlugin>();
        Enumeration<SourcePlugin> sources = 
            refreshablePluginManager.getEnabledAndWorkingSources();
        
        while (sources.hasMoreElements()) {
            final SourcePlugin sourcePlugin = sources.nextElement();
            // Only enabled, working sources that opt in to the check are included.
            if (sourcePlugin.shallCheckForUnprotectedItems()) {
                Log.info(TAG_LOG, () -> "Adding source: " + sourcePlugin.getTag());
                sourcesToCheck.add(sourcePlugin);
            }
        }
        return sourcesToCheck;
    }

    
    private void checkUnprotectedItems(
            List<SourcePlugin> sourcesToCheck,
            boolean showErrorNotification) {
        
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Checking for unprotected and protected items");
        }
        // Keeps the callback to at most one call per check, even when several sources have
        // unprotected items.
        boolean notificationShown = false;
        Iterator<SourcePlugin> it = sourcesToCheck.iterator();
        while (it.hasNext()) {
            SourcePlugin originatingSource = it.next();
            
            // Evaluated for every source even when no notification is wanted, so each source's
            // count is still logged.
            if (hasUnprotectedItems(originatingSource)) {
                if (showErrorNotification) {
                    if (!notificationShown) {
                        triggerCallback();
                        notificationShown = true;
                    }
                }
            }

            hasProtectedItems(originatingSource);
        }
    }
    
    public boolean hasUnprotectedItems(SourcePlugin originatingSource) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(
                TAG_LOG,
                "Checking for unprotected items for source: "
                        + originatingSource.getTag());
        }

        // Get the number of unprotected items for this source
        int unprotectedItemsCount = computeUnprotectedItemsCount(originatingSource);

        if (Log.isLoggable(Log.INFO)) {
            Log.info(
                TAG_LOG,
                "Source "
                        + originatingSource.getTag() + " has " + unprotectedItemsCount
                        + " unprotected items");
        }

        return unprotectedItemsCount > 0;
    }

    public boolean hasProtectedItems(SourcePlugin originatingSource) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(
                TAG_LOG,
                "Checking for protected items for source: "
                        + originatingSource.getTag());
        }

        int protectedItemsCount = computeProtectedItemsCount(originatingSource);

        if (Log.isLoggable(Log.INFO)) {
            Log.info(
                TAG_LOG,
                "Source "
                        + originatingSource.getTag() + " has " + protectedItemsCount
                        + " protecred items");
        }

        return protectedItemsCount > 0;
    }
    
    /**
     * The unprotected count is the size of the excluded metadata table. A null table or any
     * failure while opening or reading yields 0.
     */
    public int computeUnprotectedItemsCount(SourcePlugin originatingSource) {
        int unprotectedItemsCount = 0;
        Table excludedMetadataTable = originatingSource.getExcludedMetadataTable();
        if (excludedMetadataTable != null) {
            try {
                excludedMetadataTable.open();
                unprotectedItemsCount = excludedMetadataTable.getSize();
            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to compute unprotected items count", e);
            } finally {
                // Close failures are ignored, so they never override the count already read.
                try {
                    excludedMetadataTable.close();
                } catch (Exception e) {
                    
                }
            }
        }
        return unprotectedItemsCount;
    }

    public int computeProtectedItemsCount(SourcePlugin originatingSource) {
        QueryResult metadataScanResult = null;
        int protectedItemsCount = 0;
        Table metadataTable = originatingSource.getMetadataTable();
        // No metadata table means no protected items; nothing is opened or closed.
        if (metadataTable == null) {
            return 0;
        }
        try {
            metadataTable.open();
            
            //
            // All the items that have been uploaded can be found here.
            //
            QueryFilter filter = metadataTable.createQueryFilter();
            filter.addValueFilter(metadataTable.getColIndexOrThrow(
                    "item_path"), true,
                    6,
                    "file://" + "%");

            metadataScanResult = metadataTable.query(filter);
                    
            protectedItemsCount = metadataScanResult.getCount();
            
        } catch(Exception e) {
            Log.error(TAG_LOG, "Failed to compute protected items count", e);
        } finally {
            // The result is closed before the table, each in its own try, so a failure closing one
            // still lets the other close.
            if (metadataScanResult != null) {
                try {
                    metadataScanResult.close();
                } catch (Exception e) {
                    
                }
            }
            
            try {
                metadataTable.close();
            } catch (Exception e) {
                
            }
        }
        
        return protectedItemsCount;
    }
    
    /**
     * Checks for the presence of unprotected items and show a notification if needed.
     */
    @Override
    public void trigger() {
        // A trigger always asks for the notification when unprotected items are found.
        triggerMediaScan(true);
    }
    
    /**
     * Return true if we want to show the notification (i.e. if the user enabled the "Secure my stuff" notification and
     * there is at least one unprotected item) and false otherwise.
     */
    @Override
    public boolean isEnabled() {
        // The preference is checked first, so no table is opened while the alert is switched off.
        return  controller.getConfiguration().isSecureStuffAlertCheckBoxEnabled() &&
                isAtLeastOneUnprotectedItem();
    }
    
    /**
     * @return true if there is at least one source item unhandled from the 
     * point of view of upload.
     */
    private boolean isAtLeastOneUnprotectedItem() {
        // Unlike trigger(), this reads the excluded tables as they are now, without running a new
        // scan.
        List<SourcePlugin> sourcesToCheck = computeSourcesToCheck();
        for (Iterator<SourcePlugin> sourceIt = sourcesToCheck.iterator(); sourceIt.hasNext();) {
            SourcePlugin sourcePlugin = sourceIt.next();
            if (hasUnprotectedItems(sourcePlugin)) {
                return true;
            }
        }
        return false;
    }

    
}
