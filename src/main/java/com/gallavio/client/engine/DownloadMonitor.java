/*
 * Keeps one process-wide stream of download transfer events and a record of which items are
 * waiting or downloading. The ItemInfo-based start, progress and end calls push TransferEvents
 * into a BehaviorSubject, which subscribers read through getDownloadEvents or the per-item filter.
 * The MetadataId-based calls move an id from the scheduled set into the running set, and out of
 * both on completion, under the monitor lock. This lets isDownloadScheduled and isDownloadRunning
 * be checked before another download of the same item is queued.
 */
package com.gallavio.client.engine;

import com.gallavio.client.collection.MetadataId;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.transfer.TransferEvent;
import com.gallavio.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Process-wide bus for download events, like UploadsMonitor for uploads. It also keeps which
 * collection items are scheduled or running, so the same item is not downloaded twice.
 */
public class DownloadMonitor {

    private static final String TAG_LOG = DownloadMonitor.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares the same subject and sets.
     */
    private static final DownloadMonitor instance = new DownloadMonitor();

    public static DownloadMonitor getInstance() {
        return instance;
    }

    /**
     * A BehaviorSubject gives each new subscriber the latest event first, then the following ones.
     */
    final BehaviorSubject<TransferEvent> downloadEventsSubject = BehaviorSubject.create();

    /**
     * Both sets are read and changed only inside synchronized methods of this object.
     */
    private final Set<MetadataId> scheduled = new HashSet<>();
    private final Set<MetadataId> running = new HashSet<>();

    /**
     * Null until the first event has been published.
     */
    public TransferEvent getLastDownloadEvent() {
        return downloadEventsSubject.getValue();
    }

    public Observable<TransferEvent> getDownloadEvents() {
        return downloadEventsSubject.share();
    }

    public Observable<TransferEvent> getDownloadEventsFor(ItemInfo itemInfo) {
        // Events are matched with ItemInfo.equals, so the filter depends on ItemInfo.from building
        // equal values for the same item id and plugin.
        return getDownloadEvents().filter(event -> event.itemInfo.equals(itemInfo));
    }

    public void downloadStart(Long itemId, RefreshablePlugin refreshablePlugin) {
        downloadEventsSubject.onNext(new TransferEvent(TransferEvent.Type.START,
                ItemInfo.from(itemId, refreshablePlugin), null));
    }

    public void downloadProgress(Long itemId, RefreshablePlugin refreshablePlugin, Progress progress) {
        downloadEventsSubject.onNext(new TransferEvent(TransferEvent.Type.PROGRESS,
                ItemInfo.from(itemId, refreshablePlugin), progress));
    }

    public void downloadEnd(Long itemId, RefreshablePlugin refreshablePlugin) {
        downloadEventsSubject.onNext(new TransferEvent(TransferEvent.Type.END,
                ItemInfo.from(itemId, refreshablePlugin), null));
    }

    public synchronized boolean isDownloadScheduled(MetadataId metadataId) {
        return scheduled.contains(metadataId);
    }

    public synchronized boolean isDownloadRunning(MetadataId metadataId) {
        return running.contains(metadataId);
    }

    public synchronized void downloadScheduled(MetadataId metadataId) {
        scheduled.add(metadataId);
    }

    public synchronized void downloadStarted(MetadataId metadataId) {
        // Taking the id out of scheduled keeps an item in at most one of the two sets along this
        // path.
        scheduled.remove(metadataId);
        running.add(metadataId);
    }

    /**
     * Unlike the ItemInfo overload, this one publishes no event and only writes a trace line when
     * trace logging is enabled.
     */
    public void downloadProgress(MetadataId metadataId, Progress progress) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Download progress of " + metadataId + ": " + progress);
        }
    }

    /**
     * The file is null when the download failed.
     */
    public synchronized void downloadCompleted(MetadataId metadataId, File itemFile) {
        // Both sets are cleared whether or not the file is null, so a failed download can be
        // scheduled again.
        scheduled.remove(metadataId);
        running.remove(metadataId);
        Log.info(TAG_LOG, "Download of " + metadataId + " completed: " + itemFile);
    }
}
