package com.gallavio.android.jobs.media.transfer;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.ServiceCompat;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.transfer.TransferEngine;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A foreground {@link Service} for transfer in background
 */
public abstract class TransferService extends Service {

    /**
     * Emits the id of each start command; a start that comes while a pass runs gets one more pass.
     */
    private final PublishSubject<Integer> triggers = PublishSubject.create();
    private volatile int lastStartId;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private final ExecutorService singleThread = Executors.newFixedThreadPool(1);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        triggers.onNext(startId);

        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.debug(logTag(), () -> "Service created");
        // The service goes to the foreground before any transfer work begins.
        initForegroundService();

        TransferEngine transferEngine = getTransferEngine();

        // Subscribes in onCreate, which runs before onStartCommand; PublishSubject does not
        // replay, so a later subscription would miss the first trigger.
        // Starts queued behind a pass run one more pass (the last of them only), and the service
        // stops after a pass only when no start came while it ran.
        compositeDisposable.add(triggers
                .observeOn(Schedulers.from(singleThread))
                .filter(startId -> startId == lastStartId)
                .doOnNext(__ -> transferEngine.transfer())
                .filter(startId -> startId == lastStartId)
                .subscribe(
                        __ -> stop(),
                        this::handleError));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug(logTag(), () -> "Service destroyed");

        // Stops a running transfer subscription when the service goes away.
        RXUtils.dispose(compositeDisposable);
        singleThread.shutdown();
    }

    private void handleError(Throwable throwable) {
        Log.error(logTag(), () -> "An error occurred while transfer, stopping service", throwable);
        stop();
    }

    /**
     * Stops the service. The foreground notification goes with it, unless {@link #keepsNotification()}:
     * then it is detached first and stays in the tray.
     */
    private void stop() {
        if (keepsNotification()) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        }
        stopSelf();
    }

    protected boolean keepsNotification() {
        return false;
    }

    private void initForegroundService() {
        startForeground(getForegroundNotificationId(), getForegroundNotification());
    }

    protected Controller controller() {
        return AppInitializer.i().getController();
    }

    protected abstract String logTag();

    protected abstract Notification getForegroundNotification();

    protected abstract int getForegroundNotificationId();

    protected abstract TransferEngine getTransferEngine();
}
