/*
 * Registers one auto-import job per observed media URI: pictures, video and files. Each job
 * carries its URI in its extras so AutoImportJob knows which handler to use. With now false the
 * job recurs and fires on content changes under its URI; with now true it runs once right away.
 * The watch folder timestamp for each URI is set up before its job is scheduled.
 */
package com.gallavio.android.jobs.media.autoimport;

import android.content.Context;
import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.ObservedUri;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.AutoImportSchedulerI;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class AutoImportJobScheduler implements AutoImportSchedulerI {

    private static final String LOG_TAG = AutoImportJob.LOG_TAG;
    private static final String EXTRA_URI = AutoImportJob.EXTRA_URI;

    /**
     * Filled once by the static block; FLAG_NOTIFY_FOR_DESCENDANTS lets a change to any item under
     * each URI trigger the job.
     */
    private static final ArrayList<ObservedUri> observedUris = new ArrayList<>();

    static {
        observedUris.add(new ObservedUri(PictureImportHandler.URI, ObservedUri.Flags.FLAG_NOTIFY_FOR_DESCENDANTS));
        observedUris.add(new ObservedUri(VideoImportHandler.URI, ObservedUri.Flags.FLAG_NOTIFY_FOR_DESCENDANTS));
        observedUris.add(new ObservedUri(FileImportHandler.URI, ObservedUri.Flags.FLAG_NOTIFY_FOR_DESCENDANTS));
    }

    public static AutoImportJobScheduler from(Context context) {
        return new AutoImportJobScheduler(context);
    }

    private final Context context;

    private AutoImportJobScheduler(Context context) {
        // Keeps only the application context, so the scheduler does not hold on to the caller's
        // activity or service.
        this.context = context.getApplicationContext();
    }

    @Override
    public void schedule(boolean now) {
        final FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        for(ObservedUri uri : observedUris) {
            Log.info(LOG_TAG, () -> "Scheduling auto import from Uri: " + uri.getUri().toString());

            initTimestampForUri(uri, context);

            Bundle extras = new Bundle();
            extras.putParcelable(EXTRA_URI, uri.getUri());

            // Each content trigger watches only its own URI, so a change under pictures starts
            // only the picture job.
            final JobTrigger jobTrigger = now ? Trigger.NOW : Trigger.contentUriTrigger(Arrays.asList(uri));

            // Jobs last until the next boot and replace any job with the same tag.
            dispatcher.schedule(dispatcher
                    .newJobBuilder()
                    .setService(AutoImportJob.class)
                    .setTag(buildJobTag(uri, now))
                    .setRecurring(!now)
                    .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                    .setTrigger(jobTrigger)
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setExtras(extras)
                    .build()
            );
        }
    }

    private static String buildJobTag(ObservedUri uri, boolean now) {
        return String.format("%sAutoImportJob-%s", now ? "Immediate": "",  uri.getUri().toString());
    }

    private static void initTimestampForUri(ObservedUri uri, Context context) {
        AppInitializer
                .i(context)
                .getController()
                .getWatchFolderController()
                .initTimestampForUri(uri.getUri().toString());
    }
}
