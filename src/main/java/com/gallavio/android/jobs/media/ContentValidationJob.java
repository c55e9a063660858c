/*
 * Runs content validation for one refreshable plugin as a one-off background job. scheduleDelayed
 * queues a job that carries the plugin id in its extras. When the dispatcher starts it, onStartJob
 * picks a validation Callable based on whether the server reports the validation-status feature.
 * The Callable runs on the service's single worker thread, and its Boolean result goes back to the
 * dispatcher as the reschedule flag. Errors are logged and always request a reschedule.
 */
package com.gallavio.android.jobs.media;

import android.content.Context;
import android.os.Bundle;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.ContentValidation;
import com.gallavio.client.controller.ContentValidationWithGetMediaApi;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentValidationJob  extends JobService {

    private static final String LOG_TAG = ContentValidationJob.class.getSimpleName();
    private static final String JOB_TAG_PREFIX = ContentValidationJob.class.getSimpleName();
    private static final String REFRESHABLE_PLUGIN_EXTRA = "REFRESHABLE_PLUGIN_EXTRA";

    /**
     * One worker thread per service instance, so validations started on the same instance run one
     * after another; onDestroy shuts it down.
     */
    private final ExecutorService singleThread = Executors.newFixedThreadPool(1);
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();


    /**
     * The job tag is built from the plugin's tag name, so scheduling again for the same plugin
     * replaces its pending job instead of adding a second one.
     */
    public static void scheduleDelayed(Context context, int refreshablePluginId) {
        String refreshablePluginName = RefreshablePluginManager.getTag(refreshablePluginId);

        Log.info(LOG_TAG, () -> "Scheduling delayed content validation for " + refreshablePluginName);

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Bundle extras = new Bundle();
        extras.putInt(REFRESHABLE_PLUGIN_EXTRA, refreshablePluginId);

        // The job runs once, 10 to 15 seconds after scheduling, and only with some network
        // connection. It survives reboots and replaces any job with the same tag, so a new call
        // for the same plugin restarts that delay. Failed runs back off exponentially.
        dispatcher.schedule(dispatcher
                .newJobBuilder()
                .setService(ContentValidationJob.class)
                .setTag(getJobTag(refreshablePluginName))
                .setRecurring(false)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(10, 15))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setExtras(extras)
                .build()
        );
    }

    private static String getJobTag(String refreshablePluginName) {
        // For example, a plugin tag of Photos gives ContentValidationJob-Photos.
        return String.format("%s-%s", JOB_TAG_PREFIX, refreshablePluginName);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.debug(LOG_TAG, () -> "Service created");
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        Log.info(LOG_TAG, () -> "Received request to start job: " + job.getTag());

        // The Callable is built on the calling thread, which reads the server capabilities and the
        // plugin, but it only runs on singleThread. The subscription is kept in
        // compositeDisposable so onDestroy can dispose it.
        compositeDisposable.add(Observable.fromCallable(performContentValidation(job))
                .subscribeOn(Schedulers.from(singleThread))
                .subscribe(rescheduleNeeded -> jobCompleted(job, rescheduleNeeded),
                        e -> {
                            Log.error(LOG_TAG, "error during content validation job", e);
                            jobCompleted(job, true);
                        }));

        // True tells the dispatcher the work goes on in the background and will be ended by
        // jobFinished from jobCompleted.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        Log.info(LOG_TAG, () -> "Received request to stop job: " + job.getTag());
        // Returning true asks the dispatcher to reschedule the job when it is stopped before
        // finishing.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug(LOG_TAG, () -> "Service destroyed");
        // Disposing first drops any pending result callback before the worker thread is shut down.
        compositeDisposable.clear();
        singleThread.shutdown();
    }

    private void jobCompleted(JobParameters job, boolean needsReschedule) {
        Log.info(LOG_TAG, () -> "Job " + job.getTag() + " completed. Reschedule = " + needsReschedule);
        // A needsReschedule of true makes the dispatcher run the job again under the exponential
        // retry strategy set in scheduleDelayed.
        jobFinished(job, needsReschedule);
    }

    private Callable<Boolean> performContentValidation(JobParameters job) {
        // Servers with the validation-status feature get ContentValidation, built from the media
        // client, the pending upload repository and the plugin manager. Other servers get
        // ContentValidationWithGetMediaApi, which receives only the controller. Both return
        // whether a reschedule is needed.
        if (getFeaturesHelper().isSupported(ServerCaps.Feature.GET_VALIDATION_STATUS_API)) {
            return new ContentValidation(refreshablePlugin(job),
                    CompositionRoot.getMediaClient(),
                    controller().getPendingUploadRepository(),
                    controller().getRefreshablePluginManager()
            );
        } else {
            return new ContentValidationWithGetMediaApi(refreshablePlugin(job), controller());
        }
    }

    private Controller controller() {
        return AppInitializer.i(getApplicationContext()).getController();
    }

    private RefreshablePlugin refreshablePlugin(JobParameters job) {
        // Jobs from scheduleDelayed always carry the id; without extras or without the key the
        // result is null.
        if(job.getExtras() != null && job.getExtras().containsKey(REFRESHABLE_PLUGIN_EXTRA)) {
            final int refreshablePluginId = job.getExtras().getInt(REFRESHABLE_PLUGIN_EXTRA);
            return controller().getRefreshablePluginManager().getRefreshablePlugin(refreshablePluginId);
        }
        return null;
    }

    private FeaturesHelper getFeaturesHelper() {
        // A new helper is built from the current configuration on each call, so feature support
        // reflects the configuration when the job starts.
        return new FeaturesHelper(ServerCaps.from(controller().getConfiguration()));
    }

}
