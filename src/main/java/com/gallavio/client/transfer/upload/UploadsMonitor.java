/*
 * Publishes upload lifecycle events for all items through one process-wide BehaviorSubject, which
 * SingleUpload feeds as it runs: START, then PROGRESS updates, then END. A subscriber receives the
 * latest event at subscription and every event after it. Per-item views filter the shared stream
 * on ItemInfo equality.
 */
package com.gallavio.client.transfer.upload;

import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.ui.transfer.TransferEvent;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class UploadsMonitor {

  private static final UploadsMonitor instance = new UploadsMonitor();

  public static UploadsMonitor getInstance() {
    return instance;
  }

  /**
   * Holds only the single latest event across all items, so getLastUploadEvent returns null until
   * some upload has reported.
   */
  final BehaviorSubject<TransferEvent> uploadEventsSubject = BehaviorSubject.create();

  public TransferEvent getLastUploadEvent() {
    return uploadEventsSubject.getValue();
  }

  public Observable<TransferEvent> getUploadEvents() {
    return uploadEventsSubject.share();
  }

  public Observable<TransferEvent> getUploadEventsFor(ItemInfo itemInfo) {
    // The replayed event may belong to another item, so a new subscriber here gets an immediate
    // event only if the latest one matches itemInfo.
    return getUploadEvents().filter(event -> event.itemInfo.equals(itemInfo));
  }

  public void uploadStarted(ItemInfo itemInfo) {
    // START and END events carry no progress; only PROGRESS events set it.
    TransferEvent event = new TransferEvent(TransferEvent.Type.START, itemInfo,null);
    uploadEventsSubject.onNext(event);
  }

  public void uploadProgress(ItemInfo itemInfo, Progress progress) {
    TransferEvent event = new TransferEvent(TransferEvent.Type.PROGRESS, itemInfo, progress);
    uploadEventsSubject.onNext(event);
  }

  public void uploadCompleted(ItemInfo itemInfo) {
    TransferEvent event = new TransferEvent(TransferEvent.Type.END, itemInfo,null);
    uploadEventsSubject.onNext(event);
  }
}
