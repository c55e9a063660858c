/*
 * Turns transfer activity for one item into a single stream of NetworkOperationEvents. Bus task
 * messages for the item become START on STARTED or PROGRESS codes and END on ENDED, while progress
 * events from the download and upload monitors, like direct notifyProgress calls, become UPDATE
 * events carrying the progress. init must run before the observable is read or destroy is called,
 * since it creates the subject; destroy completes the subject and drops all subscriptions.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.engine.ProgressListener;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.transfer.upload.UploadsMonitor;
import com.gallavio.client.ui.transfer.TransferEvent;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

public class NetworkOperationObserver implements ProgressListener, BusMessageHandler {
    private String TAG_LOG = NetworkOperationObserver.class.getSimpleName();

    /**
     * Every bus message is matched against this id, and the monitor streams are requested for it.
     */
    private long itemId;
    private final RefreshablePlugin refreshablePlugin;
    /**
     * A BehaviorSubject, so a late subscriber first receives the latest event, such as a START
     * sent before it subscribed.
     */
    private BehaviorSubject<NetworkOperationEvent> publishSubject;
    /**
     * Once disposed in destroy, a CompositeDisposable disposes anything added later, so the
     * monitor subscriptions of a repeated init would end at once.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    public NetworkOperationObserver(long itemId, RefreshablePlugin refreshablePlugin) {
        this.itemId = itemId;
        this.refreshablePlugin = refreshablePlugin;
    }

    public void init() {
        publishSubject = BehaviorSubject.create();
        Bus.getInstance().registerMessageHandler(DownloadTaskMessage.class, this);
        Bus.getInstance().registerMessageHandler(UploadTaskMessage.class, this);

        ItemInfo currentItemInfo = ItemInfo.from(itemId, refreshablePlugin);

        disposable.add(
                DownloadMonitor.getInstance().getDownloadEventsFor(currentItemInfo)
                        .filter(event -> event.type == TransferEvent.Type.PROGRESS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                event -> notifyProgress(event.progress),
                                error -> Log.error(TAG_LOG, "Something went wrong during download monitoring", error))
        );

        disposable.add(
                UploadsMonitor.getInstance().getUploadEventsFor(currentItemInfo)
                        .filter(event -> event.type == TransferEvent.Type.PROGRESS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                event -> notifyProgress(event.progress),
                                error -> Log.error(TAG_LOG, "Something went wrong during upload monitoring", error))
        );
    }

    public void destroy() {
        Bus.getInstance().unregisterMessageHandler(DownloadTaskMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(UploadTaskMessage.class, this);
        // Completing the subject tells subscribers no more events will follow; the bus handlers
        // are removed first, so no later message reaches the completed subject.
        publishSubject.onComplete();

        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public long getItemId() {
        return itemId;
    }

    public Observable<NetworkOperationEvent> getNetworkOperationObservable() {
        // Null until init has run.
        return publishSubject;
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof DownloadTaskMessage) {
            handleDownloadTaskMessage((DownloadTaskMessage) message);

        } else if (message instanceof UploadTaskMessage) {
            handleUploadTaskMessage((UploadTaskMessage) message);
        }
    }

    private void handleDownloadTaskMessage(DownloadTaskMessage message) {
        // Messages for other items are dropped before any event is emitted.
        if (!message.getItemId().equals(itemId)) {
            return;
        }
        handleItemTaskMessage(message);
    }

    private void handleItemTaskMessage(ItemTaskMessage message) {
        if (message.getMessageCode() == ItemTaskMessage.STARTED ||
                message.getMessageCode() == ItemTaskMessage.PROGRESS) {
            // PROGRESS task messages map to START rather than UPDATE, so repeated progress
            // messages re-announce that the operation is running; numeric progress arrives only
            // through notifyProgress.
            publishSubject.onNext(new NetworkOperationEvent(NetworkOperationEvent.Type.START, null));

        } else if (message.getMessageCode() == ItemTaskMessage.ENDED) {
            publishSubject.onNext(new NetworkOperationEvent(NetworkOperationEvent.Type.END, null));
        }
    }

    private void handleUploadTaskMessage(UploadTaskMessage message) {
        if (!message.getItemId().equals(itemId)) {
            return;
        }
        handleItemTaskMessage(message);
    }

    @Override
    public void notifyProgress(Progress progress) {
        // Reached from both monitor subscriptions on the main thread and as the ProgressListener
        // callback.
        publishSubject.onNext(new NetworkOperationEvent(NetworkOperationEvent.Type.UPDATE, progress));
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }


    /**
     * Progress is null for START and END events, which come from bus messages; only UPDATE events
     * carry a value.
     */
    public static class NetworkOperationEvent {
        Type type;
        Progress progress;

        public NetworkOperationEvent(Type type, Progress progress) {
            this.type = type;
            this.progress = progress;
        }

        public Type getType() {
            return type;
        }

        public Progress getProgress() {
            return progress;
        }

        public enum Type {
            START, UPDATE, END
        }
    }
}
