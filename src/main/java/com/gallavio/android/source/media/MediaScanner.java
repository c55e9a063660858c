/*
 * Runs a media source's scan on a minimum-priority background thread and refuses a new scan while
 * the last one is still running. The thread optionally checks metadata integrity first. It then
 * scans providers with FirstMediaProviderScanner when all items are to be imported, and with
 * MediaProviderScanner otherwise. New items pass through a constraint that can exclude all of them
 * or cap how many the first scan imports. Start, completion and import completion are posted as
 * ScanMessages on the bus. The first-scan flag is committed at completion even if the scan threw.
 */
package com.gallavio.android.source.media;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadataIntegrityChecker;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.io.File;

/**
 * Implementation of {@link MediaSourcePluginScanner} for android.
 *
 */
public class MediaScanner implements MediaSourcePluginScanner {

    private static final String TAG_LOG = "MediaScanner";

    private final Controller controller;

    private final MediaSourcePlugin sourcePlugin;

    /**
     * Holds the most recent thread; it is replaced each time scan accepts a request.
     */
    private ScannerThread scannerThread;

    public MediaScanner(MediaSourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
    }

    @Override
    public boolean scan(final MediaScannerOptions options) {
        Log.debug(TAG_LOG, () -> "Starting scan for source: " + sourcePlugin.getTag() + " options: " + options);

        // done starts false, so a thread that is started but not yet finished blocks new scans.
        // The method then returns false without queuing the request.
        if (scannerThread != null && !scannerThread.isDone()) {
            Log.debug(TAG_LOG, () -> "Scan is already in progress for source: " +
                sourcePlugin.getTag());

            return false;
        }

        scannerThread = new ScannerThread(options);
        scannerThread.start();

        return true;
    }

    /**
     * A new handler and constraint are built per scan, so the first-scan countdown restarts from
     * the options each time.
     */
    private LocalOperationsHandler createLocalOperationsHandler(MediaScannerOptions options) {
        return new LocalOperationsHandler(sourcePlugin.getMediaMetadata(), sourcePlugin,
                sourcePlugin.getSourceLocalTwinDetectionPolicy(),
                sourcePlugin.getSourceLocalUpdateDetectionPolicy(),
                new ScannerDigitalLifeConstraint(options),
                new SourceExcludedItemsConstraint(sourcePlugin));
    }

    private void importCompleted() {
        Log.trace(TAG_LOG, () -> "importCompleted");

        // 2: import completed
        BusService.sendMessage(
            new ScanMessage(2, sourcePlugin));
    }

    /**
     * Stays true until firstScanCompleted commits the config flag, so it keeps answering true
     * throughout the first scan.
     */
    private boolean getIsFirstScan() {
        return !((MediaSourcePluginConfig)sourcePlugin.getConfig()).isFirstScanDone();
    }

    private void firstScanCompleted() {
        MediaSourcePluginConfig config = (MediaSourcePluginConfig)sourcePlugin.getConfig();
        config.setFirstScanDone(true);
        config.commit();
    }

    /**
     * Adds the scan options' rules for new items on top of the source's own constraint.
     */
    private class ScannerDigitalLifeConstraint extends SourceDigitalLifeConstraint {

        private int numberOfImportsOnFirstScan;

        private final boolean excludeAllNewItems;

        public ScannerDigitalLifeConstraint(MediaScannerOptions options) {
            super(sourcePlugin);
            this.excludeAllNewItems = options.excludeAllNewItems;
            // Counts down once for each new item accepted during the first scan.
            this.numberOfImportsOnFirstScan = options.numberOfImportsOnFirstScan
                .getNumberOfItemToImport();

            // Marks operations as intentional only when the constraint is built before the first
            // scan has completed.
            if (getIsFirstScan()) {
                setIntentionalOperation(true);
            }
        }

        @Override
        public boolean allowsItem(File file, boolean modification) {

            // Modifications of known items are decided by the base constraint alone. This check
            // must stay first so that the exclude flag and the first-scan cap apply only to new
            // items.
            if (modification) {
                return super.allowsItem(file, modification);
            }

            if (excludeAllNewItems) {
                return false;
            }

            if (getIsFirstScan()) {
                return allowsItemOnFirstScan(file);
            }

            return super.allowsItem(file, modification);
        }

        /**
         * Example with a cap of 2: the first accepted file leaves 1 and returns true. The second
         * leaves 0, posts import completed and returns true. Any later file fails the <= 0 check.
         * Files the base constraint rejects use no quota. A cap of zero or less imports nothing
         * and never posts import completed.
         */
        private boolean allowsItemOnFirstScan(File file) {

            if (numberOfImportsOnFirstScan <= 0) {
                return false;
            }

            if (super.allowsItem(file, false)) {
                numberOfImportsOnFirstScan--;

                if (numberOfImportsOnFirstScan == 0) {
                    importCompleted();
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Thread responsible for the scan operation.
     */
    private class ScannerThread extends Thread {

        private boolean done = false;
        private final Object lock;
        private final MediaScannerOptions options;

        public ScannerThread(MediaScannerOptions options) {
            lock = new Object();
            this.options = options;
            setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * scanCompleted runs in finally so that done becomes true even if the integrity check or
         * the scan throws. Without it, every later scan request would be refused.
         */
        @Override
        public void run() {
            try {
                scanStarted();
                checkItemsIntegrity();
                scan();
            } finally {
                scanCompleted();
            }
        }

        /**
         * A single checker serves both checks, and it is created only if at least one of them is
         * requested.
         */
        private void checkItemsIntegrity() {
            if (options.checkMetadataIntegrity || options.checkExcludedMetadataIntegrity) {
                MediaMetadataIntegrityChecker metadataChecker =
                        new MediaMetadataIntegrityChecker(sourcePlugin.getMediaMetadata());

                if (options.checkMetadataIntegrity) {
                    metadataChecker.checkMetadataIntegrity();
                }

                if (options.checkExcludedMetadataIntegrity) {
                    metadataChecker.checkExcludedMetadataIntegrity();
                }
            }
        }

        private void scan() {
            Log.trace(TAG_LOG, () -> "scan");

            // The auto-upload-bucket restriction reaches only the partial scanner; importing all
            // items ignores it.
            boolean allItemToImport = options.numberOfImportsOnFirstScan
                .isAllItemToImport();

            LocalOperationsHandler localOperationsHandler = createLocalOperationsHandler(options);

            // Scan media providers
            if (allItemToImport) {
                new FirstMediaProviderScanner(sourcePlugin, localOperationsHandler, controller)
                    .scan();
            } else {
                new MediaProviderScanner(sourcePlugin, localOperationsHandler, controller,
                    options.scanAutoUploadBucketsOnly).scan();
            }
        }

        /**
         * The lock is needed because done is written on the scanner thread and read from whichever
         * thread calls scan.
         */
        public boolean isDone() {
            synchronized (lock) {
                return done;
            }
        }

        private void scanStarted() {
            Log.trace(TAG_LOG, () -> "scanStarted");

            synchronized (lock) {
                done = false;
            }

            // 0: scan started
            BusService.sendMessage(new ScanMessage(0, sourcePlugin));
        }

        private void scanCompleted() {
            // 3 is the trace log level
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "scanCompleted");
            }

            // The flag is committed before done is set and the completion message posted.
            // Listeners reacting to completion therefore already see the first scan as done.
            if (getIsFirstScan()) {
                firstScanCompleted();
            }

            synchronized (lock) {
                done = true;
            }

            // 1: scan completed
            BusService.sendMessage(new ScanMessage(1, sourcePlugin));
        }
    }
}
