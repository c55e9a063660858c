/*
 * Imports new media for one observed content URI when the dispatcher starts the job. onStartJob
 * loads the controller and checks that no credentials check and no required email entry is
 * pending. It then picks a picture, video or file handler from the URI in the job extras and runs
 * it, and the handler's Boolean result becomes the reschedule flag passed to jobFinished. Skipped
 * imports finish without a reschedule, while errors request one.
 */
package com.gallavio.android.jobs.media.autoimport;

import android.net.Uri;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AutoImportJob extends JobService {

    public static final String LOG_TAG = AutoImportJob.class.getSimpleName();
    public static final String EXTRA_URI = "EXTRA_URI";

    /**
     * Static, so all AutoImportJob instances share one worker thread and their imports run one at
     * a time.
     */
    private static final ExecutorService singleThread = Executors.newFixedThreadPool(1);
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
            // The controller is fetched inside fromCallable, so loading it, the checks and the
            // import all run on singleThread, where subscribeOn places the whole chain.
            compositeDisposable.add(
                    Observable.fromCallable(() -> AppInitializer.i(getApplicationContext()).getController())
                            .flatMap((c) -> {
                                if (canExecuteImport(c.getConfiguration(), c.getCustomization())) {
                                    return importHandlerObservable(c, job);
                                } else {
                                    return Observable.just(false);
                                }
                            })
                            .subscribeOn(Schedulers.from(singleThread))
                            .subscribe((needsReschedule) -> jobCompleted(job, needsReschedule),
                                    e -> {
                                        Log.error(LOG_TAG, () -> "error during auto import job", e);
                                        jobCompleted(job, true);
                                    })
            );
        } catch (OutOfMemoryError e) {
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException interruptedException) {
                // Ignored
            }
        }

        return true;
    }

    /**
     * Returns false when login credentials still need checking, or when the customization shows
     * the email request screen and the email is still pending. Both cases end the job without a
     * reschedule.
     */
    private Boolean canExecuteImport(Configuration configuration, Customization customization) {
        final boolean credentialsCheckNeeded = configuration.isCredentialsCheckPending();

        if(credentialsCheckNeeded) {
            Log.info(LOG_TAG, () -> "Cannot import the item because user is not logged in");
            return false;
        }

        final boolean isEmailAddressRequestPending =
                customization.isEmailRequestScreenEnabled() && configuration.getEmailRequestPending();

        if(isEmailAddressRequestPending) {
            Log.info(LOG_TAG, () -> "Cannot import the item because email request is enabled but email is not set");
            return false;
        }

        return true;
    }

    private Observable<Boolean> importHandlerObservable(Controller controller, JobParameters job) {
        return Observable.fromCallable(importHandler(controller, job));
    }

    private ImportHandler importHandler(Controller controller, JobParameters job) {
        // The URI is the one AutoImportJobScheduler put under EXTRA_URI. It picks the handler by
        // equality with each handler's URI constant.
        final Uri imageUri = (Uri) job.getExtras().getParcelable(AutoImportJob.EXTRA_URI);

        if(PictureImportHandler.URI.equals(imageUri)) {
            return new PictureImportHandler(getApplicationContext(), controller);
        } else if (VideoImportHandler.URI.equals(imageUri)) {
            return new VideoImportHandler(getApplicationContext(), controller);
        } else if (FileImportHandler.URI.equals(imageUri)) {
            return new FileImportHandler(getApplicationContext(), controller);
        }

        return null;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        Log.info(LOG_TAG, () -> "Received request to stop job: " + job.getTag());
        // True asks the dispatcher to reschedule the job if it is stopped early.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug(LOG_TAG, () -> "Service destroyed");
        // Disposing the subscription drops the pending jobCompleted call; the static thread stays
        // running for later instances.
        compositeDisposable.clear();
    }

    private void jobCompleted(JobParameters job, boolean needsReschedule) {
        Log.info(LOG_TAG, () -> "Job " + job.getTag() + " completed. Reschedule = " + needsReschedule);
        jobFinished(job, needsReschedule);
    }
}
