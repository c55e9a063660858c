/*
 * Schedules a one-shot restore of failed transfers. A timer on the RxJava io scheduler fires once
 * and then calls restoreFailedTransfers on the repository given to the static factory. Errors go
 * to RXUtils.LOG_ERROR.
 */
package com.gallavio.client.transfer;

import com.gallavio.util.RXUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * Given a {@link PendingTransferRepository} this class allows to restore
 * any failed transfer with an optional delay.
 */
public class PendingTransferRetrier {

    private final PendingTransferRepository repository;

    public static PendingTransferRetrier with(PendingTransferRepository repository) {
        return new PendingTransferRetrier(repository);
    }

    private PendingTransferRetrier(PendingTransferRepository repository) {
        this.repository = repository;
    }

    /**
     * Even with zero delay the restore goes through the timer, so it runs later on an io thread,
     * not on the caller's thread.
     */
    public Disposable retry() {
        return retry(0, TimeUnit.SECONDS);
    }

    /**
     * The timer emits once and completes, so each call restores one time. Disposing the returned
     * handle before the delay ends cancels that restore.
     */
    public Disposable retry(long delay, TimeUnit timeUnit) {
        return Observable.timer(delay, timeUnit, Schedulers.io())
            .subscribe(tick -> this.repository.restoreFailedTransfers(), RXUtils.LOG_ERROR);
    }

}
