/*
 * Schedules a one-shot job that fires once a suitable network is available; when it runs, it only
 * initializes the application and logs. The network status passed to the returned callback picks
 * the constraint: Wi-Fi asks for an unmetered network, and any other status asks for any network.
 * The fixed tag with replace on means a new request overwrites the pending wake-up, so at most one
 * is queued.
 */
package com.gallavio.android.jobs.media.transfer;

import android.content.Context;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.network.NetworkStatus;
import com.gallavio.client.transfer.TransferNetworkWakeUpI;
import com.gallavio.util.Log;

/**
 * JobService that initializes the application once the required network is available.
 */
public class TransferNetworkWakeUp extends JobService {

    /**
     * Provides a {@link TransferNetworkWakeUpI} implementation
     */
    public static TransferNetworkWakeUpI get(Context context) {
        return networkStatus -> {
            if (NetworkStatus.CONNECTED_WIFI.equals(networkStatus)) {
                schedule(context, Constraint.ON_UNMETERED_NETWORK);
            } else {
                schedule(context, Constraint.ON_ANY_NETWORK);
            }
        };
    }

    /**
     * constraint is a Constraint flag; Trigger.NOW makes the job run as soon as that constraint is
     * met.
     */
    public static void schedule(Context context, int constraint) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Job job = dispatcher.newJobBuilder()
                .setService(TransferNetworkWakeUp.class)
                .setTag(TransferNetworkWakeUp.class.getSimpleName())
                .setRecurring(false)
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setTrigger(Trigger.NOW)
                .addConstraint(constraint)
                .setReplaceCurrent(true)
                .build();
        dispatcher.schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        AppInitializer.i();
        Log.info(TransferNetworkWakeUp.class.getSimpleName(), () -> "Waked up");
        // false: all the work is done synchronously above, so the job finishes here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // false: a job stopped early is not retried.
        return false;
    }
}
