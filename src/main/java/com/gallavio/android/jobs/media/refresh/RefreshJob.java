/*
 * Runs a scheduled refresh of selected plugins as a Firebase JobDispatcher job. onStartJob reads
 * the plugin type list and the forced flag from the job extras, resolves the plugins through the
 * app controller, and runs the refresh off the main thread on one executor shared by every
 * instance, so two refreshes never run at the same time in the process. The refresh's boolean
 * result becomes the reschedule flag given to jobFinished, and any error also asks for a
 * reschedule. The pending subscription is cleared when the service is destroyed.
 */
package com.gallavio.android.jobs.media.refresh;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RefreshJob extends JobService {

    private static final String LOG_TAG = RefreshJobScheduler.class.getSimpleName();

    /**
     * Static, so every RefreshJob instance queues its refresh on this same single thread; a second
     * job's refresh waits until the first one returns.
     */
    private static final ExecutorService singleThread = Executors.newFixedThreadPool(1);

    /**
     * Holds the refresh subscription so onDestroy can drop it.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.debug(LOG_TAG, () -> "Service created");
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        Log.info(LOG_TAG, () -> "Received request to start job: " + job.getTag());

        try {
            compositeDisposable.add(
                    Observable.fromCallable(() -> refresh(job))
                            .subscribeOn(Schedulers.from(singleThread))
                            .subscribe(
                                    reschedule -> {
                                        jobCompleted(job, reschedule);
                                    },
                                    e -> {
                                        Log.error(LOG_TAG, "error during refresh job", e);
                                        jobCompleted(job, true);
                                    }));
        } catch (OutOfMemoryError e) {
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException interruptedException) {
                // DO NOTHING
            }
        }
        // true tells the dispatcher that work goes on in the background, so the job stays open
        // until jobCompleted calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        Log.info(LOG_TAG, () -> "Received request to stop job: " + job.getTag());
        // true asks the dispatcher to reschedule a job that is stopped before it finishes.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug(LOG_TAG, () -> "Service destroyed");

        // Disposes a refresh that is still queued or running, so no completion callback reaches a
        // destroyed service.
        compositeDisposable.clear();
    }

    private void jobCompleted(JobParameters parameters, boolean reschedule) {
        Log.info(LOG_TAG, () -> "Job " + parameters.getTag() + " completed. Reschedule = " + reschedule);
        jobFinished(parameters, reschedule);
    }

    private boolean refresh(JobParameters parameters) {
        // The trigger's boolean result travels through onStartJob's success callback as the
        // reschedule flag.
        return controller().getRefreshTrigger().refresh(
                forced(parameters),
                refreshablePlugins(parameters));
    }

    private boolean forced(JobParameters parameters) {
        // A missing key reads as false, and the scheduler always stores false.
        return parameters.getExtras().getBoolean(RefreshJobScheduler.REFRESH_FORCED_EXTRA, false);
    }

    private List<RefreshablePlugin> refreshablePlugins(JobParameters parameters) {
        ArrayList<RefreshablePlugin> plugins = new ArrayList<>();
        ArrayList<Integer> pluginTypes = parameters
                .getExtras()
                .getIntegerArrayList(RefreshJobScheduler.REFRESHABLE_PLUGINS_EXTRA);
        // Plugins come back in the order of the stored type list, and a repeated type adds a
        // second lookup of the same type.
        for (int i : pluginTypes) {
            plugins.add(controller().getRefreshablePluginManager().getRefreshablePlugin(i));
        }
        return plugins;
    }

    private Controller controller() {
        return AppInitializer.i(this).getController();
    }
}
