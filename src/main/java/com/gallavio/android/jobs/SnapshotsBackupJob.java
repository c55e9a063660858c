/*
 * Runs automatic snapshot backups for the app list, call log and SMS, but only while the
 * PHONEBACKUP feature is active. If the feature is not active the chain completes empty and the
 * job still finishes. Each controller with auto backup turned on runs its backup, and a failing
 * backup is completed silently so the others still run.
 */
package com.gallavio.android.jobs;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.snapshotbackup.ApplistSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.CallLogSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SmsSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.dal.UserFeatureRepository;
import com.gallavio.sapi.models.features.Feature;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public class SnapshotsBackupJob extends JobService {

    CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // The result is discarded; the call is made for its side effects before the repository is
        // used.
        AppInitializer.i(this);

        Completable backupCompletable =
                isPremiumFeatureEnabled()
                        .flatMapObservable(feature -> getObservables())
                        .filter(SnapshotBackupController::isAutoBackupEnabled)
                        .flatMapCompletable(snapshotBackupController ->
                                snapshotBackupController.performBackup()
                                        .onErrorComplete());

        compositeDisposable.add(
                backupCompletable
                        .subscribe(() -> jobFinished(jobParameters, false)));

        // True keeps the job open until the backup chain calls jobFinished with no reschedule.
        return true;
    }

    /**
     * Emits the last PHONEBACKUP feature whose status is ACTIVE, or nothing if there is none.
     */
    public Maybe<Feature> isPremiumFeatureEnabled() {
        return UserFeatureRepository.getInstance()
                .getFeature(UserFeatureRepository.UserFeature.PHONEBACKUP)
                .filter(feature -> feature.getStatus() == Feature.Status.ACTIVE)
                .lastElement();
    }

    public Observable<SnapshotBackupController> getObservables() {

        List<SnapshotBackupController> controllers = new ArrayList<>();

        controllers.add(new ApplistSnapshotBackupController(this));
        controllers.add(new CallLogSnapshotBackupController(this));
        controllers.add(new SmsSnapshotBackupController(this));

        return Observable.fromIterable(controllers);
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Disposing stops the pending backups; returning true asks the dispatcher to retry the
        // job.
        compositeDisposable.clear();
        return true;
    }
}
