/*
 * Starts media scans across several source plugins and calls one callback after all of them have
 * reported back. A single static ScannerListener tracks the plugins whose scans are still pending
 * and doubles as a guard: while it exists, further scan calls return at once. It hears ScanMessage
 * events from the bus and, once setup is over and nothing remains pending, fires the callback on a
 * new thread, unregisters and clears itself so a new scan can start.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.ArrayList;
import java.util.List;

public class MultipleSourcesMediaScanner {
    private static final String TAG_LOG = com.gallavio.client.controller.MultipleSourcesMediaScanner.class.getSimpleName();
    /**
     * Static, so the one-scan-at-a-time rule spans every instance of this class.
     */
    private static ScannerListener scannerListener;
    private final List<SourcePlugin> sourcePlugins;

    public MultipleSourcesMediaScanner(List<SourcePlugin> sourcePlugins) {
        this.sourcePlugins = sourcePlugins;
    }

    public void scan(MediaScannerOptions mediaScannerOptions, ScanCompletedCallback scanCompletedCallback) {
        if(scannerListener != null) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "A scan is already in progress, giving up");
            }
            return;
        }

        com.gallavio.client.controller.MultipleSourcesMediaScanner.scannerListener = new ScannerListener(scanCompletedCallback);
        for (SourcePlugin sourcePlugin : sourcePlugins) {
            // Plugins without a media scanner are neither started nor waited for.
            if (sourcePlugin.getMediaScanner() == null) {
                continue;
            }
            // The plugin is marked pending before its scan starts, so a message that arrives
            // during scan() still finds and removes it instead of leaving it stuck in the list.
            scannerListener.addPendingSource(sourcePlugin);
            boolean scanRunning = sourcePlugin.getMediaScanner().scan(mediaScannerOptions);
            // A false return means no scan is running for this plugin, so it must not be waited
            // on.
            if(!scanRunning) {
                scannerListener.removePendingSource(sourcePlugin);
            }
        }

        // Completion cannot be declared before this call, so an early message during the loop
        // cannot end the scan while later plugins are unstarted. Example: A starts and B returns
        // false, leaving pending {A}; this call waits, and A's code 1 message empties the list and
        // fires the callback. If no plugin started, the callback fires right here.
        scannerListener.setupCompleted();
    }

    private static class ScannerListener implements BusMessageHandler {
        private final List<SourcePlugin> pendingSources = new ArrayList<SourcePlugin>();
        private final ScanCompletedCallback callback;
        private boolean setupDone;
        private boolean completed;

        public ScannerListener(ScanCompletedCallback callback) {
            this.callback = callback;
            BusService.registerMessageHandler(ScanMessage.class, this);
        }

        public void addPendingSource(SourcePlugin sourcePlugin) {
            synchronized(pendingSources) {
                pendingSources.add(sourcePlugin);
            }
        }

        private void removePendingSource(SourcePlugin sourcePlugin) {
            synchronized(pendingSources) {
                pendingSources.remove(sourcePlugin);
            }
        }

        public void setupCompleted() {
            synchronized(pendingSources) {
                setupDone = true;
            }
            checkScanCompleted();
        }

        public void receiveMessage(BusMessage message) {
            ScanMessage scanMessage = (ScanMessage)message;
            // Only code 1 removes the sending plugin; other codes leave the pending list
            // unchanged.
            if (scanMessage.getCode() == 1) {
                synchronized(pendingSources) {
                    pendingSources.remove(scanMessage.getSourcePlugin());
                }
                checkScanCompleted();
            }
        }

        private void checkScanCompleted() {
            boolean scanCompleted = false;
            synchronized(pendingSources) {
                // The completed flag lets the callback fire at most once even if setup and the
                // last message reach this check together.
                if (setupDone && !completed && pendingSources.isEmpty()) {
                    completed = true;
                    scanCompleted = true;
                }
            }
            if (scanCompleted) {
                scanCompleted();
            }
        }

        public void scanCompleted() {
            // The callback runs on its own thread, so it does not block the thread that delivered
            // the last message or ran setup.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onScanCompleted();
                    }
                }
            }).start();
            BusService.unregisterMessageHandler(ScanMessage.class, this);
            com.gallavio.client.controller.MultipleSourcesMediaScanner.scannerListener = null;
        }

        public boolean runOnSeparateThread() {
            return false;
        }
    }

    public interface ScanCompletedCallback {
        void onScanCompleted();
    }
}
