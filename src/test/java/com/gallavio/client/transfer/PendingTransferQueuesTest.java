/*
 * Before each test both repository instances are emptied, so rows left by an earlier test cannot
 * change which item getNext returns. The upload test fills its queue through the upload helper and
 * then checks the queue order and the network filter of PendingTransferProvider. It then checks
 * how the failed flag makes getNext skip an item, and that the storage-full flag counts as blocked
 * until it is restored. The download test runs one manual download through the same steps, and
 * also checks that its forced directory is stored and read back unchanged.
 */
package com.gallavio.client.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gallavio.client.network.NetworkConstraint;
import com.gallavio.client.network.NetworkStatus;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.transfer.download.PendingDownload;
import com.gallavio.client.transfer.download.PendingDownloadRepository;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.client.transfer.upload.PendingUploadRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pending upload and download queues over the app's Room database, and the choice of the next
 * transfer by network.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingTransferQueuesTest {

    private PendingUploadRepository uploads;
    private PendingDownloadRepository downloads;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        uploads = PendingUploadRepository.getInstance(context);
        downloads = PendingDownloadRepository.getInstance(context);
        // Both queues are wiped here rather than in each test, so every test starts from empty
        // queues whatever ran before it.
        uploads.deleteAll();
        downloads.deleteAll();
    }

    /**
     * Builds an unsaved upload row for the gallery plugin; between calls only the item id, media
     * type, date and the manual and large flags change.
     */
    private static PendingUpload upload(long id, String mediaType, long date, boolean manual, boolean large) {
        PendingUpload upload = new PendingUpload();
        upload.setItemId(id);
        upload.setRefreshableId(RefreshablePluginManager.GALLERY_ID);
        upload.setMediaType(mediaType);
        upload.setDate(date);
        upload.setManual(manual);
        upload.setLargeItem(large);
        return upload;
    }

    @Test
    public void uploadQueueOrderFailuresAndServerFull() {
        // Three rows: a non-manual video with the latest date, a non-manual picture, and a manual
        // large file with the earliest date.
        uploads.insert(upload(1, "video", 100, false, false));
        uploads.insert(upload(2, "picture", 50, false, false));
        uploads.insert(upload(3, "file", 10, true, true));

        // Manual first, then pictures before videos.
        assertEquals(3, uploads.getNext().getItemId());
        // On mobile with "WiFi for large items", the large manual item waits.
        PendingTransfer small = PendingTransferProvider.from(uploads)
                .getNext(NetworkStatus.CONNECTED_3G, NetworkConstraint.WIFI_ONLY_LARGE_ITEMS);
        assertEquals(2, ((PendingUpload) small).getItemId());
        // "WiFi only" on mobile lets only forced items go, disconnected nothing.
        assertNull(PendingTransferProvider.from(uploads).getNext(NetworkStatus.CONNECTED_3G, NetworkConstraint.WIFI_ONLY));
        assertNull(PendingTransferProvider.from(uploads).getNext(NetworkStatus.DISCONNECTED, NetworkConstraint.ANY));

        // Item 3 is marked failed and saved, and getNext then falls back to item 2, the picture;
        // restoreFailedTransfers turns hasFailedTransfers false again.
        PendingUpload next = uploads.getNext();
        next.setFailed(true);
        uploads.update(next);
        assertTrue(uploads.hasFailedTransfers());
        assertEquals(2, uploads.getNext().getItemId());
        uploads.restoreFailedTransfers();
        assertFalse(uploads.hasFailedTransfers());

        // The storage-full flag is kept apart from the failed flag: it shows in
        // hasBlockedTransfers, and restoreBlockedTransfers clears it.
        next = uploads.getNext();
        next.setStorageFull(true);
        uploads.update(next);
        assertTrue(uploads.hasBlockedTransfers());
        uploads.restoreBlockedTransfers();
        assertFalse(uploads.hasBlockedTransfers());

        // Deleting one of the three rows leaves 2; getCount is an Rx stream, and blockingFirst
        // waits for its first value.
        uploads.delete(uploads.getNext());
        assertEquals(Integer.valueOf(2), uploads.getCount().blockingFirst());
    }

    @Test
    public void downloadQueueKeepsDirectoryAndDeviceFull() {
        // A manual picture download with a forced directory, which must come back from the queue
        // unchanged.
        PendingDownload download = new PendingDownload();
        download.setItemId(7L);
        download.setRefreshableId(RefreshablePluginManager.GALLERY_ID);
        download.setMediaType("picture");
        download.setForcedDirectory("/sdcard/Pictures");
        download.setManual(true);
        downloads.insert(download);

        PendingDownload next = downloads.getNext();
        assertEquals(7, next.getItemId());
        assertEquals("/sdcard/Pictures", next.getForcedDirectory());

        next.setStorageFull(true);
        downloads.update(next);
        assertTrue(downloads.hasBlockedTransfers());
        downloads.restoreBlockedTransfers();
        assertFalse(downloads.hasBlockedTransfers());

        // The restored row is still queued, so getAll holds one entry until the delete below
        // empties the queue and getNext gives null.
        assertEquals(1, downloads.getAll().blockingFirst().size());
        downloads.delete(next);
        assertNull(downloads.getNext());
    }
}
