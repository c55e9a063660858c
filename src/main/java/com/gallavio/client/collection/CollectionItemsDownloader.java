/*
 * Saves chosen collection items to the device in the background. download hands the work to the
 * bandwidth saver controller. When the controller runs the task, a toast is shown and a new
 * DownloadThread starts. The thread first claims each position under the DownloadMonitor's lock,
 * marking as scheduled only the items that are neither scheduled nor running, so a repeated
 * request for the same item is dropped. It then downloads the claimed items one at a time through
 * the shared HttpDownloader. Before each item it installs a ProgressNotifier that forwards start
 * and progress events to the monitor.
 */
package com.gallavio.client.collection;

import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ToastUtils;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.ui.Screen;
import com.gallavio.sapisync.source.util.HttpDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CollectionItemsDownloader {

    private final HttpDownloader httpDownloader;

    private final DownloadMonitor downloadMonitor;

    private final BandwidthSaverController bandwidthSaverController;

    public CollectionItemsDownloader() {
        this(new HttpDownloader(), DownloadMonitor.getInstance(), Controller.getInstance().getBandwidthSaverController());
    }

    public CollectionItemsDownloader(HttpDownloader httpDownloader, DownloadMonitor downloadMonitor, BandwidthSaverController bandwidthSaverController) {
        this.httpDownloader = httpDownloader;
        this.downloadMonitor = downloadMonitor;
        this.bandwidthSaverController = bandwidthSaverController;
    }

    public void download(List<Integer> positions, Collection collection, Screen screen) {
        // downloadInternal runs whatever transferEnabled value the controller passes. The three
        // trailing flags go to the controller unchanged.
        bandwidthSaverController.performTaskUnderBandwidthSaverControl(screen, new BandwidthSaverController.ContinueTask() {
            @Override
            public void run(boolean transferEnabled) {
                downloadInternal(positions, collection);
            }

            @Override
            public boolean transfersItemsBiggerThan(long itemSizeInBytes) {
                // Tells the controller that items of any size are transferred.
                return true;
            }
        }, true, false, false);
    }

    private void downloadInternal(List<Integer> positions, Collection collection) {
        showDownloadingToast();

        // Each call starts its own thread, so the caller returns right away while files download.
        DownloadThread t = new DownloadThread(positions, collection, httpDownloader, downloadMonitor);
        t.start();
    }

    private void showDownloadingToast(){
        ToastUtils.showToastMessageForLocalizationKey("save_to_device_toast");
    }

    private static class ProgressNotifier implements HttpDownloader.DownloadListener {

        final DownloadMonitor downloadMonitor;
        final MetadataId metadataId;
        /**
         * Set in downloadStarted and used by downloadProgress as the denominator. It stays 0 if
         * progress arrives before a start event.
         */
        long totalSize;

        public ProgressNotifier(DownloadMonitor downloadMonitor, MetadataId metadataId) {
            this.downloadMonitor = downloadMonitor;
            this.metadataId = metadataId;
        }

        @Override
        public void downloadStarted(long totalSize) {
            this.totalSize = totalSize;
            downloadMonitor.downloadStarted(metadataId);
        }

        @Override
        public void downloadProgress(long byteRead) {
            // For example, 512 bytes read of a 2048-byte file gives a Progress of 512 out of 2048.
            Progress progress = new Progress(byteRead, totalSize);
            downloadMonitor.downloadProgress(metadataId, progress);
        }

        @Override
        public void downloadEnded(long totalSize) {
            // NO-OP
        }
    }

    private static class DownloadThread extends Thread {

        final List<Integer> positions;
        final Collection collection;
        final HttpDownloader httpDownloader;
        final DownloadMonitor downloadMonitor;

        public DownloadThread(List<Integer> positions, Collection collection, HttpDownloader httpDownloader, DownloadMonitor downloadMonitor) {
            this.positions = positions;
            this.collection = collection;
            this.httpDownloader = httpDownloader;
            this.downloadMonitor = downloadMonitor;
        }

        @Override
        public void run() {
            List<Integer> positionsToDownload = new ArrayList<>();
            // Checking and marking inside one synchronized block makes the claim atomic against
            // other DownloadThreads that lock the same monitor, so no item is claimed twice.
            synchronized (downloadMonitor) {
                for(Integer position : positions) {
                    MetadataId metadataId = collection.getMetadataId(position);
                    if (!downloadMonitor.isDownloadScheduled(metadataId) && !downloadMonitor.isDownloadRunning(metadataId)) {
                        downloadMonitor.downloadScheduled(metadataId);
                        positionsToDownload.add(position);
                    }
                }
            }

            // Items are downloaded one after another because the single HttpDownloader carries
            // only one listener at a time.
            MetadataItemDownloader itemDownloader = new MetadataItemDownloader(httpDownloader);
            for(Integer position : positionsToDownload) {
                MetadataId metadataId = collection.getMetadataId(position);
                // The listener is replaced before each item so that progress events go to the
                // current metadataId.
                httpDownloader.setDownloadListener(new ProgressNotifier(downloadMonitor, metadataId));

                // Stays null if the item's metadata is missing or the download throws.
                File itemFile = null;
                try {
                    MetadataItem metadataItem = collection.getMetadataItem(position);
                    if (metadataItem != null) {
                        itemFile = itemDownloader.download(metadataItem);
                    }
                } finally {
                    // Every claimed item gets a completion call, with a null file when nothing was
                    // saved.
                    downloadMonitor.downloadCompleted(metadataId, itemFile);
                }
            }
        }
    }
}
