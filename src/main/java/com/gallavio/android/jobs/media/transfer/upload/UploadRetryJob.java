/*
 * Schedules and runs a one-shot background job that retries pending uploads. getRetrier wraps
 * schedule as a TransferRetrierI, so the transfer code can ask for a retry after a delay without
 * touching the job dispatcher. schedule asks for one non-recurring run inside a window that opens
 * at the delay and closes ten percent later. When the dispatcher starts the job, onStartJob moves
 * the retry onto an IO thread and reports completion once it finishes.
 */
package com.gallavio.android.jobs.media.transfer.upload;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Trigger;
import com.gallavio.client.transfer.PendingTransferRetrier;
import com.gallavio.client.transfer.TransferRetrierI;
import com.gallavio.client.transfer.upload.PendingUploadRepository;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class UploadRetryJob extends JobService {

    public static TransferRetrierI getRetrier(final Context context) {
        // Each call to the returned retrier schedules a new job for the captured context, with the
        // delay the caller passes in.
        return (time, unit) -> {
            UploadRetryJob.schedule(context, time, unit);
        };
    }

    public static void schedule(Context context, int time, TimeUnit unit) {
        int deadlineSeconds = (int) unit.toSeconds(time);
        // The window's slack is ten percent of the delay, rounded down: 60 seconds gives a window
        // of 60 to 66, while any delay under 10 seconds gives a slack of 0.
        int delta = (int) (deadlineSeconds * 0.1);

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // Every job uses the same tag, and setReplaceCurrent(false) tells the dispatcher not to
        // replace a pending job that already has this tag.
        dispatcher.schedule(dispatcher.newJobBuilder()
                .setService(UploadRetryJob.class)
                .setTag(UploadRetryJob.class.getSimpleName())
                .setRecurring(false)
                .setLifetime(1)
                .setTrigger(Trigger.executionWindow(
                            deadlineSeconds,
                            deadlineSeconds + delta))
                .setReplaceCurrent(false)
                .build()
        );
    }

    @Override
    public boolean onStartJob(final JobParameters job) {
        // Returning true tells the dispatcher the work goes on on another thread; jobFinished with
        // false then ends the job without asking for a reschedule.
        Completable completable = Completable.fromAction(() -> retry());
        completable.subscribeOn(Schedulers.io())
            .subscribe(() -> jobFinished(job, false));
        return true;
    }

    private void retry() {
        PendingTransferRetrier.with(
                PendingUploadRepository.getInstance(this)).retry();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the dispatcher not to reschedule a job that was stopped before it finished.
        return false;
    }
}
