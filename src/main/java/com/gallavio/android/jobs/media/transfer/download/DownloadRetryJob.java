/*
 * Schedules a delayed one-shot job that retries pending downloads, and exposes that scheduling as
 * a TransferRetrierI for the download engine. When the job runs, it hands the pending download
 * repository to PendingTransferRetrier on an I/O thread. Once that completes, it finishes without
 * rescheduling. The fixed tag without replacement keeps an already pending retry in place, so
 * later requests do not push it back.
 */
package com.gallavio.android.jobs.media.transfer.download;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.gallavio.client.transfer.PendingTransferRetrier;
import com.gallavio.client.transfer.TransferRetrierI;
import com.gallavio.client.transfer.download.PendingDownloadRepository;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class DownloadRetryJob extends JobService {

    public static TransferRetrierI getRetrier(Context context) {
        return (delay, timeUnit) -> schedule(context, delay, timeUnit);
    }

    public static void schedule(Context context, int delay, TimeUnit timeUnit) {

        // Converts the delay to seconds and adds a 10% flex, truncated: 5 minutes gives 300
        // seconds and a 300 to 330 second window, and a delay under 10 seconds gets no flex.
        int delayInSeconds = (int) timeUnit.toSeconds(delay);

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Job job = dispatcher.newJobBuilder()
                .setService(DownloadRetryJob.class)
                .setTag(DownloadRetryJob.class.getSimpleName())
                .setRecurring(false)
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setTrigger(Trigger.executionWindow(
                        delayInSeconds,
                        delayInSeconds + ((int) (delayInSeconds * 0.1))))
                .setReplaceCurrent(false)
                .build();
        dispatcher.schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        Completable
                .fromAction(this::retry)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> jobFinished(job, false));
        // true keeps the job open until the retry completes and jobFinished is called.
        return true;
    }

    private void retry() {
        PendingTransferRetrier
                .with(PendingDownloadRepository.getInstance(this))
                .retry();
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
