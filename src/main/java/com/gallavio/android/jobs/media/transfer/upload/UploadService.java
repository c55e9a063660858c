/*
 * Foreground service that runs upload transfers on top of TransferService. It supplies the base
 * class with a log tag, a preparing-uploads notification and its id, and an upload engine. The
 * engine gets UploadRetryJob's retrier, so failed uploads can be retried later by a scheduled job.
 * When the service stops, keepsNotification keeps the notification only while the upload control
 * status is Paused. In-process clients that bind get the service instance itself through
 * LocalBinder.
 */
package com.gallavio.android.jobs.media.transfer.upload;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.gallavio.android.jobs.media.transfer.TransferService;
import com.gallavio.android.jobs.media.transfer.TransferServiceScheduler;
import com.gallavio.android.widget.transfer.notification.UploadTransferNotification;
import com.gallavio.client.transfer.TransferCompositionRoot;
import com.gallavio.client.transfer.TransferControlStatus;
import com.gallavio.client.transfer.TransferEngine;
import com.gallavio.client.transfer.TransferServiceSchedulerI;
import com.gallavio.client.transfer.upload.UploadTransferControlRepository;

public class UploadService extends TransferService {

    private final LocalBinder binder = new LocalBinder();

    /**
     * Gives callers a scheduler that starts this service class, without exposing the service type.
     */
    public static TransferServiceSchedulerI getScheduler(Context context) {
        return TransferServiceScheduler.from(context, UploadService.class);
    }

    @Override
    protected String logTag() {
        return UploadService.class.getSimpleName();
    }

    @Override
    protected Notification getForegroundNotification() {
        return UploadTransferNotification.getInstance(this).getPreparingUploadsNotification().get();
    }

    @Override
    protected TransferEngine getTransferEngine() {
        // A new engine is built on each call, wired to the controller, this service as context and
        // a retrier that schedules UploadRetryJob.
        return TransferCompositionRoot.createUploadEngine(controller(), this, UploadRetryJob.getRetrier(this));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected int getForegroundNotificationId() {
        // This fixed id is shared with the paused-uploads notification, which is why
        // keepsNotification matters when the service ends.
        return 987450;
    }

    @Override
    protected boolean keepsNotification() {
        // While uploads are paused, 'Paused' [Resume] holds this id and stays after the service.
        return UploadTransferControlRepository.getInstance().getStatus().blockingFirst() == TransferControlStatus.Paused;
    }

    /**
     * getService returns the running service object, so binding only works for clients in the same
     * process.
     */
    class LocalBinder extends Binder {
        UploadService getService() {
            return UploadService.this;
        }
    }
}
