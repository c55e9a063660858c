package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.os.Bundle;

/**
 * Stand-in for firebase-jobdispatcher's JobParameters: the tag and extras of the job a
 * {@link JobService} runs, made from Android's own JobParameters by {@link GooglePlayDriver}.
 */
public final class JobParameters {

    final android.app.job.JobParameters params;
    /** The content-uri job to schedule again when this run is over; null for other jobs. */
    final JobInfo recurringContentJob;
    private final String tag;
    private final Bundle extras;

    JobParameters(android.app.job.JobParameters params, String tag, Bundle extras, JobInfo recurringContentJob) {
        this.params = params;
        this.tag = tag;
        this.extras = extras;
        this.recurringContentJob = recurringContentJob;
    }

    public String getTag() {
        return tag;
    }

    /** Null when the job was scheduled without extras. */
    public Bundle getExtras() {
        return extras;
    }
}
