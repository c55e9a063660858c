/*
 * Builds and submits one-shot and periodic refresh jobs that run RefreshJob through Firebase
 * JobDispatcher on Google Play services, each needing a network connection. Each job carries the
 * plugin type list and a forced flag in its extras, and RefreshJob reads them back under the two
 * public keys. The job tag is a prefix naming the kind of refresh followed by each plugin's tag.
 * No job replaces a pending one with the same tag, so repeated requests for the same plugins
 * collapse into the job already queued. An immediate request becomes a deferred one while the
 * controller reports a refresh in progress.
 */
package com.gallavio.android.jobs.media.refresh;

import android.content.Context;
import android.os.Bundle;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.RefreshSchedulerI;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Scheduler for {@link RefreshJob}
 */
public class RefreshJobScheduler implements RefreshSchedulerI {

    private static final String LOG_TAG = RefreshJobScheduler.class.getSimpleName();

    /**
     * Extras key for the list of plugin type ints, which RefreshJob reads with
     * getIntegerArrayList.
     */
    public static final String REFRESHABLE_PLUGINS_EXTRA = "REFRESHABLE_PLUGINS_EXTRA";

    public static final String REFRESH_FORCED_EXTRA = "REFRESH_FORCED_EXTRA";

    private final Context context;

    public static RefreshJobScheduler from(Context context) {
        return new RefreshJobScheduler(context);
    }

    private RefreshJobScheduler(Context context) {
        // Keeps the application context, so an Activity passed in by a caller is not held by the
        // scheduler.
        this.context = context.getApplicationContext();
    }

    @Override
    public void schedule(boolean immediate, Integer pluginType) {
        // Wraps the single type in a one-element list, so its tag and extras match a list request
        // holding just that type.
        schedule(immediate, toArrayList(pluginType));
    }

    @Override
    public void schedule(boolean immediate, ArrayList<Integer> pluginTypes) {

        // With a refresh already running, an immediate request is turned into a deferred one,
        // which also changes its tag prefix to DeferredRefresh.
        if (immediate && isRefreshInProgress()) {
            Log.info(LOG_TAG, () -> "A refresh is already running, deferring refresh");
            immediate = false;
        }

        String tag;
        if (immediate) {
            tag = buildImmediateJobTag(pluginTypes);
        } else {
            tag = buildDeferredJobTag(pluginTypes);
        }
        Log.info(LOG_TAG, String.format("Scheduling %s refresh with tag: %s", (immediate ? "immediate" : "deferred"), tag));

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(REFRESHABLE_PLUGINS_EXTRA, pluginTypes);
        bundle.putBoolean(REFRESH_FORCED_EXTRA, false);

        // NOW runs as soon as the network constraint holds; the deferred window lets the
        // dispatcher start the job anywhere from 0 to 20 seconds out.
        JobTrigger trigger = immediate ? Trigger.NOW : Trigger.executionWindow(0, 20);
        // replaceCurrent false leaves an already scheduled job with the same tag in place, so two
        // deferred requests for types [1, 2] give one job tagged DeferredRefresh-<tag of 1>-<tag
        // of 2>. Exponential backoff applies when the job reports that it should be rescheduled.
        Job job = dispatcher.newJobBuilder()
                .setService(RefreshJob.class)
                .setTag(tag)
                .setRecurring(false)
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setTrigger(trigger)
                .setReplaceCurrent(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setExtras(bundle)
                .build();
        dispatcher.schedule(job);
    }

    @Override
    public void schedulePeriodic(ArrayList<Integer> pluginTypes) {
        String tag = buildPeriodicJobTag(pluginTypes);
        Log.info(LOG_TAG, () -> String.format("Scheduling periodic refresh with tag: %s", tag));

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(REFRESHABLE_PLUGINS_EXTRA, pluginTypes);
        bundle.putBoolean(REFRESH_FORCED_EXTRA, false);

        Customization customization = AppInitializer.i(context).getController().getCustomization();

        // The auto-sync period is in minutes; for example 60 minutes gives 3600 seconds.
        int syncFrequencySeconds = (int) TimeUnit.MINUTES.toSeconds(customization.getAutoSyncPeriod());
        // Flex is 10% of the period, rounded: 3600 seconds gives 360, so each run falls in a
        // window from 3600 to 3960 seconds.
        int windowSeconds = (int) Math.round((double) syncFrequencySeconds * 0.1d);

        Job job = dispatcher.newJobBuilder()
                .setService(RefreshJob.class)
                .setTag(tag)
                .setRecurring(true)
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setTrigger(Trigger.executionWindow(syncFrequencySeconds, syncFrequencySeconds + windowSeconds))
                .setReplaceCurrent(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setExtras(bundle)
                .build();
        dispatcher.schedule(job);
    }

    /**
     * The three tag builders differ only in their prefix, so immediate, deferred and periodic jobs
     * for the same plugins never share a tag; an empty list yields the bare prefix.
     */
    private static String buildImmediateJobTag(ArrayList<Integer> pluginTypes) {
        StringBuilder sb = new StringBuilder();
        sb.append("ImmediateRefresh");
        for (Integer i : pluginTypes) {
            sb.append("-");
            sb.append(RefreshablePluginManager.getTag(i));
        }
        return sb.toString();
    }

    private static String buildDeferredJobTag(ArrayList<Integer> pluginTypes) {
        StringBuilder sb = new StringBuilder();
        sb.append("DeferredRefresh");
        for (Integer i : pluginTypes) {
            sb.append("-");
            sb.append(RefreshablePluginManager.getTag(i));
        }
        return sb.toString();
    }

    private static String buildPeriodicJobTag(ArrayList<Integer> pluginTypes) {
        StringBuilder sb = new StringBuilder();
        sb.append("PeriodicRefresh");
        for (Integer i : pluginTypes) {
            sb.append("-");
            sb.append(RefreshablePluginManager.getTag(i));
        }
        return sb.toString();
    }

    private static ArrayList<Integer> toArrayList(Integer pluginType) {
        ArrayList<Integer> result = new ArrayList<>(1);
        result.add(pluginType);
        return result;
    }

    private boolean isRefreshInProgress() {
        // Asks the same refresh trigger that RefreshJob calls, so refreshes started through that
        // trigger count.
        return AppInitializer.i(context).getController().getRefreshTrigger().isRefreshInProgress();
    }

}
