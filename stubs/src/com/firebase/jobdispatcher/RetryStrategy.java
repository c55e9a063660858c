package com.firebase.jobdispatcher;

import android.app.job.JobInfo;

/**
 * Stand-in for firebase-jobdispatcher's RetryStrategy: the back-off a job asking for a reschedule
 * gets, handed on to JobInfo's back-off criteria.
 */
public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_EXPONENTIAL =
            new RetryStrategy(JobInfo.BACKOFF_POLICY_EXPONENTIAL, 30);

    final int policy;
    final int initialBackoffSeconds;

    private RetryStrategy(int policy, int initialBackoffSeconds) {
        this.policy = policy;
        this.initialBackoffSeconds = initialBackoffSeconds;
    }
}
