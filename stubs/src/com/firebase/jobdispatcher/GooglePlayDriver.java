package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.util.Base64;

/**
 * Stand-in for firebase-jobdispatcher's GooglePlayDriver: here it hands jobs on to Android's own
 * JobScheduler. The job id is the tag's hash; the tag and the extras (as a marshalled Bundle) travel
 * in the JobInfo's extras and come back to the {@link JobService} as {@link JobParameters}.
 * A recurring job with a window becomes a periodic job; a recurring content-uri job is scheduled
 * again by its JobService after each run, since JobScheduler runs content triggers once.
 */
public final class GooglePlayDriver {

    private static final String EXTRA_TAG = "jobdispatcher.tag";
    private static final String EXTRA_EXTRAS = "jobdispatcher.extras";
    private static final String EXTRA_RECURRING_CONTENT = "jobdispatcher.recurring_content";

    private final Context context;
    private final JobScheduler scheduler;

    public GooglePlayDriver(Context context) {
        this.context = context;
        this.scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    void schedule(Job job) {
        int id = job.tag.hashCode();
        // Without replaceCurrent a job already scheduled under the tag is kept as it is.
        if (!job.replaceCurrent && scheduler.getPendingJob(id) != null) {
            return;
        }
        JobTrigger trigger = job.trigger;

        PersistableBundle extras = new PersistableBundle();
        extras.putString(EXTRA_TAG, job.tag);
        if (job.extras != null) {
            extras.putString(EXTRA_EXTRAS, marshall(job.extras));
        }
        extras.putBoolean(EXTRA_RECURRING_CONTENT, job.recurring && trigger.uris != null);

        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, job.service))
                .setExtras(extras)
                .setPersisted(job.lifetime == Lifetime.FOREVER)
                .setBackoffCriteria(job.retryStrategy.initialBackoffSeconds * 1000L, job.retryStrategy.policy);

        if ((job.constraints & Constraint.ON_UNMETERED_NETWORK) != 0) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        } else if ((job.constraints & Constraint.ON_ANY_NETWORK) != 0) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }

        if (trigger.uris != null) {
            for (ObservedUri uri : trigger.uris) {
                int flags = (uri.getFlags() & ObservedUri.Flags.FLAG_NOTIFY_FOR_DESCENDANTS) != 0
                        ? JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS : 0;
                builder.addTriggerContentUri(new JobInfo.TriggerContentUri(uri.getUri(), flags));
            }
        } else if (job.recurring) {
            // Each period ends at windowEnd and the job runs in its last (windowEnd - windowStart).
            builder.setPeriodic(trigger.windowEnd * 1000L, (trigger.windowEnd - trigger.windowStart) * 1000L);
        } else {
            builder.setMinimumLatency(trigger.windowStart * 1000L);
            // A deadline would run the job without its constraints, so it is only set when there
            // are none.
            if (job.constraints == 0) {
                builder.setOverrideDeadline(trigger.windowEnd * 1000L);
            }
        }
        scheduler.schedule(builder.build());
    }

    void cancel(String tag) {
        scheduler.cancel(tag.hashCode());
    }

    JobParameters parametersOf(android.app.job.JobParameters params) {
        PersistableBundle extras = params.getExtras();
        Bundle jobExtras = null;
        if (extras.getString(EXTRA_EXTRAS) != null) {
            jobExtras = unmarshall(extras.getString(EXTRA_EXTRAS), context.getClassLoader());
        }
        // Kept while the job runs, to be scheduled again once it is over.
        JobInfo recurringContentJob = extras.getBoolean(EXTRA_RECURRING_CONTENT)
                ? scheduler.getPendingJob(params.getJobId()) : null;
        return new JobParameters(params, extras.getString(EXTRA_TAG), jobExtras, recurringContentJob);
    }

    void scheduleAgain(JobInfo job) {
        // A job scheduled meanwhile under the same tag (or a retry) takes precedence.
        if (scheduler.getPendingJob(job.getId()) == null) {
            scheduler.schedule(job);
        }
    }

    private static String marshall(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
        } finally {
            parcel.recycle();
        }
    }

    private static Bundle unmarshall(String data, ClassLoader classLoader) {
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return parcel.readBundle(classLoader);
        } finally {
            parcel.recycle();
        }
    }
}
