package com.firebase.jobdispatcher;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for firebase-jobdispatcher's JobService: an Android JobService that runs the app's
 * onStartJob/onStopJob with the job's {@link JobParameters} and ends the job through
 * {@link #jobFinished(JobParameters, boolean)}. The manifest declares each subclass with
 * android:permission="android.permission.BIND_JOB_SERVICE".
 */
public abstract class JobService extends android.app.job.JobService {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** True when the work goes on and ends with jobFinished. */
    public abstract boolean onStartJob(JobParameters job);

    /** True asks for the stopped job to run again. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        JobParameters job = new GooglePlayDriver(this).parametersOf(params);
        boolean workOngoing = onStartJob(job);
        if (!workOngoing) {
            scheduleAgain(job);
        }
        return workOngoing;
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        JobParameters job = new GooglePlayDriver(this).parametersOf(params);
        boolean needsReschedule = onStopJob(job);
        if (!needsReschedule) {
            scheduleAgain(job);
        }
        return needsReschedule;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        jobFinished(job.params, needsReschedule);
        scheduleAgain(job);
    }

    private void scheduleAgain(JobParameters job) {
        if (job.recurringContentJob != null) {
            // Posted, so it runs after the framework has been told that this run is over.
            mainHandler.post(() -> new GooglePlayDriver(this).scheduleAgain(job.recurringContentJob));
        }
    }
}
