/*
 * Download variant of the foreground transfer service. It supplies its log tag, the
 * preparing-downloads notification shown while it runs, and a download engine wired to the
 * controller and to DownloadRetryJob for delayed retries. It also lets in-process clients bind and
 * get the service instance. After stopping, it keeps its notification while downloads are paused.
 */
package com.gallavio.android.jobs.media.transfer.download;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.gallavio.android.jobs.media.transfer.TransferService;
import com.gallavio.android.jobs.media.transfer.TransferServiceScheduler;
import com.gallavio.android.widget.transfer.notification.DownloadTransferNotification;
import com.gallavio.client.transfer.TransferCompositionRoot;
import com.gallavio.client.transfer.TransferControlStatus;
import com.gallavio.client.transfer.TransferEngine;
import com.gallavio.client.transfer.TransferServiceSchedulerI;
import com.gallavio.client.transfer.download.DownloadTransferControlRepository;

/**
 * A {@link TransferService} subclass for downloading content in background
 */
public class DownloadService extends TransferService {

    private final LocalBinder binder = new LocalBinder();

    /**
     * Returns the {@link TransferServiceSchedulerI} for a {@link DownloadService}
     */
    public static TransferServiceSchedulerI getScheduler(Context context) {
        // Binds the generic transfer service scheduler to this service class.
        return TransferServiceScheduler.from(context, DownloadService.class);
    }

    @Override
    protected String logTag() {
        return DownloadService.class.getSimpleName();
    }

    @Override
    protected Notification getForegroundNotification() {
        return DownloadTransferNotification
                .getInstance(this)
                .getPreparingDownloadsNotification()
                .get();
    }

    @Override
    protected TransferEngine getTransferEngine() {
        // The DownloadRetryJob retrier lets the engine schedule a delayed retry job through
        // TransferRetrierI.
        return TransferCompositionRoot.createDownloadEngine(controller(), this, DownloadRetryJob.getRetrier(this));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected int getForegroundNotificationId() {
        // The same id on every start, so startForeground updates one notification rather than
        // adding another.
        return 4587775;
    }

    /**
     * blockingFirst waits for the repository's first status emission; stop calls this on the
     * transfer executor thread, both after a pass and on the error path.
     */
    @Override
    protected boolean keepsNotification() {
        // While downloads are paused, 'Paused' [Resume] holds this id and stays after the service.
        return DownloadTransferControlRepository.getInstance().getStatus().blockingFirst() == TransferControlStatus.Paused;
    }

    /**
     * getService hands back the live instance, so this binder serves only clients in the same
     * process.
     */
    class LocalBinder extends Binder {
        DownloadService getService() {
            // Return this instance of DownloadService so clients can call public methods
            return DownloadService.this;
        }
    }
}
